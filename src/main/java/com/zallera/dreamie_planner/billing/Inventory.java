package com.zallera.dreamie_planner.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * SKU details and purchases returned by a store query, by SKU
 */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<>();
	private final Map<String, Purchase> purchaseMap = new HashMap<>();

	public SkuDetails getSkuDetails(String sku) { return skuMap.get(sku); }

	public boolean hasPurchase(String sku) { return purchaseMap.containsKey(sku); }

	public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }

	public void addSkuDetails(SkuDetails details) { skuMap.put(details.getSku(), details); }

	public void addPurchase(Purchase purchase) { purchaseMap.put(purchase.getSku(), purchase); }
}
