/*
 * Command-line checker that walks each directory given as an argument and tries to parse every
 * file whose name ends in xml. For each file that fails, it prints a banner with the parser's
 * message.
 */
package org.elroro.util;

import java.io.File;
import java.util.Vector;

public class CheckXML {

	private Vector<File> currentFiles;
	
	public static void main(String[] args) {
		CheckXML check = new CheckXML();
		for (String next:args) {
			check.check(next);
		}
	}
	
	public void check(String next) {
		Log.console("CheckXML : validating directory [" + next + "]");
		File root = new File(next != null ? next : "");
		if (!root.exists()) {
			return;
		}
		// Reset on each call, so it holds only the files of the directory being checked.
		currentFiles = new Vector<File>();
		FileUtil.recursiveAdd(root,"xml",currentFiles);
		for (File file:currentFiles) {
			// Only GeneralException is caught, which lets one unparsable file be reported while
			// the rest are still checked.
			try {
				XmlUtil.parseDocument(file);
			} catch (GeneralException e) {
				Log.console("------------------------------------------------");
				Log.console("Unable to parse [" + file + "]");
				Log.console(e.getMessage());
				Log.console("------------------------------------------------");
				Log.console("");
				Log.console("");
			}
		}		
	}
	
}
