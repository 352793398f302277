package com.calroza.extend;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The MCU's end of a virtual serial port: Debian's socat links a pty pair, the service opens port
 * and this class reads and writes the other end as plain files.
 */
class Mcu implements Closeable {

	final String port;
	final Process socat;
	final FileInputStream in;
	final FileOutputStream out;
	final List<java.lang.Byte> received = new ArrayList<>();

	Mcu(String port) throws Exception {
		this.port = port;
		File mcu = new File(Files.createTempDirectory("mcu").toFile(), "mcu");
		socat = new ProcessBuilder("socat", "pty,rawer,link=" + port, "pty,rawer,link=" + mcu).inheritIO().start();
		for (int i = 0; !(new File(port).exists() && mcu.exists()); i++) {
			if (i > 500)
				throw new IOException("socat made no ports");
			Thread.sleep(10);
		}
		in = new FileInputStream(mcu);
		out = new FileOutputStream(mcu);
	}

	/** A port in a folder of its own, for a service that is told which port to open. */
	static Mcu inTemp() throws Exception {
		return new Mcu(Files.createTempDirectory("port").resolve("port").toString());
	}

	/** The answer to a challenge frame (its seed is the two data bytes), as the MCU works it out. */
	static int[] answer(byte[] challenge) {
		int seed = (challenge[3] & 0xff) << 8 | challenge[4] & 0xff;
		int x = seed >> 12 & 15, y = seed >> 8 & 15, n = seed >> 4 & 15, m = seed & 15;
		int ny = n << 4 | y;
		int b = ~(ny << 3 | ny >> 5) - '1' + (x << 4 | x) - (m << 4 | y);
		return new int[] { (x << 4 | (n << 2 | n >> 2) & 15) + (~(m << 4 | y) & 255) & 255, b & 255 };
	}

	static byte[] frame(int cmd, int... data) {
		byte[] frame = new byte[data.length + 4];
		frame[0] = (byte) 0xa5;
		frame[1] = (byte) cmd;
		frame[2] = (byte) data.length;
		int sum = cmd + data.length;
		for (int i = 0; i < data.length; i++) {
			frame[3 + i] = (byte) data[i];
			sum += data[i];
		}
		frame[frame.length - 1] = (byte) ~sum;
		return frame;
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(s.length() > 0 ? " " : "").append(String.format("%02X", b));
		return s.toString();
	}

	void write(byte[]... frames) throws IOException {
		for (byte[] f : frames)
			out.write(f);
	}

	void send(int cmd, int... data) throws IOException {
		write(frame(cmd, data));
	}

	/** The next frame from the service, or null when none comes within ms. */
	byte[] next(long ms) throws Exception {
		for (long t = 0; ; t += 20) {
			while (in.available() > 0)
				received.add((byte) in.read());
			while (!received.isEmpty() && received.get(0) != (byte) 0xa5)
				received.remove(0);
			if (received.size() >= 3 && received.size() >= (received.get(2) & 0xff) + 4) {
				byte[] frame = new byte[(received.get(2) & 0xff) + 4];
				for (int i = 0; i < frame.length; i++)
					frame[i] = received.remove(0);
				return frame;
			}
			if (t >= ms)
				return null;
			Host.run(20);
		}
	}

	/** Every frame the service sends within ms, in hex. */
	List<String> frames(long ms) throws Exception {
		List<String> frames = new ArrayList<>();
		long end = System.currentTimeMillis() + ms;
		for (byte[] f; (f = next(Math.max(0, end - System.currentTimeMillis()))) != null; )
			frames.add(hex(f));
		return frames;
	}

	/** Answers each challenge, as the MCU does, until the settings that follow sync come; acks them. */
	void sync() throws Exception {
		for (int i = 0; i < 10; i++) {
			byte[] f = next(2000);
			if (f == null || f[1] == 0)
				break;
			if (f[1] == 0x70)
				send(0xf0, answer(f));
		}
		send(0x80);
		frames(200);
	}

	@Override
	public void close() throws IOException {
		in.close();
		out.close();
		socat.destroy();
		try {
			socat.waitFor();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
