/*
 * Stand-in for the Facebook SDK's sign-in and dialogs (com.facebook.android.Facebook), no network:
 * authorize shows a plain dialog that the user accepts (a new access token that expires in 60
 * days, onComplete) or cancels (onCancel); the "feed" dialog shows the post and answers with its
 * post_id, or onCancel; logout ends the session.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.UUID;

public class Facebook {
    public static final int FORCE_DIALOG_AUTH = -1;
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /** A token that has not expired; an expiry of 0 never expires. */
    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /** Always the dialog (activityCode FORCE_DIALOG_AUTH is the only way here). */
    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        show(activity, "Log in to Facebook", "App " + mAppId + " asks for " + Arrays.toString(permissions), "Log in", new Runnable() {
            public void run() {
                mAccessToken = UUID.randomUUID().toString();
                mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
                Bundle values = new Bundle();
                values.putString("access_token", mAccessToken);
                listener.onComplete(values);
            }
        }, listener);
    }

    /** The "feed" dialog: shows the post's parameters. */
    public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
        StringBuilder post = new StringBuilder();
        for (String key : parameters.keySet()) {
            post.append(key).append(": ").append(parameters.getString(key)).append('\n');
        }
        show(context, "Post to Facebook (" + action + ")", post.toString(), "Share", new Runnable() {
            public void run() {
                Bundle values = new Bundle();
                values.putString("post_id", mAppId + "_" + UUID.randomUUID());
                listener.onComplete(values);
            }
        }, listener);
    }

    public void logout(Context context) throws MalformedURLException, IOException {
        mAccessToken = null;
        mAccessExpires = 0;
    }

    private static void show(Context context, String title, String message, String accept, final Runnable accepted, final DialogListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    accepted.run();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    listener.onCancel();
                }
            })
            .show();
    }
}
