package com.nordenia.stencil.lib.core.resources.entity;

/**
 * Row of the drawer's category tree. The id is the category's hierarchy code.
 */
public class CategoryNode {
    public String id;
    public String name;
    public boolean isOpened;
    public int level;
    public int hasChild;
    public boolean paint;

    @Override
    public String toString() {
        return id;
    }
}
