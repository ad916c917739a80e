// Stands in for Amazon's in-app purchasing SDK: the receiver that hands each answered request to the observer.
package com.amazon.inapp.purchasing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PurchasingManager.deliver(intent.getStringExtra(PurchasingManager.REQUEST_ID));
    }
}
