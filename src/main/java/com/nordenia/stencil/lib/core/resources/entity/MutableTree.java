package com.nordenia.stencil.lib.core.resources.entity;

import java.util.List;

/**
 * Tree of nodes that can be changed.
 */
public interface MutableTree<T> {

    List<T> getChildren(T node);

    List<T> getRoots();

    T getParent(T node);

    boolean add(T parent, T node);

    T find(T node);

    boolean remove(T node, boolean cascade);

    void clear();
}
