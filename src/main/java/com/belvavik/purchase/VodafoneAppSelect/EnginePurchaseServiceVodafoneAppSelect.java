/*
 * Wraps each request in a fresh callback that reports to the native service. A product list
 * becomes product infos, a purchase success or status becomes one transaction, and owned products
 * become a restored batch. Any onError on a list or restore request becomes a failure whose reason
 * is the status's text.
 */
package com.belvavik.purchase.VodafoneAppSelect;

import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.purchase.EnginePurchaseServiceBase;
import com.vodafone.appselect.AppSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Vodafone AppSelect purchases for the application that params names by "appId". Each request gets its own
 * callback, which hears success or the store's status.
 */
public class EnginePurchaseServiceVodafoneAppSelect extends EnginePurchaseServiceBase {
    private AppSelect mAppSelect;

    public EnginePurchaseServiceVodafoneAppSelect(EngineJNIActivity activity,
                                                  long handle,
                                                  HashMap<String, String> params) {
        super(activity, handle);
        // A missing appId entry gives null, which is passed on as is.
        mAppSelect = new AppSelect(activity, params.get("appId"));
    }

    public void getProductsInfo(ArrayList<String> productsId) {
        mAppSelect.getProducts(productsId, new AppSelect.Callback<List<AppSelect.Product>>() {
            public void onSuccess(List<AppSelect.Product> products) {
                ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> productsInfo = new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>();
                for (AppSelect.Product product : products) {
                    // The store's sku becomes the native product id.
                    productsInfo.add(productInfo(product.sku, product.title, product.description, product.price));
                }
                EngineJNIPurchaseService.productsInfo(mActivity, mServiceHandle, productsInfo);
            }

            public void onError(AppSelect.Status status) {
                // No product infos are sent on error.
                EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, status.toString());
            }
        });
    }

    public void purchase(final String productId) {
        // productId is captured so both callbacks report the product that was asked for.
        mAppSelect.purchase(productId, new AppSelect.Callback<String>() {
            public void onSuccess(String result) {
                // The store's result string is not used; success carries no reason.
                purchased(productId, EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED, null);
            }

            public void onError(AppSelect.Status status) {
                // CANCELLED and OWNED map to cancelled and restored. Any other status fails, and
                // only then does its text survive as the reason.
                purchased(productId, status == AppSelect.Status.CANCELLED ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_CANCELLED
                    : status == AppSelect.Status.OWNED ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED
                    : EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED, status.toString());
            }
        });
    }

    public void restoreCompletedTransactions() {
        mAppSelect.getOwnedProducts(new AppSelect.Callback<List<String>>() {
            public void onSuccess(List<String> productIds) {
                // The store's ids go out unchanged, each as TRANSACTION_RESTORED.
                restored(productIds);
            }

            public void onError(AppSelect.Status status) {
                EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, status.toString());
            }
        });
    }

    public void done() {
        mAppSelect.dispose();
    }
}
