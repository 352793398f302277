/*
 * Callback handed a byte array's new and previous value with a Data.
 */
package com.mitabex.libs.observer.iobserver;

import com.mitabex.libs.observer.Data;

public interface ByteArrayObserver {
	Object onChanged(byte[] now, byte[] last, Data value);
}
