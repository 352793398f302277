package com.calroza.extend;

import android.util.Log;

/**
 * Stand-in for the head unit's MCU settings channel (designer 2). There is no such channel here:
 * each write is logged in hex under the tag TWSetting, so a run shows what was sent.
 */
public class TWSetting {

	static final String TAG = "TWSetting";

	public static TWSetting open() {
		return new TWSetting();
	}

	public void write(int what, int arg1, int arg2) {
		Log.i(TAG, "write 0x" + Integer.toHexString(what) + " 0x" + Integer.toHexString(arg1) + " 0x" + Integer.toHexString(arg2));
	}

	public void write(int what, int arg1) {
		Log.i(TAG, "write 0x" + Integer.toHexString(what) + " 0x" + Integer.toHexString(arg1));
	}

	public void close() {
	}
}
