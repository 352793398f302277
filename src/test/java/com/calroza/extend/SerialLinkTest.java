/*
 * Runs the MCU protocol between the service and a socat-backed virtual port, with Mcu playing the
 * MCU's end. The protocol goes challenge, answer, then the settings frame. After that, requests
 * are resent until acked with 0x81, and each MCU frame is acked with cmd | 0x80. Every test first
 * opens a port, through openPort or startScreen, and usually syncs it. It then watches frames on
 * the Mcu side and screen text or listener calls on the app side.
 */
package com.calroza.extend;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitabex.libs.view.FloatViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's MCU protocol, run through SerialPort as MainService opens it, against a virtual
 * serial port whose other end plays the MCU.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest extends McuLink {

	MainActivity activity;

	/** A head unit whose own port is /dev/ttyMT1, with its screen open and the MCU at mcuPort. */
	void startScreen(String mcuPort) throws Exception {
		ShadowBuild.setModel("8227");
		// The MCU end must exist before the service starts, because the screen opens the model's
		// port as it comes up.
		mcu = new Mcu(mcuPort);
		service = Host.startService();
		binder = (MainService.MyBinder) service.onBind(null);
		activity = Host.startMainActivity();
	}

	/** The MCU on the head unit's own port, the link synced. */
	void startHeadUnit() throws Exception {
		startScreen("/dev/ttyMT1");
		mcu.sync();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A screen that hears nothing; each test overrides what it listens for. */
	static class Screen implements MainService.onBinderListener {
		public void recvCmd(String str) {
		}

		public void sendCmd(String str) {
		}

		public void serialIsSuccess(boolean success) {
		}

		public void serialNum(String str) {
		}
	}

	/**
	 * The MCU is placed at /dev/ttyMT4, which is row 11 of the port list.
	 */
	@Test
	public void choosingAPortInTheListOpensIt() throws Exception {
		startScreen("/dev/ttyMT4");
		Spinner spinner = activity.findViewById(R.id.spinner);

		spinner.setSelection(11);
		Host.run(100);
		assertEquals("串口打开成功", text(R.id.tty_text));
		assertEquals("/dev/ttyMT4", binder.getSerialTty());
		// The first frame on a newly opened port is the challenge, cmd 0x70.
		assertEquals(0x70, mcu.next(1000)[1]);

		spinner.setSelection(10);
		Host.run(100);
		// Row 10 names a port with no device behind it here, so the status line changes to the
		// failure text.
		assertEquals("串口打开失败", text(R.id.tty_text));

		// Opening through the binder also moves the list's selection to that port.
		binder.openSerialPort("/dev/ttyMT4");
		Host.run(100);
		assertEquals("/dev/ttyMT4", spinner.getSelectedItem());
	}

	@Test
	public void handshakeNeedsTheRightAnswerThenSendsTheSettings() throws Exception {
		// Robolectric's own model names no port.
		openPort();
		byte[] challenge = mcu.next(1000);
		// The challenge carries two data bytes, which Mcu.answer uses as its seed.
		assertEquals("A5 70 02", Mcu.hex(Arrays.copyOf(challenge, 3)));
		long sent = System.currentTimeMillis();
		int[] wrong = Mcu.answer(challenge);
		// Flipping the low bit of the second byte makes the answer wrong.
		mcu.send(0xf0, wrong[0], wrong[1] ^ 1);

		challenge = mcu.next(2000);
		assertEquals(0x70, challenge[1]);
		// After a wrong answer, the next challenge arrives no sooner than about 900 ms.
		assertTrue(System.currentTimeMillis() - sent >= 900);
		mcu.send(0xf0, Mcu.answer(challenge));
		// The settings frame holds three values of 10; its checksum is ~(0 + 3 + 30) = ~0x21 =
		// 0xDE.
		assertEquals("A5 00 03 0A 0A 0A DE", Mcu.hex(mcu.next(2000)));
	}

	@Test
	public void anUnsyncedPortIsReopenedAfterThreeSeconds() throws Exception {
		ShadowBuild.setModel("sp9853");
		final List<String> opened = new ArrayList<>();
		openPort();
		// The listener is set after the port is opened, so only a reopen is counted. The MCU never
		// answers, so the reopen comes between 2.5 s and 4 s.
		binder.setOnBindListener(new Screen() {
			public void serialNum(String str) {
				opened.add(str);
			}
		});
		Host.run(2500);
		assertEquals(Collections.emptyList(), opened);
		Host.run(1500);
		assertEquals(Collections.singletonList(mcu.port), opened);
	}

	@Test
	public void aReopenedPortEndsTheOldReader() throws Exception {
		openPort();
		// Synchronized because recvCmd runs on reader threads while the test thread reads the
		// list.
		final List<Thread> readers = Collections.synchronizedList(new ArrayList<Thread>());
		binder.setOnBindListener(new Screen() {
			public void recvCmd(String str) {
				readers.add(Thread.currentThread());
				// The first frame holds its reader up until the port has been reopened.
				if (readers.size() == 1)
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
			}
		});
		Mcu other = Mcu.inTemp();
		try {
			mcu.send(0x05);
			for (int i = 0; i < 100 && readers.isEmpty(); i++)
				Thread.sleep(10);
			// The port is reopened while the first reader is still held up in recvCmd.
			binder.openSerialPort(other.port);
			Thread.sleep(500);
			// Within 500 ms of the reopen, the old reader thread has ended.
			assertFalse(readers.get(0).isAlive());
		} finally {
			// Closing the second port also stops its socat process.
			other.close();
		}
	}

	@Test
	public void requestsAreResentUntilAckedAndShownOnTheScreen() throws Exception {
		startHeadUnit();
		activity.findViewById(R.id.test).performClick();
		// Without an ack the request goes out three times within 600 ms.
		assertEquals(Collections.nCopies(3, "A5 01 01 01 FC"), mcu.frames(600));

		activity.findViewById(R.id.test).performClick();
		assertEquals("A5 01 01 01 FC", Mcu.hex(mcu.next(500)));
		// An ack after the first copy stops the remaining resends.
		mcu.send(0x81);
		assertEquals(Collections.emptyList(), mcu.frames(400));

		for (int i = 0; i < 11; i++) {
			mcu.send(0x05, i);
			// Each received frame is acked with cmd | 0x80 and no data: 0x85 + 0 = 0x85, and ~0x85
			// = 0x7A.
			assertEquals("A5 85 00 7A", Mcu.hex(mcu.next(500)));
		}
		Host.run(100);
		String[] read = text(R.id.read_text).split("\n");
		// Eleven frames were received, but the screen keeps only the newest ten. The last line is
		// data 10 with checksum ~(5 + 1 + 10) = 0xEF, each byte followed by a space.
		assertEquals(10, read.length);
		assertEquals("A5 05 01 0A EF ", read[9]);
		assertEquals("A5 85 00 7A ", text(R.id.send_text).split("\n")[9]);

		activity.findViewById(R.id.clear).performClick();
		Host.run(100);
		assertEquals("", text(R.id.read_text));
		assertEquals("", text(R.id.send_text));
	}

	@Test
	public void menuSettingsAreSavedAndSent() throws Exception {
		startHeadUnit();
		Context context = RuntimeEnvironment.getApplication();
		Utils.setSetting0(context, 20);
		Utils.setSetting2(context, 200);
		int[] menu = { R.id.action_setting0, R.id.action_setting1, R.id.action_setting2 };
		// Setting 0 at 20 is checked as row 3 and setting 2 at 200 as row 6; setting 1 shows its
		// unchanged value as row 2.
		int[] savedRow = { 3, 2, 6 };
		int[] chosenRow = { 1, 0, 2 };
		// Rows 1, 0 and 2 send the values 5, 0 and 15 on cmds 2 to 4. Each frame is unacked, so it
		// is sent three times. For example, ~(4 + 1 + 15) = ~0x14 = 0xEB.
		String[] sent = { "A5 02 01 05 F7", "A5 03 01 00 FB", "A5 04 01 0F EB" };
		for (int i = 0; i < 3; i++) {
			shadowOf(activity).clickMenuItem(menu[i]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(savedRow[i], dialog.getListView().getCheckedItemPosition());
			shadowOf(dialog).clickOnItem(chosenRow[i]);
			assertEquals(Collections.nCopies(3, sent[i]), mcu.frames(500));
		}
		// The values chosen are saved as well as sent.
		assertEquals(5, Utils.getSetting0(context));
		assertEquals(0, Utils.getSetting1(context));
		assertEquals(15, Utils.getSetting2(context));

		shadowOf(activity).clickMenuItem(R.id.action_setting3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, Utils.getSetting3(context));
	}

	@Test
	public void frontViewStateShowsTheButtonWhoseTapClosesIt() throws Exception {
		openPort();
		mcu.sync();
		ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		// MCU cmd 0x01 with data 1 reports the front view as open, and the service adds two
		// windows; data 0 removes them.
		mcu.send(0x01, 0x01);
		Host.run(300);
		assertEquals(2, windowManager.getViews().size());

		mcu.send(0x01, 0x00);
		Host.run(300);
		assertEquals(0, windowManager.getViews().size());

		mcu.send(0x01, 0x01);
		Host.run(300);
		// Drains earlier frames, so the next frame read is the tap's.
		mcu.frames(100);
		View button = FloatViewManager.getInstance(service).getView(R.layout.move_icon_layout);
		Host.touch(button, MotionEvent.ACTION_DOWN, 20, 20);
		// A tap that moves only 2,1 pixels counts as a click and sends the close request.
		Host.touch(button, MotionEvent.ACTION_UP, 22, 21);
		assertEquals("A5 01 01 11 EC", Mcu.hex(mcu.next(500)));

		// A show still pending when the service stops adds nothing.
		mcu.send(0x01, 0x00);
		Host.run(300);
		mcu.send(0x01, 0x01);
		// A real sleep without idling the looper leaves the show pending when the service is
		// destroyed.
		Thread.sleep(200);
		service.onDestroy();
		service = null;
		Host.run(300);
		assertEquals(0, windowManager.getViews().size());
	}

	@Test
	public void parserDropsABadByteAtATime() throws Exception {
		openPort();
		mcu.sync();
		// a wrong header byte, a bad checksum, a length over 96
		mcu.write(new byte[] { 0x00 }, Mcu.frame(0x0f));
		// The stray 0x00 is skipped, and the next frame is still acked.
		assertEquals(Collections.singletonList("A5 8F 00 70"), mcu.frames(200));
		// This frame's checksum should be ~6 = 0xF9, so it gets no ack; frame 0x07 after it does.
		mcu.write(new byte[] { (byte) 0xa5, 0x06, 0x00, 0x00 }, Mcu.frame(0x07));
		assertEquals(Collections.singletonList("A5 87 00 78"), mcu.frames(200));
		// A length of 97 is rejected, while 96 data bytes, next, are accepted.
		mcu.write(new byte[] { (byte) 0xa5, 0x08, 97 }, Mcu.frame(0x09));
		assertEquals(Collections.singletonList("A5 89 00 76"), mcu.frames(200));
		mcu.write(Mcu.frame(0x0a, new int[96]));
		assertEquals(Collections.singletonList("A5 8A 00 75"), mcu.frames(200));
		// a 50 ms stall inside a frame
		mcu.write(new byte[] { (byte) 0xa5, 0x0b, 0x10 });
		Thread.sleep(100);
		mcu.write(Mcu.frame(0x0c));
		// The partial frame, which claims 16 data bytes, is dropped after the stall, so the frame
		// sent later is parsed and acked.
		assertEquals(Collections.singletonList("A5 8C 00 73"), mcu.frames(200));
		// two frames in one read
		byte[] two = new byte[8];
		System.arraycopy(Mcu.frame(0x0d), 0, two, 0, 4);
		System.arraycopy(Mcu.frame(0x0e), 0, two, 4, 4);
		mcu.write(two);
		// Both frames are parsed from one read and acked in order.
		assertEquals(Arrays.asList("A5 8D 00 72", "A5 8E 00 71"), mcu.frames(200));
	}
}
