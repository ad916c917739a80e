// Stands in for the Samsung Apps in-app purchase SDK: the items of an item group, payment and the inbox of
// purchased items, answered later to the listener from the shared in-memory store.
package com.sec.android.iap;

import android.content.Context;

import com.standin.store.Store;

import java.util.ArrayList;
import java.util.List;

public class IapHelper extends Store.Client {
    /** Errors are Store.Answer's ordinals: besides these, 3 payment declined, 4 no such item, 5 store unreachable. */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PAYMENT_CANCELED = 1;
    public static final int ERROR_ALREADY_PURCHASED = 2;

    public static class Item extends Store.Product {
        Item(String[] product) {
            super(product);
        }
    }

    public interface OnIapListener {
        void onGetItemList(int error, String message, List<Item> items);
        void onPayment(int error, String message, String itemId);
        void onGetItemsInbox(int error, String message, List<String> itemIds);
    }

    private final OnIapListener mListener;

    public IapHelper(Context context, String itemGroupId, OnIapListener listener) {
        if (itemGroupId == null)
            throw new IllegalArgumentException("No item group id");
        mListener = listener;
    }

    public void getItemList(List<String> itemIds) {
        final Store.Answer answer = Store.check();
        final List<Item> items = new ArrayList<Item>();
        for (String[] product : Store.products(itemIds))
            items.add(new Item(product));
        later(new Runnable() {
            public void run() {
                mListener.onGetItemList(answer.ordinal(), answer.name(), items);
            }
        });
    }

    public void startPayment(final String itemId) {
        final Store.Answer answer = Store.buy(itemId);
        later(new Runnable() {
            public void run() {
                mListener.onPayment(answer.ordinal(), answer.name(), itemId);
            }
        });
    }

    public void getItemsInbox() {
        final Store.Answer answer = Store.check();
        final List<String> itemIds = Store.owned();
        later(new Runnable() {
            public void run() {
                mListener.onGetItemsInbox(answer.ordinal(), answer.name(), itemIds);
            }
        });
    }
}
