package com.belvavik.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications as alarms that fire LocalNotificationAlarm. The last id and the ids of the
 * alarms set are kept in preferences, so ids stay new and alarms can be cancelled across runs.
 */
public class EngineLocalNotifications {
    private static final String TAG = "EngineLocalNotifications";
    private static final String LAST_ID = "lastId";
    private static final String IDS = "ids";

    private final EngineJNIActivity mActivity;

    /**
     * Made before the activity's onCreate, so the activity is used only by later calls.
     */
    public EngineLocalNotifications(EngineJNIActivity activity) {
        mActivity = activity;
    }

    private SharedPreferences getPreferences() {
        return mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    private Set<String> getIds() {
        return new HashSet<String>(getPreferences().getStringSet(IDS, new HashSet<String>()));
    }

    /**
     * One PendingIntent per id: the id is the request code.
     */
    private PendingIntent getAlarmIntent(int id, Intent intent) {
        return PendingIntent.getBroadcast(mActivity, id, intent, 0);
    }

    public long createNotification(String msg, int startInSeconds, String snd) {
        int id = getPreferences().getInt(LAST_ID, 0) + 1;
        Set<String> ids = getIds();
        ids.add(String.valueOf(id));
        getPreferences().edit().putInt(LAST_ID, id).putStringSet(IDS, ids).commit();

        Intent intent = new Intent(mActivity, LocalNotificationAlarm.class);
        intent.putExtra("msg", msg);
        intent.putExtra("snd", snd);
        intent.putExtra("id", id);
        mActivity.getAlarmManager().set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + startInSeconds * 1000L, getAlarmIntent(id, intent));

        Log.d(TAG, "notification " + id + " in " + startInSeconds + " s");
        return id;
    }

    public void cancelNotification(int id) {
        PendingIntent alarm = getAlarmIntent(id, new Intent(mActivity, LocalNotificationAlarm.class));
        mActivity.getAlarmManager().cancel(alarm);
        alarm.cancel();

        Set<String> ids = getIds();
        ids.remove(String.valueOf(id));
        getPreferences().edit().putStringSet(IDS, ids).commit();
        Log.d(TAG, "notification " + id + " cancelled");
    }

    public void cancelAllNotifications() {
        for (String id : getIds()) {
            cancelNotification(Integer.parseInt(id));
        }
    }
}
