/*
 * Checks SafeInteger under contention and when the calling thread is already interrupted before an
 * increment.
 */
package com.vallator.concurrent.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SafeIntegerTest {

	@Test
	void concurrentIncrementsAndDecrementsAreNotLost() throws Exception {
		SafeInteger counter = new SafeInteger(5);
		List<Thread> threads = new ArrayList<>();
		// Even-numbered threads increment twice per loop and odd ones decrement once, so 5 + 2 ×
		// 40_000 − 2 × 20_000 gives 40_005.
		for(int t = 0; t < 4; t++) {
			boolean up = t % 2 == 0;
			threads.add(new Thread(() -> {
				for(int i = 0; i < 20_000; i++) {
					if(up) {
						counter.increment();
						counter.increment();
					} else {
						counter.decrement();
					}
				}
			}));
		}
		threads.forEach(Thread::start);
		for(Thread thread : threads) {
			thread.join();
		}
		assertEquals(5 + 2 * 40_000 - 2 * 20_000, counter.get());
	}

	@Test
	void anInterruptedIncrementLeavesTheValueAndTheLock() throws Exception {
		SafeInteger counter = new SafeInteger(1);
		// With the interrupt already set, increment is expected to throw a RuntimeException caused
		// by InterruptedException, leave the value at 1, and not keep the lock, since another
		// thread then raises it to 2.
		Thread.currentThread().interrupt();
		RuntimeException thrown = assertThrows(RuntimeException.class, counter::increment);
		assertTrue(thrown.getCause() instanceof InterruptedException);
		Thread other = new Thread(counter::increment);
		other.start();
		other.join();
		assertEquals(2, counter.get());
	}

}
