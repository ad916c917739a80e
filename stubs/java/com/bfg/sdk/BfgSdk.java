/*
 * Stand-in for the BFG SDK's entry point: a session for the activity that initializes it (with a
 * new notification centre) and the lifecycle state the SDK was told last, which a test can read.
 */
package com.bfg.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BfgSdk {
    private static Activity sActivity;
    private static String sActivityState;

    public static synchronized void initialize(Activity activity, Bundle savedState) {
        sActivity = activity;
        sActivityState = "created";
        NSNotificationCenter.newSession();
    }

    static synchronized Activity getActivity() {
        return sActivity;
    }

    public static synchronized void setActivityState(String state) {
        sActivityState = state;
    }

    public static synchronized String getActivityState() {
        return sActivityState;
    }

    /** The stand-in starts no activity, so no result is its own. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
