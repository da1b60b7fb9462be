package com.lorrifen.match2win;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.PlayStore;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Start does, and waits for what reaches the game and Analytics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected ActivityController<Match2WinActivity> controller;
	protected Match2WinActivity activity;

	protected Match2WinActivity start(Intent intent) {
		return start(intent, new PlayStore(Start.PRICES));
	}

	protected Match2WinActivity start(Intent intent, IBinder billing) {
		Start.phone(billing);
		controller = Robolectric.buildActivity(Match2WinActivity.class, intent).setup();
		return activity = controller.get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits until the game has received this call. */
	protected static void game(String call) {
		await("game", call);
	}

	/** Waits until Analytics has sent a hit with all these fields. */
	protected static void hit(String... fields) {
		await("GAv4", fields);
	}

	/** How many lines under the tag hold all these texts. */
	protected static long count(String tag, String... texts) {
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> Arrays.stream(texts).allMatch(item.msg::contains)).count();
	}

	/** Waits, running the UI thread, until the condition holds. */
	protected static void until(String what, BooleanSupplier condition) {
		try {
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Start.runUiThread(0)) {
				if (condition.getAsBoolean()) return;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		fail(what);
	}

	private static void await(String tag, String... texts) {
		until(tag + " never logged " + Arrays.toString(texts), () -> count(tag, texts) > 0);
	}
}
