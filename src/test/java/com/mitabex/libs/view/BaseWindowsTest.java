/*
 * Tests BaseWindows and its FloatViewManager under Robolectric. The anonymous subclass supplies
 * two layout IDs and records each onWindowCreated call. onScreen counts the views held by the
 * shadow window manager, and idle runs pending main-looper tasks so that show and hide take effect
 * before visibility is checked. setUp nulls the static manager so each test gets a new one.
 */
package com.mitabex.libs.view;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.calroza.extend.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseWindowsTest {

	static final int TOP = R.layout.lefttoplayer, ROW = R.layout.item_select;

	Application app = RuntimeEnvironment.getApplication();
	final List<String> calls = new ArrayList<>();
	BaseWindows windows;
	FloatViewManager manager;

	@Before
	public void setUp() {
		FloatViewManager.sFloatViewManager = null;
		windows = new BaseWindows(app) {
			public void onWindowCreated(int layoutID, View view) {
				calls.add("created " + (layoutID == TOP ? "top" : "row"));
			}

			public int[] getLayoutResourceIDs() {
				return new int[] { TOP, ROW };
			}
		};
		manager = windows.getmFloatViewManager();
	}

	int onScreen() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews().size();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createAddsEachLayoutOnceAndDismissKeepsTheViews() {
		// A second create adds nothing: each layout is created once and two views are on screen.
		windows.create();
		windows.create();
		assertEquals(Arrays.asList("created top", "created row"), calls);
		assertEquals(2, onScreen());
		View top = manager.getView(TOP);

		// dismiss takes the views off the screen and hasView turns false, yet the next create
		// reuses the same TOP view and calls onWindowCreated again for both layouts, making four
		// calls. Only destory makes create build a new view.
		windows.dismiss();
		assertEquals(0, onScreen());
		assertFalse(manager.hasView(TOP));
		windows.create();
		assertSame(top, manager.getView(TOP));
		assertEquals(4, calls.size());

		windows.destory();
		windows.create();
		assertNotSame(top, manager.getView(TOP));
	}

	@Test
	public void showHideAndVisibilityListeners() {
		windows.create();
		idle();
		assertTrue(windows.isShown(TOP));
		FloatViewManager.OnVisibilityChangedListener listener = new FloatViewManager.OnVisibilityChangedListener() {
			public int onChanged(View view, boolean visible) {
				calls.add("visible " + visible);
				return 0;
			}
		};
		manager.addOnVisibilityChangedListener(TOP, listener);
		// hide with no argument hides both layouts, while show(TOP) brings back only TOP.
		windows.hide();
		idle();
		assertFalse(windows.isShown(TOP));
		assertFalse(windows.isShown(ROW));
		windows.show(TOP);
		idle();
		assertTrue(windows.isShown(TOP));
		assertFalse(windows.isShown(ROW));

		manager.removeOnVisibilityChangedListener(TOP, listener);
		windows.hide(TOP);
		idle();
		// Three visibility calls are recorded for one hide and one show, so the first "visible
		// true" comes from adding the listener while TOP was shown. The hide after removal is not
		// heard.
		assertEquals(Arrays.asList("created top", "created row", "visible true", "visible false", "visible true"), calls);

		// Removed views take their listeners with them.
		manager.addOnVisibilityChangedListener(TOP, listener);
		windows.dismiss();
		assertTrue(manager.mListeners.isEmpty());
	}

	@Test
	public void layoutUpdatesReachTheWindows() {
		windows.create();
		WindowManager.LayoutParams params = windows.getDefaultLayoutParams();
		params.x = 7;
		// The view keeps the very same params object, so the change to flags made below reaches
		// the view's params as well.
		windows.updateViewLayout(TOP, params);
		assertSame(params, manager.getView(TOP).getLayoutParams());

		manager.updateViewLayoutType(TOP, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, manager.getLayoutParams(TOP).type);
		params.flags = 0b1011;
		// Starting from 0b1011, clearing 0b0011 leaves 0b1000 and setting 0b0100 gives 0b1100.
		manager.updateViewLayoutFlag(TOP, 0b0011, 0b0100);
		assertEquals(0b1100, manager.getLayoutParams(TOP).flags);
	}
}
