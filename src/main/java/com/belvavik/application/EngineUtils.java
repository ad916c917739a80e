package com.belvavik.application;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;

/**
 * Helpers shared by the activity, its views and the purchase services.
 */
public class EngineUtils {
	private static final String TAG = "EngineUtils";

	/** Meta-data key of the Base64 public key that Google Play signs purchases with. */
	public static final String GOOGLE_PLAY_PUBLIC_KEY = "GOOGLE_PLAY_PUBLIC_KEY";
	/** The BFG SDK's activity; the SDK is in use when the manifest declares it. */
	public static final String BFG_SDK_ACTIVITY = "com.bfg.sdk.BfgActivity";

	private static String sGooglePlayPublicKey;
	private static String sPayloadPrefix = "";

	public interface SyncRunnable {
		public void run() throws Exception;
	}

	public interface RunnableWithThrows {
		public void run() throws Exception;
	}

	/**
	 * Reads the store keys from the application's meta-data. No key is shipped, so purchase
	 * signatures are then checked against none and fail.
	 */
	public static void initPublicKeys(Context context) {
		sGooglePlayPublicKey = getApplicationMetaDataStringOrNullIfNotFound(context, GOOGLE_PLAY_PUBLIC_KEY);
		sPayloadPrefix = context.getPackageName() + ":";
	}

	public static String getGooglePlayPublicKey() {
		return sGooglePlayPublicKey;
	}

	/** The developer payload sent with a purchase of sku; the same string each time for a SKU. */
	public static String getPurchasePayload(String sku) {
		return sPayloadPrefix + sku;
	}

	public static String getApplicationMetaDataStringOrNullIfNotFound(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			Object value = metaData == null ? null : metaData.get(key);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isBFGSdkActivityExist(Context context) {
		try {
			ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			if (activities != null) {
				for (ActivityInfo activity : activities) {
					if (BFG_SDK_ACTIVITY.equals(activity.name)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/** The splash image as a view, or null when the app ships none. */
	public static ImageView createSplashView(Context context) {
		int splash = context.getResources().getIdentifier("splash", "drawable", context.getPackageName());
		if (splash == 0) {
			return null;
		}
		ImageView view = new ImageView(context);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageResource(splash);
		return view;
	}

	public static boolean isInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static DisplayMetrics getDesktopVideoMode(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * Runs the runnable on the UI thread, inline when already there. With wait the caller blocks
	 * until it has run and gets its exception; without, an exception is only logged.
	 */
	public static void syncRunOnUiThread(Activity activity, final SyncRunnable runnable, boolean wait) throws Exception {
		Exception error = runOnUiThread(activity, new RunnableWithThrows() {
			public void run() throws Exception {
				runnable.run();
			}
		}, wait);
		if (error != null) {
			throw error;
		}
	}

	/** Runs the runnable on the UI thread and waits; its exception is rethrown with the message. */
	public static void runOnUiThreadAndRethrow(Activity activity, String message, RunnableWithThrows runnable) throws Exception {
		Exception error = runOnUiThread(activity, runnable, true);
		if (error != null) {
			throw new Exception(message, error);
		}
	}

	private static Exception runOnUiThread(Activity activity, final RunnableWithThrows runnable, boolean wait) throws InterruptedException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				runnable.run();
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		final Exception[] error = new Exception[1];
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} catch (Exception e) {
					Log.e(TAG, "UI thread task failed", e);
					error[0] = e;
				} finally {
					done.countDown();
				}
			}
		});
		if (wait) {
			done.await();
		}
		return error[0];
	}
}
