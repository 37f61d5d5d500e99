/*
 * Equality that accepts nulls: two nulls are equal, and null never equals a non-null value.
 */
package com.drasania.mp3;

final class ObjectUtils {
	private ObjectUtils() {
	}

	static boolean equal(Object a, Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	}
}
