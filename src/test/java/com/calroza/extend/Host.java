package com.calroza.extend;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mitabex.libs.view.FloatViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app, with Robolectric as the host: it creates the real MainService and
 * hands its own binder to whoever binds it (Robolectric's default hands null).
 */
class Host {

	static MainService startService() throws Exception {
		// A new process on Android: no store, parser state or window manager of an earlier test.
		Utils.xmlStore = null;
		MainService.sRxBuffer.run = false;
		MainService.sRxBuffer.rx_frame_size = MainService.FRAME_FROM_START_TO_DATA;
		Field manager = FloatViewManager.class.getDeclaredField("sFloatViewManager");
		manager.setAccessible(true);
		manager.set(null, null);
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

	/** A finger's touch event at the screen point x, y. */
	static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The messages logged under tag, oldest first. */
	static List<String> logs(String tag) {
		List<String> logs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			logs.add(item.msg);
		return logs;
	}
}
