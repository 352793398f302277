/*
 * Stores a byte array, copying on write, so setData compares by content and callers never share
 * the stored array. compare checks length and then each element. toString prints each byte in
 * signed decimal, separated by spaces.
 */
package com.mitabex.libs.observer;

import android.support.annotation.NonNull;

import com.mitabex.libs.observer.iobserver.ByteArrayObserver;

public class ByteArray extends Data<ByteArrayObserver> {

	public ByteArray(String field) {
		super(field);
	}

	public ByteArray(String field, byte[] value) {
		super(field, value);
	}

	public byte[] get() {
		return (byte[]) mValue;
	}

	@Override
	public String toString() {

		// Bytes are signed, so {1, -2} prints as "1 -2". An empty array returns null from the
		// untouched result.
		String result = null;
		if (mValue != null) {
			for (byte a : (byte[]) mValue) {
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

	public boolean set(byte[] value, boolean executeObserver) {
		return setData(value, executeObserver ,this);
	}

	public boolean set(byte[] value) {
		return setData(value, true ,this);
	}


	@Override
	protected Object onExecLocalObserver(ByteArrayObserver observer, @NonNull Data dataView , @NonNull Data lastData, Data value) {
		if(observer != null) {
			return observer.onChanged( (byte[])dataView.mValue, (byte[])lastData.mValue, value );
		}
		return null;

	}

	@Override
	public Data copy(Object t) {

		super.copy(t);

		// Passing null, or a ByteArray whose array is null, clears the value.
		if (t == null) {
			mValue = null;
		}else {

			byte[] bitmap = null;
			if (t instanceof byte[]) {
				bitmap = (byte[]) t;
			} else {
				if (t instanceof ByteArray) {
					bitmap = (byte[]) ((ByteArray) t).mValue;
				} else {
					// Unsupported types leave the current array in place.
					return this;
				}
			}

			if (bitmap != null) {
				// A fresh copy keeps later edits to the source array from reaching this value.
				mValue = new byte[bitmap.length];
				System.arraycopy(bitmap, 0, (byte[]) mValue, 0, bitmap.length);
			} else {
				mValue = null;
			}

		}

		return this;
	}

	@Override
	public boolean compare(Object t ) {

		byte[] bitmap = null;
		if (t instanceof byte[]) {

			bitmap = (byte[])t;

		} else {

			if (t instanceof ByteArray) {
				bitmap = (byte[])((ByteArray)t).mValue;
			} else if (t != null) {
				return false;
			}
		}


		// null matches only null. Non-null arrays need equal length and equal bytes: {1, 2}
		// against {1, 3} fails at index 1.
		if(mValue == null) {
			return bitmap == null;
		}else {
			if(bitmap != null && ((byte[]) mValue).length == bitmap.length) {

				for (int i = 0; i < bitmap.length; i++) {

					if(((byte[]) mValue)[i] != bitmap[i]) {
						return false;
					}
				}

				return true;
			}
		}

		return false;
	}

}
