/*
 * Links native in-app purchase code to a store implementation behind `EngineIPurchaseService`.
 * Native calls on an instance (`getProductsInfo`, `purchase`, `restoreCompletedTransactions`,
 * `done`) are run on the UI thread through `EngineUtils.runOnUiThreadAndRethrow`.
 * `isCanMakePayments`, `cancel` and `getStoreType` run directly on the caller's thread. Results
 * flow back through the public static helpers, which store code calls with the activity and a
 * native service handle. Each helper posts a Runnable to the GL thread that invokes the matching
 * private native method, so results reach native code on the GL thread.
 */
package com.belvavik.application;

import android.util.Log;

import com.belvavik.annotation.UsedByNativeCode;

import java.util.ArrayList;

@UsedByNativeCode
public class EngineJNIPurchaseService {
	
	/**
	 * Store type codes. `getStoreType` returns whatever int the constructor got, without checking
	 * it against these; no code 11 is defined.
	 */
	public static final int STORE_VOID = 1;
	public static final int STORE_MOCK = 2;
	public static final int STORE_APPLE_MACAPPSTORE = 3;
	public static final int STORE_APPLE_APPSTORE = 4;
	public static final int STORE_GOOGLE_PLAY = 5;
	public static final int STORE_AMAZON_APPSTORE = 6;
	public static final int STORE_SAMSUNG_APPS = 7;
	public static final int STORE_VODAFONE_APPSELECT = 8;
	public static final int STORE_NOOK_APPS = 9;
	public static final int STORE_BFGSDK = 10;
	public static final int STORE_GOOGLE_PLAY_V3 = 12;

	/**
	 * Native receivers for the public helpers of the same names; these take only the handle and
	 * the data, with no activity.
	 */
	private static native void productsInfo(long serviceHandle, ArrayList<EngineJNIProductInfo> productsInfos); 
	private static native void restoreCompletedTransactionsFailed(long serviceHandle, boolean cancelled, String failReason); 
	private static native void getProductsInfoFailed(long serviceHandle, boolean cancelled, String failReason); 
	private static native void processTransactions(long serviceHandle, ArrayList<EngineJNITransaction> transactions);
	
	/**
	 * The Runnable captures the list reference itself, so the caller should not change the list
	 * after this call.
	 */
	public static void processTransactions(final EngineJNIActivity activity, final long serviceHandle, final ArrayList<EngineJNITransaction> transactions) {
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				processTransactions(serviceHandle, transactions);
			}
		});
	}
	
	public static void restoreCompletedTransactionsFailed(final EngineJNIActivity activity, final long serviceHandle, final boolean cancelled, final String failReason) {
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				restoreCompletedTransactionsFailed(serviceHandle, cancelled, failReason);
			}
		});
	}
	
	public static void getProductsInfoFailed(final EngineJNIActivity activity, final long serviceHandle, final boolean cancelled, final String failReason) {
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				getProductsInfoFailed(serviceHandle, cancelled, failReason);
			}
		});
	}
	
	public static void productsInfo(EngineJNIActivity activity, final long serviceHandle, final ArrayList<EngineJNIProductInfo> productsInfos) {
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				productsInfo(serviceHandle, productsInfos);
			}
		});
	}
	
	/**
	 * Wraps one transaction in a one-element list, so single and batch results share the one
	 * native entry point.
	 */
	public static void processTransaction(EngineJNIActivity activity, long serviceHandle, final EngineJNITransaction transaction) {
		ArrayList<EngineJNITransaction> transactions = new ArrayList<EngineJNITransaction>();
		transactions.add(transaction);
		processTransactions(activity, serviceHandle, transactions);
	}
	
	/**
	 * Builds a failed transaction with only `productId`, state and `failReason` set;
	 * `transactionTime` keeps its default 0 and `transactionId` stays null.
	 */
	public static void processFailedTransaction(EngineJNIActivity activity, long serviceHandle,
			String productId,
			String failReason) {
		EngineJNITransaction transaction = new EngineJNITransaction();
		transaction.productId       = productId;
		transaction.transactionState = EngineJNITransaction.TRANSACTION_FAILED;
		transaction.failReason      = failReason;
		processTransaction(activity, serviceHandle, transaction);
	}
	
	/**
	 * Data holder filled by store code and delivered to native code as a list through
	 * `productsInfo`.
	 */
	@UsedByNativeCode
	public static class EngineJNIProductInfo {
		@UsedByNativeCode
		public String productId;
		@UsedByNativeCode
		public String title;
		@UsedByNativeCode
		public String desc;
		@UsedByNativeCode
		public String price;
	}
	
	@UsedByNativeCode
	public static class EngineJNITransaction {
		public static final int TRANSACTION_PURCHASED = 0;
	    public static final int TRANSACTION_FAILED = 1;
	    public static final int TRANSACTION_REFUNDED = 2;
	    public static final int TRANSACTION_CANCELLED = 3;
	    public static final int TRANSACTION_RESTORED = 4;
	 
		@UsedByNativeCode
		public String productId;
		@UsedByNativeCode
		public int transactionState;
		@UsedByNativeCode
		public long transactionTime;
		@UsedByNativeCode
		public String failReason;
		@UsedByNativeCode
		public String transactionId;
	}
	
	private EngineJNIActivity mActivity;
	private EngineIPurchaseService mImpl;
	private int mStoreType;
	
	/**
	 * `impl` does the store work; `storeType` is kept only to be reported back by `getStoreType`.
	 */
	public EngineJNIPurchaseService(final EngineJNIActivity Activity, EngineIPurchaseService impl, int storeType) {
		mActivity = Activity;
		mImpl = impl;
		mStoreType = storeType;
	}
	
	@UsedByNativeCode
	public void getProductsInfo(Object object) throws Exception {
		// Native code passes the list as Object. A value that is not an ArrayList fails the cast
		// here; elements that are not strings only fail later, when `impl` reads them.
		@SuppressWarnings("unchecked")
		final ArrayList<String> productsID = (ArrayList<String>)object;
		Log.i("EngineJNIPurchaseService", "getProductsInfo");
		// Runs the request on the UI thread through EngineUtils; this method declares Exception,
		// so a failure there can reach the native caller.
		EngineUtils.runOnUiThreadAndRethrow(mActivity, "EngineJNIPurchaseService::getProductsInfo() exception", new EngineUtils.RunnableWithThrows() {
			
			@Override
			public void run() throws Exception {
				mImpl.getProductsInfo(productsID);
			}
		});
	}
	
	@UsedByNativeCode
	public boolean isCanMakePayments() {
		// Unlike the request methods, answered directly on the calling thread.
		return mImpl.isCanMakePayments();
	}
	
	@UsedByNativeCode
	public void restoreCompletedTransactions() throws Exception {
		EngineUtils.runOnUiThreadAndRethrow(mActivity, "EngineJNIPurchaseService::restoreCompletedTransactions() exception", new EngineUtils.RunnableWithThrows() {
			
			@Override
			public void run() throws Exception {
				mImpl.restoreCompletedTransactions();
			}
		});
	}
	
	@UsedByNativeCode
	public void cancel() {
		// Also called straight through on the calling thread, with no UI-thread hop.
		mImpl.cancel();
	}
	
	@UsedByNativeCode
	public void purchase(final String productId) throws Exception {
		EngineUtils.runOnUiThreadAndRethrow(mActivity, "EngineJNIPurchaseService::purchase() exception", new EngineUtils.RunnableWithThrows() {
			
			@Override
			public void run() throws Exception {
				mImpl.purchase(productId);
			}
		});
	}
	
	@UsedByNativeCode
	public int getStoreType() {
		return mStoreType;
	}
	
	@UsedByNativeCode
	public void done() throws Exception {
		EngineUtils.runOnUiThreadAndRethrow(mActivity, "EngineJNIPurchaseService::done() exception", new EngineUtils.RunnableWithThrows() {
			
			@Override
			public void run() throws Exception {
				mImpl.done();
			}
		});
	}
}
