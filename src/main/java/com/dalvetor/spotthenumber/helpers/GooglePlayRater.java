/*
 * Implements MarketRater by opening Google Play through MarketDetect: rating targets the running
 * app's own package, and the other action targets a fixed package name.
 */
package com.dalvetor.spotthenumber.helpers;

import android.app.Activity;

import com.rentalio.utils.MarketDetect;

public class GooglePlayRater implements MarketRater
{
    @Override
    public void rateMarket(Activity activity)
    {
    	MarketDetect.openGooglePlay(activity, activity.getPackageName());
    }

    @Override
    public void openSpotTheNumber(Activity activity)
    {
    	MarketDetect.openGooglePlay(activity, "com.dalvetor.spotthenumber");
    }
}
