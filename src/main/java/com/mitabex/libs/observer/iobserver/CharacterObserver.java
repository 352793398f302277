/*
 * Callback handed a char's new and previous value with a Data.
 */
package com.mitabex.libs.observer.iobserver;

import com.mitabex.libs.observer.Data;

public interface CharacterObserver {
	Object onChanged(char now, char last, Data value);
}
