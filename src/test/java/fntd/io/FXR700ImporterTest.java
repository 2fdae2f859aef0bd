/*
 * Checks that FXR700Importer reads Configuration.ini and assembles a folder's tile files into one
 * image. It does this once silently from tab-separated text and once through its dialogs from PNG
 * files. Pixel values in each input show which tile landed where.
 */
package fntd.io;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// The importer keeps its data type and channel choice between runs, so the silent import runs
// before the interactive one changes them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FXR700ImporterTest {

	/**
	 * Gives each test a new empty folder that is deleted afterwards, so files from one test never
	 * reach the other.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static void config(File dir) throws Exception {
		// From these keys the silent test expects tiles two across and one down, and two z planes.
		write(new File(dir, "Configuration.ini"), "[x]\ndet in x = \"2\"\ndet in y = \"1\"\nx fields = \"2\"\ny fields = \"1\"\nz fields = \"2\"\n");
	}

	@Test
	public void importSilentlyTilesTxtFilesIntoHyperstack() throws Exception {
		File dir = tmp.getRoot();
		// Without Configuration.ini the import gives null instead of an image.
		assertNull(FXR700Importer.runSilent(dir.getPath()));
		config(dir);
		// no fluorescence file of the data type
		assertNull(FXR700Importer.runSilent(dir.getPath()));
		// tile i of the fluorescence channel holds i, every reflected-light tile 100
		for (int i = 1; i <= 8; i++) {
			write(new File(dir, "1215_12000000" + i + "fl.txt"), i + "\t" + i + "\t" + i + "\n" + i + "\t" + i + "\t" + i + "\n");
			write(new File(dir, "1215_12000000" + i + "re.txt"), "100\t100\t100\n100\t100\t100\n");
		}
		ImagePlus res = FXR700Importer.runSilent(dir.getPath());
		assertEquals(1, res.getNChannels()); assertEquals(2, res.getNSlices()); assertEquals(2, res.getNFrames());
		assertEquals(6, res.getWidth()); assertEquals(2, res.getHeight());
		assertEquals(32, res.getBitDepth());
		for (int z = 1; z <= 2; z++)
			for (int t = 1; t <= 2; t++) {
				// Tiles count tile first, then z, then t. For z 2 and t 1 the left tile holds 3
				// and the right tile 4, so pixel (0,1) reads 3 and pixel (5,0) reads 4.
				int first = 4*(t-1) + 2*(z-1) + 1;
				assertEquals(first, res.getStack().getProcessor(res.getStackIndex(1, z, t)).getf(0, 1), 0);
				assertEquals(first + 1, res.getStack().getProcessor(res.getStackIndex(1, z, t)).getf(5, 0), 0);
			}
	}

	@Test
	public void importThroughDialogsReadsPngChannelsAsStack() throws Exception {
		File dir = tmp.getRoot();
		config(dir);
		String[] names = {"1215_120000001fl", "1215_120000001re", "1215_120000002fl", "1215_120000002re"};
		for (int i = 0; i < names.length; i++) {
			// Pixel values 1 to 4 follow the order of names, with fl and re files alternating.
			ByteProcessor bp = new ByteProcessor(3, 2); bp.set(i + 1);
			IJ.saveAs(new ImagePlus("t", bp), "png", new File(dir, names[i] + ".png").getPath());
		}
		final ImagePlus[] res = new ImagePlus[1];
		Thread t = new Thread(() -> {
			// ImageJ passes macro options to dialogs only on threads named with the Run$_ prefix,
			// so the dialogs read these values and do not wait for a user.
			Macro.setOptions(Thread.currentThread(), "select=[" + dir.getPath() + "] number=2 number_0=2 number_1=2 number_2=2 data=[PNG images, 8/16bit integer] return");
			res[0] = FXR700Importer.run();
		}, "Run$_import");
		t.start(); t.join();
		assertEquals(4, res[0].getStackSize());
		assertEquals(8, res[0].getBitDepth());
		// fluorescence slices first, then reflected light
		int[] expected = {1, 3, 2, 4};
		for (int s = 1; s <= 4; s++)
			assertEquals(expected[s-1], res[0].getStack().getProcessor(s).get(0, 0));
	}
}
