package com.nordenia.stencil.lib.core.resources.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class CategoryTree implements MutableTree<Category>, Serializable {
	private static final long serialVersionUID = 4812997626612863963L;
	/**
	 * Insertion order is kept, so every count and lookup walks categories in the order they were
	 * added. contains() matches only the same instance, because Category hashes by hierarchy but
	 * keeps Object.equals.
	 */
	final LinkedHashSet<Category> nodeList = new LinkedHashSet<Category>();

	public CategoryTree() {
	}

	public CategoryTree(CategoryTree documentsTree) {
		nodeList.addAll(documentsTree.nodeList);
		
	}

	public CategoryTree(Collection<Category> documentsTree) {
		nodeList.addAll(documentsTree);
	}

	public int countNotReaded(String node) {
		int count = 0;

		for (Category n : nodeList) {
			// Prefix match on the hierarchy string counts the node and everything under it; a null
			// node counts every category.
			if (node == null || n.getHierarchy().startsWith(node)) {
				count += n.notRead;
			}
		}
		return count;
	}

	public int resourcesCount(String node, String categoryId) {
		int count = 0;

		for (Category n : nodeList) {
			if (node == null
					|| (n.getHierarchy().startsWith(node) && n.getId().equals(
							categoryId))) {
				// A category with no resources of its own sums its direct children recursively.
				if (n.resourcesCount() > 0) {
					count += n.resourcesCount();
				} else {
					List<Category> children = getChildren(n);
					for (Category cat : children) {
						if (cat.getPreviewResource() != null) {
							// Each child with a preview overwrites the parent's, so the last such
							// child wins.
							n.setPreviewResource(cat.getPreviewResource());
						}

						// Skips a child whose hierarchy equals the queried node, so it is not
						// counted under the same query again.
						if (!cat.getHierarchy().equals(node)) {
							count += resourcesCount(cat.getHierarchy(),
									cat.getId());
						}
					}

				}
			}
		}

		return count;
	}

	/**
	 * Counts matching categories, but returns 0 unless at least one of them holds resources. With
	 * a null node, returnZero never clears, so the result is always 0.
	 */
	public int countAll(String node) {
		int count = 0;
		boolean returnZero = true;

		for (Category n : nodeList) {
			if (node == null || n.getHierarchy().startsWith(node)) {
				count++;
				if (node != null && n.resourcesCount() > 0) {
					returnZero = false;
				}
			}
		}

		if (returnZero)
			count = 0;
		return count;
	}

	@Override
	public List<Category> getChildren(Category node) {
		List<Category> children = new LinkedList<Category>();

		if (node == null || !nodeList.contains(node)) {
			return children;
		}

		// Children are exactly one level deeper under the prefix. For example, "1.2" has depth 1
		// and "1.2.5" has depth 2.
		int position = getHiereachyPosition(node.getHierarchy());

		for (Category n : nodeList) {
			if (n.getHierarchy().startsWith(node.getHierarchy())
					&& getHiereachyPosition(n.getHierarchy()) == (position + 1)) {
				children.add(n);
			}
		}

		return children;
	}

	public int size() {
		return nodeList.size();
	}

	public int count() {
		return countNotReaded(null);
	}

	@Override
	public List<Category> getRoots() {
		return null;
	}

	@Override
	public Category getParent(Category node) {
		return null;
	}

	@Override
	public boolean add(Category parent, Category node) {
		// The result reflects only whether node was new; parent is added as well, whether or not
		// it was already present.
		boolean added = nodeList.add(node);

		nodeList.add(parent);

		return added;
	}

	@Override
	public Category find(Category node) {

		for (Category n : nodeList) {
			// Matches by hierarchy string, unlike contains(), and returns the first match in
			// insertion order.
			if (node.getHierarchy().equals(n.getHierarchy())) {
				return n;
			}
		}

		return null;
	}

	@Override
	public boolean remove(Category node, boolean cascade) {
		return false;
	}

	@Override
	public void clear() {
		nodeList.clear();
	}

	// Depth of a node: the number of dots in its hierarchy string
	private int getHiereachyPosition(String nodeHierarchy) {
		// For example, "1.2.5" gives 2, and null gives 0, the same as a root.
		return nodeHierarchy == null ? 0 : nodeHierarchy.replaceAll("[^\\.]",
				"").length();
	}

}
