/*
 * The host's keyboard service: Robolectric's shows and hides the soft keyboard but never answers
 * the ResultReceiver that a show passes, as the device's input method does (registered in
 * robolectric.properties).
 */
package com.belvavik.host;

import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class ShadowHostInputMethodManager extends ShadowInputMethodManager {
    @Implementation
    @Override
    protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
        boolean wasShown = isSoftInputVisible();
        boolean shown = super.showSoftInput(view, flags, resultReceiver);
        if (resultReceiver != null) {
            resultReceiver.send(wasShown ? InputMethodManager.RESULT_UNCHANGED_SHOWN : InputMethodManager.RESULT_SHOWN, null);
        }
        return shown;
    }
}
