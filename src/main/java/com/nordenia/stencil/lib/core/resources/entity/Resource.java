/*
 * Snapshot of a library asset for the resources views. Both factories copy the type, asset, read
 * flag and category name. They then derive a thumbnail path from the asset's content path and an
 * association flag from its custom3 field. The getters only read these values, except getDate,
 * which chooses between two asset dates.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.Type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Resource {
	private Type type;
	private Asset asset;
	private boolean wasRead;
	private String previewImagePath;
	private String filePath;
	private boolean isAssociated;
	private String categoryName;

	public static Resource create(Type type, Asset asset, boolean wasRead,
			String categoryName) {
		Resource result = new Resource();
		result.type = type;
		result.asset = asset;
		result.wasRead = wasRead;

		// The asset name has to appear in the content path for the thumbnail swap to work; if it
		// does not, replaceFirst matches nothing and the preview path equals the file path.
		String filename = asset.getAssetName();

		if (asset.getContentPath() == null) {
			result.previewImagePath = "";
			result.filePath = "";
		} else {
			// Only the first literal occurrence of the name is replaced. The quoting keeps dots or
			// $ in names from being read as regex. Example: /data/report.pdf with the name
			// report.pdf gives /data/--T--report.jpg.
			result.previewImagePath = asset.getContentPath().replaceFirst(
					Pattern.quote(filename), Matcher.quoteReplacement(getPreviewFilename(filename)));
			result.filePath = asset.getContentPath();
		}
		// custom3 must be non-null or this throws; any value starting with SKU: marks the resource
		// as associated.
		result.isAssociated = asset.getCustom3().startsWith("SKU:");
		result.categoryName = categoryName;

		return result;
	}

	public static Resource create(Type type, Asset asset, boolean wasRead,
			String categoryName, String previewImagePath) {
		Resource result = new Resource();
		result.type = type;
		result.asset = asset;
		result.wasRead = wasRead;

		String filename = asset.getAssetName();

		// Without a content path, the caller's previewImagePath is used for both the preview and
		// the file path, where the other factory uses empty strings.
		if (asset.getContentPath() == null) {
			result.previewImagePath = previewImagePath;
			result.filePath = previewImagePath;
		} else {
			result.previewImagePath = asset.getContentPath().replaceFirst(
					Pattern.quote(filename), Matcher.quoteReplacement(getPreviewFilename(filename)));
			result.filePath = asset.getContentPath();
		}
		result.isAssociated = asset.getCustom3().startsWith("SKU:");
		result.categoryName = categoryName;

		return result;
	}

	// Thumbnail name: "--T--" prefix, original extension replaced by ".jpg"
	private static String getPreviewFilename(String filename) {
		// The name must contain a dot; with none, index is -1 and substring throws
		// StringIndexOutOfBoundsException.
		int index = filename.lastIndexOf('.');
		return "--T--" + filename.substring(0, index) + ".jpg";
	}

	public Type getType() {
		return type;
	}

	public Asset getContent() {
		return asset;
	}

	public boolean isReaded() {
		return wasRead;
	}

	public String getPreviewImagePath() {
		return previewImagePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getDate() {
		// Prefers the update time and falls back to the creation date; if both are null, this
		// throws.
		return (asset.getUpdateAt() != null ? asset.getUpdateAt() : asset
				.getCreationDate()).getTime();
	}

	public boolean isAssociated() {
		return isAssociated;
	}

	public String getCategoryName() {
		return categoryName;
	}

}
