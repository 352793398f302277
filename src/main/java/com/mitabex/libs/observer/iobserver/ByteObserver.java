/*
 * Callback handed a byte's new and previous value with a Data.
 */
package com.mitabex.libs.observer.iobserver;

import com.mitabex.libs.observer.Data;

public interface ByteObserver {
	Object onChanged(byte now, byte last, Data value);
}
