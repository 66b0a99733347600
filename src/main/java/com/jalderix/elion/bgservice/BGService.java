/*
 * Bound Android service that loads settings into Config, then creates a Controller and returns its
 * messenger binder from onBind; onDestroy calls the controller's cleanup. Config.load runs first
 * because the controller and the logging checks read Config's static fields.
 */
package com.jalderix.elion.bgservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BGService extends Service {

	private Controller controller;

	@Override
	public IBinder onBind(Intent intent) {
		return controller.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	@Override
	public void onCreate() {
		Config.load(this);

		if(Config.logging) {
			Log.d(Config.TAG, "BGService.onCreate");
		}

        this.controller = new Controller(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(Config.logging) {
			Log.d(Config.TAG, "BGService.onStartCommand incomming action " + (intent == null ? "NULL" : intent.getAction()));
		}

		// START_STICKY asks the system to recreate the service after it is killed, and the intent
		// may then be null, which is why the log line checks for null.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		this.controller.cleanup();

		if(Config.logging) {
			Log.d(Config.TAG, "BGService.onDestroy");
		}
	}
}
