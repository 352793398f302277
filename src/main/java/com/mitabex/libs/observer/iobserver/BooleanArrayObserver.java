/*
 * Callback handed a boolean array's new and previous value with a Data.
 */
package com.mitabex.libs.observer.iobserver;

import com.mitabex.libs.observer.Data;

public interface BooleanArrayObserver {
	Object onChanged(boolean[] now, boolean[] last, Data value);
}
