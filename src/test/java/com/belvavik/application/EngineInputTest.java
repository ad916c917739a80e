/*
 * Drives EngineGLJNIView with key, touch and input-method events and checks the lines the engine
 * logs for each. It also checks that EngineJNIActivity shows and hides the screen keyboard when
 * asked from the GL thread. Each test starts the game through GameHost and stops it in tearDown.
 */
package com.belvavik.application;

import static com.belvavik.host.GameHost.awaitEngineLog;
import static com.belvavik.host.GameHost.engineLog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.belvavik.host.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(HostTestRunner.class)
public class EngineInputTest {
    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
    }

    @Test
    public void keysAndTouchesReachTheEngine() {
        EngineGLJNIView view = GameHost.startGame(null).mGLView;
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // A virtual-keyboard event that carries the string "hi" must reach the engine as one key 0
        // down per character, with chars 104 and 105.
        view.dispatchKeyEvent(new KeyEvent(0, "hi", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        // Volume keys are not consumed: onKeyDown returns false, which leaves the key to default
        // handling, while the engine still logs key 24 down.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // Two pointers with ids 3 and 5. The first stays at 0,0 and the second is moved to x=2.
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        ids[0].id = 3;
        ids[1].id = 5;
        at[1].x = 2;
        // The expected log shows each pointer with action 2 and a finger number equal to its id
        // plus one (4 and 6), while the single-pointer down above is finger 1 for id 0. Pressure
        // prints as 0.00 here and 1.00 for that down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));

        // containsAll checks only that the lines are present, not their order. Key A is code 29,
        // with char 97 on down and 0 on up.
        assertTrue(engineLog().toString(), engineLog().containsAll(Arrays.asList("key 29 down char 97", "key 29 up char 0",
                "key 0 down char 104", "key 0 down char 105", "key 24 down char 0", "touch 0 10.0 20.0 1.00 finger 1",
                "touch 2 0.0 0.0 0.00 finger 4", "touch 2 2.0 0.0 0.00 finger 6")));
    }

    @Test
    public void keyboardTextAndBackspaceOnTheEmptyFieldArriveAsKeys() {
        InputConnection connection = GameHost.startGame(null).mGLView.onCreateInputConnection(new EditorInfo());
        // The field keeps this placeholder character. The test expects it to survive the backspace
        // and never to reach the engine as a char.
        String placeholder = EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER;
        connection.commitText("a", 1);
        connection.commitText("hi", 1);
        // The empty commit and finishComposingText must add no key lines, because the filtered
        // list below allows only the three committed characters and one delete.
        connection.commitText("", 1);
        connection.finishComposingText();
        connection.deleteSurroundingText(1, 0);
        assertEquals(placeholder, connection.getTextBeforeCursor(10, 0).toString());

        // Waits for the up half of the delete key (67), so every down line is already logged
        // before the list is filtered.
        awaitEngineLog("key 67 up char 0");
        assertEquals(Arrays.asList("key 29 down char 97", "key 0 down char 104", "key 0 down char 105", "key 67 down char 0"),
                engineLog().stream().filter(line -> line.contains(" down ")).collect(Collectors.toList()));
        // The placeholder's own char code must not appear in any logged key line.
        assertFalse(engineLog().toString().contains("char " + (int) placeholder.charAt(0)));
    }

    @Test
    public void theScreenKeyboardShowsAndHidesOnTheUiThreadWithTheHtcWorkaround() throws Exception {
        // Sets Build.BOARD to the value the activity is expected to apply its keyboard workaround
        // to.
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "mecha");
        EngineJNIActivity activity = GameHost.startGame(null);
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // The keyboard is requested from the GL thread, as the engine does. The result is awaited
        // rather than asserted at once because the change is expected to happen later on the UI
        // thread.
        GameHost.onGLThread(activity, () -> {
            activity.changeScreenKeyboardState(true);
            return null;
        });
        GameHost.await(keyboard::isSoftInputVisible, "keyboard shown");
        // The workaround's end line under the EngineJNIActivity tag shows that the board-specific
        // path ran.
        assertTrue(ShadowLog.getLogsForTag("EngineJNIActivity").stream().anyMatch(l -> l.msg.equals("HTC keyboard workaround end")));
        GameHost.onGLThread(activity, () -> {
            activity.changeScreenKeyboardState(false);
            return null;
        });
        GameHost.await(() -> !keyboard.isSoftInputVisible(), "keyboard hidden");
    }
}
