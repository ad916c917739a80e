/*
 * Stand-in for the Play Store's in-app billing service, which GooglePlayV3.IabHelper and
 * GooglePlay.BillingService talk to. In memory: it knows no products, owns nothing and the user
 * cancels its purchase screen unless a test's own call says otherwise. It signs purchase data with a
 * key of its own, which the app does not hold.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BillingStore {
	public static final int OK = 0;
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS = "DETAILS";
	public static final String PURCHASES = "PURCHASES";
	public static final String SIGNATURES = "SIGNATURES";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String PURCHASE = "PURCHASE";
	public static final String SIGNATURE = "SIGNATURE";

	private static final KeyPair sKeys;
	private static final Map<String, String> sProducts = new LinkedHashMap<String, String>();
	private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();
	private static boolean sUserBuys;
	private static int sNextResponse;

	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			sKeys = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- for tests ----

	public static synchronized void reset() {
		sProducts.clear();
		sOwned.clear();
		sUserBuys = false;
		sNextResponse = OK;
	}

	public static synchronized void addProduct(String sku, String price, String title, String description) {
		sProducts.put(sku, "{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(price)
				+ ",\"title\":" + JSONObject.quote(title) + ",\"description\":" + JSONObject.quote(description) + "}");
	}

	public static synchronized void setOwned(String sku, String developerPayload) {
		sOwned.put(sku, "{\"productId\":" + JSONObject.quote(sku) + ",\"developerPayload\":" + JSONObject.quote(developerPayload) + "}");
	}

	/** What the user answers in the purchase screen: buy (true) or cancel (false). */
	public static synchronized void setUserBuys(boolean buys) {
		sUserBuys = buys;
	}

	/** The next request is answered with this response code. */
	public static synchronized void failNext(int responseCode) {
		sNextResponse = responseCode;
	}

	// ---- for the app ----

	public static synchronized int isBillingSupported() {
		return take();
	}

	public static synchronized Bundle getSkuDetails() {
		Bundle answer = response(take());
		answer.putStringArrayList(DETAILS, new ArrayList<String>(sProducts.values()));
		return answer;
	}

	public static synchronized Bundle getPurchases() {
		Bundle answer = response(take());
		ArrayList<String> signatures = new ArrayList<String>();
		for (String purchase : sOwned.values()) {
			signatures.add(sign(purchase));
		}
		answer.putStringArrayList(PURCHASES, new ArrayList<String>(sOwned.values()));
		answer.putStringArrayList(SIGNATURES, signatures);
		return answer;
	}

	/** The purchase screen's intent; 4 for a product the store does not offer, 7 for one already owned. */
	public static synchronized Bundle getBuyIntent(String sku, String developerPayload) {
		int response = take();
		if (response == OK && !sProducts.containsKey(sku)) {
			response = 4;
		} else if (response == OK && sOwned.containsKey(sku)) {
			response = 7;
		}
		Bundle answer = response(response);
		answer.putParcelable(BUY_INTENT, new Intent("com.android.vending.billing.BUY").putExtra("sku", sku).putExtra("payload", developerPayload));
		return answer;
	}

	/** The purchase screen's answer: null when the user cancels, else the signed purchase. */
	public static synchronized Intent answer(Intent buyIntent) {
		if (!sUserBuys) {
			return null;
		}
		String sku = buyIntent.getStringExtra("sku");
		setOwned(sku, buyIntent.getStringExtra("payload"));
		return new Intent().putExtra(RESPONSE_CODE, OK).putExtra(PURCHASE, sOwned.get(sku)).putExtra(SIGNATURE, sign(sOwned.get(sku)));
	}

	private static int take() {
		int response = sNextResponse;
		sNextResponse = OK;
		return response;
	}

	private static Bundle response(int response) {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, response);
		return answer;
	}

	private static String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(sKeys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
