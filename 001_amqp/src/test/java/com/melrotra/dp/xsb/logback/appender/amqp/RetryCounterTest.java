/*
 * Checks RetryCounter's wraparound: increment then resetIfMaximumReached returns the value to zero
 * once it reaches the maximum. The default constructor behaves like a maximum of zero, and a
 * negative maximum is refused.
 */
package com.melrotra.dp.xsb.logback.appender.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class RetryCounterTest {
	@Test
	public void wrapsToZeroAtItsMaximum() {
		RetryCounter counter = RetryCounter.withMaximum(3);
		// With maximum 3, two rounds leave the value at 2, below the maximum. The third increment
		// reaches 3, which resets it to zero.
		for (int i = 0; i < 2; i++) {
			counter.increment();
			counter.resetIfMaximumReached();
		}
		assertEquals(2, counter.getValue());
		counter.increment();
		counter.resetIfMaximumReached();
		assertTrue(counter.isZero());
	}

	@Test
	public void maximumOfZeroResetsAfterEveryIncrement() {
		RetryCounter counter = new RetryCounter();
		counter.increment();
		counter.resetIfMaximumReached();
		assertTrue(counter.isZero());
	}

	@Test
	public void negativeMaximumIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> RetryCounter.withMaximum(-1));
	}
}
