/*
 * Maps SKU to purchase, filled by IabHelper while it queries. A second purchase with the same SKU
 * replaces the first.
 */
package com.lanronor.callannouncer.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU. Only purchases whose signature verified are added.
 */
public class Inventory {

	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** Returns null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
