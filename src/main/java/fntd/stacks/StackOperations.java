package fntd.stacks;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;

public class StackOperations {

	/**
	 * Reconstructs a tiled mosaic (e.g. FXR700 acquisitions) 
	 * 
	 * @param nX number of tiles in x
	 * @param nY number of tiles in y
	 * @param imp input image
	 * @return tiled image
	 */
	public static ImagePlus tile(int nX, int nY, ImagePlus imp) {
		int dX = imp.getWidth(); int dY = imp.getHeight();
		int nSlices = imp.getNSlices(); int nFrames = imp.getNFrames(); int nChannels = imp.getNChannels();
		ImageStack resIms = new ImageStack(nX*dX,nY*dY);
		int totalSliceNumber = nSlices*nFrames*nChannels;
		// A selection would make Copy take only its part of each slice.
		imp.deleteRoi();
		for (int iC = 0; iC < nChannels; iC++) { 
			for (int iF = 0; iF < nFrames; iF++) {
				// The number of sets is rounded up, so a last, partial set of nX*nY becomes one
				// more slice whose missing tiles stay zero.
				for (int iZ = 0; iZ < ((nSlices+nX*nY-1)/(nX*nY)); iZ++) {
					int baseSliceNumber = (iC*nFrames*nSlices) + (iF*nSlices) + iZ;
					ImagePlus tmpImp = new ImagePlus("tmp", new FloatProcessor(nX*dX,nY*dY));
					for (int iY = 0; iY < nY; iY++) {
						for (int iX = 0; iX < nX; iX++) {
							IJ.showProgress(baseSliceNumber, totalSliceNumber);
							IJ.showStatus("Tiling stack.");
							int iTile = iZ*nX*nY + (nX*iY) + iX;
							if (iTile >= nSlices) continue;
							// ImageJ slice numbers start at 1. For example, with nX=2, nY=2, iZ=1,
							// iY=1 and iX=0, this gives z = 4+2+0+1 = 7 in channel iC+1 and frame iF+1.
							imp.setSlice(imp.getStackIndex(iC+1, iTile + 1, iF+1));
							IJ.run(imp, "Copy", ""); 
							tmpImp.setRoi(iX*dX, iY*dY, dX, dY); IJ.run(tmpImp,"Paste","");
						}
					}				
					resIms.addSlice(tmpImp.getProcessor());
				}
			}
		}
		IJ.showStatus("Done."); return new ImagePlus(imp.getTitle() + " - tiled", resIms);
	}

	/**
	 * Turns a 2D mosaic or tiled stack to a stack containing only the tiles' content 
	 * 
	 * @param nX number of tiles in x
	 * @param nY number of tiles in y
	 * @param dX tile width
	 * @param dY tile height
	 * @param imp input image
	 * @return stack with one slice per tile
	 */
	public static ImagePlus untile(int nX, int nY, int dX, int dY, ImagePlus imp) {
		// Tiles are cut row by row, the same order tile places them in. Each region must lie
		// inside imp.
		ImageStack resIms = new ImageStack(dX, dY);
		for (int iY = 0; iY < nY; iY++) {
			for (int iX = 0; iX < nX; iX++) {
				imp.setRoi(iX*dX, iY*dY, dX, dY);
				resIms.addSlice((new Duplicator()).run(imp).getProcessor());
			}
		}
		return new ImagePlus(imp.getTitle() + "_stack", resIms);
	}

	/**
	 * Adds images of same size to one stack. If images have a z-stack, the stack is added accordingly.
	 * Output has same name as first image in array with added suffix.
	 * 
	 * @param imgs input images image array of images that have the same size
	 * @return resulting stack as image or null if input images are not the same size
	 */
	public static ImagePlus imagesToStack(ImagePlus[] imgs) {
		// Sizes are checked before anything is added. An empty array throws at imgs[0].
		int width = imgs[0].getWidth(); int height = imgs[0].getHeight();
		if (imgs.length > 1) {
			for (int i = 1; i < imgs.length; i++) 
				if (imgs[i].getWidth() != width | imgs[i].getHeight() != height) {
					System.out.println("Images do not have the same width/height."); return null;
				}
		}
		ImageStack is = new ImageStack(width,height);
		for (int i = 0; i < imgs.length; i++) {
			ImageStack curIs = imgs[i].getImageStack();
			for (int j = 0; j < curIs.getSize(); j++)
				is.addSlice(curIs.getProcessor(j+1));
		}
		return new ImagePlus(imgs[0].getTitle() + "ff.", is);
	}

	/**
	 *  Slice-wise normalization of images, that is, every slice is divided by it's mean 
	 * 
	 * @param imp input image 
	 * @return sliced-wise normalized image as 32 bit floating point image
	 */
	public static ImagePlus sliceWiseNormalization(ImagePlus imp) {
		// convert to 32bit float
		ImageConverter ic = new ImageConverter(imp);
		// This converts imp itself, not a copy.
		ic.convertToGray32();
		ImageStack ims = imp.getStack();
		ImageStack resIms = new ImageStack(imp.getWidth(),imp.getHeight());
		for (int i = 0; i < imp.getStackSize(); i++) {
			// Pixels are divided in place, so the input stack changes as well. Each slice ends
			// with mean 1; for example, 2, 4, 6 (mean 4) become 0.5, 1, 1.5. A zero mean yields
			// Infinity or NaN.
			float curMean = (float)ims.getProcessor(i+1).getStatistics().mean;
			float[] curPixels = (float[])ims.getProcessor(i+1).getPixels();
			for (int j = 0; j < curPixels.length; j++)
				curPixels[j] /= curMean;
			FloatProcessor newFP = new FloatProcessor(imp.getWidth(),imp.getHeight(),curPixels);
			resIms.addSlice(newFP);
		}
		return new ImagePlus(imp.getTitle() + "SliceWiseNormalized",resIms);
	}

}
