/*
 * Public fields hold an item type with a category or resource; toString needs category set.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.resources.ItemType;

public class ResourceTreeItem {
	public ItemType type;
	public Category category;
	public Resource resource;
	
	@Override
	public String toString() {
		return category.getHierarchy();
	}
}
