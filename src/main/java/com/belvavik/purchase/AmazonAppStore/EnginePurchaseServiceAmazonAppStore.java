/*
 * Connects the Amazon in-app purchasing SDK to the engine's native purchase service. Purchases,
 * restores and product queries are started through PurchasingManager, and their request ids are
 * kept in two maps so the asynchronous responses reaching PurchaseObserver can be matched back:
 * purchase ids to the requested SKU, restore ids to a list that gathers transactions across pages.
 * Each response becomes EngineJNITransaction or EngineJNIProductInfo objects passed to
 * EngineJNIPurchaseService; purchase results are posted to the GL thread and item data is handled
 * in an AsyncTask. The constructor registers the broadcast receiver that done unregisters.
 */
package com.belvavik.purchase.AmazonAppStore;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.ResponseReceiver;
import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EnginePurchaseServiceAmazonAppStore implements EngineIPurchaseService {
    private final String TAG = "EnginePurchaseServiceAmazonAppStore";
    private EngineJNIActivity mActivity;
    /**
     * Passed back unchanged on every call into EngineJNIPurchaseService.
     */
    private long mServiceHandle;

    private ResponseReceiver mResponseReceiver = new ResponseReceiver();
    private PurchaseObserver mPurchaseObserver;

    /**
     * Maps a restore request id to the list being filled for that restore; a paged restore stores
     * the same list under each next request id, so all pages end up in one list.
     */
    private Map<String, ArrayList<EngineJNIPurchaseService.EngineJNITransaction>> mRequestIdToTransactions
        = new HashMap<String, ArrayList<EngineJNIPurchaseService.EngineJNITransaction>>();
    /**
     * Maps a purchase request id to the SKU asked for; onPurchaseResponse reads the product from
     * here for responses handled without a receipt.
     */
    private Map<String, String> mRequestIdToSku = new HashMap<String, String>();

    /**
     * Returns null for an unknown id. With remove false the entry stays, which the paged restore
     * relies on while more pages follow; the lock is needed because entries are added in request
     * methods and read in response callbacks.
     */
    private ArrayList<EngineJNIPurchaseService.EngineJNITransaction> getTransactionsFromRequestId(String requestId, boolean remove) {
        synchronized (mRequestIdToTransactions)
        {
            ArrayList<EngineJNIPurchaseService.EngineJNITransaction> result = null;
            if (mRequestIdToTransactions.containsKey(requestId)) {
                result = mRequestIdToTransactions.get(requestId);
                if (remove)
                    mRequestIdToTransactions.remove(requestId);
            }
            return result;
        }
    }

    /**
     * Always removes the entry it finds, so each purchase id gives its SKU once and a second
     * lookup for the same id gets null.
     */
    private String getSkuFromRequestId(String requestId) {
        synchronized (mRequestIdToSku)
        {
            String result = null;
            if (mRequestIdToSku.containsKey(requestId)) {
                result = mRequestIdToSku.get(requestId);
                mRequestIdToSku.remove(requestId);
            }
            return result;
        }
    }

    public EnginePurchaseServiceAmazonAppStore(EngineJNIActivity activity,
                                               long handle,
                                               HashMap<String, String> params) {
        mActivity = activity;
        mServiceHandle = handle;

        mActivity.registerReceiver(mResponseReceiver, new IntentFilter("com.amazon.inapp.purchasing.NOTIFY"));
        mPurchaseObserver = new PurchaseObserver(mActivity);
        PurchasingManager.registerObserver(mPurchaseObserver);
    }

    /**
     * Always reports that payments are possible; no availability check is made here.
     */
    public boolean isCanMakePayments() {
        return true;
    }

    public void restoreCompletedTransactions() {
        // Offset.BEGINNING asks for the whole purchase history; the empty list stored under the id
        // is what makes the observer accept the responses as a restore.
        String requestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        synchronized (mRequestIdToTransactions)
        {
            mRequestIdToTransactions.put(requestId, new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>());
        }
    }

    public void cancel() {}

    public void purchase(String productId) {
        // The SKU is kept per request id so a response without a receipt can still be tied to a
        // product.
        String requestId = PurchasingManager.initiatePurchaseRequest(productId);
        synchronized (mRequestIdToSku)
        {
            mRequestIdToSku.put(requestId, productId);
        }
    }

    /**
     * Only the broadcast receiver is unregistered; the observer registered in the constructor
     * stays with PurchasingManager.
     */
    public void done() {
        mActivity.unregisterReceiver(mResponseReceiver);
    }

    public void getProductsInfo(ArrayList<String> productsId) {
        // Duplicate ids collapse in the set, so a list of "a", "a", "b" asks for two SKUs; the
        // answer arrives later in onItemDataResponse.
        HashSet<String> setSkus = new HashSet<String>();
        for (String productID : productsId) {
            setSkus.add(productID);
        }
        PurchasingManager.initiateItemDataRequest(setSkus);
    }
    /**
     * Copies price, title, description and SKU of each returned item and reports the whole batch
     * in one call; an empty map reports an empty list.
     */
    public void onProductInfoRetrieved(Map<String, Item> items) {
        ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> productsInfo = new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>();
        for (String key : items.keySet()) {
            Item item = items.get(key);
            EngineJNIPurchaseService.EngineJNIProductInfo productInfo = new EngineJNIPurchaseService.EngineJNIProductInfo();

            productInfo.price = item.getPrice();
            productInfo.title = item.getTitle();
            productInfo.desc = item.getDescription();
            productInfo.productId = item.getSku();

            productsInfo.add(productInfo);
        }
        EngineJNIPurchaseService.productsInfo(mActivity, mServiceHandle, productsInfo);
    }
    private class PurchaseObserver extends BasePurchasingObserver {

        public PurchaseObserver(final Context context) {
            super(context);
        }
        /**
         * The sandbox flag is ignored.
         */
        public void onSdkAvailable(final boolean isSandboxMode) {

        }
        /**
         * Builds exactly one transaction per response. Its id is the purchase request id, and its
         * state starts at TRANSACTION_FAILED, the value also used for failures.
         */
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            //init transactions
            final ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();
            final EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
            transaction.transactionId = purchaseResponse.getRequestId();
            transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED;
            // The lookup also removes the SKU, so the map entry is used up whatever the status
            // turns out to be.
            String requestSku = getSkuFromRequestId(purchaseResponse.getRequestId());

            // For example, a request for "gold" answered with a status other than the two named
            // cases gives productId "gold", failReason set to the status name and state
            // TRANSACTION_FAILED.
            switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL: {
                        // A SUCCESSFUL response without a receipt keeps TRANSACTION_FAILED and has
                        // no productId.
                        if (purchaseResponse.getReceipt() != null) {
                            transaction.productId = purchaseResponse.getReceipt().getSku();
                            transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED;
                        }
                    }
                    break;
                case ALREADY_ENTITLED:
                    // For an unknown request id, productId stays null and the state stays
                    // TRANSACTION_FAILED.
                    if (requestSku != null) {
                        transaction.productId = requestSku;
                        transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED;
                    }
                    break;
                default:
                    if (requestSku != null) {
                        transaction.productId = requestSku;
                        transaction.failReason = purchaseResponse.getPurchaseRequestStatus().toString();
                        transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED;
                    }
                    break;
            }

            transactions.add(transaction);

            // Native processing is posted to the GL thread rather than run on the callback thread.
            mActivity.runOnGLThread(new Runnable() {
                public void run() {
                    EngineJNIPurchaseService.processTransactions(mActivity, mServiceHandle, transactions);
                }
            });
        }
        public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
            // Parsing and logging of item data are moved off the callback into a background
            // AsyncTask.
            new ItemDataAsyncTask().execute(itemDataResponse);
        }

        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
            switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL: {
                    // The entry is removed only on the last page (isMore false); on earlier pages
                    // it stays and the list is also stored under the next request id.
                    ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = getTransactionsFromRequestId(purchaseUpdatesResponse.getRequestId(), !purchaseUpdatesResponse.isMore());
                    // A response whose id was not started by restoreCompletedTransactions has no
                    // list and is ignored.
                    if (transactions != null) {
                        // Within each page, revoked SKUs (TRANSACTION_REFUNDED) are added before
                        // receipts (TRANSACTION_PURCHASED).
                        for (final String invalidSku : purchaseUpdatesResponse.getRevokedSkus()) {
                            EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
                            transaction.productId = invalidSku;
                            transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_REFUNDED;
                            transactions.add(transaction);
                        }
                        
                        for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                            EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
                            transaction.productId = receipt.getSku();
                            transaction.transactionState = EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED;
                            transactions.add(transaction);
                        }
                        // With two pages, page one adds its items, starts a request at the
                        // returned offset and stores the same list under the new id; page two
                        // appends and, with isMore false, sends the combined list once.
                        if(purchaseUpdatesResponse.isMore()) {
                            // keep collecting into the same list for the next page
                            String nextRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
                            synchronized (mRequestIdToTransactions)
                            {
                                mRequestIdToTransactions.put(nextRequestId, transactions);
                            }
                        } else {
                            // Unlike purchase results, this report is made directly on the
                            // callback thread, not posted to the GL thread.
                            EngineJNIPurchaseService.processTransactions(mActivity, mServiceHandle, transactions);
                        }
                    }
                }
                break;
                default: {
                    // A failed page removes the list, dropping transactions gathered from earlier
                    // pages, and failure is reported only if the id was known.
                    ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = getTransactionsFromRequestId(purchaseUpdatesResponse.getRequestId(), true);
                    if (transactions != null) {
                        EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus().toString());
                    }
                }
                break;
            }
        }
    }
    /**
     * Runs on a background thread, so onProductInfoRetrieved and getProductsInfoFailed are called
     * from that thread.
     */
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
        @Override
        protected Void doInBackground(final ItemDataResponse... params) {

            // Only the first argument is read; onItemDataResponse passes exactly one response.
            final ItemDataResponse itemDataResponse = params[0];

            switch (itemDataResponse.getItemDataRequestStatus()) {
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    for (final String sku : itemDataResponse.getUnavailableSkus()) {
                        Log.v(TAG, "Unavailable SKU:" + sku);
                    }
                    // falls through to report the available items
                case SUCCESSFUL:

                    /* Get Items from the response object */
                    final Map<String, Item> items = itemDataResponse.getItemData();

                    /* Iterate through each item*/
                    for (final String key : items.keySet()) {
                        final Item item = items.get(key);

                        Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Desc: %s\n",
                            item.getTitle(),
                            item.getItemType(),
                            item.getSku(),
                            item.getPrice(),
                            item.getDescription()));
                    }
                    // Unavailable SKUs are only logged; the native side receives just the items
                    // that came back.
                    onProductInfoRetrieved(items);
                    break;
                case FAILED:
                    EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Failed");
                    break;
            }

            return null;
        }
    }
}
