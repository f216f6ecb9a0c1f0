/*
 * Holds one store SKU id with its price text, both fixed when built and returned unchanged by the
 * getters.
 */
package com.zallera.dreamie_planner.billing;

/**
 * Store details of one SKU: its formatted price
 */
public class SkuDetails {
	private final String sku, price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() { return sku; }

	public String getPrice() { return price; }
}
