/*
 * Runs Google Play in-app billing behind the engine's purchase interface. The constructor links
 * BillingService to the activity, opens the purchase database, registers an observer with
 * ResponseHandler, checks billing support, and loads owned product ids from the database into
 * mOwnedItems. Purchases of owned items are answered locally. All other purchases become billing
 * requests, whose results return through EnginePurchaseObserver callbacks. Those callbacks update
 * the owned set and forward transactions to EngineJNIPurchaseService. A preference flag records a
 * successful restore, so the automatic restore in restoreDatabase happens only until one succeeds.
 */
package com.belvavik.purchase.GooglePlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EnginePurchaseServiceGooglePlay implements EngineIPurchaseService {
    private final String TAG = "EnginePurchaseServiceGooglePlay";
	private EngineJNIActivity mActivity;
	private long              mServiceHandle;

	/**
	 * Preference key. It is set to true only after a RESULT_OK restore response and is read by
	 * restoreDatabase.
	 */
	private final static String DB_INITIALIZED = "db_initialized";

	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	private EnginePurchaseObserver mPurchaseObserver;
	/**
	 * Holds ids loaded from the database at construction, plus any id later seen in a
	 * TRANSACTION_PURCHASED transaction. Nothing is ever removed.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	private Cursor mOwnedItemsCursor;
	/**
	 * Starts as true. It becomes false if the check in the constructor fails, and later inapp
	 * support callbacks overwrite it.
	 */
	private boolean mBillingSupported = true;
    
    public EnginePurchaseServiceGooglePlay(EngineJNIActivity activity,
	                                       long serviceHandle,
	                                       HashMap<String, String> settings) {
        mActivity = activity;
	    mServiceHandle = serviceHandle;
	    mBillingService = new BillingService();
	    mBillingService.setContext(mActivity);
	    mPurchaseDatabase = new PurchaseDatabase(mActivity);
	    mPurchaseObserver = new EnginePurchaseObserver();
	    // The observer is registered before this class makes any billing call.
	    ResponseHandler.register(mPurchaseObserver);
	    
		mOwnedItems = new HashSet<String>();
		mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
		// Handed to the activity to manage; it is requeried whenever a purchase marks an item as
		// owned.
		mActivity.startManagingCursor(mOwnedItemsCursor);
		
		if(!mBillingService.checkBillingSupported("inapp")) {
			mBillingSupported = false;
		}
		
	    // A second cursor, separate from mOwnedItemsCursor, used only for this one load and closed
	    // in the finally block. The product id is read from the "_id" column.
	    Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
	    if (cursor != null) {
	        Set<String> ownedItems = new HashSet<String>();
	        try {
	            int productIdCol = cursor.getColumnIndexOrThrow("_id");
	            while (cursor.moveToNext()) {
	                String productId = cursor.getString(productIdCol);
	                ownedItems.add(productId);
	            }
	        } finally {
                cursor.close();
            }
            // Add the items owned according to the database to the set of
	        // purchased items.
	        mOwnedItems.addAll(ownedItems);
	    }
    }

	private void restoreDatabase() {
		// Restores only while the flag is false. Because the flag is set only on a successful
		// restore response, a failed restore is retried the next time support is reported.
		boolean initialized = mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
		    mBillingService.restoreTransactions();
		}
	}
	
	public boolean isCanMakePayments() {
		return mBillingSupported;
	    } 
	
	public void restoreCompletedTransactions() {
	    // Manual restores ignore DB_INITIALIZED. A false from restoreTransactions is reported at
	    // once as a restore failure with reason "Can't connect".
	    if(!mBillingService.restoreTransactions())
	    {
	    	EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Can't connect");
	    }
    }
	
    public void cancel() {
    }
    
    public void purchase(String productId) {
        // Items already owned are answered locally as TRANSACTION_RESTORED and no billing
        // request. A false from requestPurchase becomes an immediate failed transaction.
        if (mOwnedItems.contains(productId)) {
    	    EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
    	    transaction.productId = productId;
    	    transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED;
    	    
    	    
    	    EngineJNIPurchaseService.processTransaction(mActivity, mServiceHandle, transaction);
        } else {
            // Requests type "inapp" with null as the third argument. A false return is reported
            // immediately as a failed purchase.
            if (!mBillingService.requestPurchase(productId, "inapp", null)) {
            	EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Can't connect");
            }
        }
    }
    
    /**
     * Unregisters the observer, then closes the database, then unbinds the billing service.
     */
    public void done() {
    	ResponseHandler.unregister(mPurchaseObserver);
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }

    public void getProductsInfo(ArrayList<String> productsId) {
        // No products are looked up; an empty information list is always reported at once.
        EngineJNIPurchaseService.productsInfo(mActivity, mServiceHandle, new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> ());
    }

    private class EnginePurchaseObserver extends PurchaseObserver {
        public EnginePurchaseObserver() {
            super(mActivity);
        }

        public void onBillingSupported(boolean supported, String type) {
            // Only the "inapp" type updates the support flag, but any type reported as supported
            // triggers restoreDatabase.
            if ("inapp".equals(type)) {
    			mBillingSupported = supported;
            }
            
            if(supported) {
                restoreDatabase();
            }
        }

        @Override
        public boolean onProcessTransactions(ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions) {
        	for(EngineJNIPurchaseService.EngineJNITransaction transaction:transactions)
        	{
        		// Only TRANSACTION_PURCHASED marks an item owned. All transactions are still
        		// forwarded.
        		if(transaction.transactionState == EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED)
        		{
		            mOwnedItems.add(transaction.productId);
		            // Requeried for each purchased transaction, so a batch with three purchases
		            // requeries three times.
		            mOwnedItemsCursor.requery();
        		}
        	}
		    EngineJNIPurchaseService.processTransactions(mActivity, mServiceHandle, transactions);
	        // Always reports the batch as handled.
	        return true;
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
            	ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();
        	    EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
        	    transaction.productId = request.mProductId;
        	    // A user cancel maps to TRANSACTION_CANCELLED with no reason. Any other non-OK
        	    // code maps to TRANSACTION_FAILED with the code's name as the reason. Both go
        	    // through onProcessTransactions like billing responses.
        	    transaction.transactionState = responseCode == Consts.ResponseCode.RESULT_USER_CANCELED ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_CANCELLED : EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED;
        	    if(responseCode != Consts.ResponseCode.RESULT_USER_CANCELED )
        	    {
        	    	transaction.failReason = responseCode.toString();
        	    }
        	    transactions.add(transaction);
                // The state is never TRANSACTION_PURCHASED here, so passing through
                // onProcessTransactions leaves the owned set unchanged and only forwards the
                // transaction.
                onProcessTransactions(transactions);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
            	// Reports the response code's name as the reason and leaves DB_INITIALIZED
            	// unchanged.
            	EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, responseCode.toString());
            } else {
    			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
    			SharedPreferences.Editor edit = prefs.edit();
    			edit.putBoolean(DB_INITIALIZED, true);
    			// Written with commit, which saves the flag before returning, so later
    			// restoreDatabase calls skip the automatic restore.
    			edit.commit();
            }
        }
    }
}
