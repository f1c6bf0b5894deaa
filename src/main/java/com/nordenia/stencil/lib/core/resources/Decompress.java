/*
 * Extracts a zip file into a destination directory, and the constructor creates that directory if
 * needed. Entries are read in sequence and copied in 2048-byte blocks. Entries under "__MACOSX"
 * are skipped, and so are entries whose canonical path falls outside the destination. unzip(limit)
 * stops after a given number of extracted entries. Errors are logged, not thrown.
 */
package com.nordenia.stencil.lib.core.resources;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class Decompress {
	private static final String TAG =
		Decompress.class.getName();
	private String _zipFile;
	private File _location;
	
	public Decompress(String zipFile, String location) {
		this(zipFile, new File(location));
	}
	public Decompress(String zipFile, File location) {
		_zipFile = zipFile;
		_location = location;
		// The destination directory is created at construction, before any unzip call.
		_dirChecker("");
	}
	public void unzip() {
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try  {
			FileInputStream fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			byte[] data = new byte[2048];
			while ((ze = zin.getNextEntry()) != null) {
				String filename = ze.getName();
				// Apple artifact
				
				if (filename.startsWith("__MACOSX")) {
					zin.closeEntry();
					continue;
				}
				
				// A name such as "../a.txt" resolves outside the destination; _entryFile returns
				// null for it, and the entry is skipped.
				File target = _entryFile(filename);
				if (target == null) {
					zin.closeEntry();
					continue;
				}
				
				if (ze.isDirectory()) {
					_dirChecker(filename);
				} else {
					// Parent directories are created first because an archive may list a file
					// before, or without, its directory entry.
					target.getParentFile().mkdirs();
					fout = new FileOutputStream(target);
					
					int count;
					while ((count = zin.read(data, 0, 2048)) != -1)
						fout.write(data, 0, count);
					
					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();
		}
		catch(Exception e)
		{
			Log.e(TAG, "unzip", e);
		}
		finally
		{
			_closeQuietly(fout);
			_closeQuietly(zin);
		}
	}
	
	public void unzip(int limit)
	{
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try  {
			FileInputStream fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			byte[] data = new byte[2048];
			int files = 0;
			// Only extracted files and directories count toward limit; skipped entries do not, so
			// with limit 2 the loop reads past skipped entries until two have been written.
			while ((ze = zin.getNextEntry()) != null && files < limit) {
				String filename = ze.getName();
				
				// Apple artifact				
				if (filename.startsWith("__MACOSX")) {
					zin.closeEntry();
					continue;
				}
				
				File target = _entryFile(filename);
				if (target == null) {
					zin.closeEntry();
					continue;
				}
				
				if (!ze.isDirectory()) {					
					fout = new FileOutputStream(target);
					
					int count;
					while ((count = zin.read(data, 0, 2048)) != -1)
						fout.write(data, 0, count);
					
					zin.closeEntry();
					fout.close();
				} else {										
					_dirChecker(filename);
				}
				
				files++;
			}
			zin.close();
		}
		catch(Exception e)
		{
			Log.e(TAG, "unzip", e);
		}
		finally
		{
			_closeQuietly(fout);
			_closeQuietly(zin);
		}
	}
	
	private File _entryFile(String name) throws IOException {
		File base = _location.getCanonicalFile();
		File target = new File(_location, name).getCanonicalFile();
		// Comparing canonical paths with base plus a separator keeps a sibling such as "/out2"
		// from passing as a child of "/out".
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
			return null;
		}
		return target;
	}
	
	/**
	 * Close failures are logged, not thrown, so the second close in finally still runs after the
	 * first fails.
	 */
	private static void _closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
	}
	
	private void _dirChecker(String dir) {
		File f = new File(_location, dir);
		
		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
