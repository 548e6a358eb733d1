package com.meldaria.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id generator (not part of the module): ids unique within the
 * process.
 */
public final class UIDGenerator {

	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

	private UIDGenerator() {
	}

	public static String getNextID() {
		return Long.toString(NEXT.incrementAndGet());
	}
}
