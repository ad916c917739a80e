/*
 * Connects native code to a Facebook SDK session. `init` builds the client, copies the permission
 * list and restores a token and expiry saved in SharedPreferences; `login`, `logout` and `publish`
 * each block their caller until UI-thread work reports back. Each blocking call makes a fresh
 * `FBLock`, posts work through `EngineUtils.syncRunOnUiThread` with engine input disabled, then
 * spins on `mParent.onIdle(true)` until the lock is finished and the GL thread has focus. A
 * successful login and every successful logout write the session back to preferences for the next
 * `init`. `init` must come before the other calls, since they all use `mFacebook`.
 */
package com.belvavik.application;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.belvavik.annotation.UsedByNativeCode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

@UsedByNativeCode
public class EngineJNIFBConnect {
	private static final String TAG = "EngineJNIFBConnect";
	/**
	 * Name of the SharedPreferences file that holds the session; `SESSION_TOKEN` and
	 * `SESSION_EXPIRES` are the keys inside it.
	 */
	private static final String SESSION_KEY = "facebook-session";
    private static final String SESSION_TOKEN = "access_token";
    private static final String SESSION_EXPIRES = "expires_in";
	private EngineJNIActivity mParent;
	private Facebook mFacebook;
	/**
	 * Filled by `init` from its list and passed unchanged to every authorize request.
	 */
	private String[] mPermissions;
	
	/**
	 * Reads back what `saveFacebook` wrote; with nothing saved yet, the token becomes null and the
	 * expiry 0.
	 */
	private void restoreFacebook() {
        SharedPreferences savedSession = mParent.getSharedPreferences(SESSION_KEY, 0);
        mFacebook.setAccessToken(savedSession.getString(SESSION_TOKEN, null));
        mFacebook.setAccessExpires(savedSession.getLong(SESSION_EXPIRES, 0));
	}
	
	private void saveFacebook() {
        SharedPreferences savedSession = mParent.getSharedPreferences(SESSION_KEY, 0);
        SharedPreferences.Editor sessionEditor = savedSession.edit();
        sessionEditor.putString(SESSION_TOKEN, mFacebook.getAccessToken());
        sessionEditor.putLong(SESSION_EXPIRES, mFacebook.getAccessExpires());
        // `commit` writes synchronously, so the session is stored before the lock is finished and
        // the native caller resumes.
        sessionEditor.commit();
	}
	
	public EngineJNIFBConnect(EngineJNIActivity Parent) {
		mParent = Parent;
	}
	
	@UsedByNativeCode
	public void init(String appId, ArrayList<String> permitions) {
		Log.i(TAG, "FBConnect init");
	    mFacebook = new Facebook(appId);
	    
	    // The authorize call takes a String array; an empty list gives an empty array.
	    mPermissions = new String[permitions.size()];
	    for(int i = 0; i < permitions.size(); ++i) {
	    	String permission = permitions.get(i);
			Log.i(TAG, "permisssion = " + permission);
	    	mPermissions[i] = permission;
	    }
	    
	    // Must follow the client's creation, because restoring writes into `mFacebook`.
	    restoreFacebook();
	}

	@UsedByNativeCode
	public void done() {
		Log.i(TAG, "FBConnect done");
	    mFacebook = null;
	}
	
	/**
	 * One-shot result flag shared between UI-thread callbacks and the native thread that polls it;
	 * every accessor is synchronized, so the poller sees what `finish` wrote.
	 */
	private static class FBLock {
		private boolean mFinished;
		private boolean mSuccess;
		
		public synchronized boolean isFinished() {
			return mFinished;
		}
		
		public synchronized boolean isSuccessed() {
			return mSuccess;
		}
		
		/**
		 * Set once by whichever callback fires; `mSuccess` means something only after `mFinished`
		 * is true.
		 */
		public synchronized void finish(boolean success) {
			mFinished = true;
			mSuccess = success;
		}
	}

	/**
	 * Runs on the UI thread. A still-valid session, such as one restored by `init`, finishes as
	 * success at once with no dialog; otherwise the forced auth dialog opens and one of its four
	 * listener methods finishes the lock.
	 */
	private synchronized void loginUiThread(final FBLock lock) {
		Log.i(TAG, "FBConnect login");
	    if (mFacebook.isSessionValid()) {
	    	lock.finish(true);
	    } else {
	        mFacebook.authorize(mParent, mPermissions, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
	            @Override
	            public void onComplete(Bundle values) {
	        		Log.i(TAG, "FBConnect login onComplete");
					// Saves only when the dialog produced a valid session, and reports that same
					// validity as the result.
					if (mFacebook.isSessionValid()) {
						saveFacebook();
					}
	        		lock.finish(mFacebook.isSessionValid());
	            }
	
	            @Override
	            public void onFacebookError(FacebookError e) {
	        		Log.i(TAG, "FBConnect login onFacebookError");
	        		lock.finish(false);
	            }
	
	            @Override
	            public void onError(DialogError e) {
	        		Log.i(TAG, "FBConnect login onError");
					lock.finish(false);
	            }
	
	            @Override
	            public void onCancel() {
	        		Log.i(TAG, "FBConnect login onCancel");
					lock.finish(false);
	            }
	        });
	    }
	}
	
	@UsedByNativeCode
	public boolean login() throws Exception {
    	// A new lock per call, so a result left from an earlier call cannot end this wait.
    	final FBLock dialogLock = new FBLock();

        class Callback implements EngineUtils.SyncRunnable
        {
        	public void run()
        	{
        		loginUiThread(dialogLock);
        	}
        }
    	
        Callback callback = new Callback();

        try {
	        // Input stays off while the dialog is up; the finally block turns it back on even if
	        // posting or idling throws.
	        mParent.disableEngineInput();
	        
	    	EngineUtils.syncRunOnUiThread(mParent, callback, true);
	        
	        // Loops until both the result is in and the GL thread has focus again, so native code
	        // resumes only after the dialog has gone; each pass calls `onIdle(true)` instead of
	        // sleeping.
	        while(!dialogLock.isFinished() || !mParent.mGLThread.hasFocus()) {
	    		mParent.onIdle(true);
	        }
        } finally {
	        mParent.enableEngineInput();
        }
        
        // True only when the lock was finished with success.
        return dialogLock.isSuccessed();
	}
	
	@UsedByNativeCode
	public void logout() throws Exception {
		Log.i(TAG, "FBConnect logout");
    	final FBLock dialogLock = new FBLock();

        class Callback implements EngineUtils.SyncRunnable
        {
        	public void run()
        	{
        		logoutUiThread(dialogLock);
        	}
        }
    	
        Callback callback = new Callback();

        try {
	        mParent.disableEngineInput();
	        
	    	EngineUtils.syncRunOnUiThread(mParent, callback, true);
	        
	        while(!dialogLock.isFinished() || !mParent.mGLThread.hasFocus()) {
	    		mParent.onIdle(true);
	        }
        } finally {
            mParent.enableEngineInput();
        }

        // Unlike `login` and `publish`, a failed logout reaches native code as an exception, not
        // as false.
        if (!dialogLock.isSuccessed()) {
            throw new Exception("FBConnect logout failed");
        }
	}
	
	@UsedByNativeCode
	public synchronized boolean isLoggedIn() {
		return mFacebook.isSessionValid();
	}
	
	@UsedByNativeCode
	public boolean publish(HashMap<String, String> hashParameters) throws Exception {
		final Bundle parameters = new Bundle();
		// Every entry becomes a string in the Bundle given to the feed dialog; an empty map opens
		// the dialog with no parameters.
		for(String key : hashParameters.keySet()) {
			Log.i(TAG, "publish  key = " + key + ", value = " + hashParameters.get(key));
			parameters.putString(key, hashParameters.get(key));
		}
    	final FBLock dialogLock = new FBLock();

        class Callback implements EngineUtils.SyncRunnable
        {
        	public void run()
        	{
        		publishUiThread(dialogLock, parameters);
        	}
        }
    	
        Callback callback = new Callback();

        try {
	        mParent.disableEngineInput();
	        
	    	EngineUtils.syncRunOnUiThread(mParent, callback, true);
	        
	        while(!dialogLock.isFinished() || !mParent.mGLThread.hasFocus()) {
	    		mParent.onIdle(true);
	        }
        } finally {
            mParent.enableEngineInput();
        }
        
        return dialogLock.isSuccessed();
	}
	
	private synchronized void publishUiThread(final FBLock lock, Bundle parameters) {
		Log.i(TAG, "FBConnect publish");
		mFacebook.dialog(mParent, "feed", parameters, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
        		Log.i(TAG, "FBConnect publish onComplete");
	        	// Success needs a `post_id` in the result, so a dialog that completes without one
	        	// reports false.
	        	String postId = values.getString("post_id");
				lock.finish(postId != null);
            }

            @Override
            public void onFacebookError(FacebookError e) {
        		Log.i(TAG, "FBConnect publish onFacebookError");
        		lock.finish(false);
            }

            @Override
            public void onError(DialogError e) {
        		Log.i(TAG, "FBConnect publish onError");
				lock.finish(false);
            }

            @Override
            public void onCancel() {
        		Log.i(TAG, "FBConnect publish onCancel");
				lock.finish(false);
            }
        });
	}
	
	/**
	 * Shows a non-cancelable spinner and runs the network logout on a new thread, so the UI thread
	 * is never blocked; that thread then posts back to the UI thread to dismiss the spinner and
	 * finish the lock.
	 */
	private synchronized void logoutUiThread(final FBLock lock) {
		Log.i(TAG, "FBConnect logout");
		final ProgressDialog spinner = new ProgressDialog(mParent);
	    spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    spinner.setMessage("Logging out...");
	    spinner.setCancelable(false);
	    spinner.show();
	    
	    final Thread logoutThread = new Thread() {
	    	public void run() {
	    		boolean success = false;
	    		
                try {
                	mFacebook.logout(mParent);
    				// Stores the post-logout token and expiry, which `restoreFacebook` reads on
    				// the next `init`.
    				saveFacebook();
                	success = true;
                } catch (MalformedURLException e) {
                	Log.e(TAG, "FBConnect logout failed", e);
                	success = false;
                } catch (IOException e) {
                	Log.e(TAG, "FBConnect logout failed", e);
                	success = false;
                }
                
        		final boolean finalSuccess = success;
                
                mParent.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					spinner.dismiss();
    					// Finished after the dismiss, so the polling loop in `logout` sees the
    					// result only once the spinner is gone.
    					lock.finish(finalSuccess);
    				}
    		    });
	    	}
	    };
	    
	    logoutThread.start();
	}
};
