package com.nordenia.stencil.lib.ui.gallery3d;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Resolves the gallery's media paths. A set path is a source prefix plus the URL-encoded folder,
 * e.g. {@code /local/image/%2Fsdcard%2Fbook_zip}; its items are the numbered page images of the
 * folder ({@code 1.jpg}, {@code 2.jpg}, ...) in page order.
 */
public class DataManager {

	public static final String LOCAL_IMAGE_SET = "/local/image/";

	private static final Pattern PAGE_IMAGE = Pattern.compile("\\d+\\.jpg");

	private final List<String> mSourcePrefixes = new ArrayList<String>();

	public DataManager(Context context) {
	}

	/** Registers the sources the paths may name; only local image folders here. */
	public void initializeSourceMap() {
		mSourcePrefixes.add(LOCAL_IMAGE_SET);
	}

	public List<File> getMediaSet(String setPath) {
		for (String prefix : mSourcePrefixes) {
			if (setPath.startsWith(prefix)) {
				return listPages(decode(setPath.substring(prefix.length())));
			}
		}
		throw new IllegalArgumentException("No source for " + setPath);
	}

	private static String decode(String encoded) {
		try {
			return URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	private static List<File> listPages(String folder) {
		File[] files = new File(folder).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return PAGE_IMAGE.matcher(file.getName()).matches();
			}
		});
		if (files == null) {
			return Collections.emptyList();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Integer.valueOf(number(a)).compareTo(number(b));
			}
		});
		return Arrays.asList(files);
	}

	private static int number(File page) {
		String name = page.getName();
		return Integer.parseInt(name.substring(0, name.indexOf('.')));
	}
}
