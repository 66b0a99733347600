package com.jalderix.lo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Plays Android's part for the app's services under Robolectric, which only records startService
 * and bindService: builds each service that was asked for, delivers its intents to onStartCommand
 * and hands its binder to bindService.
 */
public class ServiceHost {
	private final Application app;
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	public ServiceHost(Application app) {
		this.app = app;
	}

	/** Serves every start and bind request recorded so far, and those they lead to. */
	public ServiceHost serve() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = services.get(type);
			if (service == null) {
				service = Robolectric.buildService(type, intent).create().get();
				services.put(type, service);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
						new ComponentName(app, type), service.onBind(intent));
			}
			service.onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return this;
	}

	public <T extends Service> T get(Class<T> type) {
		return type.cast(services.get(type));
	}
}
