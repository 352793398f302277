/*
 * Holds a double, 0.0 by default, with set calls routed through setData and observer callbacks
 * given unboxed current and previous values. copy accepts a boxed double or another Double, and
 * compare decides whether a write changes anything.
 */
package com.mitabex.libs.observer;

import android.support.annotation.NonNull;

import com.mitabex.libs.observer.iobserver.DoubleObserver;

public class Double extends Data<DoubleObserver> {

	public Double(String field) {
		super(field, 0.0 );
	}

	public Double(String field, double value) {
		super(field, value);
	}


	public double get() {
		return (double) mValue;
	}

	public boolean set(double value, boolean executeObserver) {
		return setData(value, executeObserver ,this);
	}

	public boolean set(double value) {
		return setData(value, true ,this);
	}

	@Override
	public String toString() {
		return "" + mValue;
	}


	@Override
	protected Object onExecLocalObserver(DoubleObserver observer, @NonNull Data dataView , @NonNull Data lastData , Data value) {
		if(observer != null) {
			return observer.onChanged( (double)dataView.mValue , (double)lastData.mValue  , value );
		}
		return null;

	}

	@Override
	public Data copy(Object t) {

		super.copy(t);

		if (t != null) {

			if (t.getClass().equals(double.class) || t instanceof java.lang.Double) {
				this.mValue = t;
			}else {
				if(t instanceof  Double) {
					this.mValue = ((Double)t).mValue;
				}
			}

		}

		return this;
	}

	@Override
	public boolean compare(Object t) {

		if (t != null) {

			{
				if (t.getClass().equals(double.class)
						|| t instanceof java.lang.Double) {
					// Uses primitive ==, so NaN never equals itself and every set(NaN) counts as a
					// change. 0.0 and -0.0 compare equal, so switching between them is not a
					// change.
					if ((double)mValue == (double)t) {
						return true;
					}
				}
			}

			{
				if (t instanceof Double) {
					if ((double)this.mValue == (double)((Double)t).mValue) {
						return true;
					}
				}
			}

		}

		return false;
	}

}
