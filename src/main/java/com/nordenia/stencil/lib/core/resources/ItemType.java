package com.nordenia.stencil.lib.core.resources;

/**
 * Kind of row of the resources tree: a category or a resource.
 */
public enum ItemType {
    ITEM_CATEGORY, ITEM_RESOURCE
}
