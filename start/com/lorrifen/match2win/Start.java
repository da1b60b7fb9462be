package com.lorrifen.match2win;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the phone here. It gives the phone's part (see phone()), takes
 * Match2WinActivity through create, start, resume, pause, stop and destroy, and prints the log,
 * where the game's stand-in writes what it received under the tag "game".
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** What Google Play's stand-in sells. */
	public static final Map<String, String> PRICES = Map.of("coins_100", "$0.99", "coins_500", "$3.99");

	/**
	 * Gives what a phone has and Robolectric lacks: the network permissions granted, a signing
	 * certificate (made up here), an ANDROID_ID and Google Play's billing service (none for null).
	 * Analytics runs dry, logging its hits instead of sending them.
	 */
	public static void phone(IBinder billing) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		GoogleAnalytics.getInstance(app).setDryRun(true);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		if (billing != null) {
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "InAppBillingService"), billing);
		}
	}

	/** Runs what the UI thread is handed, for at least the given time. */
	public static void runUiThread(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		phone(new PlayStore(PRICES));
		ActivityController<Match2WinActivity> activity = Robolectric.buildActivity(Match2WinActivity.class).setup();
		runUiThread(1000);
		activity.pause().stop().destroy();
		runUiThread(500);
	}
}
