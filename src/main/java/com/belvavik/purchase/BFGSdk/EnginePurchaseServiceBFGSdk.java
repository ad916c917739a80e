/*
 * Connects the engine's purchase interface to the BFG SDK. The constructor forwards activity
 * results to the SDK, then init starts the SDK on the UI thread and subscribes this object's
 * notification handlers. Requests (purchase, restore, product information) are passed to the SDK,
 * and their results arrive later through the notification_* handlers. Each handler reports back
 * through EngineJNIPurchaseService, tagged with mServiceHandle. mProducts is the only state the
 * handlers share: getProductsInfo and restore notifications add ids to it, and the
 * product-information and restore handlers walk it.
 */
package com.belvavik.purchase.BFGSdk;

import android.content.Intent;
import android.util.Log;

import com.belvavik.annotation.UsedByNativeCode;
import com.belvavik.application.EngineBFGSdk;
import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.application.EngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

public class EnginePurchaseServiceBFGSdk implements EngineIPurchaseService {
    private static final String TAG = "EngineJNIBFGSdkPurchase";

    private EngineJNIActivity       mParent;
    /**
     * Passed unchanged to every EngineJNIPurchaseService call, so each report is tied to the
     * caller that created this service.
     */
    private long                    mServiceHandle;
    /**
     * Product ids only ever get added here, never removed, and the set collapses duplicates. The
     * product-information handler reports only ids in this set, so ids must be added before their
     * information arrives.
     */
    private HashSet<String> mProducts = new HashSet<String>();

    public EnginePurchaseServiceBFGSdk(EngineJNIActivity parent,
                                   long serviceHandle,
                                   HashMap<String, String> settings) throws Exception {
        mServiceHandle = serviceHandle;
        mParent = parent;
        
        // Activity results go straight to the SDK, and its boolean answer is returned as is. The
        // start callback does nothing.
        mParent.registerActivityResultDelegate(new EngineJNIActivity.ActivityResultDelegate() {
            public boolean onActivityResult(int requestCode, int resultCode, Intent data)
            {
                return mParent.getBFGSdk().onActivityResult(requestCode, resultCode, data);
            }
            
            public void onActivityStart()
            {
            }
        });

        // Runs last, after mParent is set, because init reads the SDK from it. Any exception from
        // init escapes the constructor.
        init();
    }

    @UsedByNativeCode
    private void init() throws Exception {
        final EngineBFGSdk bfgSDK = mParent.getBFGSdk();
        if(bfgSDK != null) {
            // SDK start-up and observer registration both run inside one runnable on the UI
            // thread, in that order.
            EngineUtils.runOnUiThreadAndRethrow(mParent, "EnginePurchaseServiceBFGSdk::init() exception", new EngineUtils.RunnableWithThrows() {
               public void run() throws Exception {
                   if(!bfgSDK.onCreate())
                   {
                       // If onCreate fails, the activity's SDK is cleared and init throws, so none
                       // of the observers below are registered.
                       mParent.clearBFGSDK();
                       throw new Exception("BFGSdk.onCreate() exception");                   }

                   // Each second argument matches the name of one handler method of this class
                   // defined below.
                   bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_productinformation", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION"));
                   bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_askuser", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_PURCHASE_ASKUSER"));
                   bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_purchase_succeeded", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_PURCHASE_SUCCEEDED"));
                   bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_purchase_failed", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_PURCHASE_FAILED"));
                   bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_restore_succeeded", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_RESTORE_SUCCEEDED"));
                   bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_restore_failed", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_RESTORE_FAILED"));
                   // This one subscription gets its notification name from the placements lookup
                   // rather than the purchase lookup.
                   bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_playhaven_virtual_good_promotion", bfgSDK.getBfgPlacementsNotificationName("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE"));
               }
           });
        }
        else
        {
            throw new Exception("Can't init BFGSdk purchase service because the sdk sources weren't linked or BFG missed in AndroidManifest.xml");                   
        }
    }

    /**
     * Always true; the SDK is never asked.
     */
    public boolean isCanMakePayments() {
        return true;
    }

    public void restoreCompletedTransactions() throws Exception {
        EngineUtils.runOnUiThreadAndRethrow(mParent, "EnginePurchaseServiceBFGSdk::done() exception", new EngineUtils.RunnableWithThrows() {
           public void run() throws Exception {
               mParent.getBFGSdk().restorePurchase();
           }
       });
    }

    public void cancel() {
    }
    
    /**
     * Calls the SDK directly, not on the UI thread. A false from beginPurchase is reported at once
     * as a failed transaction with reason "Can't connect". Otherwise the result comes later
     * through the purchase notifications.
     */
    public void purchase(String productId) throws Exception { 
        if(!mParent.getBFGSdk().beginPurchase(productId))
        {
            EngineJNIPurchaseService.processFailedTransaction(mParent, mServiceHandle, productId, "Can't connect");
        }
    }

    public void done() throws Exception {
        final EngineBFGSdk bfgSdk = mParent.getBFGSdk();
        EngineUtils.runOnUiThreadAndRethrow(mParent, "EnginePurchaseServiceBFGSdk::done() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception {
                // Removes the subscriptions that init added for this object.
                bfgSdk.removeNotificationObserver(EnginePurchaseServiceBFGSdk.this);
            }
        });
    }
    
	//we need this notification for getting info about the requested products:
	//price, description etc.
	@UsedByNativeCode
	public void notification_productinformation(final Object notification) {
	    //get product information & desc 
	    ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> productList = new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>();
	    // Only ids already in mProducts are looked up. Ids with no information are skipped, so the
	    // list can be shorter than the set, or empty.
	    for(final String productId:mProducts)
	    {
	        final Hashtable<String, Object> pinfo = mParent.getBFGSdk().getProductInformation(productId);
	        if(pinfo != null)
	        {
	            String price = (String)pinfo.get("price");
	            String description = (String)pinfo.get("description");
	            
    	        EngineJNIPurchaseService.EngineJNIProductInfo productInfo = new EngineJNIPurchaseService.EngineJNIProductInfo();
    	        productInfo.price = price;
    	        productInfo.productId = productId;
    	        productInfo.desc = description;
    	        // No title is read from the SDK, so the product id doubles as the title.
    	        productInfo.title = productId;
    			productList.add(productInfo);
	        }
        }
		// Sent even when empty. With two known ids and information for only one, a single entry is
		// reported.
		EngineJNIPurchaseService.productsInfo(mParent, mServiceHandle, productList);
	}

	//we need this notification for completing purchase event.
	@UsedByNativeCode
	public void notification_askuser(final Object notification) {
		final String productid = mParent.getBFGSdk().getProductIdFromNSNotification(notification);
		Log.d(TAG, "Notification Ask User:\n\tProduct ID:\t'" + productid + "'");
		// The ask-user notification is answered by completing the purchase at once, for the id
		// carried in the notification.
		mParent.getBFGSdk().completePurchase(productid);
	}
	
    //we need this notification for getting status of purchased product.
    @UsedByNativeCode
    public void notification_purchase_succeeded(final Object notification) {
        final String productid = mParent.getBFGSdk().getProductIdFromNSNotification(notification);
        // The state comes from isPurchased, not from which notification arrived:
        // TRANSACTION_PURCHASED when purchased, otherwise TRANSACTION_FAILED. The failed handler
        // does the same.
        final boolean purchased = mParent.getBFGSdk().isPurchased(productid);
        
        EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
        transaction.productId = productid;
        transaction.transactionState = purchased ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED : EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED;

        EngineJNIPurchaseService.processTransaction(mParent, mServiceHandle, transaction);
    }

	//we need this notification for getting status of purchased product.
	@UsedByNativeCode
	public void notification_purchase_failed(final Object notification) {
	    final String productid = mParent.getBFGSdk().getProductIdFromNSNotification(notification);
	    final boolean purchased = mParent.getBFGSdk().isPurchased(productid);
	    
	    EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
	    transaction.productId = productid;
	    transaction.transactionState = purchased ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED : EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED;
	    // The failed handler sets an empty reason; the succeeded handler leaves failReason unset.
	    transaction.failReason = "";

	    EngineJNIPurchaseService.processTransaction(mParent, mServiceHandle, transaction);
	}

	//reports every known product that is purchased as restored.
	@UsedByNativeCode
	public void notification_restore_succeeded(final Object notification) {
	    Log.d(TAG, "Notification Restore Succeeded: called.");
		final String productId = mParent.getBFGSdk().getProductIdFromNSNotification(notification);
		// Adding the restored id here also lets later product-information notifications include
		// it.
		mProducts.add(productId);
		
	    ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();
		// Every known purchased product is reported as TRANSACTION_RESTORED, not only the one in
		// this notification. Products restored earlier are sent again on each restore notification.
		for(final String knownProductId:mProducts)
		{
            final boolean purchased = mParent.getBFGSdk().isPurchased(knownProductId);
            if(purchased)
            {
                EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
                transaction.productId = knownProductId;
                transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED;
                transactions.add(transaction);
            }
		}
		// Sent even when empty, for example when isPurchased is false for every known id.
		EngineJNIPurchaseService.processTransactions(mParent, mServiceHandle, transactions);

	}

	@UsedByNativeCode
	public void notification_restore_failed(final Object notification) {
	    Log.d(TAG, "Notification Restore Failed: called.");

        // Reports a restore failure with a fixed reason; nothing is read from the notification.
        EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mParent, mServiceHandle, false, "Restore Failed");
	}
    
    //to start a purchase that was initiated from the Playhaven
    //just pass it to mParent.getBFGSdk().beginPurchase(productID);
    @UsedByNativeCode
    public void notification_playhaven_virtual_good_promotion(final Object notification) {
        // The notification's object is cast to a Hashtable, and the product id comes from its
        // "purchaseProductID" entry.
        final Hashtable<String, Object> bfgnotification = (Hashtable<String, Object>)mParent.getBFGSdk().getObjectFromNSNotification(notification);
        final String pID = bfgnotification.get("purchaseProductID").toString();
        Log.d("bfgPurchase", "Notifcation Start Purchase from Playhaven: called; purchase productID: " + pID );
        // Unlike purchase, a false result from beginPurchase here is not reported as a failed
        // transaction.
        mParent.getBFGSdk().beginPurchase(pID);
    }    
	
    public void getProductsInfo(ArrayList<String> productsId) {
        for(String productId:productsId)
        {
        	// Ids are recorded before the SDK request, so the later product-information
        	// notification can find them.
        	mProducts.add(productId);
        }
        // If the request cannot be started, an empty product list is reported straight away.
        if(!mParent.getBFGSdk().acquireProductInformation(productsId))
        {
        	EngineJNIPurchaseService.productsInfo(mParent, mServiceHandle, new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> ());
        }
    }
}
