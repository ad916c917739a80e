/*
 * Turns a broadcast carrying "msg", "snd" and "id" extras into a status-bar notification that
 * opens EngineJNIActivity when tapped. onReceive reads the extras and hands them to
 * showNotification. That method builds the notification from the app's label and icon, picks a
 * custom or default sound, and posts it under the given id.
 */
package com.belvavik.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pushwoosh.support.v4.app.NotificationCompat;

public class LocalNotificationAlarm extends BroadcastReceiver
{
	private void showNotification(Context context, String msg, String snd, int id, Class<?> activityClass) {
		ApplicationInfo ai = context.getApplicationInfo();

		String title = context.getString(ai.labelRes);
		int icon = ai.icon;

		// attach intent
		Intent notificationIntent = new Intent(context, activityClass);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The id is also the request code, so notifications with different ids keep separate
		// pending intents.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, 0);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
    	 
		nb.setContentIntent(contentIntent);
		nb.setSmallIcon(icon);
    	 
		if (title != null && !title.isEmpty())
			nb.setContentTitle(title);
    	 
		if (msg != null && !msg.isEmpty()) {
			nb.setContentText(msg);
			nb.setTicker(msg);
		}

		if (snd != null && !snd.isEmpty())
			nb.setSound(Uri.parse(snd), Notification.STREAM_DEFAULT);

		// send the notification
		Notification notification = nb.build();
    	 
		// The default sound is added only when no custom sound URI was set, so the two never
		// combine.
		if(snd == null || snd.isEmpty()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}    	 
		notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
    	 
		// Tapping the notification also dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	 
		if (notifyMgr != null)
		{
			try
			{
				// Posting again with the same id replaces the earlier notification instead of
				// adding another.
				notifyMgr.notify(id, notification);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
    	
    @Override
    public void onReceive(Context context, Intent intent)
    {
  		Bundle extra = intent.getExtras();
  		
		if (extra != null)
		{
  			String msg = extra.getString("msg");
  			String snd = extra.getString("snd");
  			// A missing "id" extra reads as 0.
  			int id = extra.getInt("id");
  			
  			showNotification(context, msg, snd, id, EngineJNIActivity.class);
		}
    }

}
