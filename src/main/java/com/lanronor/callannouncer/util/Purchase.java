/*
 * Keeps one purchase's raw JSON, with its productId as the SKU. The constructor throws
 * JSONException for malformed JSON or a missing productId, and IabHelper's verification catches
 * that and yields no purchase.
 */
package com.lanronor.callannouncer.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it, from its JSON purchase data. IabHelper builds it only once
 * the store's signature of that data has verified.
 */
public class Purchase {

	String mSku;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku() {
		return mSku;
	}

	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
