package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A promotion offered with an order: the enrollee picks one of its products.
 */
public class Special {
	@Expose
	public String Description;
	@Expose
	public String PromotionId;
	@Expose
	public String Type;
	@Expose
	public List<SpecialProduct> Products = new ArrayList<SpecialProduct>();
}
