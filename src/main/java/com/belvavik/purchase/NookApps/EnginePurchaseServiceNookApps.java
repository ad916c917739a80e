/*
 * Maps the store helper's status-coded answers onto the native service. Product lists become
 * product infos, a purchase status becomes one transaction, and an owned-products list becomes a
 * restored batch. Any status other than STATUS_OK on a list or restore request is reported as a
 * failure. done releases the helper.
 */
package com.belvavik.purchase.NookApps;

import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.purchase.EnginePurchaseServiceBase;
import com.bn.sdk.iap.NookIap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Nook purchases; product ids are the products' EANs. The store needs no settings from params. Each request's
 * listener hears a status code, which the failure reasons carry.
 */
public class EnginePurchaseServiceNookApps extends EnginePurchaseServiceBase {
    private NookIap mNookIap;

    public EnginePurchaseServiceNookApps(EngineJNIActivity activity,
                                         long handle,
                                         HashMap<String, String> params) {
        super(activity, handle);
        mNookIap = new NookIap(activity);
    }

    public void getProductsInfo(ArrayList<String> productsId) {
        mNookIap.getProducts(productsId, new NookIap.ResultListener<List<NookIap.Product>>() {
            public void onResult(int status, List<NookIap.Product> products) {
                if (status != NookIap.STATUS_OK) {
                    // On failure no product infos are sent, only the reason text.
                    EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Nook status " + status);
                    return;
                }
                ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> productsInfo = new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>();
                for (NookIap.Product product : products) {
                    // The store's sku becomes the native product id.
                    productsInfo.add(productInfo(product.sku, product.title, product.description, product.price));
                }
                EngineJNIPurchaseService.productsInfo(mActivity, mServiceHandle, productsInfo);
            }
        });
    }

    public void purchase(final String productId) {
        // productId is captured so the transaction names the product that was asked for; the ean
        // the store returns is not used.
        mNookIap.purchase(productId, new NookIap.ResultListener<String>() {
            public void onResult(int status, String ean) {
                // STATUS_OWNED is reported as restored rather than failed. Any status not named
                // here is a failure, and only that case keeps the status text.
                purchased(productId, status == NookIap.STATUS_OK ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED
                    : status == NookIap.STATUS_CANCELLED ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_CANCELLED
                    : status == NookIap.STATUS_OWNED ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED
                    : EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED, "Nook status " + status);
            }
        });
    }

    public void restoreCompletedTransactions() {
        mNookIap.getPurchases(new NookIap.ResultListener<List<String>>() {
            public void onResult(int status, List<String> eans) {
                // The returned EANs go out unchanged as product ids, each as TRANSACTION_RESTORED.
                if (status == NookIap.STATUS_OK)
                    restored(eans);
                else
                    EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Nook status " + status);
            }
        });
    }

    public void done() {
        // Releases the store helper; nothing in this class creates a new one.
        mNookIap.dispose();
    }
}
