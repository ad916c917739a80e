/*
 * Parses one product's JSON from the store's details list. productId is required, and its absence
 * throws JSONException; price, title and description default to empty strings.
 */
package com.belvavik.purchase.GooglePlayV3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them.
 */
public class SkuDetails {
	final String mSku;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	/**
	 * Package-private; IabHelper's inventory query builds these.
	 */
	SkuDetails(String details) throws JSONException {
		JSONObject o = new JSONObject(details);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
