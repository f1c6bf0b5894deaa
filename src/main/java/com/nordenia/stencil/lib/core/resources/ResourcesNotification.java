/*
 * Immutable value object that implements ResourcesService.Notification with a count, an unread
 * flag, download state and a type string. All six values are fixed by the constructor and only
 * read back through getters, so a new state needs a new instance. Nothing checks the values: the
 * percentage is stored as given, and the name or type may be null.
 */
package com.nordenia.stencil.lib.core.resources;

public class ResourcesNotification implements ResourcesService.Notification {
    private int count;
    private boolean unread;
    private boolean downloading;
    private String downloadingName;
    private float downloadingPercentage;
    private String type;

    public ResourcesNotification(int count, boolean unread, boolean downloading, String downloadingName, float downloadingPercentage, String type) {
        this.count = count;
        this.unread = unread;
        this.downloading = downloading;
        this.downloadingName = downloadingName;
        this.downloadingPercentage = downloadingPercentage;
        this.type = type;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean hasUnread() {
        return unread;
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public String getDownloadingName() {
        return downloadingName;
    }

    @Override
    public float getDownloadingPercentage() {
        return downloadingPercentage;
    }

    @Override
    public String getType() {
        return type;
    }
}
