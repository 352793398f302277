package com.mitabex.libs.observer;

import android.support.annotation.NonNull;

/**
 * A value bound by field name: every Data built on one field lives in the same Binders container
 * and holds the same value. T is the observer type that onChanged hands the change to.
 */
public abstract class Data<T> implements Cloneable {

	protected Object mValue;

	T mObserver;

	Binders.Container mContainer;

	public Data(String field) {
		this(field, null);
	}

	/**
	 * A newcomer to a field that already holds values takes the bound value, not initValue.
	 */
	public Data(String field, Object initValue) {
		mContainer = Binders.getContainer(field);
		mContainer.registerDataView(this, initValue);
	}

	public void setObserver(T observer) {
		mObserver = observer;
	}

	protected boolean setData(Object value, boolean executeObserver, Data source) {
		return mContainer.setData(executeObserver, value, source);
	}

	public Data copy(Object t) {
		return this;
	}

	public abstract boolean compare(Object t);

	public Object onChanged(@NonNull Data dataView, @NonNull Data lastData, Data value) {
		return onExecLocalObserver(mObserver, dataView, lastData, value);
	}

	protected abstract Object onExecLocalObserver(T observer, @NonNull Data dataView, @NonNull Data lastData, Data value);

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
