/*
 * DeviceHelper registers this for connectivity broadcasts; each broadcast calls
 * DeviceHelper.notifyNetwork, which sends the current connection state to native code on the GL
 * thread.
 */
package com.rentalio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvetor.spotthenumber.helpers.DeviceHelper;

public class ConnectivityReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		DeviceHelper.notifyNetwork();
	}

	private static native void n(boolean networkconnected);
}
