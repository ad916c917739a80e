/*
 * Stand-in for the BFG SDK's purchase module, over the in-memory store (com.standin.store.Store),
 * which knows no products, owns nothing and answers unpaid unless a test's own call says otherwise.
 * It answers through NSNotificationCenter; the object of each notification is the product id (the
 * requested ids for product information).
 */
package com.bfg.sdk;

import android.app.Activity;

import com.standin.store.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class BfgPurchase {
    public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "bfgPurchase.productInformation";
    public static final String NOTIFICATION_PURCHASE_ASKUSER = "bfgPurchase.askUser";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "bfgPurchase.purchaseSucceeded";
    public static final String NOTIFICATION_PURCHASE_FAILED = "bfgPurchase.purchaseFailed";
    public static final String NOTIFICATION_RESTORE_SUCCEEDED = "bfgPurchase.restoreSucceeded";
    public static final String NOTIFICATION_RESTORE_FAILED = "bfgPurchase.restoreFailed";

    /** The purchase module runs in the activity of the SDK's session. */
    public static boolean startService(Activity activity) {
        return activity == BfgSdk.getActivity();
    }

    /** False when the store cannot be reached. */
    public static boolean acquireProductInformation(List<String> productIds) {
        if (Store.check() == Store.Answer.FAILED) {
            return false;
        }
        post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION, new ArrayList<String>(productIds));
        return true;
    }

    /** "price" and "description" of a product the store knows, else null. */
    public static Hashtable<String, Object> productInformation(String productId) {
        List<String[]> products = Store.products(Collections.singletonList(productId));
        if (products.isEmpty()) {
            return null;
        }
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("price", products.get(0)[3]);
        info.put("description", products.get(0)[2]);
        return info;
    }

    /** The store asks the user; false when it cannot be reached. */
    public static boolean beginPurchase(String productId) {
        if (Store.check() == Store.Answer.FAILED) {
            return false;
        }
        post(NOTIFICATION_PURCHASE_ASKUSER, productId);
        return true;
    }

    public static void completePurchase(String productId) {
        boolean paid = Store.buy(productId) == Store.Answer.OK;
        post(paid ? NOTIFICATION_PURCHASE_SUCCEEDED : NOTIFICATION_PURCHASE_FAILED, productId);
    }

    public static boolean isPurchased(String productId) {
        return Store.owned().contains(productId);
    }

    /** One restore-succeeded notification per owned product, or restore-failed. */
    public static void restorePurchase() {
        if (Store.check() == Store.Answer.FAILED) {
            post(NOTIFICATION_RESTORE_FAILED, null);
            return;
        }
        for (String productId : Store.owned()) {
            post(NOTIFICATION_RESTORE_SUCCEEDED, productId);
        }
    }

    private static void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(name, object);
    }
}
