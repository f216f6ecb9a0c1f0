package com.zallera.dreamie_planner.billing;

/**
 * A purchase of one SKU as the store reports it
 */
public class Purchase {
	private final String sku, orderId, token;
	private final long purchaseTime;

	public Purchase(String sku, String orderId, String token, long purchaseTime) {
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
		this.purchaseTime = purchaseTime;
	}

	public String getSku() { return sku; }

	public String getOrderId() { return orderId; }

	public String getToken() { return token; }

	public long getPurchaseTime() { return purchaseTime; }
}
