/*
 * Runs TileStack_ on a four-slice test stack, feeding it macro options on a Run$_ thread, and
 * checks the single tiled window it opens.
 */
package fntd.plugins;

import static org.junit.Assert.*;

import fntd.stacks.StackOperationsTest;

import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;

import org.junit.Test;

public class TileStack_Test {

	@Test
	public void tilesCurrentStackThroughDialog() throws Exception {
		Thread t = new Thread(() -> {
			WindowManager.setTempCurrentImage(StackOperationsTest.stack(4));
			Macro.setOptions(Thread.currentThread(), "number=2 number_0=2");
			new TileStack_().run("");
		}, "Run$_tile");
		t.start(); t.join();
		ImagePlus res = WindowManager.getImage("stack - tiled");
		assertNotNull(res);
		assertEquals(1, res.getStackSize());
		assertEquals(6, res.getWidth()); assertEquals(4, res.getHeight());
		assertEquals(10, res.getProcessor().getf(0, 0), 0);
		// The bottom-right tile is slice 4, and its pixel (2,1) has index 5, so it reads 40 + 5.
		assertEquals(45, res.getProcessor().getf(5, 3), 0);
		res.close();
	}
}
