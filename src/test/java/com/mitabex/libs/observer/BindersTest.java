/*
 * Tests the observable values of the observer package. Values built under the same field name
 * share one value through a container from Binders, and a set on any of them updates all of them
 * and calls each observer with now, last and the Data that was set. setUp clears the containers so
 * that no binding carries over between tests. Array values are copied, and null arrays compare
 * equal.
 */
package com.mitabex.libs.observer;

import com.mitabex.libs.observer.iobserver.BooleanArrayObserver;
import com.mitabex.libs.observer.iobserver.ByteArrayObserver;
import com.mitabex.libs.observer.iobserver.ByteObserver;
import com.mitabex.libs.observer.iobserver.CharacterArrayObserver;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BindersTest {

	final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		Binders.clearContainer();
	}

	/**
	 * Every value starts at 1 and records the observer's name, now, last, and whether the Data
	 * passed in is the value itself.
	 */
	Byte observed(String name, String field) {
		Byte value = new Byte(field, (byte) 1);
		value.setObserver(new ByteObserver() {
			public Object onChanged(byte now, byte last, Data data) {
				calls.add(name + " " + now + " " + last + " " + (data == value ? "self" : "other"));
				return null;
			}
		});
		return value;
	}

	@Test
	public void valuesOfOneFieldShareTheValueAndTellTheirObservers() {
		Byte a = observed("a", "speed");
		// Passing false as the second argument leaves no entry in calls. The value made afterwards
		// takes the shared 7 instead of its own initial 1.
		a.set((byte) 7, false);
		Byte b = observed("b", "speed");
		assertEquals(7, b.get());

		b.set((byte) 9);
		assertEquals(9, a.get());
		// Without clones (the default) last is the changed value itself.
		assertEquals(Arrays.asList("a 9 9 other", "b 9 9 self"), calls);
	}

	@Test
	public void noChangeNoCopyOrCallWithoutObservers() {
		Byte a = observed("a", "gear");
		Byte b = observed("b", "gear");
		// Setting the value it already holds returns false. A real change returns true even when
		// no observer is told.
		assertFalse(a.set((byte) 1));
		assertTrue(b.set((byte) 3, false));
		assertEquals(Collections.emptyList(), calls);
		assertEquals(3, a.get());
	}

	@Test
	public void fieldsStayApartAndClearingStartsNewBindings() {
		Byte a = observed("a", "x");
		Byte other = observed("o", "y");
		a.set((byte) 5);
		assertEquals(1, other.get());

		// After clearing, a new value under "x" starts a fresh binding with its own initial 2. The
		// old value a is no longer in that container, so setting a does not reach the new one, and
		// the container has no Data for a.
		Binders.clearContainer();
		Byte fresh = new Byte("x", (byte) 2);
		assertEquals(2, fresh.get());
		a.set((byte) 6);
		assertEquals(2, fresh.get());
		assertSame(fresh, Binders.getContainer("x").getData(fresh));
		assertNull(Binders.getContainer("x").getData(a));
	}

	@Test
	public void arraysArePrivateCopiesAndNullClears() {
		final List<byte[]> seen = new ArrayList<>();
		byte[] mine = { 1, 2 };
		ByteArray a = new ByteArray("bytes", mine);
		ByteArray b = new ByteArray("bytes");
		b.setObserver(new ByteArrayObserver() {
			public Object onChanged(byte[] now, byte[] last, Data value) {
				seen.add(now);
				return null;
			}
		});
		// The constructor kept a copy, so changing mine afterwards does not reach b.
		mine[0] = 9;
		assertArrayEquals(new byte[] { 1, 2 }, b.get());

		a.set(mine);
		mine[1] = 9;
		assertArrayEquals(new byte[] { 9, 2 }, b.get());
		a.set(new byte[] { 9, 2 });
		a.set(null);
		assertNull(b.get());
		// Only two changes reach the observer: {1,2} to {9,2}, then {9,2} to null. Setting an
		// equal {9,2} again calls no one.
		assertEquals(2, seen.size());
	}

	@Test
	public void nullArraysAreEqualSoSettingNullAgainTellsNoOne() {
		BooleanArray flags = new BooleanArray("flags");
		flags.setObserver(new BooleanArrayObserver() {
			public Object onChanged(boolean[] now, boolean[] last, Data value) {
				calls.add("flags");
				return null;
			}
		});
		ByteArray bytes = new ByteArray("raw");
		bytes.setObserver(new ByteArrayObserver() {
			public Object onChanged(byte[] now, byte[] last, Data value) {
				calls.add("bytes");
				return null;
			}
		});
		CharacterArray chars = new CharacterArray("chars");
		chars.setObserver(new CharacterArrayObserver() {
			public Object onChanged(char[] now, char[] last, Data value) {
				calls.add("chars");
				return null;
			}
		});
		// Setting null on null arrays and clearing a null array call no observer. Only the change
		// to {'a'} is heard.
		flags.set(null);
		bytes.set(null);
		chars.clear();
		chars.set(new char[] { 'a' });
		assertEquals(Collections.singletonList("chars"), calls);
	}
}
