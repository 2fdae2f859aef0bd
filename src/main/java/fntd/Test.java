/*
 * Offers a connection message and a main method that runs the interactive importer and shows its
 * result.
 */
package fntd;

import fntd.io.FXR700Importer;

import ij.ImagePlus;

public class Test {
	
	public static String message() {
		return "Connection to FNTD java package established.";
	}
	
	// for testing purposes only
	public static void main(String[] args) {
		ImagePlus resImg = FXR700Importer.run();
		if (resImg == null) return;
		resImg.show();
	}
	
}
