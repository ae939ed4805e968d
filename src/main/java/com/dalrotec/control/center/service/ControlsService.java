/*
 * Runs as a started service that offers no interface to clients.
 */
package com.dalrotec.control.center.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The control center service that the settings toggle starts and stops. It offers no binding.
 */
public class ControlsService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Null tells the system there is nothing to bind, so a bindService connection never
		// receives a binder.
		return null;
	}
}
