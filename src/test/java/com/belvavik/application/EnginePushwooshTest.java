/*
 * Checks the activity's push bridge. Registering must hand the token to the engine, and tags sent
 * from the engine must reach PushManager. A new intent with a push extra must count as an opened
 * push, and pushes must be accepted while playing but not while paused. Without PW_PROJECT_ID in
 * the manifest meta-data, no push service is made and neither tags nor token arrive.
 */
package com.belvavik.application;

import static com.belvavik.host.GameHost.awaitEngineLog;
import static com.belvavik.host.GameHost.engineLog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.belvavik.host.GameHost;
import com.pushwoosh.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@RunWith(HostTestRunner.class)
public class EnginePushwooshTest {
    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
    }

    /**
     * Registers and sends two tags on the GL thread, then pumps ten times so the callbacks arrive
     * before the caller checks.
     */
    private static EngineJNIActivity startRegisterAndTag(String level) throws Exception {
        EngineJNIActivity a = GameHost.startGame(null);
        HashMap<String, String> tags = new HashMap<String, String>();
        tags.put("level", level);
        tags.put("name", "Ann");
        GameHost.onGLThread(a, () -> {
            a.registerForPushNotifications();
            a.sendPushwooshTags(tags);
            return null;
        });
        for (int i = 0; i < 10; i++) {
            GameHost.pump();
        }
        return a;
    }

    @Test
    public void tokenReachesTheEngineTagsThePushServiceAndPushIntentsPushwoosh() throws Exception {
        startRegisterAndTag("12");
        // The engine's log line must carry the same token that PushManager reports.
        assertEquals("push token " + PushManager.getPushToken(), awaitEngineLog("push token"));
        assertEquals("12", PushManager.getTags().get("level"));
        assertEquals("Ann", PushManager.getTags().get("name"));

        // An intent with PUSH_RECEIVE_EVENT delivered to the running activity must count as an
        // opened push.
        GameHost.game().newIntent(new Intent().putExtra(PushManager.PUSH_RECEIVE_EVENT, "Gift"));
        assertTrue(PushManager.getOpenedPushes().contains("Gift"));
        // receivePush must return true while the game is in front and false once it is paused.
        assertTrue(PushManager.receivePush("While playing"));
        GameHost.game().pause();
        assertFalse(PushManager.receivePush("While paused"));
    }

    @Test
    public void withoutTheMetaDataThereIsNoPushService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package's live ApplicationInfo is edited. Its meta-data is replaced with a copy that
        // lacks PW_PROJECT_ID, and finally puts the original back.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        Bundle metaData = info.metaData;
        info.metaData = new Bundle(metaData);
        info.metaData.remove("PW_PROJECT_ID");
        try {
            assertNull(ReflectionHelpers.getField(startRegisterAndTag("99"), "mPushwoosh"));
        } finally {
            info.metaData = metaData;
        }
        // Only the value 99 is ruled out here; the check does not require the level tag to be
        // absent.
        assertFalse("99".equals(PushManager.getTags().get("level")));
        assertFalse(engineLog().toString().contains("push token"));
    }
}
