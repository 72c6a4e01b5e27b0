package com.vallator.concurrent.factory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * A ThreadFactory that names each of its threads with a prefix and a running number.
 *
 */
public class CustomThreadFactory implements ThreadFactory {

	/**
	 * The prefix of every thread name.
	 */
	private final String prefix;
	/**
	 * The number of threads made so far.
	 */
	private final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * Class constructor.
	 * @param prefix The prefix of every thread name.
	 */
	public CustomThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// Numbered from 1, so the threads are named prefix-1, prefix-2, ...
		return new Thread(runnable, this.prefix + "-" + this.threadCount.incrementAndGet());
	}

}
