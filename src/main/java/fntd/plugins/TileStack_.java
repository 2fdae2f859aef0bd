package fntd.plugins;

import fntd.stacks.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/* Arranges subsequent slices of a stack as tiles in one slice. 
 * Requires the number of tiles in x and y. */
public class TileStack_ implements PlugIn {
	static int nX = 0, nY = 0;

	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		int nZ = imp.getNSlices();
		// The default is one column with one tile per slice, so the whole stack becomes a single
		// tall image.
		nX = 1; nY = nZ;
		// dialog
		GenericDialog gd = new GenericDialog("Tile stack");
		gd.addNumericField("Number of tiles in x: ", nX, 0); gd.addNumericField("Number of tiles in y: ", nY, 0);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		nX = (int)gd.getNextNumber(); nY = (int)gd.getNextNumber();
		// This is only a warning, and tiling still runs. If nX*nY is 0, the modulo throws
		// ArithmeticException.
		if ((nZ % (nX*nY)) != 0) {
			IJ.showMessage("Stack to tiled stack", "The product of " + Integer.toString(nX) + " and " + Integer.toString(nY) + " is not a divider of the"
					+ " number of slices " + Integer.toString(nZ) + ". Tiles with pixel value zero will be padded.");
		}
		// re-order
		ImagePlus resImp = StackOperations.tile(nX,nY,imp);
		resImp.show();
	}
}
