/*
 * Maps an order-calculation reply from JSON, with its OrderTotal, ResponseStatus and OrderItems,
 * and copies that reply's pricing back onto local Product objects. updateProducts compares each
 * local product with every remote item, and for each matching Sku it overwrites Price, PV, UV and
 * both stock counts.
 */
package com.nordenia.networkbuilder.shaklee.core.myorder.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.shaklee.ui.enroll.pojo.OrderTotal;

import java.util.List;

public class OrderResponse {

	@Expose
	@SerializedName("OrderTotal")
	private OrderTotal orderTotal;

	@Expose
	@SerializedName("ResponseStatus")
	private ResponseStatus responseStatus;

	@Expose
	@SerializedName("OrderItems")
	public List<OrderItem> items;

	public OrderTotal getOrderTotal() {
		return orderTotal;
	}

	public void setOrderTotal(OrderTotal orderTotal) {
		this.orderTotal = orderTotal;
	}

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	public List<OrderItem> getItems() {
		return items;
	}

	public void setItems(List<OrderItem> items) {
		this.items = items;
	}

	public void updateProducts(List<Product> localOrderItems) {

		for (Product localProduct : localOrderItems) {

			for (OrderItem remoteProduct : items) {

				if (localProduct.Sku.equals(remoteProduct.Sku)) {
					localProduct.Price = remoteProduct.Price;

					localProduct.PV = remoteProduct.PV;

					localProduct.UV = remoteProduct.UV;

					localProduct.availQty = remoteProduct.AvailQty;
					localProduct.bkOdrQty = remoteProduct.BkOdrQty;
					// Flags a conflict unless available stock covers Qty and available or
					// back-order stock is non-zero: Qty 3 with availQty 2 conflicts, as does Qty 0
					// with both counts 0. The flag is set here but never cleared.
					if (!(localProduct.availQty >= localProduct.Qty
							&& (localProduct.availQty != 0
							|| localProduct.bkOdrQty != 0))) {
						localProduct.hasConflict = true;
					}

				}

			}
		}

	}
}
