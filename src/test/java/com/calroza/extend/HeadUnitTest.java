/*
 * Starts the service under chosen Build.MODEL and Build.DISPLAY values and checks what the model
 * decides: the serial port, the designer and needFlush. The designer in turn decides where IR
 * words are written: log tag TWSetting, log tag Hardware, or nowhere. The file also checks how the
 * floating button is dragged, clamped, stored and refreshed. Each test calls start once, or
 * destroys the service before the next start; tearDown destroys whatever service is left.
 */
package com.calroza.extend;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.mitabex.libs.store.XmlStore;
import com.mitabex.libs.view.FloatViewManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** What the head unit's model decides: port, designer, IR output, and the floating button. */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The service from the latest start; null after a test destroys it itself.
	 */
	MainService service;

	@After
	public void tearDown() {
		if (service != null)
			service.onDestroy();
	}

	MainService start(String model, String display) throws Exception {
		ShadowBuild.setModel(model);
		// DISPLAY is a static field of Build, so it is set through reflection before the service
		// reads it.
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
		service = Host.startService();
		return service;
	}

	static void idle(long ms) {
		// Advances the main looper's clock only; this is enough for the timed IR repeats below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void modelPicksPortDesignerAndFlush() throws Exception {
		// Columns are model, display, then the expected model, port, designer and needFlush. For
		// sp9853 the display decides between them: k4001.1 gives /dev/ttyS4 and designer 0, while
		// v2 gives no port and designer 2. For T3, both upper and lower case map to T3, but only
		// t3/v2 gets /dev/ttyS5. x8227t3 behaves as 8227.
		Object[][] units = {
				{ "8227", "x", "8227", "/dev/ttyMT1", 1, true },
				{ "sp9832", "x", "TS8", "", 2, false },
				{ "sp9853", "k4001.1", "sp9853", "/dev/ttyS4", 0, false },
				{ "sp9853", "v2", "sp9853", "", 2, false },
				{ "T3", "t3.2", "T3", "", 2, false },
				{ "t3", "v2", "T3", "/dev/ttyS5", 0, true },
				{ "x8227t3", "t3", "8227", "/dev/ttyMT1", 1, true },
				{ "other", "x", "other", "", -1, false } };
		for (Object[] unit : units) {
			start((String) unit[0], (String) unit[1]);
			List<Object> picked = Arrays.asList(unit[0], unit[1], service.model, service.tty, service.designer, service.needFlush);
			// The whole row is compared at once, so a failure shows every picked value for that
			// model.
			assertEquals(Arrays.asList(unit), picked);
			// Only the sp9853 row with designer 2 expects serial3sReset = 1: sp9853/v2 gives 1,
			// sp9853/k4001.1 gives 0.
			assertEquals(unit[0] + " serial3sReset", "sp9853".equals(unit[0]) && (int) unit[4] == 2 ? 1 : 0, service.serial3sReset);
			service.onDestroy();
			service = null;
		}
	}

	@Test
	public void irWordPacksTheSettings() throws Exception {
		start("other", "x");
		// The settings 10,10,10 and 7,7,7 pack to the same word 0x1a1a. Setting 3 changes the
		// packing, giving 0xe3e3 for 20,0,200.
		assertEquals(0x1a1a, service.getSettingIR(10, 10, 10));
		assertEquals(0x1a1a, service.getSettingIR(7, 7, 7));
		Utils.setSetting3(app, 1);
		assertEquals(0xe3e3, service.getSettingIR(20, 0, 200));
	}

	@Test
	public void designer2WritesIrThroughTwSettingThreeTimes() throws Exception {
		start("sp9832", "x");
		MainService.MyBinder binder = (MainService.MyBinder) service.onBind(null);
		String[] word = { "write 0x20a 0x1a 0x1a", "write 0x802 0x1a 0x1a" };
		// At start, designer 2 writes the word to two registers, and repeats the pair after 100
		// ms.
		assertEquals(Arrays.asList(word), Host.logs("TWSetting"));
		idle(100);
		assertEquals(Arrays.asList(word[0], word[1], word[0], word[1]), Host.logs("TWSetting"));

		ShadowLog.clear();
		Utils.setSetting0(app, 20);
		// Changing setting 0 to 20 gives word 0x1b1b, which is written as three pairs within 300
		// ms.
		binder.SetData(0, 20);
		idle(300);
		assertEquals(Collections.nCopies(3, Arrays.asList("write 0x20a 0x1b 0x1b", "write 0x802 0x1b 0x1b")),
				chunks(Host.logs("TWSetting")));

		ShadowLog.clear();
		binder.OpenFV();
		idle(300);
		// A front-view request is also written three times.
		assertEquals(Collections.nCopies(3, "write 0x807 0x10"), Host.logs("TWSetting"));
	}

	/**
	 * Groups the log into consecutive pairs, dropping an odd last entry; six entries give three
	 * pairs.
	 */
	static List<List<String>> chunks(List<String> logs) {
		List<List<String>> chunks = new ArrayList<>();
		for (int i = 0; i + 1 < logs.size(); i += 2)
			chunks.add(logs.subList(i, i + 2));
		return chunks;
	}

	@Test
	public void designer0WritesIrThroughTheHardwareHook() throws Exception {
		// This model writes IR through the Hardware log instead: three times at start.
		start("t7", "x");
		MainService.MyBinder binder = (MainService.MyBinder) service.onBind(null);
		idle(300);
		assertEquals(Collections.nCopies(3, "set360TouchCoordinate 0x1a55aa"), Host.logs("Hardware"));

		ShadowLog.clear();
		binder.OpenFV();
		idle(50);
		Utils.setSetting3(app, 1);
		// The second request, sent 50 ms after the first, replaces the first's remaining repeats:
		// the log shows one 0xfb05ff00 and then three 0xfb08ff00.
		binder.OpenFV();
		idle(300);
		assertEquals(Arrays.asList("set360TouchCoordinate 0xfb05ff00", "set360TouchCoordinate 0xfb08ff00",
				"set360TouchCoordinate 0xfb08ff00", "set360TouchCoordinate 0xfb08ff00"), Host.logs("Hardware"));
		binder.CloseFV();
		// No idling happens before this read, so CloseFV logs its first write at once, as the
		// fifth entry.
		assertEquals("set360TouchCoordinate 0xfb02ff00", Host.logs("Hardware").get(4));
	}

	@Test
	public void designer1SendsNoIr() throws Exception {
		// Model 8227 is designer 1 in the table and writes to neither log.
		start("8227", "x");
		((MainService.MyBinder) service.onBind(null)).OpenFV();
		idle(300);
		assertEquals(Collections.emptyList(), Host.logs("Hardware"));
		assertEquals(Collections.emptyList(), Host.logs("TWSetting"));
	}

	static List<Integer> place(MovePointWindow window) {
		return Arrays.asList(window.mLayoutParams.x, window.mLayoutParams.y);
	}

	@Test
	public void draggedButtonStaysOnScreenAndKeepsItsPlace() throws Exception {
		start("other", "x");
		service.movePointWindow.showView();
		idle(100);
		View button = FloatViewManager.getInstance(app).getView(R.layout.move_icon_layout);
		// The button is dragged in screen coordinates. The move to 120,215 places it at 0,100, and
		// one pixel further places it at 101,201.
		Host.touch(button, MotionEvent.ACTION_DOWN, 20, 15);
		Host.touch(button, MotionEvent.ACTION_MOVE, 25, 20);
		Host.touch(button, MotionEvent.ACTION_MOVE, 120, 215);
		assertEquals(Arrays.asList(0, 100), place(service.movePointWindow));
		Host.touch(button, MotionEvent.ACTION_MOVE, 121, 216);
		assertEquals(Arrays.asList(101, 201), place(service.movePointWindow));
		Host.touch(button, MotionEvent.ACTION_MOVE, 10, 30);
		Host.touch(button, MotionEvent.ACTION_UP, 10, 30);
		// Releasing the button saves its place under X and Y in this store; here the release at
		// 10,30 saved 0,50.
		XmlStore store = new XmlStore(app, "move_point_position");
		assertEquals(Arrays.asList(0, 50), Arrays.asList(store.getInt("X", -1), store.getInt("Y", -1)));

		// A new window takes its start point from the same store.
		MovePointWindow next = new MovePointWindow(app, -1, false);
		assertEquals(Arrays.asList(0, 50), Arrays.asList(next.point_X, next.point_Y));
		store.putInt("X", 100000);
		store.putInt("Y", 10);
		next = new MovePointWindow(app, -1, false);
		// A stored point of 100000,10 is not used as it is: the window starts at 0,100.
		assertEquals(Arrays.asList(0, 100), Arrays.asList(next.point_X, next.point_Y));
	}

	@Test
	public void needFlushRefreshesTheShownButtonTwice() throws Exception {
		// Model 8227 has needFlush set. The button's view is replaced at about 2.5 s and again at
		// 3.5 s, then stays the same for the next 2 s.
		start("8227", "x");
		service.movePointWindow.showView();
		idle(1500);
		FloatViewManager manager = FloatViewManager.getInstance(app);
		View shown = manager.getView(R.layout.move_icon_layout);
		idle(1000);
		View first = manager.getView(R.layout.move_icon_layout);
		assertNotSame(shown, first);
		idle(1000);
		View second = manager.getView(R.layout.move_icon_layout);
		assertNotSame(first, second);
		idle(2000);
		assertSame(second, manager.getView(R.layout.move_icon_layout));
	}
}
