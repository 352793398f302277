package com.mitabex.libs.log;

import android.util.Log;

/**
 * Static logging for the libraries and the app, all under one tag.
 */
public class Slog {

	static final String TAG = "Slog";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
