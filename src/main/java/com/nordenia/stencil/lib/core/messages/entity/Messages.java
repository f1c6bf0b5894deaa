/*
 * Turns a content Asset into a message: create reads the asset's custom text fields, strips each
 * field's label and surrounding whitespace, and keeps the cleaned values alongside the asset
 * itself. Only the opened flag can change after creation; every other field is set once by create
 * and then only read through getters.
 */
package com.nordenia.stencil.lib.core.messages.entity;

import com.nordenia.stencil.lib.core.assets.entity.Asset;

import java.util.Date;

public class Messages {

    /**
     * Labels removed in create; replaceAll reads them as regular expressions, and none holds a
     * metacharacter, so each matches its own text literally.
     */
    private static final String BODY = "Body:";
    private static final String SUBJECT = "Subject:";
    private static final String PRESENTATION_MODE = "PresentationMode:";
    private static final String AVATAR = "Avatar:";
    private static final String AUTHOR = "Author:";
    /**
     * Compared against the already cleaned presentation mode, so the label is gone before the
     * comparison.
     */
    private static final String HIDE_IMAGE = "hideImage";
    private String id;
    private Date creationDate;
    private String body;
    private String title;
    private String presentationMode;
    private String avatarPath;
    private String imagePath;
    private String author;
    private Asset assetContent;

    private boolean wasRead;

    private boolean opened;

    /**
     * Every occurrence of a label is removed, not just a leading one, then trim drops outer
     * whitespace; for example custom2 "Body:  Hello " becomes "Hello". A null custom1, custom2,
     * custom9, custom10 or custom11 makes replaceAll throw NullPointerException. The read state
     * comes from the caller, not the asset.
     */
    public static Messages create(Asset entry, boolean wasRead){
        Messages message = new Messages();
        message.assetContent  = entry;
        message.wasRead = wasRead;
        message.id = entry.getAssetId();
        message.body = entry.getCustom2().replaceAll(BODY,"").trim();
        message.title = entry.getCustom1().replaceAll(SUBJECT,"").trim();
        message.presentationMode = entry.getCustom9().replaceAll(PRESENTATION_MODE,"").trim();
        message.avatarPath = entry.getCustom11().replaceAll(AVATAR,"").trim();
        // Taken as is, with no label stripping or trimming.
        message.imagePath = entry.getContentPath();
        message.author = entry.getCustom10().replaceAll(AUTHOR,"").trim();
        message.creationDate = entry.getCreationDate();
        return message;
    }
    public Asset getContent(){
        return this.assetContent;
    }

    public boolean isReaded() {
        return wasRead;
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public String getPresentationMode() {
        return presentationMode;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * Exact, case-sensitive match: "PresentationMode: hideImage" cleans to "hideImage" and gives
     * true, while "HideImage" gives false.
     */
    public boolean isHiddenImage() {
        return presentationMode.equals(HIDE_IMAGE);
    }

    /**
     * Starts false and is the one field callers may change after create.
     */
    public boolean getOpened() { return opened; }

    public void setOpened(boolean opened) { this.opened = opened; }

    public String getAuthor() {return author;}

    public Date getCreationDate() {return creationDate;    }
}
