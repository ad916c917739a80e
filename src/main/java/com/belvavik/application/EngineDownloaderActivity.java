package com.belvavik.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/**
 * Starts the game, passing it the expansion file (main.<versionCode>.<package>.obb in the OBB
 * folder) when that file is on the device. Nothing is downloaded.
 */
public class EngineDownloaderActivity extends Activity
{
	private static final String TAG = "EngineDownloaderActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, EngineJNIActivity.class);
		try
		{
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// getObbDir is null while shared storage is not available.
			File obbDir = getObbDir();
			File obb = new File(obbDir, "main." + versionCode + "." + getPackageName() + ".obb");
			Log.d(TAG, "expansion file " + obb + " exists = " + obb.exists());
			if (obbDir != null && obb.exists())
				intent.putExtra("KD_OBB_PATH", obb.getAbsolutePath());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "package info", e);
		}
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
}
