/*
 * Stand-in for the Pushwoosh SDK's copy of the support library's NotificationCompat: the Builder
 * members LocalNotificationAlarm calls, each handed on to android.app.Notification.Builder.
 */
package com.pushwoosh.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            mBuilder.setTicker(ticker);
            return this;
        }

        public Builder setSound(Uri sound, int streamType) {
            mBuilder.setSound(sound, streamType);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
