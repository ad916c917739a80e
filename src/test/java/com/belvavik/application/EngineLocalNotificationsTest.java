/*
 * Checks that local notifications created by the engine become alarms, and that firing an alarm
 * shows a notification. That notification carries the app title, the given text, and either the
 * default sound or a given sound URI. Cancelling one notification, or all of them, must remove
 * their alarms.
 */
package com.belvavik.application;

import static com.belvavik.host.GameHost.onGLThread;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belvavik.host.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belvavik.host.HostTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(HostTestRunner.class)
public class EngineLocalNotificationsTest {
    @After
    public void tearDown() throws Exception {
        GameHost.stopGame();
    }

    @Test
    public void scheduledAlarmsFireTheirNotificationsAndCancelledOnesDoNot() throws Exception {
        EngineJNIActivity a = GameHost.startGame(null);
        long[] ids = onGLThread(a, () -> {
            // Two notifications due in 60 and 120 seconds. The second has empty text and a custom
            // sound URI.
            long[] made = { a.createLocalNotification("Come back", 60, null), a.createLocalNotification("", 120, "content://s/7") };
            // A third, due in 30 seconds, is cancelled at once by its id. That leaves two alarms,
            // the earliest being the 60-second one.
            a.cancelLocalNotification((int) a.createLocalNotification("Later", 30, null));
            return made;
        });
        ShadowAlarmManager alarms = shadowOf(a.getAlarmManager());
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The first alarm fires about 60000 ms from now, within 2000 ms, so the delays passed
        // above are in seconds.
        assertEquals(60000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 2000);
        // Each alarm's PendingIntent is sent directly, as the alarm itself would send it.
        alarm.operation.send();
        alarms.getNextScheduledAlarm().operation.send();
        ShadowNotificationManager shown = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
        GameHost.await(() -> shown.size() == 2, "two notifications");

        Notification n = shown.getNotification((int) ids[0]);
        assertEquals("Cfhhgoog Free", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
        n = shown.getNotification((int) ids[1]);
        // Empty text leaves no text extra, and a given sound URI replaces the default sound flag.
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("content://s/7", n.sound.toString());
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);

        onGLThread(a, () -> {
            a.createLocalNotification("One", 5, null);
            // cancelAllLocalNotifications also removes an alarm created just before it.
            a.cancelAllLocalNotifications();
            return null;
        });
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
