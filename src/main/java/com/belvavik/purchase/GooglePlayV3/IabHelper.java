/*
 * Wraps the store's billing calls in setup, inventory and purchase operations. startSetup must
 * succeed first; otherwise the other operations fail with ERROR. startAsync marks one operation as
 * running and throws if another is, and the mark is cleared just before that operation's listener
 * is called. A purchase spans two calls: launchPurchaseFlow opens the store's screen, and the
 * activity must then pass its result to handleActivityResult, which checks the signature with
 * verifyPurchase.
 */
package com.belvavik.purchase.GooglePlayV3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.BillingStore;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's billing service. Runs one asynchronous operation at a time and delivers
 * results on the UI thread. Purchases count only when their signature verifies with the public key
 * the helper was given.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	// The helper's own result codes; the store's are 0 and up.
	static final int ERROR = -1008;
	/**
	 * VERIFICATION_FAILED is used when a purchase parses but its signature fails; USER_CANCELLED
	 * when the store screen returns RESULT_CANCELED.
	 */
	static final int VERIFICATION_FAILED = -1003;
	static final int USER_CANCELLED = -1005;

	/**
	 * Setup and inventory queries make their store calls in runnables on this handler, and early
	 * purchase failures are delivered from it.
	 */
	private final Handler mHandler;
	private final String mPublicKey;
	/**
	 * False until startSetup's runnable sees billing supported; dispose resets it.
	 */
	private volatile boolean mSetupDone = false;
	// The running asynchronous operation, or null.
	private volatile String mAsyncOperation = null;
	private int mRequestCode;
	/**
	 * Set only when a purchase screen opens. handleActivityResult takes and clears it, so each
	 * launch is answered once.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
		mHandler = new Handler(context.getMainLooper());
		mPublicKey = base64PublicKey;
	}

	/**
	 * The check runs later on the handler, so mSetupDone is still false when this returns; start
	 * other operations from the listener.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				int response = BillingStore.isBillingSupported();
				mSetupDone = response == BillingStore.OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing is not available"));
			}
		});
	}

	public void dispose() {
		mSetupDone = false;
		mPurchaseListener = null;
	}

	/** Queries owned purchases and the details of every product the store offers. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		startAsync("queryInventory");
		mHandler.post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result = queryInventory(inventory);
				// Cleared before the listener runs, so the listener may start the next operation.
				mAsyncOperation = null;
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Returns at the first failure, so the inventory may keep owned purchases even when the
	 * details query fails. Any exception, such as unparsable JSON, becomes ERROR with its text.
	 */
	private IabResult queryInventory(Inventory inventory) {
		if (!mSetupDone) {
			return new IabResult(ERROR, "IAB helper is not set up");
		}
		try {
			Bundle owned = BillingStore.getPurchases();
			int response = owned.getInt(BillingStore.RESPONSE_CODE);
			if (response != BillingStore.OK) {
				return new IabResult(response, "Error querying owned items");
			}
			ArrayList<String> purchases = owned.getStringArrayList(BillingStore.PURCHASES);
			ArrayList<String> signatures = owned.getStringArrayList(BillingStore.SIGNATURES);
			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = new Purchase(purchases.get(i));
				// purchases and signatures are matched by index. An unverified purchase is logged
				// and left out rather than failing the query.
				if (verifyPurchase(mPublicKey, purchases.get(i), signatures.get(i))) {
					inventory.mPurchaseMap.put(purchase.mSku, purchase);
				} else {
					Log.w(TAG, "Owned product '" + purchase.mSku + "' left out: signature verification failed");
				}
			}
			Bundle details = BillingStore.getSkuDetails();
			response = details.getInt(BillingStore.RESPONSE_CODE);
			if (response != BillingStore.OK) {
				return new IabResult(response, "Error querying product details");
			}
			for (String json : details.getStringArrayList(BillingStore.DETAILS)) {
				SkuDetails skuDetails = new SkuDetails(json);
				inventory.mSkuMap.put(skuDetails.mSku, skuDetails);
			}
		} catch (Exception e) {
			return new IabResult(ERROR, "Bad response from the store: " + e);
		}
		return new IabResult(BillingStore.OK, "Inventory refresh successful.");
	}

	/** Shows the store's purchase screen for sku; the result comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String developerPayload) {
		startAsync("launchPurchaseFlow");
		Bundle buy = mSetupDone ? BillingStore.getBuyIntent(sku, developerPayload) : null;
		// Without setup the store is not called, and the response is ERROR.
		final int response = buy == null ? ERROR : buy.getInt(BillingStore.RESPONSE_CODE);
		if (response != BillingStore.OK) {
			// The failure is posted rather than called directly, so the listener never runs inside
			// launchPurchaseFlow; it gets a null purchase.
			mHandler.post(new Runnable() {
				public void run() {
					mAsyncOperation = null;
					listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				}
			});
			return;
		}
		// Recorded only when the screen opens, so handleActivityResult claims only results of a
		// launched screen.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		activity.startActivityForResult((Intent) buy.getParcelable(BillingStore.BUY_INTENT), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false leaves other request codes, or a result with no open purchase, to the
		// activity's own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mAsyncOperation = null;

		IabResult result;
		Purchase purchase = null;
		// Missing data and a missing RESPONSE_CODE extra both give ERROR.
		int response = data == null ? ERROR : data.getIntExtra(BillingStore.RESPONSE_CODE, ERROR);
		// Cancellation is checked first. For example, RESULT_OK with RESPONSE_CODE 1 gives a
		// failure with response 1, while RESULT_CANCELED gives USER_CANCELLED whatever the extra
		// says.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELLED, "User cancelled");
		} else if (resultCode != Activity.RESULT_OK || response != BillingStore.OK) {
			result = new IabResult(response, "Purchase failed, result code " + resultCode);
		} else {
			String purchaseData = data.getStringExtra(BillingStore.PURCHASE);
			try {
				// The parsed purchase reaches the listener even when its signature fails, so the
				// listener must check the result. Unparsable data leaves the purchase null.
				purchase = new Purchase(purchaseData);
				result = verifyPurchase(mPublicKey, purchaseData, data.getStringExtra(BillingStore.SIGNATURE))
						? new IabResult(BillingStore.OK, "Success")
						: new IabResult(VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
			} catch (Exception e) {
				result = new IabResult(ERROR, "Bad purchase data: " + e);
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** SHA1withRSA over signedData with the Base64 X.509 public key; false without a key. */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || signedData == null || signature == null) {
			Log.e(TAG, "Purchase not verified: no public key, data or signature");
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is Base64 of an X.509-encoded RSA public key. Bad Base64 or a bad key throws
			// and is returned as false below.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase not verified: " + e);
			return false;
		}
	}

	private void startAsync(String operation) {
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start " + operation + " while " + mAsyncOperation + " is in progress");
		}
		mAsyncOperation = operation;
	}
}
