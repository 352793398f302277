package com.calroza.extend;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app, with Robolectric as the host: it creates the real MainService and
 * hands its own binder to whoever binds it (Robolectric's default hands null).
 */
class Host {

	static MainService startService() {
		Utils.xmlStore = null;
		Application app = RuntimeEnvironment.getApplication();
		MainService service = Robolectric.buildService(MainService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
		return service;
	}

	static MainActivity startMainActivity() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Lets the service's threads and the main looper run for about ms milliseconds. */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
