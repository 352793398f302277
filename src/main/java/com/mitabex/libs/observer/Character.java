package com.mitabex.libs.observer;

import android.support.annotation.NonNull;

import com.mitabex.libs.observer.iobserver.CharacterObserver;

public class Character extends Data<CharacterObserver> {
	
	public Character(String field) {
		super(field, '\u0000' );
	}

	public Character(String field, char value) {
		super(field, value);
	}

	public boolean set(char value, boolean executeObserver) {
		return setData(value, executeObserver ,this);
	}

	public boolean set(char value) {
		return setData(value, true ,this);
	}

	@Override
	public String toString() {
		return "" + mValue;
	}

	@Override
	protected Object onExecLocalObserver(CharacterObserver observer, @NonNull Data dataView , @NonNull Data lastData , Data value) {
		if(observer != null) {
			return observer.onChanged( (char)dataView.mValue , (char)lastData.mValue , value );
		}
		return null;
	}

	@Override
	public Data copy(Object t) {
		super.copy(t);

		if (t != null) {
			if (t.getClass().equals(char.class) || t instanceof java.lang.Character) {
				this.mValue = t;
			}else{
				if (t instanceof Character) {
					this.mValue = ((Character)t).mValue;
				}
			}
		}

		return this;
	}

	@Override
	public boolean compare(Object t) {
		if (t != null) {
			
			{
				if(t.getClass().equals(char.class) || t instanceof java.lang.Character) {
					if((char)mValue == (char)t) {
						return true;
					}
				}
			}
			{
				if(t instanceof Character) {
					if((char)this.mValue == (char)((Character)t).mValue) {
						return true;
					}
				}
			}
			
			
		}

		return false;
	}

}
