/*
 * Wraps an Asset with the state a reader screen needs: download progress, a read flag, book flags
 * and a preview image path. Two factories build it. One is for an asset already present; it marks
 * progress complete and derives the preview path by rewriting the asset's file name inside its own
 * content path. The other is for an asset still arriving; it looks the preview up through the
 * content service, using a name built from the asset id. Progress below 1 counts as downloading,
 * and setProgress moves it later.
 */
package com.nordenia.stencil.lib.core.catalogs.entity;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Catalog {

	public static Catalog create(Asset asset,boolean read,boolean isDynamic,boolean isDynamicPages,boolean isBookWithProducts,boolean hasResources){
		Catalog catalog = new Catalog();
		catalog.asset = asset;
		// A progress of 1 marks the download as finished, so isDownloading reports false for
		// catalogs built here.
		catalog.downloadProgress = 1f; 
		catalog.wasRead = read;
		catalog.isDynamic = isDynamic; 
		catalog.isBookDynamic = isDynamicPages; 
		catalog.isBookWithProducts = isBookWithProducts;
        String filename = asset.getAssetName();
		// Only the first occurrence is swapped. Quote and quoteReplacement keep dots or dollar
		// signs literal, so "/data/book.zip" with name "book.zip" becomes "/data/FP_book.jpg".
		catalog.previewImagePath = asset.getContentPath().replaceFirst(Pattern.quote(filename),Matcher.quoteReplacement(getPreviewFilename(filename)));
		catalog.hasResources = hasResources;
		return catalog;
	}

    // Zip packages use the "FP_" preview prefix, other files the "--T--" prefix
    private static String getPreviewFilename(String filename) {
        // Everything from the last dot on is dropped, so "pages.pdf" gives "--T--pages.jpg".
        int index = filename.lastIndexOf('.');
        if(filename.endsWith(".zip")){
            return "FP_" + filename.substring(0, index) + ".jpg";
        }
        return "--T--" + filename.substring(0, index) + ".jpg";
    }

    private Asset asset;
	private float downloadProgress; 
	private boolean wasRead;
	private String previewImagePath;
	private boolean isDynamic;
	private boolean isBookDynamic;
	private boolean isBookWithProducts;
	private boolean hasResources;
	
	public static Catalog create(Asset asset, float progress, String feedId,LiteContentMModuleManager contentManager) {
		Catalog catalog = new Catalog();
		catalog.asset = asset;
		catalog.downloadProgress = progress;
		catalog.wasRead = false;
		catalog.isDynamic = false; 
		catalog.isBookDynamic = false;
		catalog.isBookWithProducts = false;
		catalog.previewImagePath = "";
		// Unlike the other factory, the preview name here comes from the asset id, not the asset
		// name.
		String previewImage = getPreviewFilename(asset.getAssetId());
		// If the lookup throws or returns null, the exception is printed and the preview path
		// stays empty.
		try {
		    AssetContentVO previewImageVo = contentManager.getLiteContentMService().getAsset(feedId, previewImage);
		    if (previewImageVo != null) catalog.previewImagePath = previewImageVo.getContentPath();
		} catch (LeapException ex) {
		    System.out.println(ex);
		}

		return catalog;
	}
	
	public Asset getContent(){
		return asset;
	}
	
	public boolean isReaded(){
		return wasRead;
	}
	
	public boolean isDownloading(){
		return downloadProgress < 1f;
	}
	
	public float getDownloadProgress(){
		return downloadProgress;
	}
	
	public String getPreviewImagePath(){
		return previewImagePath;
	}
	
	public void setProgress(float downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
	
	public long getDate() {
		// The update time is preferred; the creation time is used only when no update time is set.
		Date date = asset.getUpdateAt() != null?asset.getUpdateAt():asset.getCreationDate();
		return date.getTime();
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public boolean isBookDynamic() {
		return isBookDynamic;
	}

	public boolean isBookWithProducts() {
		return this.isBookWithProducts;
	}

	public boolean hasReources() {
    return hasResources;
	}
}
