package com.vallator.concurrent.rejection;

import com.vallator.concurrent.exception.BackPressureInterrupted;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 
 * A RejectedExecutionHandler that pushes back on the submitting thread, making it wait until the work queue has room.
 *
 */
public class BackPressurePolicy implements RejectedExecutionHandler {

	/**
	 * Class constructor.
	 */
	public BackPressurePolicy() {}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		// A pool that is shut down would never run a queued task.
		if(executor.isShutdown()) {
			throw new RejectedExecutionException("Executor is shutdown...");
		}
		try {
			// Blocks the submitting thread until a worker takes a task from the queue.
			executor.getQueue().put(r);
		} catch (InterruptedException ex) {
			throw new BackPressureInterrupted("Interrupted while waiting for the work queue", ex);
		}
	}

}
