package com.vallator.concurrent.executor;

import com.vallator.concurrent.factory.CustomThreadFactory;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Abstract class for a concurrent, rolling list Batch Executor.  Eager in that it will early flush the batch when execution is caught up.
 *
 * @param <C>
 * The generic command class that will be processed.
 * @param <P>
 * The generic Batch class that, once enough C objects are recieved, will be consumed by the implemented abstract consumeBatchList method.
 */
public abstract class EagerBatchExecutor<C, P> extends RollingBatchExecutor<C, P> {

	/**
	 * Class constructor.
	 * 
	 * @param maxBatchSize
	 * The maxMimum size of any given batch list.
	 * @param corePoolSize
	 * The threadpool core pool size.
	 * @param maximumPoolSize
	 * The threadpool maximum pool size.
	 * @param keepAliveTime
	 * The threadpool keep alive time of a given thread before expiration.
	 * @param unit
	 * The TimeUnit value for the above keeplive time.
	 * @param workQueue
	 * The ArrayBlockingQueued size.
	 * @param customThreadFactory
	 * The CustomThreadFactory being used.
	 */
	public EagerBatchExecutor(int maxBatchSize, int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, int workQueue, CustomThreadFactory customThreadFactory) {
		super(maxBatchSize, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, customThreadFactory);
	}

	/**
	 * Class constructor.
	 * 
	 * @param maxBatchSize
	 * The maxMimum size of any given batch list.
	 * @param executor
	 * The ThreadPoolExecutor intended to be used by this batch executor.
	 */
	public EagerBatchExecutor(int maxBatchSize, ThreadPoolExecutor executor) {
		super(maxBatchSize, executor);
	}

	@Override
	protected final Boolean auxiliaryFlush(int listSize) {
		// Flushes a partial batch once no submitted task is still pending, so the batch is
		// consumed as soon as the pool has caught up. addAndRollList has already decremented the
		// count for this task, so 0 means it was the last one.
		return this.getConcurrentCount() == 0;
	}

	@Override
	protected final void internalPostShutdown() {
		// Only the postShutdown hook runs here; the await methods flush the final partial batch
		// before calling this.
		this.postShutdown();

	}

	@Override
	protected final void preExecute() {
		// Only the base hook runs, which is empty by default.
		super.preExecute();

	}

}
