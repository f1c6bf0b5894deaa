package com.nordenia.stencil.lib.core.resources.entity;

import com.nordenia.stencil.lib.core.resources.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Category implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<Resource> resources = new ArrayList<Resource>();
	/**
	 * Starts true so an empty category reads as read; add() can only turn it false.
	 */
	private boolean allResourcesAreReaded = true;

	private String id;
	private String name;
	private String hierarchy;
	public Type type;
	public int notRead;
	private Resource previewResource;

	private Category() {
	}

	public Category(Category copyFrom) {
		this.id = copyFrom.id;
		this.name = copyFrom.name;
		this.hierarchy = copyFrom.hierarchy;
		this.type = copyFrom.type;
		// Copies the list contents into a new list; the Resource objects themselves are shared.
		this.resources.addAll(copyFrom.resources);
		this.notRead = copyFrom.notRead;
	}

	public static Category create(String id, String name, String hierarchy) {
		Category result = new Category();
		result.id = id;
		result.name = name;
		result.hierarchy = hierarchy;
		return result;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getHierarchy() {
		return this.hierarchy;
	}

	public void add(Resource resource) {
		if (!resource.isReaded()) {
			// notRead only grows here; it is never decremented in this class.
			notRead++;
		}
		allResourcesAreReaded = allResourcesAreReaded && resource.isReaded();
		resources.add(resource);
		// The whole list is re-sorted on every add, so it is always in ResourceComparator order.
		Collections.sort(resources, ResourceComparator.comparator);
	}

	public int resourcesCount() {
		return resources.size();
	}

	public List<Resource> getResources() {
		return Collections.unmodifiableList(resources);
	}

	public boolean isReaded() {
		return allResourcesAreReaded;
	}

	public Resource getPreviewResource() {
		// The last resource in sort order is the preview; the stored previewResource is used only
		// while the list is empty.
		return resources.size() > 0 ? resources.get(resources.size() - 1) : previewResource;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		// Hash comes from hierarchy alone, so hierarchy must be non-null before a Category is
		// placed in a hash-based set.
		return hierarchy.hashCode();
	}

	public void setPreviewResource(Resource previewResource) {
		this.previewResource = previewResource;
	}

}
