/*
 * Hosts a native game engine inside one fullscreen activity. onCreate builds a frame layout, an
 * optional splash, and optional push and SDK helpers, then init starts a native context, loads the
 * native libraries through mJNIRun and launches the GL thread. Native code calls back into the
 * @UsedByNativeCode methods to query the device, create purchase, report, video and dialog
 * objects, and drive wake locks and local notifications. Lifecycle and focus callbacks fan out to
 * those helpers, the GL thread and every registered video. UI work is posted with runOnUiThread,
 * and answers return to native through runOnGLThread or by polling onIdle. Both paths through
 * onDestroy end with System.exit.
 */
package com.belvavik.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvavik.annotation.UsedByNativeCode;
import com.belvavik.gamereportservice.EngineAmazonGameCircle;
import com.belvavik.gamereportservice.EngineGooglePlayGames;
import com.belvavik.gamereportservice.EngineIGameReportService;
import com.belvavik.purchase.AmazonAppStore.EnginePurchaseServiceAmazonAppStore;
import com.belvavik.purchase.BFGSdk.EnginePurchaseServiceBFGSdk;
import com.belvavik.purchase.GooglePlayV3.EnginePurchaseServiceGooglePlayV3;
import com.belvavik.purchase.NookApps.EnginePurchaseServiceNookApps;
import com.belvavik.purchase.SamsungApps.EnginePurchaseServiceSamsungApps;
import com.belvavik.purchase.VodafoneAppSelect.EnginePurchaseServiceVodafoneAppSelect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class EngineJNIActivity extends Activity  {
    public static final int ANDROID_BUILD_GINGERBREAD = 9;

    /**
     * Numeric value of the platform's sensor-landscape orientation. onCreate applies it only on
     * API 9 or later.
     */
    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    private static final String TAG = "EngineJNIActivity";

    public static boolean APPLICATION_FIRST_RUN = false;

    private ImageView mSplashView;
    /**
     * Set from elapsedRealtime when the splash is attached. waitForSplashDelay measures
     * SPLASH_DELAY_TIME milliseconds from this point.
     */
    private long mSplashStartTime;
    public static final int SPLASH_DELAY_TIME = 4000;

    /**
     * mWakeLock is toggled by native code through setWakeLock. mWakeLockScreenOn is only acquired
     * with a timeout in setKeepScreenOnWakeLock. createWakeLock creates both during init, and
     * destroyWakeLock nulls them.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mWakeLockScreenOn;

    private EngineBFGSdk mBFGSdk;
    private EnginePushwoosh mPushwoosh;
    private EngineIGameReportService mGameReportService;

    /**
     * Built during field initialisation with this activity as its argument, so it exists before
     * onCreate runs.
     */
    private EngineLocalNotifications mLocalNotifications = new EngineLocalNotifications(this);
    public EngineJavaCInterface mJNIRun = new EngineJNILibInterface();

    public EngineJNIGLThread mGLThread;
    public EngineGLJNIView mGLView;
    private EngineKDNativeContext mKDNativeContext;
    /**
     * Copy-on-write, so the loops in onPause, onResume and onWindowFocusChanged iterate a
     * snapshot. A createVideo or deleteVideo call during a loop cannot throw
     * ConcurrentModificationException.
     */
    List<EngineJNIVideo> mVideos = new CopyOnWriteArrayList<EngineJNIVideo>();
    private FrameLayout mMainLayout = null;
    private boolean mExitedByUser;
    /**
     * Starts true and stays true until the first onResume.
     */
    private boolean mPaused = true;
    /**
     * Armed by checkForHTCKeyboardWorkaroundNeeded on each focus gain. It is cleared by the
     * keyboard ResultReceiver after one hide-and-show cycle.
     */
    private boolean mHTCKeyboardWorkaround;
    private ResultReceiver mKeyboardResultShowReceiver;

    /**
     * Reused buffers, so the memory queries do not allocate a new array or MemoryInfo on each
     * call.
     */
    private int[] mPids = new int[1];
    private ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();

    private AlarmManager mAlarmManager;
    public AlarmManager getAlarmManager() {
        return mAlarmManager;
    }

    /**
     * Handle that showModalMessageBoxAsync returns to native code. mAlert holds the dialog from
     * the moment it is shown until it is dismissed, and is null before and after.
     */
    public static class NativeMessageBox {
        public volatile AlertDialog mAlert;
    }

    /**
     * onActivityResult returns true when the delegate handled the result; false makes the activity
     * forward it to super. onActivityStart runs on every onStart.
     */
    public static interface ActivityResultDelegate {
        public boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onActivityStart();
    }

    private List<ActivityResultDelegate> mActivityResultDelegates = new ArrayList<ActivityResultDelegate>();
    
    /**
     * Only ever sets the flag to true. Example: board "shooteru" on SDK 9 matches because
     * GINGERBREAD_MR1 is 10, while on SDK 10 it does not. Because of the parentheses, "supersonic"
     * matches at any SDK level, and "inc" matches only from SDK 10 up.
     */
    private void checkForHTCKeyboardWorkaroundNeeded() {         
        if (Build.BOARD.equals("mecha") || Build.BOARD.equals("marvel") || Build.BOARD.equals("marvelc")) {
            mHTCKeyboardWorkaround = true;
        } else if ((Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && Build.BOARD.equals("shooteru")) || Build.BOARD.equals("supersonic"))  {
            mHTCKeyboardWorkaround = true;
        } else if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && Build.BOARD.equals("inc")))  {
            mHTCKeyboardWorkaround = true;
        }
    }

    public EngineJNIGLThread getGLThread() {
        return mGLThread;
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {        
        Log.w(TAG, "activity onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * From Honeycomb on, cursor management is not forwarded at all, so cursors passed here are not
     * managed by the activity.
     */
    @Override public void startManagingCursor(Cursor c)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.startManagingCursor(c);
        }
    }
    
    @Override public void stopManagingCursor(Cursor c) 
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.stopManagingCursor(c);
        }
    }

    public EngineIGameReportService getGameReportService() {
        return mGameReportService;
    }

    public EngineBFGSdk getBFGSdk() {
        return mBFGSdk;
    }

    /**
     * Null when the launching intent carries no KD_OBB_PATH extra. onCreate finishes the activity
     * when the path is set but not readable.
     */
    public String getObbPath() {
        return getIntent().getStringExtra("KD_OBB_PATH");
    }
    
    public String getApkPath() {
        return getApplicationInfo().sourceDir;
    }

    /**
     * Input is disabled while showModalMessageBox waits for an answer and re-enabled in its
     * finally block.
     */
    public void enableEngineInput() {
        mJNIRun.setInputEnabled(true);
    }

    public void disableEngineInput() {
        mJNIRun.setInputEnabled(false);
    }

    /**
     * ON_AFTER_RELEASE keeps the screen lit briefly after mWakeLock is released. Both locks are
     * not reference counted, so one release undoes any number of acquire calls.
     */
    private void createWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "EngineJNIActivity");

        mWakeLockScreenOn = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "EngineJNIActivity");

        mWakeLock.setReferenceCounted(false);
        mWakeLockScreenOn.setReferenceCounted(false);
    }

    /**
     * Releases each lock only when it is held, then drops it. After this, setWakeLock and
     * setKeepScreenOnWakeLock have no lock to use.
     */
    private void destroyWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();                    
        }
        mWakeLock = null;

        if (mWakeLockScreenOn != null && mWakeLockScreenOn.isHeld()) {
            mWakeLockScreenOn.release();                    
        }
        mWakeLockScreenOn = null;
    }

    @UsedByNativeCode
    public String getInternalDataPath() {
        String path = null;
        try {
            path = getFilesDir().getAbsolutePath() + "/";
        } catch (Throwable e) {
            path = Environment.getDataDirectory().getAbsolutePath() + "/data/" + getPackageName() + "/files/";
        }
        return path;
    }

    @UsedByNativeCode
    public String getApplicationManifestString(String key) {
        return EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(this, key);
    }

    /**
     * Detaches the splash from its parent and clears its drawable, so the image is no longer
     * referenced. A second call does nothing because mSplashView is then null.
     */
    public void removeSplashView()  {
        if (mSplashView != null) {
            ViewParent parent = mSplashView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mSplashView);
            }
            mSplashView.setImageDrawable(null);
            mSplashView = null;
        }
    }

    /**
     * The dialog is cancelable, so backing out of it leaves the activity running. Only the OK
     * button calls finish.
     */
    public void reportException(String description, Throwable e) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Java Exception");
        alert.setMessage(description + "\n" + e.toString());
        alert.setCancelable(true);

        Log.e(TAG, "Java Exception : " + description + " : " + e.getMessage(), e);
        
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.create().show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Forwarded only when mPushwoosh was created in onCreate.
        super.onNewIntent(intent);

        if (mPushwoosh != null) {
            mPushwoosh.onNewIntent(intent);
        }
    }

    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        EngineUtils.initPublicKeys(this);

        // Below API 9, the sensor-landscape value is not applied and the manifest orientation
        // stays in effect.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Window features must be requested before setContentView, which runs further down.
        // Requesting them after content is set makes the platform throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Push support is created only when both meta-data keys are present. A construction
        // failure is reported in a dialog, but startup continues with mPushwoosh still null.
        if (EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(this, "PW_APPID") != null &&
            EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(this, "PW_PROJECT_ID") != null) {
            try {
                Log.i(TAG, "Creating Pushwoosh");
                mPushwoosh = new EnginePushwoosh(this);             
            } catch (Throwable e) {
                reportException("EnginePushwoosh() Pushwoosh create failed ", e);
            }
        }

        final boolean bfgSdkActivity = EngineUtils.isBFGSdkActivityExist(this);

        if (bfgSdkActivity) {
            Log.i(TAG, "EngineBFGSdk onCreate");
            mBFGSdk = new EngineBFGSdk(this, icicle);
            if (mBFGSdk.init()) {
                Log.i(TAG, "EngineBFGSdk create success");
            } else {
                // Builds and catches an exception only so the init failure goes through
                // reportException's dialog. mBFGSdk stays set.
                try {
                    throw new Exception("BFGSdk init was did with exception");
                } catch (Throwable e) {
                    reportException("::onCreate() exception, Please check Bfgsdk libs in your assets: ", e);
                }
            }
        }   

        mMainLayout = new FrameLayout(this);    
        setContentView(mMainLayout);

        // The Handler is created on the main thread, so onReceiveResult runs there. showSoftInput
        // passes this receiver, so every show result comes back here.
        mKeyboardResultShowReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == InputMethodManager.RESULT_SHOWN && mHTCKeyboardWorkaround) {
                    // Hide and show the keyboard again once on affected HTC boards
                    Log.d(TAG, "HTC keyboard workaround");
                    // Cleared before the re-show so that the RESULT_SHOWN produced by that re-show
                    // does not start the cycle again.
                    mHTCKeyboardWorkaround = false;

                    changeScreenKeyboardStateUiThread(false);
                    changeScreenKeyboardStateUiThread(true);

                    Log.d(TAG, "HTC keyboard workaround end");
                }
            }
        };

        boolean errorCase = false;

        String obbPath = getObbPath();
        if (obbPath != null) {
            // On an unreadable OBB, the activity finishes and init is skipped. No GL thread or
            // wake locks then exist, which is why the lifecycle methods check mGLThread for null.
            if (!(new File(obbPath)).canRead()) {
                finish();
                errorCase = true;
            }
        }       

        if (!errorCase) {            
            // The splash is created only when no mBFGSdk helper exists.
            if (mBFGSdk == null) {
                mSplashView = EngineUtils.createSplashView(this);
            }        

            if (mSplashView != null) {
                addContentView(mSplashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                mSplashStartTime = SystemClock.elapsedRealtime();
            }                 

            try {   
                init();
            } catch (Throwable e) {
                // After a failed init, mBFGSdk is dropped so the lifecycle callbacks no longer
                // forward to it.
                if (mBFGSdk != null) {
                    mBFGSdk = null;                     
                }
                reportException("Activity init: ", e);
            }                
        }        
    }

    /**
     * Busy-waits, pumping the engine through onIdle(false), until SPLASH_DELAY_TIME has passed
     * since the splash appeared. Example: a splash shown at 1000 ms and this call at 3500 ms loop
     * until 5000 ms, about 150 passes of at least 10 ms each. Returns at once when there is no
     * splash.
     */
    public void waitForSplashDelay() {
        if (mSplashView != null) {
            Log.d(TAG, "waitForSplashDelay");

            while (SystemClock.elapsedRealtime() - mSplashStartTime < SPLASH_DELAY_TIME) {
                onIdle(false);
            }
            Log.d(TAG, "waitForSplashDelay end");
        }         
    }

    /**
     * Setting mMainLayout again replaces the whole content, which also drops the splash that
     * addContentView added on top.
     */
    public void updateContentView() {
        setContentView(mMainLayout);
    }

    /**
     * Empty on purpose: the back key never finishes the activity through the default path.
     */
    @Override public void onBackPressed() {
    }

    /**
     * Runs the task inline when the caller is already the GL thread, otherwise queues it. The
     * queue path needs init to have created mGLThread.
     */
    public void runOnGLThread(Runnable r) {
        if (mGLThread == Thread.currentThread()) {
            r.run();
        } else {
            mGLThread.queueEvent(r);
        }
    }

    /**
     * The 10 ms sleep throttles polling loops such as waitForSplashDelay and showModalMessageBox.
     * An interrupt only cuts the sleep short; idle still runs.
     */
    public void onIdle(boolean blockingMode) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }      

        mJNIRun.idle(blockingMode);
    }

    /**
     * Order matters. The native context starts first, then libraries are loaded, and the GL ES
     * version is set statically before the thread object is built. The wake locks exist before the
     * thread starts, so setWakeLock has locks to use as soon as engine code runs.
     */
    private void init() {
        mKDNativeContext = new EngineKDNativeContext(this);
        mKDNativeContext.start();

        mJNIRun.loadLibraries();

        EngineJNIGLThread.setOpenGLESVersion(getOpenGLESVersion());

        mGLThread = new EngineJNIGLThread(this);

        createWakeLock();
        mGLThread.start();     
    }

    @UsedByNativeCode
    public EngineJNIPurchaseService createPurchaseService(final long delegateHandle, int storeType, HashMap<String,String> params) throws Exception {         
        EngineIPurchaseService serviceImpl = null;

        switch (storeType) {
            // Google Play and Google Play V3 share one implementation. Any other unlisted value
            // throws.
            case EngineJNIPurchaseService.STORE_GOOGLE_PLAY:
            case EngineJNIPurchaseService.STORE_GOOGLE_PLAY_V3:
                serviceImpl = new EnginePurchaseServiceGooglePlayV3(EngineJNIActivity.this, delegateHandle);
                break;
            case EngineJNIPurchaseService.STORE_AMAZON_APPSTORE:
                serviceImpl = new EnginePurchaseServiceAmazonAppStore(EngineJNIActivity.this, delegateHandle, params);
                break;
            case EngineJNIPurchaseService.STORE_SAMSUNG_APPS:
                serviceImpl = new EnginePurchaseServiceSamsungApps(EngineJNIActivity.this, delegateHandle, params);
                break;
            case EngineJNIPurchaseService.STORE_VODAFONE_APPSELECT:
                serviceImpl = new EnginePurchaseServiceVodafoneAppSelect(EngineJNIActivity.this, delegateHandle, params);
                break;
            case EngineJNIPurchaseService.STORE_NOOK_APPS:
                serviceImpl = new EnginePurchaseServiceNookApps(EngineJNIActivity.this, delegateHandle, params);
                break;
            case EngineJNIPurchaseService.STORE_BFGSDK:
                serviceImpl = new EnginePurchaseServiceBFGSdk(EngineJNIActivity.this, delegateHandle, params);
                break;
            default:
                throw new Exception("Can't create Android store by type = " + storeType);
        }

        return new EngineJNIPurchaseService(this, serviceImpl, storeType); 
    }

    @UsedByNativeCode
    public EngineIGameReportService createGameReportService() throws Exception {
        boolean isAmazon = android.os.Build.MANUFACTURER.equals("Amazon");

        if (isAmazon) {
            mGameReportService = new EngineAmazonGameCircle(EngineJNIActivity.this);
        } else {
            mGameReportService = new EngineGooglePlayGames(EngineJNIActivity.this);
        }

        mGameReportService.init();
        return mGameReportService;     
    }

    @UsedByNativeCode
    public void sendPushwooshTags(final HashMap<String,String> tags) {
        if (mPushwoosh != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mPushwoosh != null) {
                        HashMap<String,Object> pushTags = new HashMap<String,Object>();

                        for (String key : tags.keySet()) {
                            pushTags.put(key, tags.get(key));
                        }

                        mPushwoosh.sendTags(pushTags);
                    }
                }
            });
        }
    }

    @UsedByNativeCode
    public int getSdkInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @Override
    @UsedByNativeCode
    public String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * reqGlEsVersion packs the major version in the high 16 bits and the minor version in the low
     * 16 bits, so GL ES 2.0 reads as 0x20000.
     */
    private int getOpenGLESVersion() {
        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion;
    }

    @UsedByNativeCode
    public long getProcessMemoryUsage() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mPids[0] = android.os.Process.myPid();

        Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(mPids);
        return infos[0].getTotalPss() * 1024L;
    }

    @UsedByNativeCode
    public long getFreeMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(mMemoryInfo);
        return mMemoryInfo.availMem;
    }

    @UsedByNativeCode
    public boolean isInternetConnection() {
        return EngineUtils.isInternetConnection(this.getApplicationContext());
    }

    @UsedByNativeCode
    public void openUrl(final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (url != null && url.length() != 0) {
                    Intent browserIntent = null;
                    Uri uri = Uri.parse(url);

                    if ("nookapps".equals(uri.getScheme())) {
                        String ean = uri.getQueryParameter("ean");
                        if (ean != null) {
                            browserIntent = new Intent();                            
                            browserIntent.setAction("com.bn.sdk.shop." + uri.getHost());
                            browserIntent.setData(null);
                            browserIntent.putExtra("product_details_ean", ean);
                        }
                    }

                    if (browserIntent == null) {
                        browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    }

                    startActivity(browserIntent);
                }
            }
        });
    }

    @UsedByNativeCode
    public int getDisplayWidth() {
        // Each of the three display queries fetches the video mode again, so a value can differ
        // between calls after a display change.
        return EngineUtils.getDesktopVideoMode(this).widthPixels;
    }

    @UsedByNativeCode
    public int getDisplayHeight() {
        return EngineUtils.getDesktopVideoMode(this).heightPixels;
    }

    @UsedByNativeCode
    public int getDisplayDpi() {
        return EngineUtils.getDesktopVideoMode(this).densityDpi;
    }

    public FrameLayout getMainLayout() {
        return mMainLayout;
    }

    @UsedByNativeCode
    public void checkXPromo() throws Exception {      
        // Throws so that native code learns the native context could not be set up.
        if (!mKDNativeContext.isValid()) {
            throw new Exception("XPromo can't be initialized because xpromo_android.jar is missed");
        }
    }

    @UsedByNativeCode 
    public void registerForPushNotifications() throws Exception {      
        // The token reaches the engine through onPushNotificationDeviceTokenReceived once registered.
        if (mPushwoosh != null) {
            mPushwoosh.registerForPushNotifications();
        }
    }

    @UsedByNativeCode
    public EngineJNIFBConnect createFBConnect() {        
        return new EngineJNIFBConnect(this);
    }

    @UsedByNativeCode
    public EngineJNIBFGSdk createBFGSdk() throws Exception {
        if (!EngineUtils.isBFGSdkActivityExist(this)) {
            throw new Exception("BFG activities not found in AndroidManifest.xml");
        }
        
        return new EngineJNIBFGSdk(this);
    }

    @UsedByNativeCode
    public EngineJNIVideo createVideo() {
        EngineJNIVideo video = new EngineJNIVideo(this);
        mVideos.add(video);
        return video;
    }

    public void deleteVideo(EngineJNIVideo video) {
        mVideos.remove(video);
    }

    @Override protected void onPause() {
        super.onPause();

        Log.w(TAG, "activity onPause");        

        // mPaused is set before any helper is paused. Helpers are paused in this order: push, game
        // report, mBFGSdk, GL thread, then each video.
        mPaused = true;

        if (mPushwoosh != null) {
            mPushwoosh.onPause();
        }

        if (mGameReportService != null) {
            mGameReportService.onPause();
        }

        if (mBFGSdk != null) {
            mBFGSdk.onPause();
        }
        
        if (mGLThread != null) {
            mGLThread.onPause();
        }

        for (EngineJNIVideo video : mVideos) {
            video.onPause();
        }
    }

    @Override protected void onStop() {
        super.onStop();   

        if(mBFGSdk != null) {
            mBFGSdk.onStop();
        }
    }
    
    @Override public void onWindowFocusChanged(boolean hasFocus) { 
        Log.d(TAG, "hasFocus = " + hasFocus);

        // Re-checked on every focus gain, so on matching boards the workaround runs again after
        // each return of focus.
        if (hasFocus) {
            checkForHTCKeyboardWorkaroundNeeded();        
        }

        super.onWindowFocusChanged(hasFocus);

        if (mGLThread != null) {
            mGLThread.setFocus(hasFocus);
        }

        for (EngineJNIVideo video : mVideos) {
            video.onWindowFocusChanged(hasFocus);
        }
    }

    @Override protected void onStart() {
       super.onStart();

        // Delegates hear about the start before mBFGSdk is marked as started and forwarded.
        for (ActivityResultDelegate delegate: mActivityResultDelegates) { 
            delegate.onActivityStart();
        }

        if(mBFGSdk != null) {
            mBFGSdk.mJActivityStarted = true;
            mBFGSdk.onStart();
        }
    }

    @Override protected void onResume() {
        Log.w(TAG, "activity onResume");

        // Cleared before super.onResume, and the helpers resume in the same order onPause uses.
        mPaused = false;

        super.onResume();

        if (mPushwoosh != null) {
            mPushwoosh.onResume();
        }

        if (mGameReportService != null) {
            mGameReportService.onResume();
        }

        if (mBFGSdk != null) {       
            mBFGSdk.onResume();
        }

        if (mGLThread != null) {
            mGLThread.onResume();
        }

        for (EngineJNIVideo video : mVideos) {
            video.onResume();
        }
    }

    /**
     * Marks the exit as user-initiated so that onDestroy takes the full teardown path.
     */
    public void onApplicationExitedByUser() {
        mExitedByUser = true;
        finish();        
    }

    @Override protected void onDestroy() {
        // The close message is sent on both destroy paths, before any helper is torn down.
        mJNIRun.setCloseMessage();

        if (mBFGSdk != null) {
             mBFGSdk.onDestroy();
        }

        // Any destroy not started by onApplicationExitedByUser ends the process here without
        // stopping the GL thread, releasing wake locks or stopping the native context. The
        // teardown below runs only after a user exit.
        if (!mExitedByUser) {
            Log.w(TAG, "done onDestroy(), exitedByUser = false");
            super.onDestroy();
            System.exit(0);
        }

        Log.w(TAG, "onDestroy()");
        
        if (mGLThread != null) {
            // After the exit flag is set, join blocks the calling thread until the GL thread ends.
            // Wake locks and the native context are released only after that.
            mGLThread.setExiting();
            try {
                Log.w(TAG, "before join()");
                mGLThread.join();
                Log.w(TAG, "after join()");
            } 
            catch (Exception e) {
                Log.w(TAG, "Problem stopping thread: " + e);
            }
            mGLThread = null;
            Log.w(TAG, "Finished waiting for GL thread");
        }        
        destroyWakeLock();

        if (mKDNativeContext != null) {
            mKDNativeContext.stop();
        }

        super.onDestroy();
        Log.w(TAG, "done onDestroy()");
        
        System.exit(0);
    }

    /**
     * Runs on the UI thread. It uses mGLView as the input target and token source, so mGLView must
     * be set first. The show passes mKeyboardResultShowReceiver so that the workaround can react
     * to the result.
     */
    private void changeScreenKeyboardStateUiThread(boolean show) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (show) {
                imm.showSoftInput(mGLView, 0, mKeyboardResultShowReceiver);
            } else {
                imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
            }
        }
    }

    @UsedByNativeCode
    public void changeScreenKeyboardState(boolean show) {
        // The local class carries the flag into the posted runnable. The call returns before the
        // keyboard actually changes.
        class Callback implements Runnable { 
            public boolean mShow;

            public void run() {
                changeScreenKeyboardStateUiThread(mShow);
            }
        } 

        Callback cb = new Callback();
        cb.mShow = show;

        runOnUiThread(cb);
    }

    @UsedByNativeCode
    public void setWakeLock(boolean on) {
        if (on) {
            mWakeLock.acquire();
        } else {
            mWakeLock.release();
        }
    }

    public void setKeepScreenOnWakeLock() {
        // The timeout of 120000 ms lets the lock lapse by itself after two minutes.
        mWakeLockScreenOn.acquire(120000);
    }

    @UsedByNativeCode
    public boolean installWallpaper(int [] colors, int width, int height) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);

        boolean success = false;
        try {
            wallpaperManager.setBitmap(bitmap);
            success = true;
        } catch (IOException e) { 
        }
        return success;
    }

    @UsedByNativeCode
    public String getSystemLocaleId() {
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        lang = lang.toUpperCase();
        country = country.toUpperCase();

        if ("JA".equals(lang)) {
            lang = "JP";
        }

        if ("KO".equals(lang)) {
            lang = "KR";
        }

        if (lang.startsWith("ZH")) {
            lang = "CH";
        }

        if ("PT".equals(lang) && "PT".equals(country)) {
            lang = "PTEU";
        }

        if (lang == null || lang.length() == 0) {
            lang = "EN";
        }

        return lang;
    }

    @UsedByNativeCode
    public String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    @UsedByNativeCode
    public int showModalMessageBox(final String title, final String message, final String button1, final String button2, final String button3) throws Exception {
        final class MsgBoxCallback implements EngineUtils.SyncRunnable {
            /**
             * Negative sentinels so that they never collide with the button indexes 0 to 2.
             */
            public static final int STATE_CANCELLED = -1;
            public static final int STATE_WAITING_FOR_BUTTON = -2;

            /**
             * Volatile because the UI thread writes it while the calling thread polls it in the
             * wait loop.
             */
            public volatile int mResultButtonIndex = STATE_WAITING_FOR_BUTTON;

            public void run() throws Exception {
                AlertDialog alert = new AlertDialog.Builder(EngineJNIActivity.this).create();

                alert.setTitle(title);
                alert.setMessage(message);
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                mResultButtonIndex = 0;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mResultButtonIndex = 1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                mResultButtonIndex = 2;
                                break;
                        }                        
                    }                    
                };

                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            // A button press sets the index before the dialog dismisses, so the
                            // value only turns into cancelled when no button was pressed, for
                            // example on the back key.
                            if (mResultButtonIndex == STATE_WAITING_FOR_BUTTON) {
                                mResultButtonIndex = STATE_CANCELLED;
                            }
                        }
                    });

                // button1 is always added. button2 and button3 are added only when they are
                // non-empty.
                alert.setButton(DialogInterface.BUTTON_POSITIVE, button1, buttonListener);                
                if (button2 != null && button2.length() != 0) {
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, button2, buttonListener);
                }
                if (button3 != null && button3.length() != 0) {
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, button3, buttonListener);
                }

                alert.show();
            }

            public boolean isWaitingForButton() {
                return mResultButtonIndex == STATE_WAITING_FOR_BUTTON;
            }

        }

        MsgBoxCallback cb = new MsgBoxCallback();

        try {
            disableEngineInput();

            EngineUtils.syncRunOnUiThread(this, cb, true);

            // Waits both for an answer and for the GL thread to regain focus, so the call returns
            // only after the dialog's window has given focus back.
            while (cb.isWaitingForButton() || (!mGLThread.hasFocus())) {
                onIdle(true);
            } 
        } finally {
            enableEngineInput();
        }

        return cb.mResultButtonIndex;
    }

    native static void onMessageBoxButtonClicked(final long handler, final int buttonIndex);

    @UsedByNativeCode
    public Object showModalMessageBoxAsync(final long handler, final String title, final String message, final ArrayList<String> buttons) throws Exception {
        class MsgBoxCallback implements Runnable { 
            public NativeMessageBox mNativeMessageBox = new NativeMessageBox();
            public int mResultButtonIndex = -1;

            public void run() {
                final AlertDialog alert = new AlertDialog.Builder(EngineJNIActivity.this).create();

                alert.setTitle(title);
                alert.setMessage(message);
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                mResultButtonIndex = 0;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mResultButtonIndex = 1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                mResultButtonIndex = 2;
                                break;
                        }                        
                    }                    
                };

                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {                             
                            // mAlert is cleared before native code is notified, so a later stop
                            // call finds nothing to dismiss.
                            mNativeMessageBox.mAlert = null;

                            runOnGLThread(new Runnable() {
                                public void run() {
                                    onMessageBoxButtonClicked(handler, mResultButtonIndex);
                                }
                            });                 
                        }
                    });

                alert.setButton(DialogInterface.BUTTON_POSITIVE, buttons.get(0), buttonListener);                
                if (buttons.size() > 1) {
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, buttons.get(1), buttonListener);
                }
                if (buttons.size() > 2) {
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, buttons.get(2), buttonListener);
                }

                alert.show();

                mNativeMessageBox.mAlert = alert;
            }
        }

        MsgBoxCallback cb = new MsgBoxCallback();        
        runOnUiThread(cb);

        return cb.mNativeMessageBox;                    
    }

    @UsedByNativeCode
    public void showModalMessageBoxAsyncStop(final Object nativeMessageBox) throws Exception {
        runOnUiThread(new Runnable() {
                public void run() {
                    NativeMessageBox msgBox = (NativeMessageBox)nativeMessageBox;
                    if (msgBox.mAlert != null) {
                        msgBox.mAlert.dismiss();
                        msgBox.mAlert = null;
                    }
                }
            });          
    }

    /**
     * Once cleared, lifecycle forwarding to mBFGSdk stops.
     */
    public void clearBFGSDK() {
        mBFGSdk = null;
    }

    public void registerActivityResultDelegate(ActivityResultDelegate delegate) {
        mActivityResultDelegates.add(delegate);
    }

    public void unregisterActivityResultDelegate(ActivityResultDelegate delegate) {
        mActivityResultDelegates.remove(delegate);
    }
    
    /**
     * Every delegate sees the result. Each one that returns false causes a separate super call,
     * and with no registered delegates super is never called.
     */
    @Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode+","+resultCode+","+data);
        
        for (ActivityResultDelegate delegate: mActivityResultDelegates) { 
            if (!delegate.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }        
    }

    @UsedByNativeCode
    public long createLocalNotification(String msg, int startInSeconds, String snd) {        
        return mLocalNotifications.createNotification(msg, startInSeconds, snd);
    }

    @UsedByNativeCode
    public void cancelAllLocalNotifications() {
        mLocalNotifications.cancelAllNotifications();
    }  

    @UsedByNativeCode
    public void cancelLocalNotification(int id) {
        mLocalNotifications.cancelNotification(id);
    }
}
