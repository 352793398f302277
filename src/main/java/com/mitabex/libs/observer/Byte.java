/*
 * Holds a byte, 0 by default, with set calls routed through setData and observer callbacks given
 * unboxed current and previous bytes. copy accepts a boxed byte or another Byte, and compare
 * reports equality so unchanged writes are skipped.
 */
package com.mitabex.libs.observer;

import android.support.annotation.NonNull;

import com.mitabex.libs.observer.iobserver.ByteObserver;

public class Byte extends Data<ByteObserver> {


	public Byte(String field) {
		super(field, (byte)0);
	}

	public Byte(String field, byte value) {
		super(field, value);
	}


	public byte get() {
		return (byte) mValue;
	}

	@Override
	public String toString() {
		return "" + mValue;
	}

	public boolean set(byte value, boolean executeObserver) {
		return setData(value, executeObserver ,this);
	}

	public boolean set(byte value) {
		return setData(value, true ,this);
	}


	@Override
	protected Object onExecLocalObserver(ByteObserver observer, @NonNull Data dataView , @NonNull Data lastData , Data value) {
		if(observer != null) {
			return observer.onChanged((byte)dataView.mValue, (byte)lastData.mValue, value );
		}
		return null;
	}

	@Override
	public Data copy(Object t) {

		super.copy(t);

		if (t != null) {
			if (t.getClass().equals(byte.class) || t instanceof java.lang.Byte) {
				this.mValue = t;
			}else {
				if (t instanceof Byte) {
					this.mValue = ((Byte)t).mValue;
				}
			}
		}

		return this;
	}

	@Override
	public boolean compare(Object t) {

		if (t != null) {

			{
				if (t.getClass().equals(byte.class)
						|| t instanceof java.lang.Byte) {
					// Equal only when the boxed value matches the stored byte, so set(5) on a
					// stored 5 returns false from setData.
					if ((byte)mValue == (byte)t) {
						return true;
					}
				}
			}

			{
				if (t instanceof Byte) {
					if (this.mValue == ((Byte)t).mValue) {
						return true;
					}
				}
			}

		}

		return false;
	}

}
