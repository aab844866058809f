/*
 * Handles incoming GCM intents on the IntentService worker thread. Each send-error, deleted or
 * normal message becomes a status-bar notification that opens MainActivity. onHandleIntent sorts
 * the intent by message type, then releases the wake lock held by GcmBroadcastReceiver.
 * sendNotification builds the notification from the intent's title and message extras, unless the
 * user has turned notifications off.
 */
package com.sydaren.totonew;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	/**
	 * One fixed id, so each new notification replaces the one before it.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	private static final String TAG = "Toto GCM";

	public GcmIntentService() {
		super("GcmIntentService");

	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// Getting the message type
		// Example:- 'gcm', 'deleted_messages', 'send_error'.
		String messageType = gcm.getMessageType(intent);

		// Checking Google Cloud Message exists or not?
		if (!extras.isEmpty()) {
			    // Intents with empty extras or any other message type show nothing, but still
			    // release the wake lock.
			    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

				// Error Message

				sendNotification("Send error: ", intent);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

				// Problem in google cloud server

				sendNotification("Deleted messages on server: ", intent);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				// After getting the notification

				sendNotification("Received: ", intent);
			}
		}
		 // Releasing wakelock
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Displays notification Showing result in Notification Panel of your mobile
	 * device
	 * */

	private void sendNotification(String msg, Intent intent) {
		// Notifications are shown unless pref_key_notification in the default preferences is
		// false; a missing value counts as true.
		boolean isNotify = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"pref_key_notification", true);

		if(isNotify){

			// The msg prefix is used only as the title when there is no "title" extra; the body
			// comes from the "message" extra and may be null.
			Bundle extras = intent.getExtras();
			//Fetch the title from bundle.
			String msg_title = extras.getString("title", msg);
			//Fetch the message from bundle.
			String msg_body = extras.getString("message");

			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent resultIntent = new Intent(this, MainActivity.class);
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
			// extras instead of creating another.
			PendingIntent resultPendingIntent =
					PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(msg_title)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(msg_body))
			.setContentText(msg_body);	
			// The pattern alternates off and on durations in milliseconds; the light turns red for
			// 3000 ms, then off for 3000 ms.
			mBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });			
		    mBuilder.setLights(Color.RED, 3000, 3000);
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(alarmSound);
			mBuilder.setContentIntent(resultPendingIntent);
			
			

			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}
}
