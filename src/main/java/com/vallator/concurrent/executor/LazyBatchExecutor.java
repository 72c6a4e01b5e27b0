package com.vallator.concurrent.executor;

import com.vallator.concurrent.factory.CustomThreadFactory;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Abstract class for a concurrent, rolling list Batch Executor.
 *
 * @param <C>
 * The generic command class that will be processed.
 * @param <P>
 * The generic Batch class that, once enough C objects are recieved, will be consumed by the implemented abstract consumeBatchList method.
 */
public abstract class LazyBatchExecutor<C,P> extends RollingBatchExecutor<C,P>{

	/**
	 * Class constructor.
	 * 
	 * @param maxBatchSize The maxMimum size of any given batch list. 
	 * @param corePoolSize The threadpool core pool size.
	 * @param maximumPoolSize The threadpool maximum pool size.
	 * @param keepAliveTime The threadpool keep alive time of a given thread before expiration.
	 * @param unit The TimeUnit value for the above keeplive time.
	 * @param workQueue The ArrayBlockingQueued size.
	 * @param customThreadFactory The CustomThreadFactory used.
	 */
	public LazyBatchExecutor(int maxBatchSize, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			int workQueue, CustomThreadFactory customThreadFactory) {
		super(maxBatchSize, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, customThreadFactory);
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param maxBatchSize The maxMimum size of any given batch list. 
	 * @param executor The Executor intended to be used by this executor.
	 */
	public LazyBatchExecutor(int maxBatchSize, ThreadPoolExecutor executor){
		super(maxBatchSize, executor);
	}

	@Override
	protected final Boolean auxiliaryFlush(int listSize) {
		// Never rolls early. A batch is consumed only when it reaches maxBatchSize, or when flush
		// or an await method is called, so under light load a partial batch can wait indefinitely.
		return false;
	}

	@Override
	protected final void internalPostShutdown() {
		// Only the postShutdown hook runs; the await methods have already flushed the remaining
		// partial batch.
		this.postShutdown();
		
	}

	@Override
	protected final void preExecute() {
		super.preExecute();
		
	}

}
