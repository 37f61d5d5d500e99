/*
 * Stands in for the platform so tests can drive the app's activity and services in one thread.
 * start must come first: it resets the static service table and broadcast manager and registers
 * the bindings, and launch calls it before building the activity. run then hands every recorded
 * start to the shared instances, and runUntil repeats run while worker threads finish. The
 * services map and startId are static and shared by every test in the JVM.
 */
package com.drasania.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric, which only records started and bound
 * services: one instance per service class, every recorded start handed to that instance's
 * onStartCommand, every bind answered with its onBind binder, the main looper idled so that
 * LocalBroadcastManager delivers, and media info given to MediaPlayer in place of a decoder.
 */
public final class Host {
	/**
	 * Every data source reports this duration, so ticking by it reaches a track's end.
	 */
	static final int DURATION_MS = 5000;

	/**
	 * One instance per class, cleared by start. service() creates on demand, so bindings, starts
	 * and tests all reach the same object.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Never reset, so each onStartCommand in the JVM gets a new, increasing id.
	 */
	private static int startId;

	private Host() {
	}

	public static void start() {
		services.clear();
		// LocalBroadcastManager's singleton would keep the receivers of earlier tests' activities.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Every data source gets a 5000 ms duration and no preparation delay, so playback can
		// begin as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		Application app = RuntimeEnvironment.getApplication();
		// The intents the app binds with: the audio service's START and PLAY, the cache's START.
		bindable(app, AudioService.class, "com.drasania.mp3.audio.action.START");
		bindable(app, AudioService.class, "com.drasania.mp3.audio.action.PLAY");
		bindable(app, AudioCacheService.class, "com.drasania.mp3.AudioCache.action.START");
	}

	private static void bindable(Application app, Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		// A bindService with a matching intent receives this component and the binder of the
		// shared instance, which is created here if needed.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
			service(cls).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			// create() runs onCreate once, when the instance is first built.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T)service;
	}

	/** Delivers every recorded start and idles the main looper until nothing is left. */
	@SuppressWarnings("unchecked")
	public static void run() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean busy = true;
		while (busy) {
			// Idles first, so work posted to the looper may start services. The loop repeats until
			// a pass delivers no start, because onStartCommand can post or start more work.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = app.getNextStartedService()) != null) {
				busy = true;
				try {
					Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
					service(cls).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Runs until the condition holds, for work on worker threads; returns the condition. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		// Polls every 20 ms, and the condition is checked before the deadline. A 5000 ms timeout
		// therefore allows about 250 passes, and an interrupt returns the condition's current
		// value.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			run();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return condition.getAsBoolean();
			}
		}
	}

	/** Launches the manifest's launcher activity as Android does, with the given extras. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Audio451257> launch(Intent extras) {
		start();
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the test reaches whichever activity the
		// app declares as launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null)
			intent.putExtras(extras);
		try {
			Class<Audio451257> cls = (Class<Audio451257>)Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, resume and visible. run then
			// delivers the service starts this caused.
			ActivityController<Audio451257> controller = Robolectric.buildActivity(cls, intent).setup();
			run();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
