package com.vallator.concurrent.executor;

import com.vallator.concurrent.factory.CustomThreadFactory;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Abstract class for a concurrent, rolling array list Batch Executor.  This Executor rolls the list if either the timer expires or the max batch size has been reached.
 *
 * @param <C>
 * The generic command class that will be processed.
 * @param <P>
 * The generic Batch class that, once enough C objects are recieved, will be consumed by the implemented abstract consumeBatchList method.
 */
public abstract class TimedEagerBatchExecutor<C, P> extends RollingBatchExecutor<C, P> {

	/**
	 * Class constructor.
	 * 
	 * @param maxBatchSize The maxMimum size of any given batch list. 
	 * @param corePoolSize The threadpool core pool size.
	 * @param maximumPoolSize The threadpool maximum pool size.
	 * @param keepAliveTime The threadpool keep alive time of a given thread before expiration.
	 * @param unit The TimeUnit value for the above keeplive time.
	 * @param workQueue The ArrayBlockingQueued size.
	 * @param customThreadFactory The CustomThreadFactory being used.
	 * @param flushTime The flush interval time.  This tells the Executor how low to wait before flushing the batch.
	 */
	public TimedEagerBatchExecutor(int maxBatchSize, int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, int workQueue, CustomThreadFactory customThreadFactory, long flushTime) {
		super(maxBatchSize, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, customThreadFactory);
		
		this.flushTime = flushTime;
		this.nextFlushTime = -1l;
		this.flushThread = new FlushThread();
		// Started from the constructor, so flushes can run before a subclass constructor finishes.
		// The thread loops until internalPostShutdown stops it and inherits daemon status from the
		// constructing thread.
		this.flushThread.start();
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param maxBatchSize The maxMimum size of any given batch list. 
	 * @param executor The Executor intended to be used by this executor.
	 * @param flushTime The flush interval time.  This tells the Executor how low to wait before flushing the batch.
	 */
	public TimedEagerBatchExecutor(int maxBatchSize, ThreadPoolExecutor executor, long flushTime){
		super(maxBatchSize, executor);
		this.flushTime = flushTime;
		this.nextFlushTime = -1l;
		this.flushThread = new FlushThread();
		this.flushThread.start();
	}

	/**
	 * The flush time.
	 */
	private long flushTime;
	/**
	 * The next flush time.
	 */
	private volatile long nextFlushTime;

	@Override
	protected Boolean auxiliaryFlush(int listSize) {
		if(this.nextFlushTime == -1l) { //no flush is pending, so schedule the next one
			// With flushTime 500 and a first add at t=1000, the flush thread flushes at t=1500
			// unless the list reaches maxBatchSize first.
			this.nextFlushTime = System.currentTimeMillis() + this.flushTime;
		} else if(listSize >= this.maxBatchSize){
			// Cleared on a size roll so the next add starts a fresh interval.
			this.nextFlushTime = -1;
			return true;
		}
		
		return false;
	}

	@Override
	protected final void internalPostShutdown() {
		// Once the batch is shut down and its work flushed, no item can be added, so the flush
		// thread is stopped.
		if(this.isIsBatchShutdown()) {
			this.flushThread.interrupt();
		}
		this.postShutdown();

	}
	
	/**
	 * 
	 * The FlushThread.  This will check at regular intervals if a timed out flush is needed.
	 *
	 */
	private class FlushThread extends Thread {
		@Override
		public void run() {
			while(true) {
				try {
					if(nextFlushTime == -1l) {
						// No flush is pending, so sleep a full interval and check again.
						Thread.sleep(flushTime);
					} else if(nextFlushTime <= System.currentTimeMillis()){
						// Cleared before flushing so an add during the flush schedules a new
						// interval.
						nextFlushTime = -1l;
						flush();
					} else {
						// Sleeps only until the deadline; the deadline may be cleared, moved or passed
						// meanwhile, so the sleep is never negative, and it is rechecked on waking.
						Thread.sleep(Math.max(0l, nextFlushTime - System.currentTimeMillis()));
					}
					
				} catch (InterruptedException e) {
					// Interrupted by internalPostShutdown, so the thread stops.
					return;
				} catch (Exception e) {
					// Any exception, including one from consumeBatchList, is printed and the loop
					// continues.
					e.printStackTrace();
				}
			}
			
		}
	}
	
	private FlushThread flushThread;

}
