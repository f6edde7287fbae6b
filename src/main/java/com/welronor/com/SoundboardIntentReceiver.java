/*
 * A broadcast receiver with the public no-argument constructor the platform needs to instantiate
 * it; onReceive takes no action.
 */
package com.welronor.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	public SoundboardIntentReceiver()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
