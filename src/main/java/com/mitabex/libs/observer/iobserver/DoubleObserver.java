/*
 * Callback handed a double's new and previous value with a Data.
 */
package com.mitabex.libs.observer.iobserver;

import com.mitabex.libs.observer.Data;

public interface DoubleObserver {
	Object onChanged(double now, double last, Data value);
}
