/*
 * Starts GpsService when a broadcast arrives, unless the service's static isRunning flag says it
 * is already up, and shows a toast before and after the start request.
 */
package ru.pelrevel.full.hfpgate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

public class BootReceiver extends BroadcastReceiver
	{
	private static final String LOGTAG="hfpgateOnBoot";
	@Override
	public void onReceive(Context ctx, Intent intent)
		{
		if(GpsService.isRunning) return;
		if(GpsService.isRunning==false)
			{
			Toast.makeText(ctx, "HFP Gate onBoot starting ("+intent.getAction()+")", Toast.LENGTH_LONG).show();
			Intent service = new Intent(ctx.getApplicationContext(), GpsService.class);
			// From Android O (API 26) a background start must go through startForegroundService.
			// The service then has to call startForeground soon after, or the system stops it.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
				{
				ctx.getApplicationContext().startForegroundService(service);
				}
			else ctx.getApplicationContext().startService(service);
			// The toast appears once the start request is sent. At that point the service may not
			// have run onCreate yet.
			Toast.makeText(ctx, "HFP Gate service onBoot started", Toast.LENGTH_LONG).show();
			}
		}
	}
