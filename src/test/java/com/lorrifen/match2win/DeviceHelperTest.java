/*
 * Checks DeviceHelper's static calls against Robolectric shadows: the network state and its
 * broadcast, device facts taken from ShadowBuild and screen qualifiers, which pages open in an
 * installed app or in a browser, and the share and mail choosers. Packages are installed in the
 * shadow package manager before start, and each opened page is read back by popping the next
 * started activity.
 */
package com.lorrifen.match2win;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.dalvetor.spotthenumber.helpers.DeviceHelper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

public class DeviceHelperTest extends AppTestCase {

	/**
	 * Adds bare PackageInfo entries to the shadow package manager so package lookups find them;
	 * nothing else about those apps is faked.
	 */
	private void install(String... packageNames) {
		for (String packageName : packageNames) {
			PackageInfo info = new PackageInfo();
			info.packageName = packageName;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	private String startedUri() {
		// Each call pops one started activity, so the calls must follow the order in which the
		// pages were opened.
		return nextStarted().getData().toString();
	}

	@Test
	public void tellsTheNetworkStateToTheGame() {
		start(new Intent());
		assertTrue(DeviceHelper.n());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the check must turn false, and the broadcast must then reach the
		// game as nn(false).
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(DeviceHelper.n());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		game("nn(false)");

		DeviceHelper.sn();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void givesTheDeviceFacts() {
		// The model is set before start so the shadowed Build value is in place from the app's
		// start.
		ShadowBuild.setModel("Pixel 8");
		start(new Intent());
		assertEquals("Pixel 8", DeviceHelper.m());
		assertEquals("1.0", DeviceHelper.g());
		assertFalse(DeviceHelper.a());
		assertEquals("cf95dc53f383f9a836fd749f3ef439cd", DeviceHelper.d());
		assertFalse(DeviceHelper.it());
		// the certificate made up here is not the game's
		assertFalse(DeviceHelper.c());

		DeviceHelper.v(300);
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		DeviceHelper.obt();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void knowsATablet() {
		start(new Intent());
		assertTrue(DeviceHelper.it());
	}

	@Test
	public void namesAmazonDevicesAndSkipsTheCertificateCheck() {
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTHWI");
		start(new Intent());
		assertTrue(DeviceHelper.a());
		assertEquals("Kindle Fire HDX 7", DeviceHelper.m());
		// The model changes after start and the next call must reflect it, so the value can't be
		// fixed at start.
		ShadowBuild.setModel("KF0000");
		assertEquals("Kindle Fire 1", DeviceHelper.m());
		assertTrue(DeviceHelper.c());
	}

	@Test
	public void skipsTheCertificateCheckWithTheAmazonAppstore() {
		// Only the Amazon Appstore package is installed, with the default manufacturer.
		install("com.amazon.venezia");
		start(new Intent());
		assertTrue(DeviceHelper.c());
	}

	@Test
	public void opensPagesInTheBrowserWithoutTheApps() {
		start(new Intent());
		DeviceHelper.f();
		assertEquals("https://www.facebook.com/ExampleGamePage", startedUri());
		DeviceHelper.t();
		assertEquals("https://twitter.com/ExampleGamePage", startedUri());
		DeviceHelper.r();
		assertEquals("https://play.google.com/store/apps/details?id=com.lorrifen.match2win", startedUri());
		DeviceHelper.s();
		assertEquals("https://play.google.com/store/apps/details?id=com.dalvetor.spotthenumber", startedUri());
	}

	@Test
	public void opensPagesInTheApps() {
		// With these three apps installed, the same calls must open app URIs or components instead
		// of web addresses.
		install("com.facebook.katana", "com.twitter.android", "com.android.vending");
		start(new Intent());
		DeviceHelper.f();
		assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ExampleGamePage", startedUri());
		DeviceHelper.t();
		assertEquals("com.twitter.android.ProfileActivity", nextStarted().getComponent().getClassName());
		DeviceHelper.r();
		assertEquals("market://details?id=com.lorrifen.match2win", startedUri());
		DeviceHelper.s();
		Intent store = nextStarted();
		assertEquals("market://details?id=com.dalvetor.spotthenumber", store.getData().toString());
		// The store intent must also name the Play Store package, matching what
		// MarketDetect.openGooglePlay sets.
		assertEquals("com.android.vending", store.getPackage());
	}

	@Test
	public void sharesWithThePlayLinkAndMails() {
		start(new Intent());
		DeviceHelper.to("Share", "Match 2 Win", "I won! ");
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Match 2 Win", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The store link must be appended to the given text, and the share intent travels inside
		// the started chooser as EXTRA_INTENT.
		assertEquals("I won! https://store-link.example/play", share.getStringExtra(Intent.EXTRA_TEXT));

		DeviceHelper.e("Mail", "help@example.com", "Help", "Hello");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "help@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
