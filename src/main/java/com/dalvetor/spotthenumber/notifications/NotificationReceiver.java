/*
 * Shows a daily-bonus notification each time its broadcast arrives, picking one of the eight TEXTS
 * at random as the body. The activity to open is loaded by class name. Tapping the notification or
 * its Collect action starts that activity on top of its parent back stack, with extras for the
 * bonus flag and the chosen text. If the class cannot be loaded, the exception is swallowed and no
 * notification is shown.
 */
package com.dalvetor.spotthenumber.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dalvetor.spotthenumber.R;

import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver 
{
	/**
	 * The id is fixed, so each new notification replaces one still on screen instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 123;
	
	private static final String TEXTS[] = {"Your Daily Bonus is waiting!",
										   "Hey, your daily Free Coins are waiting!",
										   "Play now to get your daily Free Coins!",
										   "Your Daily Bonus is Ready!",
										   "You just got free Coins. Play now to get them!",
										   "Don't miss today's Daily Bonus!",
										   "Free Coins are waiting for you!",
										   "Collect your Daily Free Coins!"};
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		showNotification(context);
	}
	
	private void showNotification(Context context) 
	{
		Random 	random = new Random();
		
		try
		{
			Class<?> cls = Class.forName("com.lorrifen.match2win.Match2WinActivity");
			String text = TEXTS[random.nextInt(TEXTS.length)];
			Intent resultIntent = new Intent(context, cls);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// These extras are the only data handed to the launched activity, and the text matches
			// what the notification displays.
			resultIntent.putExtra("daily_bonus", true);
			resultIntent.putExtra("daily_bonus_text", text);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		    .setSmallIcon(R.drawable.notification_icon)
		    .setContentTitle("Match 2 Win")
		    .setContentText(text)
			.setTicker("You just got Free Coins!")
			.setStyle(new NotificationCompat.InboxStyle()
					.setBigContentTitle("Match 2 Win")
					.addLine(text));
	
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(cls);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across broadcasts
			// but replaces its extras, so the text it carries matches the latest notification.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);

			// The Collect button reuses the same PendingIntent, so it behaves exactly like tapping
			// the notification body.
			mBuilder.addAction (R.drawable.coins, "Collect", resultPendingIntent);
			
			// Auto-cancel dismisses the notification once it is tapped.
			mBuilder.setAutoCancel(true);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		catch(ClassNotFoundException ex)
		{
		}
	}
}
