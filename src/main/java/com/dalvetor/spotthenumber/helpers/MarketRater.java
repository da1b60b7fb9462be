/*
 * Store actions that DeviceHelper.r() and s() run on the UI thread; DeviceHelper.setMarketRater
 * selects the implementation.
 */
package com.dalvetor.spotthenumber.helpers;

import android.app.Activity;

public interface MarketRater
{
	public void rateMarket(Activity activity);
	public void openSpotTheNumber(Activity activity);
}
