package com.nordenia.networkbuilder.core.common.entity;

import com.google.gson.annotations.Expose;

/**
 * Product that carries its own tax attributes.
 * 
 *  
 */
public class SpecialProduct extends Product {

	private static final long serialVersionUID = 1L;
	/**
	 * These are separate from Product.tax and taxCode; createOrderItem copies those fields, not
	 * these.
	 */
	@Expose
	public double Tax;
	@Expose
	public String TaxCode;
	
	public SpecialProduct()
	{
		super("SpecialProduct");
	}

}
