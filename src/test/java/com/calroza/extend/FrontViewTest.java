/*
 * Drives the front view through the service's entry points (broadcasts, the shortcut activity, the
 * boot broadcast) and checks what comes out of each. Each case is checked at two places: the frame
 * the MCU receives on the virtual port, and the newest IR write logged under TWSetting. Every test
 * that needs the MCU first calls startSynced, which opens a port and completes the handshake.
 * McuLink's tearDown stops the service and the port afterwards.
 */
package com.calroza.extend;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What opens and closes the front view: broadcasts, the shortcut, and the boot that starts it all. */
@RunWith(RobolectricTestRunner.class)
public class FrontViewTest extends McuLink {

	/**
	 * Broadcast actions whose string extra names the view to open or close.
	 */
	static final String PJL = "com.percherry.roundadas.ALLROUND_LOOKING_3D";
	static final String TXZ = "com.txznet.adapter.send";

	/**
	 * The Robolectric application, which sends the broadcasts and records which services were
	 * started.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/** A designer 2 head unit (IR through TWSetting) whose MCU link is synced. */
	void startSynced() throws Exception {
		// Per HeadUnitTest's table this model has designer 2 and names no port, so IR goes to the
		// TWSetting log and openPort's temporary port is used.
		ShadowBuild.setModel("sp9832");
		openPort();
		mcu.sync();
		// Sync ends with the settings and their IR writes; clearing the log keeps them from being
		// read as a view's IR.
		ShadowLog.clear();
	}

	static Intent intent(String action, String key, String value) {
		return new Intent(action).putExtra(key, value);
	}

	/** The frame that the MCU gets next (it acks it) and the last IR byte written. */
	List<String> sent() throws Exception {
		// Acking with 0x81 stops the service from resending the frame; otherwise the next
		// assertSent would receive the resend instead of its own frame.
		byte[] frame = mcu.next(300);
		if (frame != null)
			mcu.send(0x81);
		// The log is not cleared between calls and designer 2 repeats each IR write, so only the
		// newest entry belongs to this intent.
		List<String> ir = Host.logs("TWSetting");
		return Arrays.asList(frame == null ? null : Mcu.hex(frame), ir.isEmpty() ? null : ir.get(ir.size() - 1));
	}

	void assertSent(String frame, String ir, Intent intent) throws Exception {
		app.sendBroadcast(intent);
		// The intent's text is the failure message, so a mismatch names the broadcast that caused
		// it.
		assertEquals(intent.toString(), Arrays.asList(frame, ir), sent());
	}

	@Test
	public void broadcastsOpenAndCloseTheFrontView() throws Exception {
		startSynced();
		// The last byte of each frame is the complement of cmd + length + data, as Mcu.frame
		// builds it: for open, 0x01+0x01+0x01 = 3, and ~3 = 0xFC; for close, 0x01+0x01+0x11 =
		// 0x13, and ~0x13 = 0xEC.
		String open = "A5 01 01 01 FC", right = "A5 01 01 04 F9", close = "A5 01 01 11 EC";
		assertSent(open, "write 0x807 0x10", intent(PJL, "audioControl", "frontView"));
		assertSent(right, "write 0x807 0x13", intent(PJL, "audioControl", "rightView"));
		assertSent(close, "write 0x807 0x2", intent(PJL, "audioControl", "close360"));
		assertSent(open, "write 0x807 0x10", intent(TXZ, "action", "open_front_camera"));
		assertSent(close, "write 0x807 0x2", intent(TXZ, "action", "close_front_camera"));
		assertSent(open, "write 0x807 0x10", new Intent("com.nwd.ACTION_360_SWITCH_FRONT"));
		assertSent(close, "write 0x807 0x2", new Intent("com.nwd.ACTION_STOP_PREVIEW_360"));
		assertSent(open, "write 0x807 0x10", new Intent("com.nwd.action.360.activity.in").putExtra("extra_view", 0));
		assertSent(close, "write 0x807 0x2", new Intent("com.nwd.action.360.activity.out").putExtra("extra_view", 0));
		// With setting 3 at 1, the close frame carries 0x14 instead of 0x11, while the IR word
		// stays 0x2.
		Utils.setSetting3(app, 1);
		assertSent("A5 01 01 14 E9", "write 0x807 0x2", intent(PJL, "audioControl", "closeFrontView"));

		// Waits for pending resends and IR repeats to finish. Clearing the log afterwards is what
		// lets the loop expect a null IR: otherwise sent() would return the old close write.
		Host.run(300);
		ShadowLog.clear();
		// None of these intents may send a frame within 300 ms or log an IR write, including the
		// in/out actions without the matching extra_view and the rear-view requests.
		for (Intent nothing : new Intent[] { new Intent(PJL), intent(PJL, "audioControl", "rearView"),
				intent(TXZ, "action", "open_rear_camera"), new Intent("com.nwd.action.360.activity.in"),
				new Intent("com.nwd.action.360.activity.out").putExtra("extra_view", 1),
				new Intent("com.unisound.intent.action.DO_MUTE").putExtra("reverse", 1),
				new Intent("com.unisound.intent.action.DO_UNMUTE"), new Intent("xy.android.acc.on"),
				new Intent("xy.android.acc.off") })
			assertSent(null, null, nothing);

		service.onDestroy();
		// Setting the field to null keeps McuLink's tearDown from destroying the service a second
		// time.
		service = null;
		app.sendBroadcast(intent(PJL, "audioControl", "frontView"));
		Host.run(100);
		// Once the service is destroyed, a front-view broadcast produces no IR write at all.
		assertEquals(Collections.emptyList(), Host.logs("TWSetting"));
	}

	@Test
	public void shortcutOpensTheFrontViewAndFinishes() throws Exception {
		startSynced();
		Intent shortcut = new Intent(app, TransActivity.class);
		// The shortcut activity starts MainService, sends the open request through it, and
		// finishes during setup.
		TransActivity activity = Robolectric.buildActivity(TransActivity.class, shortcut).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Arrays.asList("A5 01 01 01 FC", "write 0x807 0x10"), sent());

		// With setting 3 at 1 the same shortcut opens the right view instead (0x04, IR 0x13).
		Utils.setSetting3(app, 1);
		Robolectric.buildActivity(TransActivity.class, shortcut).setup();
		assertEquals(Arrays.asList("A5 01 01 04 F9", "write 0x807 0x13"), sent());
		binder.CloseFV();
		// CloseFV under setting 3 sends 0x14 and the closing IR word 0x2.
		assertEquals(Arrays.asList("A5 01 01 14 E9", "write 0x807 0x2"), sent());
	}

	@Test
	public void bootStartsTheService() {
		// No port and no service are started before this, so McuLink's tearDown skips both.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver only runs once the main looper has been idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
