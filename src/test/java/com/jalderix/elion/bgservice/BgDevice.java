/*
 * Base for the background-service tests. Each test gets a loopback HTTP server that queues every
 * request by the first segment of its path and answers with a settable status. Helpers grant
 * permissions, register Play services, start the services, send Messenger messages and feed fixes
 * through the shadowed LocationManager. After each send or fix the main looper is drained, so the
 * effects are in place before the next assertion.
 */
package com.jalderix.elion.bgservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.jalderix.lo.BGServiceConnection;
import com.jalderix.lo.GeofenceList;
import com.jalderix.lo.ServiceHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android (services, permissions, Play services, fixes) and the server the services post to:
 * a loopback listener whose posts are queued by the first part of their path.
 */
public abstract class BgDevice {
	/**
	 * Metres convert to degrees through M; for example, 1000 m north adds 1000/111195, about 0.009
	 * degrees of latitude.
	 */
	static final double LAT = 59.4, LON = 24.7, M = 1 / 111195.0; // M: degrees of latitude per metre
	final Application app = RuntimeEnvironment.getApplication();
	final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	final Map<String, BlockingQueue<String>> posts = new ConcurrentHashMap<>();
	/**
	 * The field is volatile because the server thread reads it while a test sets it; for example,
	 * 500 makes every post fail.
	 */
	volatile int status = 200;
	HttpServer server;
	String url;
	ServiceHost host;
	LocationObserverService los;
	/**
	 * Fix times start an hour back, and each fix() moves them on by its seconds, so fixes look
	 * about an hour old until a test jumps ahead.
	 */
	long time = System.currentTimeMillis() - 3600_000;

	@Before
	public void listen() throws Exception {
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			// For example, a post to /geo/g1 lands in queue "geo" as "/geo/g1 " followed by its
			// body.
			queue(path.split("/")[1]).add(path + " " + new String(x.getRequestBody().readAllBytes(), UTF_8));
			// A length of -1 sends the status with no response body.
			x.sendResponseHeaders(status, -1);
			x.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// A 10 ms retry delay lets retried posts arrive well inside post()'s 10 second wait.
		Config.networkRetryDelay = 10;
	}

	@After
	public void stop() {
		server.stop(0);
	}

	BlockingQueue<String> queue(String name) {
		// The queue is created on first use by either the server thread or a test, so a test may
		// wait on it before any post has arrived.
		return posts.computeIfAbsent(name, k -> new LinkedBlockingQueue<>());
	}

	void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	void start(boolean permitted) throws Exception {
		if (permitted) {
			grant();
		}
		// A package named com.google.android.gms is registered with the shadow package manager
		// before the services start.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		host = new ServiceHost(app).serve();
		los = host.get(LocationObserverService.class);
	}

	/** A message to BGService's Messenger, as BGServiceConnection sends it. */
	void send(int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what, 0, 0);
		msg.setData(data);
		// The service's binder is wrapped in a Messenger as a client would, and the looper is
		// idled so ServiceHandler has run before the test continues.
		new Messenger(host.get(BGService.class).onBind(null)).send(msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void config(String... keyValues) throws Exception {
		Bundle b = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			// Arguments come in key, value pairs, and each value is put as a string.
			b.putString(keyValues[i], keyValues[i + 1]);
		}
		send(BGServiceConnection.CONFIG_BUNDLE, b);
	}

	void configAll() throws Exception {
		config("locationUrl", url + "/loc", "geofencesUrl", url + "/geo/${geofenceId}", "userId", "u1",
				"deviceHash", "h1");
	}

	/** Geofences of radius 100 m, their centres m metres north. */
	void geofences(String... idAndMetres) throws Exception {
		GeofenceList list = new GeofenceList();
		for (int i = 0; i < idAndMetres.length; i += 2) {
			// Each centre lies metres times M north of LAT, with radius 100; the 1234 comes back
			// as createdAt in the posted event.
			list.addGeofence(LAT + Double.parseDouble(idAndMetres[i + 1]) * M, LON, 100, idAndMetres[i], 0, 1234);
		}
		Bundle b = new Bundle();
		list.addToBundle(b);
		send(BGServiceConnection.GEOFENCE_LIST, b);
	}

	static Location at(String provider, double metresNorth, float accuracy, long time) {
		Location l = new Location(provider);
		l.setLatitude(LAT + metresNorth * M);
		l.setLongitude(LON);
		l.setAccuracy(accuracy);
		l.setTime(time);
		// Elapsed realtime mirrors the wall time, converting milliseconds to nanoseconds by
		// multiplying by 1,000,000.
		l.setElapsedRealtimeNanos(time * 1000_000);
		return l;
	}

	/** A fix from the provider, seconds after the previous one; geofence intents are served. */
	Location fix(String provider, double metresNorth, float accuracy, long seconds) throws Exception {
		// time is advanced before it is used, so seconds is the gap after the previous fix.
		Location l = at(provider, metresNorth, accuracy, time += seconds * 1000);
		// The fix reaches the listeners, idling runs the main-thread work it triggers, and serve
		// handles any geofence intents it produced.
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		host.serve();
		return l;
	}

	Location fix(double metresNorth) throws Exception {
		// Defaults to the network provider, 10 m accuracy and 60 s after the previous fix.
		return fix(LocationManager.NETWORK_PROVIDER, metresNorth, 10, 60);
	}

	JSONObject post(String queue) throws Exception {
		// Posts come from other threads, so this waits up to 10 s and fails with the queue name if
		// nothing arrives.
		String post = queue(queue).poll(10, TimeUnit.SECONDS);
		assertNotNull("no post to /" + queue, post);
		// The body after the first space is parsed as JSON, and the path before it is added under
		// "path".
		return new JSONObject(post.substring(post.indexOf(' ') + 1)).put("path", post.substring(0, post.indexOf(' ')));
	}
}
