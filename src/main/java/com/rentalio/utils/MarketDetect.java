package com.rentalio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalvetor.spotthenumber.helpers.DeviceHelper;

/**
 * Records which app stores are installed; DeviceHelper's constructor calls updateInstalledMarkets
 * before anything reads the result.
 */
public final class MarketDetect
{
	private static boolean m_googlePlayInstalled = false;
	private static boolean m_amazonInstalled = false;

	public static void updateInstalledMarkets(Context context)
	{
		PackageManager manager = context.getPackageManager();
		m_googlePlayInstalled = isInstalled(manager, "com.android.vending");
		m_amazonInstalled = isInstalled(manager, "com.amazon.venezia");
	}

	private static boolean isInstalled(PackageManager manager, String packageName)
	{
		try
		{
			manager.getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public static boolean isAmazonInstalled()
	{
		return m_amazonInstalled;
	}

	/**
	 * Opens the package's page in the Play Store app when it is installed, else in a browser.
	 */
	public static void openGooglePlay(Activity activity, String packageName)
	{
		if (m_googlePlayInstalled)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.setPackage("com.android.vending");
			activity.startActivity(intent);
		}
		else
		{
			DeviceHelper.openURL(activity, "https://play.google.com/store/apps/details?id=" + packageName);
		}
	}
}
