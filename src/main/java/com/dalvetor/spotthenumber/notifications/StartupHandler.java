/*
 * Schedules NotificationReceiver through an inexact daily repeating alarm whose first firing falls
 * a random 24 to 71 hours ahead. It does this on any broadcast it receives, and
 * programNotification can also be called directly.
 */
package com.dalvetor.spotthenumber.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Random;

public final class StartupHandler  extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		programNotification(context);
	}
	
	public static void programNotification(Context context)
	{
		Calendar cal = Calendar.getInstance();

		// re-schedule the notification after 24-72 hours
		Random 	random = new Random();
		// nextInt(48) yields 0 to 47, so hours runs from 24 to 71; for example, a draw of 10 puts
		// the first alarm 34 hours from now.
		int 	hours = random.nextInt(48) + 24;
		
		cal.add( Calendar.HOUR_OF_DAY, hours);       
		AlarmManager am =
		        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
		{
			// setup receiver for delayed notifications etc.
			Intent newIntent = new Intent(context, NotificationReceiver.class);
			PendingIntent pendingIntent =       
					PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC does not wake a sleeping device. The PendingIntent matches on every call, so
			// scheduling again replaces the earlier alarm instead of adding a second one.
			am.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}
};
