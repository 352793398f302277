/*
 * Holds a single boolean, false by default, whose set calls route through setData with this object
 * as the source. copy and compare accept a boxed boolean or another Boolean, and the observer
 * receives the unboxed current and previous values.
 */
package com.mitabex.libs.observer;

import android.support.annotation.NonNull;

import com.mitabex.libs.observer.iobserver.BooleanObserver;

public class Boolean extends Data<BooleanObserver> {

	public Boolean(String field) {
		super(field, false);
	}

	public Boolean(String field, boolean init) {
		super(field, init);
	}

	public boolean set(boolean value, boolean executeObserver) {
		return setData(value, executeObserver ,this);
	}

	public boolean set(boolean value) {
		return setData(value, true ,this);
	}

	public boolean get() {
		return (boolean) mValue;
	}

	@Override
	public String toString() {
		return "" + mValue;
	}



	@Override
	protected Object onExecLocalObserver(BooleanObserver observer, @NonNull Data dataView , @NonNull Data lastData , Data value) {
		if(observer != null) {
			// When cloning is off in Binders, lastData can be the same object as dataView, so both
			// booleans match.
			return observer.onChanged(   (boolean)dataView.mValue, (boolean)lastData.mValue, value );
		}
		return null;
	}

	@Override
	public Data copy(Object t) {

		if (t != null) {
			if (t.getClass().equals(boolean.class) || t instanceof java.lang.Boolean) {
					this.mValue = t;
			}else {

				if (t instanceof Boolean) {
					this.mValue = ((Boolean)t).mValue;
				}
			}
		}

		return this;
	}

	@Override
	public boolean compare(Object t) {
		if (t != null) {

				if (t.getClass().equals(boolean.class) || t instanceof java.lang.Boolean) {
					// A boxed value counts as equal only when it matches the stored boolean; null
					// and other types return false.
					if ((boolean)mValue == (boolean)t) {
						return true;
					}
				}

				if (t instanceof Boolean) {
					if (this.mValue == ((Boolean)t).mValue) {
						return true;
					}
				}
		}

		return false;
	}

}
