package com.vallator.concurrent.executor;

import com.vallator.concurrent.factory.CustomThreadFactory;
import com.vallator.concurrent.model.SafeInteger;
import com.vallator.concurrent.rejection.BackPressurePolicy;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Abstract class for a concurrent, rolling array list Batch Executor.
 *
 * @param <C>
 * The generic command class that will be processed.
 * @param <P>
 * The generic Batch class that, once enough C objects are recieved, will be consumed by the implemented abstract consumeBatchList method.
 */
public abstract class RollingBatchExecutor<C, P> {

	/**
	 * 
	 * A class for relaying the C command to this RollingBatchExecutor without having to expose the internal queue.
	 */
	final protected class BatchCommand implements Runnable, Cloneable {

		/**
		 * The C payload.
		 */
		protected C payload;

		/**
		 * Sets the payload.
		 * @param payload The C object to be set.
		 * @return Returns this, allowing for method chaining.
		 */
		public BatchCommand setPayload(C payload) {
			this.payload = payload;
			return this;
		}
		
		@Override
		public void run() {
			// This processes the command, returning the data needed for the P batches.
			P output;
			try {
				output = processBeforeAdding(payload);
			} catch (RuntimeException | Error ex) {
				// A failed command adds nothing either, so its count is decremented as for a null output.
				concurrentCount.decrement();
				throw ex;
			}
			
			// A null output adds nothing, so the count is decremented here instead of in
			// addAndRollList. Without this, awaitBatchTermination would never see zero.
			if(output != null) {
				// This adds the output to the batchList, returning it if and only if the batch list has been filled up and needs to be processed.
				ArrayList<P> batchList = addAndRollList(output);
				if(batchList != null) {
					// Runs on the pool thread outside the list lock, so consumes of different
					// batches can overlap.
					consumeBatchList(batchList);
				} 
			} else {
				// No data was output from this task
				concurrentCount.decrement();
			}
			
		}
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			// Shallow copy: each task gets its own payload field and shares the enclosing
			// executor.
			return super.clone();
		}

	}

	/**
	 * The max batch size.
	 */
	protected int maxBatchSize;
	/**
	 * The batch list.
	 */
	private ArrayList<P> batchList;
	/**
	 * The execution ThreadPoolExecutor.
	 */
	private final ThreadPoolExecutor executor;
	/**
	 * The BatchCommand used as a template for each task.
	 */
	private final BatchCommand baseCommand = new BatchCommand();
	/**
	 * A safe means to keep track of the concurrent task execution count.
	 */
	private final SafeInteger concurrentCount = new SafeInteger();
	/**
	 * Determines if the executor can be shutdown from within.
	 */
	final protected boolean executorOwner;
	/**
	 * Determines if a shutdownBatch call has been made.
	 */
	private volatile boolean isBatchShutdown = false;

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
	public RollingBatchExecutor(int maxBatchSize, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, int workQueue,
			CustomThreadFactory customThreadFactory) {
		
		// Once all maximumPoolSize threads are busy and the workQueue slots are full, tasks go to
		// BackPressurePolicy as rejected.
		this.executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit,
				new ArrayBlockingQueue<Runnable>(workQueue), customThreadFactory, new BackPressurePolicy());
		
		this.maxBatchSize = maxBatchSize;
		this.batchList = new ArrayList<P>(maxBatchSize);
		
		// Only this constructor sets ownership, so shutdownExecutor shuts down only pools this
		// class created.
		this.executorOwner = true;
	}
	
	/**
	 * Class constructor.
	 * 
	 * @param maxBatchSize The maxMimum size of any given batch list. 
	 * @param executor The Executor intended to be used by this executor.
	 */
	public RollingBatchExecutor(int maxBatchSize, ThreadPoolExecutor executor){
		this.executor = executor;
		
		this.maxBatchSize = maxBatchSize;
		this.batchList = new ArrayList<P>(maxBatchSize);
		
		// The caller keeps ownership. shutdownExecutor leaves this pool running, and
		// awaitExecutorTermination returns only after the caller shuts it down.
		this.executorOwner = false;
	}

	/**
	 * A function that consumes a filled P batch list.
	 * @param batch The batch list to be consumed.
	 */
	protected abstract void consumeBatchList(ArrayList<P> batch);

	/**
	 * Called before adding the result to the batch list.
	 * @param command The C command to be processed.
	 * @return Returns a P output to be added to the current batch list.
	 */
	protected abstract P processBeforeAdding( C command);
	
	/**
	 * An auxiliary flush method that takes in the current list size and rolls is the executor logic determines.
	 * @param listSize The current list size.
	 * @return Returns true if the list size has reached a target point, false otherwise.
	 */
	protected abstract Boolean auxiliaryFlush( int listSize);
	
	/**
	 * A post shutdown flush method.
	 */
	protected abstract void internalPostShutdown();
	
	/**
	 * A post shutdown method.
	 */
	protected void postShutdown() {}
	
	/**
	 * A pre-execute method for each task to run.
	 */
	protected void preExecute() {}
	
	/**
	 * Adds a new BatchCommand task to this executors command queue with the given payload object.
	 * @param payload The payload object that will be processed.
	 * @throws Exception Throws an exception if the Batch Executor itself is  shutdown.
	 */
	public final void execute(C payload) throws Exception {
		// Checked before the count is incremented, so a rejected call leaves the count unchanged.
		if(this.isBatchShutdown) {
			throw new Exception("Batch Executor is shutdown...");
		}
		// Counted before submission so awaitBatchTermination and the eager check already see a
		// task that is queued but not yet run.
		this.concurrentCount.increment();
		try {
			this.preExecute();
			// Each task is a fresh clone. Setting the payload on baseCommand itself would let
			// later calls overwrite a payload still waiting in the queue.
			this.executor.execute(((BatchCommand) this.baseCommand.clone()).setPayload(payload));
		} catch (CloneNotSupportedException ex) {
			// BatchCommand implements Cloneable, so this runs only if clone throws; it builds the
			// task directly.
			this.executor.execute(new BatchCommand().setPayload(payload));
		} catch (RuntimeException | Error ex) {
			// A task that the pool rejected, or that preExecute stopped, never runs, so it is uncounted here.
			this.concurrentCount.decrement();
			throw ex;
		}
	}

	/**
	 * Adds the input object to the current batch list, returning a list if and only if it has been filled and needs to be processed.
	 * @param payload The P payload to be added.
	 * @return Returns the batch list if full and needs to be processed, null otherwise.
	 */
	protected final synchronized ArrayList<P> addAndRollList(P payload) {
		this.batchList.add(payload);
		// Decremented before auxiliaryFlush, so the eager check already leaves out this task.
		this.concurrentCount.decrement();
		// auxiliaryFlush is evaluated first on every add, even at full size, because
		// TimedEagerBatchExecutor updates its timer inside it.
		if(this.auxiliaryFlush(this.batchList.size()) || this.batchList.size() >= this.maxBatchSize) {
			ArrayList<P> tempbatchList = this.batchList;
			// Swaps in a new list instead of clearing, so the returned list belongs to the caller
			// and can be consumed outside the lock.
			this.batchList = new ArrayList<P>(this.maxBatchSize);
			return tempbatchList;
		} else {
			return null;
		}
	}
	

	/**
	 * Flushes the current batch list.
	 * @return Returns an Integer representing the size of the list that was consumed.
	 */
	public final Integer flush() {
		ArrayList<P> tempbatchList = null;
		// Only the swap is locked; consumeBatchList runs outside so adding threads are not blocked
		// while a batch is consumed.
		synchronized(this) {
			if(this.batchList != null && !this.batchList.isEmpty()) {
				tempbatchList = this.batchList;
				this.batchList = new ArrayList<P>(this.maxBatchSize);
			}
		}
		if(tempbatchList != null) {
			// Runs on the calling thread, possibly alongside a consume on a pool thread.
			this.consumeBatchList(tempbatchList);
			return tempbatchList.size();
		}
		
		// An empty list is never passed to consumeBatchList.
		return 0;
	}
	
	/**
	 * Marks the Batch Executor as shutdown, so further execute calls are rejected.
	 */
	public final void shutdownBatch() {
		this.isBatchShutdown = true;
	}
	
	/**
	 * Shutdown call to this executor.
	 */
	public final void shutdownExecutor() {
		this.shutdownBatch();
		if( this.executorOwner) {
			this.executor.shutdown();
		}
	}
	
	/**
	 * Tries to finish all tasks in its command queue before finishing all post tasks.  Note: does not necessarily do this for executor passed in.
	 * @throws Exception Throws an exception if interrupted while waiting for the executor to terminate.
	 */
	public final void awaitExecutorTermination() throws Exception {
		// Long.MAX_VALUE days makes the wait unbounded. It returns only after the pool has been
		// shut down and drained, and then the leftover partial batch is flushed.
		this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		this.flush();
		this.internalPostShutdown();
	}
	
	/**
	 * Tries to finish all tasks in its batch list before finishing all post tasks.  Note: does not necessarily do this for executor passed in.
	 * @throws Exception Throws an exception if interrupted while waiting for running tasks to finish.
	 */
	public final void awaitBatchTermination() throws Exception {
		// Polls once a second until every submitted task has either added its output or returned
		// null; the pool itself keeps running.
		while(this.concurrentCount.get() != 0) {
			Thread.sleep(1000l);
		}
		this.flush(); 
		this.internalPostShutdown();
	}
	
	/**
	 * Sets the maxBatchSize.
	 * @param maxBatchSize The new max batch size to be set.
	 */
	public final void setMaxBatchSize(int maxBatchSize) {
		// Lists created after this call use the new capacity; the current list is rolled on its
		// next add once its size reaches the new value.
		this.maxBatchSize = maxBatchSize;
	}
	
	/**
	 * Gets the current maxBatchSize value.
	 * @return Returns an integer representing the max batch size that has been set.
	 */
	public final int getMaxBatchSize() {
		return this.maxBatchSize;
	}
	
	/**
	 * Gets the ThreadPoolExecutor being used by this executor.
	 * @return Returns the ThreadPoolExecutor being used by this executor.
	 */
	public final ThreadPoolExecutor getExecutor() {
		return this.executor;
	}
	
	/**
	 * Checks to see if the batch is shutdown
	 * @return Returns boolean representing if the batch is shutdown or not
	 */
	public boolean isIsBatchShutdown() {
		return isBatchShutdown;
	}
	
	/**
	 * Gets the current number of concurrently running objects.
	 * @return  Returns the current number of concurrently running objects.
	 */
	protected int getConcurrentCount() {
		return this.concurrentCount.get();
	}

}
