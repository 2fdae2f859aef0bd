/*
 * Loads a directory of FXR700 files into one ImageJ image, either with dialogs through run or
 * without them through runSilent. Both paths fill the shared static fields, which importFXR700Data
 * then reads. Configuration.ini supplies the grid sizes and detector count, and the interactive
 * dialog can override them. runSilent keeps the data type and channel choice from the last dialog,
 * or else the defaults of text files and fluorescence only. Matching files are sorted and split by
 * channel code into fluorescence and reflected-light lists. They are stacked and, unless a plain
 * stack is wanted, tiled and converted to a hyperstack.
 */
package fntd.io;

import fntd.stacks.StackOperations;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.DirectoryChooser;
import ij.io.Opener;
import ij.measure.ResultsTable;
import ij.plugin.HyperStackConverter;
import ij.plugin.TextReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

// Imports a directory of FXR700 data files.
public class FXR700Importer {
	
	/**
	 * Constant names double as the file extensions, which importFXR700Data compares ignoring case.
	 */
	private enum DataType {PNG, TXT}
	private static String dir = "";
	/**
	 * Tile counts in x and y, slice count in z and detector count, set by readConfigFile and then
	 * by the dialog, and used for tiling and the hyperstack shape.
	 */
	private static int nX = 0, nY = 0, nZ = 0, nDetectors = 0;
	private static boolean flOnly = true, showList = false, asStack = false, silent = false;
	private static DataType dataType = DataType.TXT;
	private static ResultsTable rt = null;

	
	/**
	 * Returns null if either dialog is canceled; a missing or unreadable Configuration.ini only
	 * shows a message, and the dialog then starts from the current field values.
	 */
	public static ImagePlus run() {
		if (getDir() != 0) return null;
		int result = readConfigFile();
		if (result == -1) IJ.showMessage("File Configuration.ini not found - please set values manually.");
		if (result == -2) IJ.showMessage("Error reading file Configuration.ini not found - please set values manually.");
		result = getOptions();
		if (result != 0) return null;
		rt = new ResultsTable();
		ImagePlus resImg = importFXR700Data();
		if (showList) rt.show("File list");
		return resImg;
	}
	/**
	 * Imports with no dialogs and no progress output. Returns null unless Configuration.ini was
	 * read without an IOException and fluorescence files of the data type were found.
	 */
	public static ImagePlus runSilent(String directory) {
		// Resetting these flags means tiling and hyperstack conversion always run and no file list
		// is shown, whatever an earlier interactive run chose.
		silent = true; showList = false; asStack = false; dir = directory;
		int result = readConfigFile();
		if (result != 0) return null;
		rt = new ResultsTable();
		return importFXR700Data();
	}
	
	private static int getDir() {
		DirectoryChooser dc = new DirectoryChooser("Select directory with FXR700 data");
		dir = dc.getDirectory();
		if (dir == null) return -1; // canceled
		return 0;
	}
	
	/**
	 * Returns 0 on success, -1 if the file cannot be opened and -2 on other read errors. Each
	 * recognised line is split at "=" and its value stripped of quotes and spaces, so x fields =
	 * "4" gives 4.
	 */
	private static int readConfigFile() {
		try (FileReader fr = new FileReader(dir + File.separator + "Configuration.ini");
				BufferedReader cfReader = new BufferedReader(fr)) {
			String aLine;
			int nDetX = 0, nDetY = 0;
			while ((aLine = cfReader.readLine()) != null) {
				if (aLine.startsWith("det in x")) {
					String[] parts = aLine.split("=");
					nDetX = Integer.parseInt( parts[1].replace("\"","").replace(" ","") );
				}
				if (aLine.startsWith("det in y")) {
					String[] parts = aLine.split("=");
					nDetY = Integer.parseInt( parts[1].replace("\"","").replace(" ","") );
				}
				if (aLine.startsWith("x fields")) {
					String[] parts = aLine.split("=");
					nX = Integer.parseInt( parts[1].replace("\"","").replace(" ","") );
				}
				if (aLine.startsWith("y fields")) {
					String[] parts = aLine.split("=");
					nY = Integer.parseInt( parts[1].replace("\"","").replace(" ","") );
				}				
				if (aLine.startsWith("z fields")) {
					String[] parts = aLine.split("=");
					nZ = Integer.parseInt( parts[1].replace("\"","").replace(" ","") );
				}
			}
			// A missing detector line leaves its factor at 0, so nDetectors becomes 0.
			nDetectors=nDetX*nDetY;
		} catch (FileNotFoundException ex) {
			return -1; // no file
		} catch (IOException ex) {
			return -2; // error during reading
		}
		return 0;
	}
	
	/**
	 * Returns -1 on cancel; values must be read back in the order the fields were added.
	 */
	private static int getOptions() {
		String[] choices = {"Text files, 32bit float", "PNG images, 8/16bit integer"};
		GenericDialog gd = new GenericDialog("Import FXR700 data");
		gd.addNumericField(  "Number of tiles in x:  ", nX, 0);
		gd.addNumericField(  "Number of tiles in y:  ", nY, 0);
		gd.addNumericField(  "Number of slices in z: ", nZ, 0);
		gd.addNumericField(  "Number of detectors:   ", nDetectors, 0);
		gd.addChoice("Data type", choices, choices[0]);
		gd.addCheckbox("Read fluorescence channel only", flOnly);
		gd.addCheckbox("Show file list", showList);
		gd.addCheckbox("Return images as stack rather than hyperstack", asStack);
		gd.showDialog(); 
		if (gd.wasCanceled()) return -1;
		nX=(int)gd.getNextNumber(); nY=(int)gd.getNextNumber(); nZ=(int)gd.getNextNumber(); nDetectors=(int)gd.getNextNumber();
		String choice = gd.getNextChoice();
		// Any choice other than the text option selects PNG.
		if (choice.equalsIgnoreCase(choices[0])) dataType = DataType.TXT; else dataType = DataType.PNG;
		flOnly=gd.getNextBoolean(); showList=gd.getNextBoolean(); asStack=gd.getNextBoolean();
		return 0;
	}
	
	private static ImagePlus importFXR700Data() {
		File folder = new File(dir);
		// Sorting fixes the slice order, since listFiles gives no guaranteed order.
		File[] listOfFiles = folder.listFiles(); Arrays.sort(listOfFiles);
		// Both index arrays are sized for every entry matching; only the first imageCounterFl or
		// imageCounterRe entries are filled.
		int imageCounterFl = 0, imageCounterRe = 0; int[] imageIndicesFl = new int[listOfFiles.length]; int[] imageIndicesRe = new int[listOfFiles.length];
		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].isFile()) {
				// get file information
				String filename = listOfFiles[i].getName(); 
				// Text after the last dot; a name without a dot yields the whole name.
				String extension = filename.substring(filename.lastIndexOf(".")+1, filename.length());
				// check extension
				if (!extension.equalsIgnoreCase(dataType.toString())) continue;
				// populate results table		
				rt.incrementCounter();
				rt.addValue("List index", i); rt.addValue("File name", filename);
				// Fields are cut at fixed positions, characters 0-3, 5-13 and 14-15; a channel of
				// "fl" means fluorescence, and anything else counts as reflected light.
				String date = filename.substring(0, 4); rt.addValue("Date", date);
				String time = filename.substring(5, 14); rt.addValue("Time", time);
				String channel = filename.substring(14, 16); rt.addValue("Channel", channel);
				// add to one index vector for fluorescence and reflected light
				if (channel.equalsIgnoreCase("fl")) imageIndicesFl[imageCounterFl++] = i; else imageIndicesRe[imageCounterRe++] = i;
				
			}
		}
		if (imageCounterFl == 0) {
			if (!silent) IJ.showMessage("No fluorescence files of the chosen data type found.");
			return null;
		}
		ImagePlus tmpImg;
		TextReader textReader = null;
		Opener opener = null;
		if (dataType == DataType.TXT) {
			textReader = new TextReader();
			// The first fluorescence file is opened here only to size the stack; the loop below
			// reads it again as slice 1.
			tmpImg = new ImagePlus("Import", textReader.open(listOfFiles[imageIndicesFl[0]].getAbsolutePath()));
		} else {
			opener = new Opener();
			tmpImg = opener.openImage(listOfFiles[imageIndicesFl[0]].getAbsolutePath());
		}		
		ImageStack tmpIms = new ImageStack(tmpImg.getWidth(),tmpImg.getHeight());
		for (int i = 0; i < imageCounterFl; i++) {
			if (!silent) IJ.showProgress(i, imageCounterFl-1);
			if (!silent) IJ.showStatus("Reading in all fluorescence images (" + i + " of " + imageCounterFl + ").");
			if (dataType == DataType.TXT) {
				tmpIms.addSlice(listOfFiles[imageIndicesFl[i]].getName(), textReader.open(listOfFiles[imageIndicesFl[i]].getAbsolutePath()));
			} else {
				tmpIms.addSlice(listOfFiles[imageIndicesFl[i]].getName(), 
								opener.openImage(listOfFiles[imageIndicesFl[i]].getAbsolutePath()).getProcessor());
			}			
		}
		// Reflected-light slices are appended after all fluorescence slices, so the two channels
		// form consecutive blocks.
		if (!flOnly) {
			for (int i = 0; i < imageCounterRe; i++) {
				if (!silent) IJ.showProgress(i, imageCounterRe-1);
				if (!silent) IJ.showStatus("Reading in all relected light images (" + i + " of " + imageCounterRe + ").");
				if (dataType == DataType.TXT) {
					tmpIms.addSlice(listOfFiles[imageIndicesRe[i]].getName(), textReader.open(listOfFiles[imageIndicesRe[i]].getAbsolutePath()));
				} else {
					tmpIms.addSlice(listOfFiles[imageIndicesRe[i]].getName(), 
									opener.openImage(listOfFiles[imageIndicesRe[i]].getAbsolutePath()).getProcessor());
				}						
			}
		}	
		tmpImg = new ImagePlus("Stack import of " + dir, tmpIms); 
		if (asStack) return tmpImg;
		// Each nX*nY consecutive slices become one mosaic slice.
		ImagePlus resImg = StackOperations.tile(nX,nY,tmpImg); 
		resImg.setTitle("Hyperstack import of " + dir); if (!silent) resImg.show();
		int channels = flOnly ? 1 : 2;
		// The order "xyztc" makes z change fastest, then detector, then channel. For example, 2
		// channels, nZ 3 and nDetectors 4 need 24 tiled slices.
		return HyperStackConverter.toHyperStack(resImg,channels,nZ,nDetectors,"xyztc","Grayscale");
	}

}
