package com.jalderix.lo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app's services under Robolectric, which only records startService
 * and bindService: builds each service that was asked for, delivers its intents to onStartCommand
 * and hands its binder to bindService.
 */
public class ServiceHost {
	private final Application app;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<Class<?>> created = new HashSet<>();
	private int startId;

	public ServiceHost(Application app) {
		this.app = app;
	}

	/**
	 * Serves every start and bind request recorded so far, and those they lead to. Robolectric
	 * answers a bind as soon as the binding service's onCreate has run, so the binders of the
	 * services asked for are handed over first wherever a service gives one before its onCreate.
	 */
	public ServiceHost serve() throws ClassNotFoundException {
		List<Intent> intents = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			do {
				intents.add(intent);
				Class<?> type = typeOf(intent);
				if (!services.containsKey(type)) {
					services.put(type, Robolectric.buildService(type.asSubclass(Service.class), intent));
					try {
						handOver(intent, services.get(type).get().onBind(intent));
					} catch (RuntimeException e) {
						// this service's binder needs its onCreate: handed over below
					}
				}
			} while ((intent = shadowOf(app).getNextStartedService()) != null);
			for (Intent i : intents) {
				ServiceController<? extends Service> service = services.get(typeOf(i));
				if (created.add(typeOf(i))) {
					service.create();
					handOver(i, service.get().onBind(i));
				}
				service.get().onStartCommand(i, 0, ++startId);
			}
			intents.clear();
		}
		return this;
	}

	private static Class<?> typeOf(Intent intent) throws ClassNotFoundException {
		return Class.forName(intent.getComponent().getClassName());
	}

	private void handOver(Intent intent, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	public <T extends Service> T get(Class<T> type) {
		return type.cast(services.get(type).get());
	}
}
