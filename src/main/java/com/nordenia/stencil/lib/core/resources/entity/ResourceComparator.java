/*
 * Orders resources by custom13 when both have one, otherwise by asset name, using String
 * comparison; a shared stateless instance is exposed as comparator.
 */
package com.nordenia.stencil.lib.core.resources.entity;

import java.util.Comparator;

public class ResourceComparator implements Comparator<Resource> {

	public static final ResourceComparator comparator = new ResourceComparator();

	@Override
	public int compare(Resource d0, Resource d1) {
		return d0.getContent().getCustom13()!=null&&d1.getContent().getCustom13()!=null?
				d0.getContent().getCustom13().compareTo(d1.getContent().getCustom13())
				:d0.getContent().getAssetName().compareTo(d1.getContent().getAssetName());
	}
}
