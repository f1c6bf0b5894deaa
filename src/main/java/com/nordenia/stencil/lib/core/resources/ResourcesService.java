/*
 * Contract used to query resources and categories by Type and hierarchy node, to mark nodes as
 * read, and to subscribe java.util.Observer instances to per-type changes, downloads and feeds.
 * Notification describes a summary made of a count, an unread flag, the current download's name
 * and percentage, and a type.
 */
package com.nordenia.stencil.lib.core.resources;

import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.util.List;
import java.util.Observer;

public interface ResourcesService {

    /**
     * Read-only view of notification state; ResourcesNotification implements it as an immutable
     * holder.
     */
    interface Notification {
        int getCount();

        boolean hasUnread();

        boolean isDownloading();

        String getDownloadingName();

        float getDownloadingPercentage();

        String getType();
    }

    List<Resource> getResources();

    int count(Type type);

    int count(Type type, String node);

    int countAll(Type type, String node);

    List<Category> getCategories(Type documents);

    Category getCategory(Type type, String categoryId);

    Category getCategoryByHierarchy(Type type, String node);

    List<ResourceTreeItem> getChildren(Type type, Category category);

    void setAsReaded(Type type, String hierarchyNodeId);

    /**
     * Type-specific observers are registered per Type, while download and feed observers take no
     * Type.
     */
    void registerObserver(Type type, Observer observer);

    void unregisterObserver(Type type, Observer observer);

    void registerDownloadsObserver(Observer observer);

    void unregisterDownloadsObserver(Observer observer);

    void registerFeedsObserver(Observer observer);

    void unregisterFeedsObserver(Observer observer);

    String getCategoryNameByHierarchy(Type type, String node);

    boolean hasUnreaded(Type type);

    boolean hasUnreaded(Type type, String node);
}
