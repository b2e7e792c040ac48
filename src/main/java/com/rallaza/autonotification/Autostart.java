package com.rallaza.autonotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts NotificationService when a broadcast is received
 */
public class Autostart extends BroadcastReceiver {
	
	public Autostart() {
	}
	/**
	 * Receive an Intent and start NotificationService
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Start NotificationService
		Intent serviceIntent = new Intent(context, NotificationService.class);
		// Each broadcast calls startService, but onCreate, and with it the server call, runs only
		// if the service is not already running.
		context.startService(serviceIntent);
	}
}
