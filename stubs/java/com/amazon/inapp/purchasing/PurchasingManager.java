// Stands in for Amazon's in-app purchasing SDK: requests to the shared in-memory store, each answered later by a
// NOTIFY broadcast that a registered ResponseReceiver hands to the observer.
package com.amazon.inapp.purchasing;

import android.content.Intent;

import com.amazon.inapp.purchasing.ItemDataResponse.ItemDataRequestStatus;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.standin.store.Store;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {
    static final String REQUEST_ID = "requestId";
    private static final Map<String, Object> sResponses = new HashMap<String, Object>();
    private static BasePurchasingObserver sObserver;
    /**
     * Request ids come from this one counter, shared by all three kinds of request, so they run
     * "1", "2", "3" and so on within the process, where Amazon's SDK hands out opaque unique
     * strings instead.
     */
    private static int sLastRequestId;

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    public static synchronized String initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> items = new HashMap<String, Item>();
        for (String[] product : Store.products(skus))
            items.put(product[0], new Item(product));
        Set<String> unavailable = new HashSet<String>(skus);
        unavailable.removeAll(items.keySet());
        return send(String.valueOf(++sLastRequestId), new ItemDataResponse(Store.check() == Store.Answer.FAILED ? ItemDataRequestStatus.FAILED
            : unavailable.isEmpty() ? ItemDataRequestStatus.SUCCESSFUL : ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
            items, unavailable));
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        String requestId = String.valueOf(++sLastRequestId);
        Store.Answer answer = Store.buy(sku);
        PurchaseRequestStatus status = answer == Store.Answer.OK ? PurchaseRequestStatus.SUCCESSFUL
            : answer == Store.Answer.OWNED ? PurchaseRequestStatus.ALREADY_ENTITLED
            : answer == Store.Answer.UNKNOWN ? PurchaseRequestStatus.INVALID_SKU : PurchaseRequestStatus.FAILED;
        return send(requestId, new PurchaseResponse(requestId, status, answer == Store.Answer.OK ? new Receipt(sku) : null));
    }

    /** A page holds the receipts from offset on, and the first page also the revoked SKUs. */
    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = String.valueOf(++sLastRequestId);
        List<String> owned = Store.owned();
        int end = offset.mIndex + Math.min(owned.size() - offset.mIndex, Store.pageSize());
        Set<Receipt> receipts = new LinkedHashSet<Receipt>();
        for (String sku : owned.subList(offset.mIndex, end))
            receipts.add(new Receipt(sku));
        Set<String> revoked = new LinkedHashSet<String>();
        if (offset.mIndex == 0)
            revoked.addAll(Store.revoked());
        return send(requestId, new PurchaseUpdatesResponse(requestId, Store.check() == Store.Answer.FAILED ? PurchaseUpdatesRequestStatus.FAILED
            : PurchaseUpdatesRequestStatus.SUCCESSFUL, revoked, receipts, new Offset(end), end < owned.size()));
    }

    private static String send(String requestId, Object response) {
        sResponses.put(requestId, response);
        sObserver.mContext.sendBroadcast(new Intent("com.amazon.inapp.purchasing.NOTIFY").putExtra(REQUEST_ID, requestId));
        return requestId;
    }

    static synchronized void deliver(String requestId) {
        Object response = sResponses.remove(requestId);
        if (response instanceof ItemDataResponse)
            sObserver.onItemDataResponse((ItemDataResponse) response);
        else if (response instanceof PurchaseResponse)
            sObserver.onPurchaseResponse((PurchaseResponse) response);
        else if (response instanceof PurchaseUpdatesResponse)
            sObserver.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
    }
}
