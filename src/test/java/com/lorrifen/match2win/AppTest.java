/*
 * Runs the whole app under Robolectric through AppTestCase: it starts the activity, steps it
 * through pause, stop and destroy, feeds it launch intents, fires the daily alarm and calls
 * TrackingHelper directly. Assertions read the shadows of system services and the log lines that
 * game and hit wait for, so each checked side effect must have reached a receiver, an alarm, a
 * notification or the log by the time those waits return.
 */
package com.lorrifen.match2win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalvetor.spotthenumber.helpers.TrackingHelper;
import com.dalvetor.spotthenumber.notifications.NotificationReceiver;
import com.rentalio.utils.ConnectivityReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AppTest extends AppTestCase {

	/**
	 * The flags the activity is expected to set on its decor view; the whole value is compared, so
	 * any extra or missing flag fails.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private boolean receiverRegistered() {
		// True only while a ConnectivityReceiver is registered for CONNECTIVITY_ACTION; the
		// lifecycle test expects it after start and gone after pause.
		return shadowOf(app).getRegisteredReceivers().stream().anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ConnectivityReceiver
				&& wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private boolean keepsScreenOn() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void startsAndGoesThroughItsLifecycle() {
		start(new Intent());
		game("iu()");
		hit("ec=app_flow", "ea=start_app_normal");
		assertTrue(receiverRegistered());
		assertTrue(keepsScreenOn());
		assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());
		// Exactly one alarm must be scheduled after a normal start.
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		controller.pause();
		assertFalse(receiverRegistered());
		assertFalse(keepsScreenOn());
		controller.stop();
		hit("ec=app_flow", "ea=stop");
		controller.destroy();
		// Destroy must have unbound exactly one service connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void recordsHowTheAppWasStarted() {
		start(new Intent().putExtra("daily_bonus", true).putExtra("daily_bonus_text", "Collect now"));
		hit("t=screenview", "cd=daily_bonus");
		hit("ea=start_app_daily", "el=Collect now");

		// bad JSON: the screen only
		controller.newIntent(new Intent().putExtra("com.parse.Data", "{alert"));
		controller.newIntent(new Intent().putExtra("com.parse.Data", "{\"alert\":\"Play now\"}"));
		hit("ea=start_app_push", "el=Play now");
		// Both new intents log the push screen view, but only the one with parseable JSON logs
		// start_app_push, so the counts are 2 and 1.
		assertEquals(2, count("GAv4", "t=screenview", "cd=push_notification"));
		assertEquals(1, count("GAv4", "ea=start_app_push"));
	}

	@Test
	public void postsTheDailyBonusNotification() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Drains the UI thread so work posted by the boot receiver runs before the alarm is read.
		Start.runUiThread(0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Integer division rounds down to whole hours: an alarm 23.5 hours ahead gives 23 and
		// passes, one 22.9 hours ahead gives 22 and fails.
		long hours = (alarm.triggerAtTime - System.currentTimeMillis()) / 3600000;
		assertTrue(hours >= 23 && hours < 72);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		alarms.fireAlarm(alarm);
		Start.runUiThread(0);
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
		// The content intent must open the game activity with the daily bonus flag, and the action
		// button must reuse that same pending intent.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntents()[0];
		assertEquals(Match2WinActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("daily_bonus", false));
		assertEquals("Match 2 Win", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(opened.getStringExtra("daily_bonus_text"), notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Collect", notification.actions[0].title);
		assertEquals(notification.contentIntent, notification.actions[0].actionIntent);
	}

	@Test
	public void sendsAnalyticsHits() {
		start(new Intent());
		TrackingHelper.sendEvent("game", "level_won", "7", 3);
		hit("t=event", "ec=game", "ea=level_won", "el=7", "ev=3");
		TrackingHelper.sendScreenView("shop");
		hit("t=screenview", "cd=shop");
		TrackingHelper.sendPurchase("coins_100", 0.99f);
		hit("cd=transaction", "pa=purchase", "pr1id=coins_100", "ta=Google Play", "tt=0.29");
	}

	@Test
	public void keepsTheScreenImmersive() {
		start(new Intent());
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		// The volume key must not be consumed, yet the immersive flags cleared just before must be
		// back afterwards.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		decor.setSystemUiVisibility(0);
		// Regaining window focus must restore the flags too.
		activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}
}
