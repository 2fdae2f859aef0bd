/*
 * Tests StackOperations on small float stacks from stack(n), whose values reveal source slice and
 * pixel. Tiling fills the grid row by row, giving one output image per full grid of slices. The
 * other tests cover untiling, joining images and per-slice normalization.
 */
package fntd.stacks;

import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import org.junit.Test;

public class StackOperationsTest {

	// n slices of 3x2 pixels; slice s holds 10*s + pixel index
	public static ImagePlus stack(int n) {
		ImageStack is = new ImageStack(3, 2);
		for (int s = 1; s <= n; s++) {
			float[] px = new float[6];
			for (int j = 0; j < 6; j++) px[j] = 10*s + j;
			is.addSlice(new FloatProcessor(3, 2, px));
		}
		return new ImagePlus("stack", is);
	}

	@Test
	public void untileUndoesTile() {
		// a selection on the input does not change what is tiled
		ImagePlus selected = stack(4); selected.setRoi(0, 0, 1, 1);
		ImagePlus tiled = StackOperations.tile(2, 2, selected);
		assertEquals(1, tiled.getStackSize());
		assertEquals(6, tiled.getWidth()); assertEquals(4, tiled.getHeight());
		// Cuts the 6x4 image back into 2x2 tiles of 3x2. convertToFloat lets the comparison hold
		// whatever pixel type untile returns.
		ImagePlus tiles = StackOperations.untile(2, 2, 3, 2, tiled);
		ImagePlus input = stack(4);
		assertEquals(4, tiles.getStackSize());
		for (int s = 1; s <= 4; s++)
			assertArrayEquals((float[])input.getStack().getPixels(s), (float[])tiles.getStack().getProcessor(s).convertToFloat().getPixels(), 0);
	}

	@Test
	public void tilePadsLeftoverSlicesWithZeroTiles() {
		// Five slices fill one grid plus one tile of a second image. Slice 5 sits top-left there,
		// so (1,0) reads 50 + 1, and the other tiles stay zero.
		ImagePlus tiled = StackOperations.tile(2, 2, stack(5));
		assertEquals(2, tiled.getStackSize());
		ImageStack is = tiled.getStack();
		assertEquals(51, is.getProcessor(2).getf(1, 0), 0);
		assertEquals(0, is.getProcessor(2).getf(4, 0), 0);
		assertEquals(0, is.getProcessor(2).getf(1, 3), 0);
		// Slice 4 is bottom-right in the full grid, so (4,2) is its local (1,0), which reads 40 +
		// 1.
		assertEquals(41, is.getProcessor(1).getf(4, 2), 0);
	}

	@Test
	public void tileReadsEachChannelOfAHyperstack() {
		// slices alternate channels: 1, 3, 5, 7 are channel 1 and z 1 to 4
		ImagePlus hyper = stack(8); hyper.setDimensions(2, 4, 1);
		// One tiled image comes out per channel. Pixel (3,2) is local (0,0) of the fourth tile,
		// which is z 4, stack slice 7 or 8.
		ImagePlus tiled = StackOperations.tile(2, 2, hyper);
		assertEquals(2, tiled.getStackSize());
		assertEquals(10, tiled.getStack().getProcessor(1).getf(0, 0), 0);
		assertEquals(70, tiled.getStack().getProcessor(1).getf(3, 2), 0);
		assertEquals(20, tiled.getStack().getProcessor(2).getf(0, 0), 0);
		assertEquals(80, tiled.getStack().getProcessor(2).getf(3, 2), 0);
	}

	@Test
	public void imagesToStackKeepsOrderAndRefusesOtherSizes() {
		ImagePlus res = StackOperations.imagesToStack(new ImagePlus[] {stack(2), new ImagePlus("b", new FloatProcessor(3, 2, new float[] {7, 7, 7, 7, 7, 7}))});
		assertEquals(3, res.getStackSize());
		assertEquals(10, res.getStack().getProcessor(1).getf(0), 0);
		assertEquals(20, res.getStack().getProcessor(2).getf(0), 0);
		assertEquals(7, res.getStack().getProcessor(3).getf(0), 0);
		// A 2x2 image cannot join 3x2 slices, so the call returns null.
		assertNull(StackOperations.imagesToStack(new ImagePlus[] {stack(1), new ImagePlus("c", new FloatProcessor(2, 2))}));
	}

	@Test
	public void sliceWiseNormalizationGivesMeanOne() {
		ImagePlus res = StackOperations.sliceWiseNormalization(stack(3));
		assertEquals(3, res.getStackSize());
		for (int s = 1; s <= 3; s++)
			assertEquals(1, res.getStack().getProcessor(s).getStatistics().mean, 1e-6);
		// Slice 1 holds 10 to 15 with mean 12.5, and each pixel is divided by that mean.
		assertEquals(10/12.5f, res.getStack().getProcessor(1).getf(0), 1e-6);
	}
}
