package com.mitabex.libs.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named store of values that lasts across starts, kept as Android's SharedPreferences XML file
 * of that name.
 */
public class XmlStore {

	SharedPreferences mPreferences;

	public XmlStore(Context context, String name) {
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}
}
