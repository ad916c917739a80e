// Stands in for Amazon's in-app purchasing SDK: the observer PurchasingManager answers.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
    final Context mContext;

    public BasePurchasingObserver(Context context) {
        mContext = context;
    }

    public void onItemDataResponse(ItemDataResponse response) {}

    public void onPurchaseResponse(PurchaseResponse response) {}

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {}
}
