/*
 * Stores a boolean array and copies it on every write, so outside changes to the caller's array
 * never reach the stored value. compare decides equality by length and elements, which lets
 * setData skip writes that change nothing. toString joins the elements with spaces.
 */
package com.mitabex.libs.observer;

import android.support.annotation.NonNull;

import com.mitabex.libs.observer.iobserver.BooleanArrayObserver;

public class BooleanArray extends Data<BooleanArrayObserver> {

	public BooleanArray(String field) {
		super(field);
	}

	public BooleanArray(String field, boolean[] value) {
		super(field, value);
	}

	public boolean[] get() {
		return (boolean[]) mValue;
	}

	public boolean set(boolean[] value, boolean executeObserver) {
		return setData(value, executeObserver ,this);
	}

	public boolean set(boolean[] value) {
		return setData(value, true ,this);
	}

	@Override
	public String toString() {

		// Elements are joined with single spaces, so {true, false} gives "true false". An empty
		// array leaves result null, because the loop never runs.
		String result = null;
		if (mValue instanceof boolean[]) {
			for (boolean a : (boolean[]) mValue) {
				if (result != null) {
					result += " ";
				}
				result = (result == null) ? String.valueOf(a) : result + a;
			}
		}else{
			result = "null";
		}

		return  result;
	}



	@Override
	protected Object onExecLocalObserver(BooleanArrayObserver observer, @NonNull Data dataView , @NonNull Data lastData , Data value) {
		if(observer != null) {
			return observer.onChanged( (boolean[])dataView.mValue , (boolean[])lastData.mValue , value);
		}
		return null;

	}

	@Override
	public Data copy(Object t) {

		super.copy(t);

		// A null argument clears the stored array.
		if (t == null) {
			mValue = null;
		}else{

			boolean[] bitmap = null;
			if (t instanceof boolean[]) {

				bitmap = (boolean[])t;

			} else {

				if (t instanceof BooleanArray) {
					bitmap = (boolean[])((BooleanArray)t).mValue;
				} else {
					// Unsupported types return early and keep the current array.
					return this;
				}
			}

			if(bitmap != null) {
				// Copies into a fresh array, so a later write to the caller's array does not
				// change this value.
				mValue = new boolean[bitmap.length];
				System.arraycopy(bitmap, 0, (boolean[]) mValue, 0, bitmap.length);
			}else{
				mValue = null;
			}

			return this;

		}

		return this;
	}


	@Override
	public boolean compare(Object t) {

		boolean[] bitmap = null;
		if (t instanceof boolean[]) {

			bitmap = (boolean[])t;

		} else {

			if (t instanceof BooleanArray) {
				bitmap = (boolean[])((BooleanArray)t).mValue;
			} else if (t != null) {
				return false;
			}
		}

		// null equals only null. Otherwise lengths must match and every element must match: {true,
		// false} against {true, true} fails at index 1.
		if(mValue == null) {
			return bitmap == null;
		}else {
			if(bitmap != null && ((boolean[]) mValue).length == bitmap.length) {

				for (int i = 0; i < bitmap.length; i++) {

					if(((boolean[]) mValue)[i] != bitmap[i]) {
						return false;
					}
				}

				return true;
			}
		}

		return false;
	}


}
