/*
 * A process-wide atomic counter backs next(): the first call returns 1, and callers on any thread
 * each get a different value.
 */
package com.drasania.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within a run, such as PendingIntent request codes.
 */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
