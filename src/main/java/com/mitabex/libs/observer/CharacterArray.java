/*
 * Stores a char array, copying on write, and also offers clear, which sets null through the same
 * setData path. compare matches by length and content, so setData skips writes that change
 * nothing. toString joins the characters with spaces.
 */
package com.mitabex.libs.observer;

import android.support.annotation.NonNull;

import com.mitabex.libs.observer.iobserver.CharacterArrayObserver;

public class CharacterArray extends Data<CharacterArrayObserver> {

	public CharacterArray( String field) {
		super(field);
	}

	public CharacterArray(String field, char[] value) {
		super(field, value);
	}

	public char[] get() {
		return (char[]) mValue;
	}

	@Override
	public String toString() {
		String result = null;
		if (mValue != null) {
			// {'a', 'b'} gives "a b". An empty array returns null, because result is never
			// assigned.
			for (char a : (char[]) mValue) {
				if (result != null) {
					result += " ";
				}
				result = (result == null) ? String.valueOf(a) : result + a;
			}
		}else{
			result = "null";
		}

		return result;
	}

	public boolean set(char[] value, boolean executeObserver) {
		return setData(value, executeObserver ,this);
	}

	public boolean set(char[] value) {
		return setData(value, true ,this);
	}

	/**
	 * Clearing an already null array makes compare(null) return true, so setData returns false and
	 * no observer runs.
	 */
	public boolean clear(boolean executeObserver) {
		return set((char[])null, executeObserver);
	}

	public boolean clear() {
		return set((char[])null);
	}

	@Override
	protected Object onExecLocalObserver(CharacterArrayObserver observer, @NonNull Data dataView , @NonNull Data lastData, Data value) {
		if(observer != null) {
			return observer.onChanged( (char[])dataView.mValue , (char[])lastData.mValue , value );
		}
		return null;
	}

	@Override
	public Data copy(Object t) {
		super.copy(t);

		// Passing null, or a CharacterArray holding null, clears the value.
		if (t == null) {
			mValue = null;
		}else {
			char[] bitmap = null;
			if (t instanceof char[]) {
				bitmap = (char[]) t;
			} else {

				if (t instanceof CharacterArray) {
					bitmap = (char[]) ((CharacterArray) t).mValue;
				} else {
					// Unsupported types return early and keep the current array.
					return this;
				}

			}

			if (bitmap != null) {
				// The value is copied into a fresh array, so the caller's array is not shared.
				mValue = new char[bitmap.length];
				System.arraycopy(bitmap, 0, (char[]) mValue, 0, bitmap.length);
			} else {
				mValue = null;
			}
		}

		return this;
	}


	@Override
	public boolean compare(Object t) {

		char[] bitmap = null;
		if (t instanceof char[]) {

			bitmap = (char[])t;

		} else {

			if (t instanceof CharacterArray) {
				bitmap = (char[])((CharacterArray)t).mValue;
			} else if (t != null) {
				return false;
			}
		}

		// null matches only null. Otherwise lengths and each char must match: {'a'} against {'a',
		// 'b'} fails on length.
		if(mValue == null) {
			return bitmap == null;
		}else {
			if(bitmap != null && ((char[]) mValue).length == bitmap.length) {

				for (int i = 0; i < bitmap.length; i++) {

					if(((char[]) mValue)[i] != bitmap[i]) {
						return false;
					}
				}

				return true;
			}
		}

		return false;
	}

}
