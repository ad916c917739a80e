/*
 * Forwards each request to the store helper and takes the answers in the three listener callbacks,
 * which it implements itself. Item lists become product infos, a payment result becomes one
 * transaction, and the inbox becomes a restored batch. Any error other than ERROR_NONE on a list
 * or inbox is reported as a failure carrying the store's message.
 */
package com.belvavik.purchase.SamsungApps;

import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.purchase.EnginePurchaseServiceBase;
import com.sec.android.iap.IapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Samsung Apps purchases. The store sells the items of the item group that params names by "itemGroupId"; its
 * answers all come to this service as the helper's listener.
 */
public class EnginePurchaseServiceSamsungApps extends EnginePurchaseServiceBase implements IapHelper.OnIapListener {
    private IapHelper mIapHelper;

    public EnginePurchaseServiceSamsungApps(EngineJNIActivity activity,
                                            long handle,
                                            HashMap<String, String> params) {
        super(activity, handle);
        // A missing itemGroupId entry gives null, which is passed on as is.
        mIapHelper = new IapHelper(activity, params.get("itemGroupId"), this);
    }

    public void getProductsInfo(ArrayList<String> productsId) {
        // Returns at once; the answer arrives in onGetItemList.
        mIapHelper.getItemList(productsId);
    }

    public void purchase(String productId) {
        mIapHelper.startPayment(productId);
    }

    public void restoreCompletedTransactions() {
        // The answer arrives in onGetItemsInbox.
        mIapHelper.getItemsInbox();
    }

    public void done() {
        mIapHelper.dispose();
    }

    public void onGetItemList(int error, String message, List<IapHelper.Item> items) {
        if (error != IapHelper.ERROR_NONE) {
            EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, message);
            return;
        }
        ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> productsInfo = new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>();
        for (IapHelper.Item item : items) {
            productsInfo.add(productInfo(item.sku, item.title, item.description, item.price));
        }
        EngineJNIPurchaseService.productsInfo(mActivity, mServiceHandle, productsInfo);
    }

    public void onPayment(int error, String message, String itemId) {
        // Uses the itemId the store reports. ERROR_ALREADY_PURCHASED counts as restored; errors
        // not named here fail, and only a failure keeps the message.
        purchased(itemId, error == IapHelper.ERROR_NONE ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_PURCHASED
            : error == IapHelper.ERROR_PAYMENT_CANCELED ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_CANCELLED
            : error == IapHelper.ERROR_ALREADY_PURCHASED ? EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_RESTORED
            : EngineJNIPurchaseService.EngineJNITransaction.TRANSACTION_FAILED, message);
    }

    public void onGetItemsInbox(int error, String message, List<String> itemIds) {
        // itemIds go out unchanged as restored product ids.
        if (error == IapHelper.ERROR_NONE)
            restored(itemIds);
        else
            EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, message);
    }
}
