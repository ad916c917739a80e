/*
 * Makes each store request directly on the calling thread, then queues the outcome for the
 * registered PurchaseObserver through ResponseHandler, so observers hear it later on their own
 * thread. Purchase and restore first post their response code. When there is purchase data,
 * purchasesChanged then verifies it, records verified products in PurchaseDatabase and posts the
 * resulting transactions. setContext must come before any request; after unbind, the request
 * methods return false and post nothing.
 */
package com.belvavik.purchase.GooglePlay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.BillingStore;
import com.belvavik.application.EngineJNIPurchaseService.EngineJNITransaction;
import com.belvavik.application.EngineUtils;
import com.belvavik.purchase.GooglePlayV3.IabHelper;
import com.belvavik.purchase.GooglePlayV3.Purchase;

import java.util.ArrayList;

/**
 * Sends requests to the store's billing service and hands its answers to ResponseHandler.
 * Purchases count only when their signature verifies with the app's public key; verified ones are
 * kept in the PurchaseDatabase. Requests return false once unbound.
 */
public class BillingService {
	private static final String TAG = "BillingService";
	/**
	 * Null until setContext and after unbind. It serves as the bound flag and also opens the
	 * PurchaseDatabase.
	 */
	private Context mContext;

	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void unbind() {
		mContext = null;
	}

	/**
	 * A true result only means the request was made; whether billing is supported reaches the
	 * observer's onBillingSupported.
	 */
	public boolean checkBillingSupported(final String type) {
		if (mContext == null) return false;
		final boolean supported = BillingStore.isBillingSupported() == BillingStore.OK;
		ResponseHandler.post(new ResponseHandler.Answer() {
			public void deliver(PurchaseObserver observer) {
				observer.onBillingSupported(supported, type);
			}
		});
		return true;
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		if (mContext == null) return false;
		Bundle buy = BillingStore.getBuyIntent(productId, developerPayload);
		int response = buy.getInt(BillingStore.RESPONSE_CODE);
		// The store shows its purchase screen; the user's answer comes back with the response.
		Intent data = response == BillingStore.OK ? BillingStore.answer((Intent) buy.getParcelable(BillingStore.BUY_INTENT)) : null;
		final RequestPurchase request = new RequestPurchase(productId);
		// A store error is mapped by its number, so an unknown code such as 9 becomes
		// RESULT_ERROR. An OK response without answer data counts as the user cancelling.
		final Consts.ResponseCode code = response != BillingStore.OK ? Consts.ResponseCode.valueOf(response)
				: data == null ? Consts.ResponseCode.RESULT_USER_CANCELED : Consts.ResponseCode.RESULT_OK;
		// Posted before purchasesChanged's transactions, so the observer hears the response code
		// first.
		ResponseHandler.post(new ResponseHandler.Answer() {
			public void deliver(PurchaseObserver observer) {
				observer.onRequestPurchaseResponse(request, code);
			}
		});
		if (data != null) {
			ArrayList<String> purchases = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			// One-element lists let a single purchase go through the same verification path as a
			// restore.
			purchases.add(data.getStringExtra(BillingStore.PURCHASE));
			signatures.add(data.getStringExtra(BillingStore.SIGNATURE));
			purchasesChanged(purchases, signatures);
		}
		return true;
	}

	public boolean restoreTransactions() {
		if (mContext == null) return false;
		Bundle owned = BillingStore.getPurchases();
		final Consts.ResponseCode code = Consts.ResponseCode.valueOf(owned.getInt(BillingStore.RESPONSE_CODE));
		ResponseHandler.post(new ResponseHandler.Answer() {
			public void deliver(PurchaseObserver observer) {
				observer.onRestoreTransactionsResponse(new RestoreTransactions(), code);
			}
		});
		// On any store error only the response code is reported, and no transactions follow.
		if (code == Consts.ResponseCode.RESULT_OK) {
			purchasesChanged(owned.getStringArrayList(BillingStore.PURCHASES), owned.getStringArrayList(BillingStore.SIGNATURES));
		}
		return true;
	}

	/** Verifies each signed purchase: verified ones are stored and purchased, others failed. */
	private void purchasesChanged(ArrayList<String> purchases, ArrayList<String> signatures) {
		// Purchase data that cannot be parsed is logged and skipped without a transaction, so the
		// list can be shorter than purchases. signatures is read by the same index as purchases.
		final ArrayList<EngineJNITransaction> transactions = new ArrayList<EngineJNITransaction>();
		PurchaseDatabase database = new PurchaseDatabase(mContext);
		try {
			for (int i = 0; i < purchases.size(); i++) {
				EngineJNITransaction transaction = new EngineJNITransaction();
				try {
					transaction.productId = new Purchase(purchases.get(i)).getSku();
				} catch (Exception e) {
					Log.e(TAG, "Bad purchase data skipped: " + e);
					continue;
				}
				if (IabHelper.verifyPurchase(EngineUtils.getGooglePlayPublicKey(), purchases.get(i), signatures.get(i))) {
					database.addPurchase(transaction.productId);
					transaction.transactionState = EngineJNITransaction.TRANSACTION_PURCHASED;
				} else {
					Log.e(TAG, "Signature verification failed for " + transaction.productId);
					transaction.transactionState = EngineJNITransaction.TRANSACTION_FAILED;
					transaction.failReason = "Signature verification failed";
				}
				transactions.add(transaction);
			}
		} finally {
			// Closed in finally, so an error while adding a purchase still releases the database.
			database.close();
		}
		// Posted even when empty, so a restore with no owned products still reaches
		// onProcessTransactions.
		ResponseHandler.post(new ResponseHandler.Answer() {
			public void deliver(PurchaseObserver observer) {
				observer.onProcessTransactions(transactions);
			}
		});
	}
}
