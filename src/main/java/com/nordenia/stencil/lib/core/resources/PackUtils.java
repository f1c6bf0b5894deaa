/*
 * Static helpers that unzip a pack file into a sibling directory named after it, or delete that
 * directory again. The directory name comes from replacing ".zip" in the path with "_zip".
 */
package com.nordenia.stencil.lib.core.resources;

import java.io.File;

public class PackUtils {

	public static void removeUnpacked(String filename) {
		File directory = getDirectoryFile(filename);
		if(directory.exists()) {
			deleteFilesRecursive(directory);
		}
	}
	
	public static void unpackFile(String filename) {		
		File destFile = getDirectoryFile(filename);
		Decompress d = new Decompress(filename, destFile);
		d.unzip();		
	}
	
	public static void unpackFile(String filename, int limit) {		
		File destFile = getDirectoryFile(filename);
		Decompress d = new Decompress(filename, destFile);
		d.unzip(limit);		
	}
	
	private static File getDirectoryFile(String filename) {
		// Every ".zip" in the path is replaced, so "/data/pack.zip" becomes "/data/pack_zip"; a
		// path without ".zip" maps to itself.
		return new File(filename.replace(".zip", "_zip"));
	}
	
	private static void deleteFilesRecursive(File directory) {
		File[] fileList = directory.listFiles();
		if(fileList != null && fileList.length > 0) {
			for (File f: fileList) {
				if(f.isDirectory()) {
					deleteFilesRecursive(f);
				} else {
					f.delete();
				}		
			}	
		}
		// Children are deleted first because File.delete removes a directory only when it is
		// empty; failures are ignored.
		directory.delete();					
	}
	
}
