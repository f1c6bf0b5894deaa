/*
 * Holds an immutable snapshot for the catalog notification badge: the catalog count, whether any
 * are unread, and an optional in-progress download with its title and progress. The two factories
 * choose between the idle form and the downloading form.
 */
package com.nordenia.stencil.lib.core.catalogs;

public class CatalogsNotification implements CatalogsService.Notification {

    private int count;
    private boolean unread;

    private boolean isDownloading;
    private String downloadingTitle;
    private float downloadingProgress;

    public CatalogsNotification( int count, boolean unread, boolean isDownloading, String downloadingTitle, float downloadingProgress) {
        this.count = count;
        this.unread = unread;
        this.isDownloading = isDownloading;
        this.downloadingTitle = downloadingTitle;
        this.downloadingProgress = downloadingProgress;
    }

    public int getCount() {
        return count;
    }

    public boolean hasUnread() {
        return unread;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public float getDownloadingPercentage() {
        return downloadingProgress;
    }

    public String getDownloadingName() {
        return downloadingTitle;
    }

    /**
     * Builds the idle form: isDownloading is false, the title is null and progress is 0. The
     * readed argument is stored as given in the unread field and returned by hasUnread.
     */
    public static CatalogsNotification newInstance( int count, boolean readed) {
        return new CatalogsNotification( count, readed, false, null, 0);
    }

    /**
     * Builds the downloading form: isDownloading is forced to true, and title and progress are
     * stored unchanged.
     */
    public static CatalogsNotification newInstance( int count, boolean readed, String title, float progress) {
        return new CatalogsNotification( count, readed, true, title, progress);
    }
}
