/*
 * Tests FileStream through Device, a subclass whose reads poll a queue of byte chunks and whose
 * writes record each buffer as hex. A read passes the incoming bytes through a DataParseCallback
 * that splits them into frames and hands back an unfinished remainder for the next read. A write
 * can pass through a DataFormatCallback and then a priority queue that blockWriting holds and
 * resumeWriting releases, with WritedListeners told of successful writes. Read-idle listeners run
 * on Robolectric's clock, which tests move with ShadowSystemClock. tearDown closes the device
 * after every test, and one test shows that closing stops the polling.
 */
package com.mitabex.libs.file;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileStreamTest {

	/** A device of the test's own: reads come from a queue of chunks, writes go to a list; an empty write fails. */
	static class Device extends FileStream {
		/**
		 * poll gives null once the queue is empty, and onReadFile then reports 0 bytes read.
		 */
		final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
		/**
		 * Writes are recorded while the test thread is reading the list, and the tests wait on it
		 * with waitFor, hence the synchronized list.
		 */
		final List<String> written = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public boolean onOpenFile(String path, Object... args) {
			return "dev".equals(path);
		}

		@Override
		public boolean onCloseFile() {
			return true;
		}

		@Override
		public int onReadFile(byte[] buff, int offset, int len) {
			byte[] chunk = input.poll();
			if (chunk == null)
				return 0;
			System.arraycopy(chunk, 0, buff, offset, chunk.length);
			return chunk.length;
		}

		@Override
		public boolean onWriteFile(byte[] src) {
			written.add(byte2hex(src));
			// A zero-length buffer counts as a failed write, which the priority test relies on.
			return src.length > 0;
		}
	}

	Device device = new Device();

	@After
	public void tearDown() {
		device.closeFile();
	}

	/** Frames of a length byte and that many bytes; an unfinished tail is the remainder. */
	static final FileStream.DataParseCallback LENGTH_FRAMES = new FileStream.DataParseCallback() {
		public byte[] onParse(byte[] src, List<byte[]> parsed_out) {
			int i = 0;
			// The frame at i needs 1 + src[i] bytes. For {2,10,11,1,12,3,13} this cuts [2,10,11]
			// and then [1,12], and it stops at i = 5 because 5 + 1 + 3 = 9 exceeds 7, which leaves
			// {3,13} as the remainder.
			while (i < src.length && i + 1 + src[i] <= src.length) {
				parsed_out.add(Arrays.copyOfRange(src, i, i + 1 + src[i]));
				i += 1 + src[i];
			}
			return Arrays.copyOfRange(src, i, src.length);
		}
	};

	final List<String> idle = Collections.synchronizedList(new ArrayList<String>());

	/** An idle listener that notes its name and answers ret. */
	FileStream.ReadIdleListener noting(final String name, final int ret) {
		return new FileStream.ReadIdleListener() {
			public int onReadIdle(LinkedList<byte[]> reads) {
				idle.add(name);
				return ret;
			}
		};
	}

	/**
	 * Polls for at most 200 × 10 ms, about 2 s, and returns without failing, so the assertion that
	 * follows reports any shortfall.
	 */
	static void waitFor(List<String> list, int size) throws InterruptedException {
		for (int i = 0; i < 200 && list.size() < size; i++)
			Thread.sleep(10);
	}

	@Test
	public void readsParsedFramesAndWritesFormattedOnes() throws Exception {
		device.setDataParseCallback(LENGTH_FRAMES).setDataFormatCallback(new FileStream.DataFormatCallback() {
			public byte[] onFormat(int cmd, byte[] body) {
				// copyOf places cmd first and pads to body.length + 1, then arraycopy fills in the
				// body, so 0x20 with {1,2} becomes "20 01 02 ".
				byte[] frame = Arrays.copyOf(new byte[] { (byte) cmd }, body.length + 1);
				System.arraycopy(body, 0, frame, 1, body.length);
				return frame;
			}
		});
		assertFalse(device.openFile("none"));
		assertTrue(device.openFile("dev"));

		device.input.add(new byte[] { 2, 10, 11, 1, 12, 3, 13 });
		LinkedList<byte[]> frames = device.read(1000);
		assertEquals(2, frames.size());
		assertArrayEquals(new byte[] { 1, 12 }, frames.get(1));
		device.input.add(new byte[] { 14, 15 });
		// The remainder {3,13} kept from the previous read is joined with the new {14,15}, which
		// completes a frame whose length byte is 3.
		assertArrayEquals(new byte[] { 3, 13, 14, 15 }, device.read(1000).get(0));

		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		assertTrue(device.write(0x20, new byte[] { 1, 2 }, new FileStream.WritedListener() {
			public boolean onWrited(byte[] src) {
				heard.add(FileStream.byte2hex(src));
				return true;
			}
		}));
		waitFor(heard, 1);
		assertEquals(Collections.singletonList("20 01 02 "), device.written);
		assertEquals(device.written, heard);
	}

	@Test
	public void aThrowingParserCostsOnlyItsOwnRead() throws Exception {
		device.setDataParseCallback(new FileStream.DataParseCallback() {
			public byte[] onParse(byte[] src, List<byte[]> parsed_out) {
				if (src[0] == 0)
					throw new IllegalArgumentException("no frame");
				return LENGTH_FRAMES.onParse(src, parsed_out);
			}
		});
		device.openFile("dev");
		device.input.add(new byte[] { 0 });
		device.input.add(new byte[] { 1, 5 });
		assertArrayEquals(new byte[] { 1, 5 }, device.read(1000).get(0));
	}

	@Test
	public void aQuickReopenIsStillEndedByClose() throws Exception {
		device.openFile("dev");
		Thread.sleep(50);
		device.closeFile();
		device.openFile("dev");
		Thread.sleep(50);
		device.closeFile();
		// After two quick open and close cycles, a chunk added later must still be in the queue
		// 100 ms on, so neither open left a reader polling.
		device.input.add(new byte[] { 1 });
		Thread.sleep(100);
		assertEquals(1, device.input.size());
	}

	@Test
	public void readTimesOutAndCommandsNeedAFormat() throws Exception {
		// Writing before any open fails.
		assertFalse(device.write(new byte[] { 1 }));
		device.openFile("dev");
		try {
			// With nothing queued for 100 ms the read ends in TimeoutException.
			device.read(100);
			fail();
		} catch (TimeoutException expected) {
		}
		// A command write fails when no DataFormatCallback is set.
		assertFalse(device.write(1, new byte[] { 1 }));
	}

	@Test
	public void writesGoOutByPriorityWhileHeldUntilResumed() throws Exception {
		device.openFile("dev");
		// While writing is held, nothing reaches onWriteFile even after 100 ms. On resume the
		// queued priorities 5, -1, 1, 3, 2 go out as 1, 2, 3, 5, -1: ascending, with -1 after
		// every non-negative priority.
		device.blockWriting();
		device.write(new byte[] { 5 }, 5, null);
		device.write(new byte[] { 0x0a }, -1, null);
		device.write(new byte[] { 1 }, 1, null);
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		FileStream.WritedListener listener = new FileStream.WritedListener() {
			public boolean onWrited(byte[] src) {
				heard.add(FileStream.byte2hex(src));
				return true;
			}
		};
		device.write(new byte[] { 3 }, 3, listener);
		device.write(new byte[0], 2, listener);
		Thread.sleep(100);
		assertEquals(Collections.emptyList(), device.written);
		device.resumeWriting();
		waitFor(device.written, 5);
		assertEquals(Arrays.asList("01 ", "", "03 ", "05 ", "0a "), device.written);
		// The failed empty write is not reported to its listener.
		assertEquals(Collections.singletonList("03 "), heard);
	}

	@Test
	public void readIdleListenersFireAfterTheirDelay() throws Exception {
		// REMOVE drops a listener after its first call, and LOOP keeps it firing every period.
		// Over the 300 ms of clock moved below, "once" appears once and each 80 ms listener
		// appears three times.
		device.addReadIdleListener(noting("once", FileStream.ReadIdleListener.REMOVE), 50)
				.addReadIdleListener(noting("loop", FileStream.ReadIdleListener.LOOP), 80)
				.addReadIdleListener(noting("again", FileStream.ReadIdleListener.LOOP), 80);
		device.openFile("dev");
		// The real-time sleep gives the opened stream time to start before the clock is moved.
		Thread.sleep(100);
		// The clock is Robolectric's: each step lets 50 ms pass with no data.
		for (int i = 0; i < 6; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// Two looping listeners on one delay are each called once a period.
		assertEquals(Arrays.asList("once", "loop", "again", "loop", "again", "loop", "again"), idle);
	}

	@Test
	public void aListenerAddedDuringTheIdleCallsWaitsItsTurn() throws Exception {
		// The first listener sleeps for 200 ms inside its call. A listener added during that call
		// must not run in the same round, so after 300 ms only "slow" and "next" are recorded.
		device.addReadIdleListener(new FileStream.ReadIdleListener() {
			public int onReadIdle(LinkedList<byte[]> reads) {
				idle.add("slow");
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				return NORMAL;
			}
		}, 50).addReadIdleListener(noting("next", FileStream.ReadIdleListener.NORMAL), 50);
		device.openFile("dev");
		Thread.sleep(100);
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		waitFor(idle, 1);
		device.addReadIdleListener(noting("added", FileStream.ReadIdleListener.NORMAL), 50);
		Thread.sleep(300);
		assertEquals(Arrays.asList("slow", "next"), idle);
	}

	@Test
	public void stateListenersHearOpenAndClose() {
		final List<String> states = new ArrayList<>();
		device.addFileStateListener(new FileStream.FileStateListener() {
			public int onState(boolean isopen, Object... args) {
				states.add("kept " + isopen);
				return NORMAL;
			}
		}).addFileStateListener(new FileStream.FileStateListener() {
			public int onState(boolean isopen, Object... args) {
				states.add("removed " + isopen);
				return REMOVE;
			}
		});
		device.openFile("dev");
		// Opening an already open device notifies no one a second time. The listener that answered
		// REMOVE is dropped after the open, so only the kept one hears the close.
		device.openFile("dev");
		device.closeFile();
		assertEquals(Arrays.asList("kept true", "removed true", "kept false"), states);
	}

	@Test
	public void hexHelpers() {
		byte[] bytes = { 0x0a, (byte) 0xff, 0x10 };
		// toHexString clips the requested 9 bytes to the 3 available, and byte2hex of null gives
		// "".
		assertEquals("0a ff 10 ", FileStream.toHexString(bytes, 9));
		assertEquals("ff 10 ", FileStream.byte2hex(bytes, 1, 9));
		assertEquals("", FileStream.byte2hex(bytes, 3, 1));
		assertEquals("", FileStream.byte2hex(null));
		assertEquals("7", FileStream.intToUnsignedString(7));
		// The unsigned reading of 0x80000000 is 2^31, and of -1 it is 2^32 - 1.
		assertEquals("2147483648", FileStream.intToUnsignedString(0x80000000));
		assertEquals("4294967295", FileStream.intToUnsignedString(-1));
	}

	@Test
	public void mainRunsToItsEnd() {
		// main must return without throwing when given no arguments.
		FileStream.main(new String[0]);
	}
}
