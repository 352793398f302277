package com.mitabex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the head unit's serial device library: it opens the device node for reading and
 * writing as plain files. It sets no line speed; the baud rate is only kept. A read with nothing
 * waiting returns 0 at once instead of blocking, as the service's reader loop polls.
 */
public class SerialPort {

	FileInputStream mFileInputStream;
	FileOutputStream mFileOutputStream;
	int mBaudRate;

	public SerialPort(String path, int baudRate) throws IOException {
		mBaudRate = baudRate;
		// Reading first: a missing node fails here instead of being created by the writer.
		mFileInputStream = new FileInputStream(path);
		try {
			mFileOutputStream = new FileOutputStream(path);
		} catch (IOException e) {
			mFileInputStream.close();
			throw e;
		}
	}

	public InputStream getInputStream() {
		return new FilterInputStream(mFileInputStream) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int waiting = available();
				if (waiting <= 0)
					return 0;
				return super.read(b, off, Math.min(len, waiting));
			}
		};
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
