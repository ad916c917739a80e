/*
 * The host's wallpaper service. Robolectric 4.18.1's own wallpaper shadow cannot load on SDK 35
 * (it names a class of SDK 36), so this one, registered in robolectric.properties, takes its place
 * and keeps the bitmap set last, as the device's wallpaper does.
 */
package com.belvavik.host;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowHostWallpaperManager {
    public static Bitmap sWallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        sWallpaper = bitmap;
    }
}
