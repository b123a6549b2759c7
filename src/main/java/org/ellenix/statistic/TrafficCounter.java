/*
 * Keeps two process-wide byte totals, one for reads and one for writes, and wraps streams so that
 * they add to them. Every wrapped stream adds to the same two totals, so the getters report the
 * sum over all wrapped streams, and nothing here resets them.
 */
package org.ellenix.statistic;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes that pass through the wrapped streams. The wrappers pass every call on as it
 * is, so the data and its timing stay unchanged.
 */
public final class TrafficCounter {

	/**
	 * Atomic so that streams used from different threads can add at once without losing counts.
	 */
	private static final AtomicLong BYTES_IN = new AtomicLong();
	private static final AtomicLong BYTES_OUT = new AtomicLong();

	private TrafficCounter() {
	}

	public static InputStream wrapInputStream(final InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				final int b = super.read();
				// read() returns -1 at end of stream, so only a real byte value from 0 to 255 is
				// counted.
				if (b >= 0) {
					BYTES_IN.incrementAndGet();
				}
				return b;
			}

			@Override
			public int read(final byte[] buffer, final int offset, final int length) throws IOException {
				final int n = in.read(buffer, offset, length);
				// n is -1 at end of stream and may be 0, so only a positive count is added; a read
				// asked for 100 bytes that returns 60 adds 60.
				if (n > 0) {
					BYTES_IN.addAndGet(n);
				}
				return n;
			}
		};
	}

	public static OutputStream wrapOutputStream(final OutputStream out) {
		return new FilterOutputStream(out) {
			@Override
			public void write(final int b) throws IOException {
				out.write(b);
				// Counted only after the write returns, so a write that throws adds nothing.
				BYTES_OUT.incrementAndGet();
			}

			@Override
			public void write(final byte[] buffer, final int offset, final int length) throws IOException {
				out.write(buffer, offset, length);
				BYTES_OUT.addAndGet(length);
			}
		};
	}

	public static long getBytesIn() {
		return BYTES_IN.get();
	}

	public static long getBytesOut() {
		return BYTES_OUT.get();
	}
}
