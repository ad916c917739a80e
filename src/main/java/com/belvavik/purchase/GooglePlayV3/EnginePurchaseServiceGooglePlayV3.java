/*
 * Connects the engine's in-app purchase requests to Google Play billing through an IabHelper, and
 * reports every outcome to native code through static EngineJNIPurchaseService calls that carry
 * the service handle. The constructor registers this object for activity results and starts the
 * helper's asynchronous setup. purchase, restoreCompletedTransactions and getProductsInfo each
 * start an asynchronous helper operation whose listener turns the result into transactions,
 * product info or a failure callback, and purchase results come back through onActivityResult.
 * done() disposes the helper and sets the field to null, and the operation listeners recheck that
 * field so late results are reported as failures.
 */
package com.belvavik.purchase.GooglePlayV3;

import android.content.Intent;
import android.util.Log;

import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.application.EngineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EnginePurchaseServiceGooglePlayV3 implements
		EngineIPurchaseService, EngineJNIActivity.ActivityResultDelegate {

	private final String TAG = "EnginePurchaseServiceGooglePlayV3";
	/**
	 * Serves as the helper's context and the purchase-flow host, and is the first argument of
	 * every native callback, so it must be set before initService runs.
	 */
	private EngineJNIActivity mActivity = null;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	// The helper object
	IabHelper mHelper;

	/**
	 * Opaque value passed unchanged into every EngineJNIPurchaseService call so the native side
	 * can match each callback to its service instance.
	 */
	private long mServiceHandle = 0;
	/**
	 * Starts as true, so isCanMakePayments reports true until the setup listener runs. The
	 * listener clears it first and sets it again only when setup succeeded and the helper was not
	 * disposed in the meantime.
	 */
	private boolean mCanMakePayments = true;

	// ---------------------------------------------------------------------
	// ------------------- EnginePurchaseService Members -------------------
	// ---------------------------------------------------------------------

	public boolean isCanMakePayments() {
		return mCanMakePayments;
	}

	/**
	 * The delegate is registered before setup starts, so activity results can reach
	 * onActivityResult as soon as a purchase flow is possible.
	 */
	public EnginePurchaseServiceGooglePlayV3(EngineJNIActivity activity, long serviceHandle) {
		mActivity = activity;
		mServiceHandle = serviceHandle;
		mActivity.registerActivityResultDelegate(this);
		initService();
	}

	/**
	 * Does nothing while a helper exists, so repeated calls from onActivityStart never build a
	 * second one; once done() has cleared the field, a call creates and sets up a fresh helper.
	 */
	private void initService() {
		if (mHelper == null) {
			// public key used to verify purchase signatures
			String base64EncodedPublicKey = EngineUtils.getGooglePlayPublicKey(); 
			// create the helper, passing it our context and the public key to verify signatures with
			Log.d(TAG, "Creating IAB helper.");
			mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");
					mCanMakePayments = false;
					// Both early returns leave mCanMakePayments false and make no native callback;
					// only the log records the failure.
					if(result.getResponse() == 5){
						Log.e(TAG, "onIabPurchaseFinished(): Check for right settings in your project for Google In-app Billing");
						return;
					}else if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						complain("Problem setting up in-app billing: " + result);
						return; 
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null) return;
					
					mCanMakePayments = true;
					Log.d(TAG, "Setup successful. Querying inventory.");
				}
			});
		}
	}

	public void cancel() {

	};

	/**
	 * Every path ends in exactly one native call: restoreCompletedTransactionsFailed for a missing
	 * helper, a failed query or a busy helper, otherwise processTransactions.
	 */
	public void restoreCompletedTransactions() throws Exception {
		if (mHelper == null){
			complain("Failed to query inventory: mHelper is null");
			EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Helper is null");
			return;			
		}
		
		try {
			// Get user purchases info.
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
								Log.d(TAG, "Query inventory finished.");
								// done() may run while the query is pending; a null field here
								// means the helper was disposed, so it is reported as a failure
								// rather than used.
								if (mHelper == null){
									complain("Failed to query inventory: mHelper is null");
									EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Helper is null");
									return;			
								}

								// Is it a failure?
								if (result.isFailure()) {
									complain("Failed to query inventory: " + result);
									EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, result.toString());
									return;
								}

								Log.d(TAG, "Query inventory was successful.");

								// Example: owned SKUs a and b where only a's stored payload
								// matches yields a list with one RESTORED transaction for a, while
								// b is logged and dropped. processTransactions is still called
								// when the list ends up empty.
								List<String> listOfPurchases = inventory.getAllOwnedSkus();

								// Setup array with inventory.
								ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();
								for (String productId : listOfPurchases) {
									Purchase purchase = inventory.getPurchase(productId);
									// Owned purchase with a valid payload?
									if (purchase != null  && verifyDeveloperPayload(purchase)) {
										EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
										transaction.productId = productId;
										// Each verified owned SKU becomes one transaction with
										// TRANSACTION_RESTORED.
										transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED;
										transactions.add(transaction);
									}else if (purchase != null) {
										complain("Product '" + purchase.getSku() + "' skipped because of invalid payload");
									}
								}
								EngineJNIPurchaseService.processTransactions(mActivity, mServiceHandle, transactions);

							}
						});
		} catch (IllegalStateException e) {
			// The log text ties this exception to the helper being busy with another task; it
			// becomes a restore failure instead of propagating to the caller.
			Log.e(TAG, "Couldn't restore transactions. Another purchase task is already running.");
			EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Another purchase task is already running");
		}
	}

	/**
	 * The payload sent with the flow comes from EngineUtils.getPurchasePayload(productId), and
	 * verifyDeveloperPayload later recomputes it from the returned SKU, so a purchase passes only
	 * if both calls give the same string.
	 */
	public void purchase(final String productId) throws Exception {
		if (mHelper == null){
			complain("Error purchasing: mHelper is null");
			EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Error purchasing: Helper is null");
			return;			
		}
		
		// User-defined payload used to identify user and verify request.
		String payload = EngineUtils.getPurchasePayload(productId);

		try {
			mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
							Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

							// if we were disposed of in the meantime, quit.
							if (mHelper == null){
								complain("Error purchasing: mHelper is null");
								EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Error purchasing: Helper is null");
								return;			
							}

							if (result.isFailure()) {
								complain("Error purchasing: " + result);
								switch (result.getResponse()) {
								case 1:
								// Response 1 is handled like USER_CANCELLED and reported as a
								// cancelled transaction rather than a failure; the SKU comes from
								// the purchase if present, else the requested id.
								case IabHelper.USER_CANCELLED:
									//transaction cancelled, this is an expected flow, not really error
									EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
									transaction.productId = purchase != null ? purchase.getSku() : productId;
									transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_CANCELLED;
									EngineJNIPurchaseService.processTransaction(mActivity, mServiceHandle, transaction);
									break;
								case 7:
									// item already owned: confirm ownership through the verified inventory
									final String ownedFailureMessage = "Error purchasing: " + result.toString();
									try {
										mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
											public void onQueryInventoryFinished(IabResult invResult, Inventory inventory) {
												// A disposed helper, a missing or failed inventory
												// result, or no purchase for this product leaves
												// owned null, which sends control to the failure
												// branch.
												Purchase owned = (mHelper != null && invResult != null && invResult.isSuccess() && inventory != null)
														? inventory.getPurchase(productId) : null;
												if (owned != null && verifyDeveloperPayload(owned)) {
													EngineJNIPurchaseService.EngineJNITransaction ownedTransaction = new EngineJNIPurchaseService.EngineJNITransaction();
													ownedTransaction.productId = owned.getSku();
													// Restored purchases use TRANSACTION_RESTORED too, so
													// an already-owned item is treated like a restored one.
													ownedTransaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED;
													EngineJNIPurchaseService.processTransaction(mActivity, mServiceHandle, ownedTransaction);
												} else {
													complain("Owned product '" + productId + "' could not be verified");
													EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, ownedFailureMessage);
												}
											}
										});
									} catch (IllegalStateException e) {
										Log.e(TAG, "Couldn't verify owned product. Another purchase task is already running.");
										EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, ownedFailureMessage);
									}
									break;
								// Reported as a failed transaction for the returned SKU if any,
								// else for the requested id, after the settings hint is logged.
								case 5:
									Log.e(TAG, "onIabPurchaseFinished(): Check for right settings in your project for Google In-app Billing");
									EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, purchase != null ? purchase.getSku() : productId, "Error purchasing: " + result.toString());
									break;
								default:
									complain("Error purchasing: " + result.toString() + ", response = " + result.getResponse());
									EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, purchase != null ? purchase.getSku() : "", "Error purchasing: " + result.toString() + ", response = " + result.getResponse());
									break;
								}
								// Every failure response ends here, so the payload check and
								// success reporting below run only for successful results.
								return;
							}

							// Even a successful result is reported as PURCHASED only when the
							// stored payload matches the one recomputed for its SKU; otherwise it
							// becomes a failed transaction.
							if (!verifyDeveloperPayload(purchase)) {
								complain("Error purchasing. Authenticity verification failed.");
								EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, purchase.getSku(), "Error purchasing. Authenticity verification failed.");
								return;
							}

							Log.d(TAG, "Purchase successful.");
							EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
							transaction.productId = purchase.getSku();
							transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED;							
							EngineJNIPurchaseService.processTransaction(mActivity, mServiceHandle, transaction);
						}
					}, payload);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't acquire product information. Another purchase task is already running.");
			EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Another purchase task is already running");
		}
	}

	/**
	 * Dispose happens before the field is cleared, and the cleared field is what pending listeners
	 * check; the delegate added in the constructor is then removed.
	 */
	public void done() throws Exception {
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		mActivity.unregisterActivityResultDelegate(this);
	};

	/**
	 * Reports details for every SKU found in the queried inventory's details set, not only the ids
	 * passed in; each path ends in either productsInfo or getProductsInfoFailed.
	 */
	public void getProductsInfo(final ArrayList<String> productsId) {
		if (mHelper == null){
			complain("Failed to query inventory: mHelper is null");
			EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Helper is null");
			return;			
		}
		
		try {
			mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							Log.d(TAG, "Query inventory finished.");
							if (mHelper == null){
								complain("Failed to query inventory: mHelper is null");
								EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Helper is null");
								return;			
							}

							// Is it a failure?
							if (result.isFailure()) {
								complain("Failed to query inventory: " + result);
								EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, result.toString());
								return;
							}

							Log.d(TAG, "Query inventory was successful.");

							// Get products info inventory
							Set<String> products = inventory.getSkuDetailsSet();
							ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> productsInfo = new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>();
							for (String productId : products) {
								SkuDetails productDetail = inventory.getSkuDetails(productId);
								// A SKU listed without details is skipped, so the reported list
								// can be shorter than the set.
								if (productDetail != null){
									EngineJNIPurchaseService.EngineJNIProductInfo pInfo = new EngineJNIPurchaseService.EngineJNIProductInfo();
									pInfo.productId = productId;
									pInfo.price = productDetail.getPrice();
									pInfo.title = productDetail.getTitle();
									pInfo.desc = productDetail.getDescription();
									productsInfo.add(pInfo);
								}
							}
							EngineJNIPurchaseService.productsInfo(mActivity, mServiceHandle, productsInfo);
						}
					});
		} catch (IllegalStateException e) {
			EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Another purchase task is already running");
		}
	};

	/**
	 * Only logs; every caller makes its own native callback.
	 */
	void complain(String message) {
		Log.e(TAG, "**** Error: " + message);
	}

	// -----------------------------------------------------------------------
	// ------------------- EngineJNIActivity.ActivityResultDelegate members -
	// -----------------------------------------------------------------------

	public void onActivityStart() {
		// Setup is posted to the GL thread instead of running on the thread that delivers the
		// start event; with a live helper it does nothing.
		mActivity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				initService();				
			}
		});
	}

	/**
	 * Returns false after done() or when the helper does not claim the request code, and true only
	 * when the helper handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) return false;

		// Pass on the activity result to the helper for handling
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			return true;
		}
		return false;
	}

	// -----------------------------------------------------------------------
	// ------------------- Private members ---------------------------------
	// -----------------------------------------------------------------------

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		// Compares the payload stored with the purchase against the one recomputed from its mSku
		// field, the same function purchase() uses when it launches the flow.
		return (p.getDeveloperPayload().equals(EngineUtils.getPurchasePayload(p.mSku)));
	}
}
