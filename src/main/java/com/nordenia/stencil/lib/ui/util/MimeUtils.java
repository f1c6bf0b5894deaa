package com.nordenia.stencil.lib.ui.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME type of a file from the extension of its name. */
public class MimeUtils {

	/** The document and video types the content holds; other extensions ask the platform. */
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		TYPES.put("pdf", "application/pdf");
		TYPES.put("doc", "application/msword");
		TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		TYPES.put("xls", "application/vnd.ms-excel");
		TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		TYPES.put("ppt", "application/vnd.ms-powerpoint");
		TYPES.put("pps", "application/vnd.ms-powerpoint");
		TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		TYPES.put("txt", "text/plain");
		TYPES.put("htm", "text/html");
		TYPES.put("html", "text/html");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("png", "image/png");
		TYPES.put("gif", "image/gif");
		TYPES.put("mp4", "video/mp4");
		TYPES.put("m4v", "video/mp4");
		TYPES.put("3gp", "video/3gpp");
		TYPES.put("mov", "video/quicktime");
		TYPES.put("avi", "video/x-msvideo");
		TYPES.put("wmv", "video/x-ms-wmv");
		TYPES.put("mp3", "audio/mpeg");
	}

	private MimeUtils() {
	}

	/**
	 * @return the type for the extension of path, or null when it has none or it is unknown
	 */
	public static String getType(String path) {
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return null;
		}
		String extension = path.substring(dot + 1).toLowerCase(Locale.US);
		String type = TYPES.get(extension);
		return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

}
