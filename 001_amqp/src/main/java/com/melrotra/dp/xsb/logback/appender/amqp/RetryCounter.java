/*
 * A thread-safe counter with a ceiling: increment adds one, and resetIfMaximumReached sets the
 * value back to zero once it reaches the maximum, so a maximum of 30 cycles it through 0 to 29.
 */
package com.melrotra.dp.xsb.logback.appender.amqp;

import java.util.concurrent.atomic.AtomicLong;

public class RetryCounter {
	public static RetryCounter withMaximum(long maximum) {
		return new RetryCounter(maximum);
	}
	
	private final AtomicLong value;
	private final long maximumCount;
	
	public RetryCounter(long maximumCount) {
		if (maximumCount < 0) {
			throw new IllegalArgumentException("Maximum count cannot be zero (provided: " + maximumCount + ")");
		}
		this.value = new AtomicLong(0);
		this.maximumCount = maximumCount;
	}
	
	public RetryCounter() {
		// With a maximum of 0, maximumReached is always true, so every resetIfMaximumReached call
		// returns the value to zero.
		this(0);
	}
	
	public long getValue() {
		return value.get();
	}
	
	public void increment() {
		value.incrementAndGet();
	}
	
	public boolean maximumReached() {
		return getValue() >= maximumCount;
	}
	
	public void reset() {
		value.set(0);
	}
	
	public boolean isZero() {
		return getValue() == 0;
	}
	
	public void resetIfMaximumReached() {
		if (maximumReached()) {
			reset();
		}
	}
}
