package com.fenrivo.travel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the app's background tasks run, then the main looper, until a condition holds. */
final class Wait {
	private Wait() {
	}

	static void until(BooleanSupplier condition) {
		// 15 s cap. Each pass idles the main looper, checks, then sleeps 20 ms so background
		// threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not met in time");
	}
}
