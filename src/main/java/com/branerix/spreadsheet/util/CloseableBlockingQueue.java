/*
 * A fixed-capacity blocking queue that producers can be shut out of: each insertion override reads
 * a volatile flag set by close() and throws before delegating to ArrayBlockingQueue.
 */
package com.branerix.spreadsheet.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Once closed, every insertion method throws IllegalStateException, while removals still work, so
 * consumers can drain what is queued. Closing is one-way: nothing resets the flag.
 */
public class CloseableBlockingQueue<T> extends ArrayBlockingQueue<T> {

	private static final String ERROR_QUEUE_CLOSED = "Adding elements to a closed queue is not allowed";

	private static final long serialVersionUID = 1L;

	/**
	 * Volatile, so a close() on one thread is seen by producers on other threads without taking
	 * the queue's lock.
	 */
	private volatile boolean closed;


	public CloseableBlockingQueue(int capacity) {
		// ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
		super(capacity);
	}

	public void close() {
		this.closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean add(T e) {
		if (closed) {
			throw new IllegalStateException(ERROR_QUEUE_CLOSED);
		}
		// On a closed queue this throws IllegalStateException even with free space, the same
		// exception type super.add throws when full.
		return super.add(e);
	}

	@Override
	public boolean offer(T e) {
		if (closed) {
			throw new IllegalStateException(ERROR_QUEUE_CLOSED);
		}
		return super.offer(e);
	}

	@Override
	public void put(T e) throws InterruptedException {
		if (closed) {
			throw new IllegalStateException(ERROR_QUEUE_CLOSED);
		}
		super.put(e);
	}

	@Override
	public boolean offer(T e, long timeout, TimeUnit unit)
			throws InterruptedException {
		if (closed) {
			throw new IllegalStateException(ERROR_QUEUE_CLOSED);
		}
		return super.offer(e, timeout, unit);
	}
}
