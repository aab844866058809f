package com.sydaren.totonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push path: GcmBroadcastReceiver hands GCM messages to GcmIntentService, which notifies. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	private final Application app = (Application) RuntimeEnvironment.getApplication();
	private final NotificationManager notifications =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	private static Intent message() {
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("com.sydaren.totonew")
				.putExtra("title", "Draw results")
				.putExtra("message", "Your numbers are in.");
	}

	@Test
	public void pushMessageReachesTheReceiverAndPostsANotification() {
		app.sendBroadcast(message());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

		Robolectric.buildIntentService(GcmIntentService.class, started).handleIntent();

		Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Draw results", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your numbers are in.", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void noNotificationWhenSwitchedOffOrOfAnotherType() {
		Robolectric.buildIntentService(GcmIntentService.class,
				message().putExtra("message_type", "ping")).handleIntent();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("pref_key_notification", false).commit();
		Robolectric.buildIntentService(GcmIntentService.class, message()).handleIntent();

		assertNull(shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID));
	}
}
