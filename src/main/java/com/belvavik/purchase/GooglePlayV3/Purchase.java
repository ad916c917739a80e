/*
 * Parses one purchase's JSON. productId is required, so missing or malformed data throws
 * JSONException, while developerPayload defaults to an empty string.
 */
package com.belvavik.purchase.GooglePlayV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store's purchase data describes it.
 */
public class Purchase {
	/**
	 * Package-visible so IabHelper reads it directly.
	 */
	final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String toString() {
		return "Purchase(" + mSku + ")";
	}
}
