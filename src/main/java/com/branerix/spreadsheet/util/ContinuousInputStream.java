/*
 * Wraps an input stream so that reads wait for more data instead of reporting end of stream, until
 * a shared flag marks the producer as finished. The single-byte read retries the inner stream
 * after a sleep for as long as it returns -1 and the flag is unset. The bulk read waits that way
 * only for its first byte, then copies what the inner stream yields without waiting. Other
 * operations pass straight to the inner stream.
 */
package com.branerix.spreadsheet.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ContinuousInputStream extends InputStream {

	private static final long DEFAULT_TIME_OUT_MILLIS = 100l;

	private static Logger logger = Logger.getLogger(ContinuousInputStream.class.getName());

	private final InputStream in;

	/**
	 * Shared with the writing side; once true, a -1 from the inner stream is passed on as end of
	 * stream.
	 */
	private final AtomicBoolean eofReached;

	private final long timeOut;

	private final TimeUnit timeUnit;

	public ContinuousInputStream(InputStream in,AtomicBoolean eofReached) {
		this(in, DEFAULT_TIME_OUT_MILLIS, TimeUnit.MILLISECONDS, eofReached);
	}

	public ContinuousInputStream(InputStream in,long timeOut, TimeUnit timeUnit, AtomicBoolean eofReached) {
		this.in = in;
		this.timeOut = timeOut;
		this.timeUnit = timeUnit;
		this.eofReached = eofReached;
	}

	@Override
	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException {
		in.reset();
	}

	@Override
	public boolean markSupported() {
		return in.markSupported();
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		while (b == -1 && !eofReached.get()) {
			try {
				logger.fine("ContinuesInputStream waiting");
				// The pause is converted to whole milliseconds, so a timeout below one millisecond
				// sleeps zero.
				Thread.sleep(TimeUnit.MILLISECONDS.convert(timeOut, timeUnit));
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, so -1 is returned while the flag may still be
				// false.
				break;
			}
			b = in.read();
		}
		final String s = b == -1 ? "-1 (eof), this.eofReached = " + eofReached : new String(new byte[] { (byte) b });
		logger.fine(s);
		return b;
	}

	@Override
	public int read(byte b[], int off, int len)
			throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		// Only this first byte waits; later bytes come directly from the inner stream, and a -1
		// there just ends the batch.
		int c = read();
		if (c == -1) {
			return -1;
		}
		b[off] = (byte)c;

		int i = 1;
		try {
			for (; i < len ; i++) {
				c = in.read();
				if (c == -1) {
					break;
				}
				b[off + i] = (byte)c;
			}
		} catch (IOException ee) {}
		// i counts the bytes stored, e.g. len 5 with three bytes ready returns 3.
		return i;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("eofReached", eofReached).toString();
	}

}
