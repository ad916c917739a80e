/*
 * Base class for the receiver of the store's answers. ResponseHandler posts each answer to
 * mHandler, so every callback runs on the main looper of the activity given here.
 */
package com.belvavik.purchase.GooglePlay;

import android.app.Activity;
import android.os.Handler;

import com.belvavik.application.EngineJNIPurchaseService;

import java.util.ArrayList;

/**
 * Receives the store's answers on the activity's UI thread, through ResponseHandler.
 */
public abstract class PurchaseObserver {
	/**
	 * Bound to the activity's main looper and read by ResponseHandler.
	 */
	final Handler mHandler;

	public PurchaseObserver(Activity activity) {
		mHandler = new Handler(activity.getMainLooper());
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract boolean onProcessTransactions(ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
