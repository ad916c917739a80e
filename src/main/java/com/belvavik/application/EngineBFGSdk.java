/*
 * Wraps the BFG SDK for the activity. Lifecycle calls forward each state to
 * BfgSdk.setActivityState as a string, and purchase calls pass straight through to BfgPurchase.
 * init is the only call that traps SDK failures; the others let exceptions through to the caller.
 * Notification names are found by reflection from the SDK's constant names, so callers pass a
 * field name, not the name itself. onCreate starts the purchase service only while
 * mJActivityStarted is set, and onStop clears that flag.
 */
package com.belvavik.application;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bfg.sdk.BfgPlacements;
import com.bfg.sdk.BfgPurchase;
import com.bfg.sdk.BfgSdk;
import com.bfg.sdk.NSNotification;
import com.bfg.sdk.NSNotificationCenter;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The BFG SDK as the activity and EnginePurchaseServiceBFGSdk use it: the activity's lifecycle and
 * results, the SDK's notifications and its purchase module.
 */
public class EngineBFGSdk {
    private static final String TAG = "EngineBFGSdk";

    private EngineJNIActivity mActivity;
    private Bundle mSavedState;
    /** Set by the activity's onStart, cleared by onStop. */
    public boolean mJActivityStarted;

    public EngineBFGSdk(EngineJNIActivity activity, Bundle savedState) {
        mActivity = activity;
        mSavedState = savedState;
    }

    /** False when the SDK cannot start, e.g. its classes are missing from the build. */
    public boolean init() {
        // Throwable is caught rather than just Exception, so errors such as an SDK class missing
        // at link time end in false instead of ending the activity.
        try {
            BfgSdk.initialize(mActivity, mSavedState);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "BFG SDK initialize failed", e);
            return false;
        }
    }

    /** Starts the SDK's purchase module, which needs the started activity. */
    public boolean onCreate() {
        // The && short-circuits: before the activity has started, startService is not called at
        // all and the method returns false.
        return mJActivityStarted && BfgPurchase.startService(mActivity);
    }

    public void onStart() {
        BfgSdk.setActivityState("started");
    }

    public void onResume() {
        BfgSdk.setActivityState("resumed");
    }

    public void onPause() {
        BfgSdk.setActivityState("paused");
    }

    public void onStop() {
        // The flag is cleared before the SDK hears of the stop, so a later onCreate will not start
        // the purchase service until the flag is set again.
        mJActivityStarted = false;
        BfgSdk.setActivityState("stopped");
    }

    public void onDestroy() {
        BfgSdk.setActivityState("destroyed");
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return BfgSdk.onActivityResult(requestCode, resultCode, data);
    }

    /** The SDK calls observer's public method methodName(Object notification) for each such notification. */
    public void addNotificationObserver(Object observer, String methodName, String notificationName) {
        NSNotificationCenter.defaultCenter().addObserver(observer, methodName, notificationName);
    }

    public void removeNotificationObserver(Object observer) {
        NSNotificationCenter.defaultCenter().removeObserver(observer);
    }

    public String getBfgPurchaseNotificationName(String constantName) throws Exception {
        // Reads a public static field of BfgPurchase by its Java name, which is why get takes
        // null. A wrong name throws NoSuchFieldException, and a value that is not a String throws
        // ClassCastException.
        return (String) BfgPurchase.class.getField(constantName).get(null);
    }

    public String getBfgPlacementsNotificationName(String constantName) throws Exception {
        // The same lookup, on BfgPlacements.
        return (String) BfgPlacements.class.getField(constantName).get(null);
    }

    public Hashtable<String, Object> getProductInformation(String productId) {
        return BfgPurchase.productInformation(productId);
    }

    public String getProductIdFromNSNotification(Object notification) {
        // Expects the notification's object to be the product id; any other object type throws
        // ClassCastException.
        return (String) getObjectFromNSNotification(notification);
    }

    public Object getObjectFromNSNotification(Object notification) {
        // The argument must be an NSNotification, as delivered to an observer method; anything
        // else throws ClassCastException.
        return ((NSNotification) notification).getObject();
    }

    public boolean beginPurchase(String productId) {
        return BfgPurchase.beginPurchase(productId);
    }

    public void completePurchase(String productId) {
        BfgPurchase.completePurchase(productId);
    }

    public boolean isPurchased(String productId) {
        return BfgPurchase.isPurchased(productId);
    }

    public void restorePurchase() {
        BfgPurchase.restorePurchase();
    }

    public boolean acquireProductInformation(ArrayList<String> productIds) {
        return BfgPurchase.acquireProductInformation(productIds);
    }
}
