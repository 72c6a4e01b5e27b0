/*
 * Exercises LazyBatchExecutor, EagerBatchExecutor and TimedEagerBatchExecutor as a caller would,
 * through anonymous subclasses whose processing and consuming hooks delegate to a Recorder, so
 * each test can assert on the consumed batches, their sizes and the threads that consumed them.
 * Because consumption happens on pool threads, tests submit items with execute and then poll with
 * waitFor or waitForCompleted until the pool or the recorder reaches the expected state. Gated
 * executors with one thread and a work queue of one fill the pool on purpose, to check that
 * callers block and how interrupts and shutdown are rejected.
 */
package com.vallator.concurrent.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallator.concurrent.exception.BackPressureInterrupted;
import com.vallator.concurrent.factory.CustomThreadFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

/**
 * Drives the three executors as a caller does, through subclasses that record what they consume.
 */
class BatchExecutorTest {

	/**
	 * What a test's executor processes and consumes.
	 */
	static class Recorder {
		/** The processing step; the identity unless a test sets another. */
		volatile UnaryOperator<Integer> process = command -> command;
		/** Every consumed batch, in order. */
		final List<List<Integer>> batches = new CopyOnWriteArrayList<>();
		/** The name of the thread that consumed each batch. */
		final List<String> threads = new CopyOnWriteArrayList<>();
		/** Set once postShutdown has run. */
		volatile boolean postShutdown;

		/**
		 * Pool threads append here while the test thread reads, which is why both lists are
		 * CopyOnWriteArrayList.
		 */
		void consume(ArrayList<Integer> batch) {
			this.batches.add(batch);
			this.threads.add(Thread.currentThread().getName());
		}

		/**
		 * Flattens every batch and sorts by natural order, so tests compare contents regardless of
		 * which batch or thread took each item; batches [2, 3] and [0, 1] give [0, 1, 2, 3].
		 */
		List<Integer> sortedItems() {
			List<Integer> items = new ArrayList<>();
			this.batches.forEach(items::addAll);
			items.sort(null);
			return items;
		}

		/**
		 * Sizes in consumption order; 10 items with a maximum of 4 give [4, 4] while running and
		 * [4, 4, 2] after the final partial batch.
		 */
		List<Integer> batchSizes() {
			return this.batches.stream().map(List::size).toList();
		}
	}

	/**
	 * The thread count is passed as both pool sizes, and CustomThreadFactory names the threads
	 * lazy-1, lazy-2 and so on, which one test matches.
	 */
	static LazyBatchExecutor<Integer, Integer> lazy(Recorder recorder, int maxBatchSize, int threads, int workQueue) {
		return new LazyBatchExecutor<>(maxBatchSize, threads, threads, 10l, TimeUnit.SECONDS, workQueue,
				new CustomThreadFactory("lazy")) {
			protected Integer processBeforeAdding(Integer command) { return recorder.process.apply(command); }
			protected void consumeBatchList(ArrayList<Integer> batch) { recorder.consume(batch); }
			protected void postShutdown() { recorder.postShutdown = true; }
		};
	}

	/**
	 * Two threads and a workQueue argument of 100, against the 1 that gated passes to make the
	 * pool fill up.
	 */
	static LazyBatchExecutor<Integer, Integer> lazy(Recorder recorder, int maxBatchSize) {
		return lazy(recorder, maxBatchSize, 2, 100);
	}

	/**
	 * Executes the items 0 to count - 1.
	 */
	static void executeItems(RollingBatchExecutor<Integer, ?> executor, int count) throws Exception {
		for(int i = 0; i < count; i++) {
			executor.execute(i);
		}
	}

	/**
	 * Polls every 10 ms against a monotonic nanoTime deadline, failing the assertion after 10 s
	 * instead of hanging the build.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while(!condition.getAsBoolean()) {
			assertTrue(System.nanoTime() < deadline, "condition not met within 10 s");
			Thread.sleep(10);
		}
	}

	/**
	 * Tests pass the number of executed items, treating each execute call as one completed pool
	 * task; 10 items are waited for as 10 tasks.
	 */
	static void waitForCompleted(RollingBatchExecutor<?, ?> executor, int tasks) throws InterruptedException {
		waitFor(() -> executor.getExecutor().getCompletedTaskCount() == tasks);
	}

	/**
	 * With a maximum of 4, the 10 items roll two full batches while running; the last 2 stay
	 * pending until awaitBatchTermination consumes them and runs postShutdown.
	 */
	@Test
	void lazyRollsFullBatchesAndLeavesTheRestForAwait() throws Exception {
		Recorder recorder = new Recorder();
		LazyBatchExecutor<Integer, Integer> executor = lazy(recorder, 4);
		executeItems(executor, 10);
		waitForCompleted(executor, 10);
		assertEquals(List.of(4, 4), recorder.batchSizes());
		assertFalse(recorder.postShutdown);

		executor.awaitBatchTermination();
		assertEquals(List.of(4, 4, 2), recorder.batchSizes());
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), recorder.sortedItems());
		assertTrue(recorder.postShutdown);
		executor.shutdownExecutor();
	}

	/**
	 * A batch limit of 100 is never reached by one item, so consuming [7] shows the eager executor
	 * rolls a partial batch once the pool has nothing else to do.
	 */
	@Test
	void eagerRollsWhenThePoolHasCaughtUp() throws Exception {
		Recorder recorder = new Recorder();
		EagerBatchExecutor<Integer, Integer> executor = new EagerBatchExecutor<>(100, 2, 2, 10l, TimeUnit.SECONDS, 100,
				new CustomThreadFactory("eager")) {
			protected Integer processBeforeAdding(Integer command) { return command; }
			protected void consumeBatchList(ArrayList<Integer> batch) { recorder.consume(batch); }
		};
		executor.execute(7);
		waitFor(() -> !recorder.batches.isEmpty());
		assertEquals(List.of(List.of(7)), recorder.batches);
		executor.shutdownExecutor();
	}

	/**
	 * flushTime is the last constructor argument; the tests pass 2000 to see the timer fire and
	 * 600_000 so that it does not.
	 */
	static TimedEagerBatchExecutor<Integer, Integer> timed(Recorder recorder, int maxBatchSize, long flushTime) {
		return new TimedEagerBatchExecutor<>(maxBatchSize, 2, 2, 10l, TimeUnit.SECONDS, 100,
				new CustomThreadFactory("timed"), flushTime) {
			protected Integer processBeforeAdding(Integer command) { return command; }
			protected void consumeBatchList(ArrayList<Integer> batch) { recorder.consume(batch); }
		};
	}

	@Test
	void timedEagerRollsOnTheTimerAndOnSize() throws Exception {
		Recorder onTimer = new Recorder();
		// Three items never fill a batch of 100, so only the timer can roll them, and it does so
		// on a thread not named by the pool's factory.
		TimedEagerBatchExecutor<Integer, Integer> timer = timed(onTimer, 100, 2000l);
		executeItems(timer, 3);
		waitFor(() -> !onTimer.batches.isEmpty());
		assertEquals(List.of(3), onTimer.batchSizes());
		assertFalse(onTimer.threads.get(0).startsWith("timed-"), "consumed by the flush thread");
		timer.shutdownExecutor();

		// A timer too long to fire during the test: only the size can roll these.
		Recorder onSize = new Recorder();
		// The snapshot is taken just before construction so the filter finds only the flush thread
		// this constructor started; orElseThrow fails the test if none exists yet.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		TimedEagerBatchExecutor<Integer, Integer> size = timed(onSize, 2, 600_000l);
		Thread flushThread = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> !before.contains(thread) && thread.getClass().getName().endsWith("$FlushThread"))
				.findFirst().orElseThrow();
		size.execute(1);
		size.execute(2);
		waitFor(() -> !onSize.batches.isEmpty());
		assertEquals(List.of(1, 2), onSize.sortedItems());
		// Two items fill the batch of 2, so a pool thread rolls and consumes it without waiting
		// for the timer.
		assertTrue(onSize.threads.get(0).startsWith("timed-"), "consumed by the pool thread that rolled it");
		size.shutdownExecutor();
		size.awaitExecutorTermination();
		// Once the work is finished, the flush thread stops.
		waitFor(() -> !flushThread.isAlive());
	}

	/**
	 * flush returns how many items it consumed: 3 for the pending partial batch, then 0, and the
	 * recorder shows that the empty second flush consumed no batch.
	 */
	@Test
	void flushConsumesThePartialBatchAndSkipsAnEmptyOne() throws Exception {
		Recorder recorder = new Recorder();
		LazyBatchExecutor<Integer, Integer> executor = lazy(recorder, 100);
		executeItems(executor, 3);
		waitForCompleted(executor, 3);
		assertEquals(3, executor.flush());
		assertEquals(0, executor.flush());
		assertEquals(List.of(3), recorder.batchSizes());
		executor.shutdownExecutor();
	}

	@Test
	void droppedAndFailedItemsStayOutOfBatchesAndAwaitStillReturns() throws Exception {
		Recorder recorder = new Recorder();
		// Item 5 throws, odd items map to null and even ones pass, so 0 to 5 give 0, null, 2,
		// null, 4, failure; only 0, 2 and 4 must reach a batch.
		recorder.process = command -> {
			if(command == 5) {
				throw new IllegalStateException("item 5 fails");
			}
			return command % 2 == 0 ? command : null;
		};
		LazyBatchExecutor<Integer, Integer> executor = lazy(recorder, 100);
		executeItems(executor, 6);
		// assertTimeoutPreemptively runs the wait on another thread and fails after 20 s, so a
		// count left raised by the failure or the nulls fails rather than hangs.
		assertTimeoutPreemptively(Duration.ofSeconds(20), executor::awaitBatchTermination);
		assertEquals(List.of(0, 2, 4), recorder.sortedItems());
		executor.shutdownExecutor();
	}

	@Test
	void shutdownRejectsExecuteAndAwaitExecutorTerminationFinishesTheBatch() throws Exception {
		Recorder recorder = new Recorder();
		LazyBatchExecutor<Integer, Integer> executor = lazy(recorder, 100);
		executor.execute(1);
		executor.execute(2);
		// After shutdownBatch, execute is expected to throw with this exact message while the two
		// accepted items still complete.
		executor.shutdownBatch();
		Exception rejected = assertThrows(Exception.class, () -> executor.execute(3));
		assertEquals("Batch Executor is shutdown...", rejected.getMessage());
		waitForCompleted(executor, 2);
		// The rejected call is not counted, so awaitBatchTermination would not wait for it.
		assertEquals(0, executor.getConcurrentCount());

		// shutdownExecutor shuts the underlying pool, and awaitExecutorTermination then consumes
		// the pending [1, 2] as one batch and runs postShutdown.
		executor.shutdownExecutor();
		assertTrue(executor.getExecutor().isShutdown());
		assertTimeoutPreemptively(Duration.ofSeconds(20), executor::awaitExecutorTermination);
		assertEquals(List.of(2), recorder.batchSizes());
		assertEquals(List.of(1, 2), recorder.sortedItems());
		assertTrue(recorder.postShutdown);
	}

	@Test
	void aCallersPoolRunsTheItemsAndIsLeftRunning() throws Exception {
		// One thread named callers-pool over an unbounded queue, so the recorded thread name
		// proves the executor ran items on this pool.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 10l, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
				runnable -> new Thread(runnable, "callers-pool"));
		Recorder recorder = new Recorder();
		LazyBatchExecutor<Integer, Integer> executor = new LazyBatchExecutor<>(2, pool) {
			protected Integer processBeforeAdding(Integer command) { return command; }
			protected void consumeBatchList(ArrayList<Integer> batch) { recorder.consume(batch); }
		};
		executor.execute(1);
		executor.execute(2);
		waitFor(() -> !recorder.batches.isEmpty());
		assertEquals(List.of("callers-pool"), recorder.threads);
		// The executor is expected to leave a pool it was given running, so the test shuts the
		// pool down itself.
		executor.shutdownExecutor();
		assertFalse(pool.isShutdown());
		pool.shutdown();
	}

	/**
	 * An executor with one thread and a work queue of one, whose items wait for the gate to open.
	 */
	static LazyBatchExecutor<Integer, Integer> gated(Recorder recorder, CountDownLatch gate) {
		// Each item blocks in processing until the gate opens; the InterruptedException is wrapped
		// because UnaryOperator cannot throw checked exceptions.
		recorder.process = command -> {
			try {
				gate.await();
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
			return command;
		};
		// Batch size 2, one thread and a work queue of one: a single running item and a single
		// queued item fill the pool.
		return lazy(recorder, 2, 1, 1);
	}

	/**
	 * Starts a caller that executes the items 0 to count - 1, counting each call that returned and keeping what it threw.
	 */
	static Thread startCaller(RollingBatchExecutor<Integer, ?> executor, int count, AtomicInteger executed,
			AtomicReference<Throwable> thrown) {
		// Runs on its own thread so the test can watch it block, and catches Throwable so whatever
		// execute threw is handed back through the reference.
		Thread caller = new Thread(() -> {
			try {
				for(int i = 0; i < count; i++) {
					executor.execute(i);
					executed.incrementAndGet();
				}
			} catch (Throwable ex) {
				thrown.set(ex);
			}
		});
		caller.start();
		return caller;
	}

	@Test
	void aFullPoolMakesTheCallerWait() throws Exception {
		Recorder recorder = new Recorder();
		CountDownLatch gate = new CountDownLatch(1);
		LazyBatchExecutor<Integer, Integer> executor = gated(recorder, gate);
		AtomicInteger executed = new AtomicInteger();
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Thread caller = startCaller(executor, 6, executed, thrown);
		// One item runs and one is queued; the third waits for room.
		waitFor(() -> executed.get() == 2 && caller.getState() == Thread.State.WAITING);
		// Opening the gate drains the pool, letting the blocked call and the remaining ones
		// return.
		gate.countDown();
		caller.join(10_000);
		assertEquals(null, thrown.get());
		assertEquals(6, executed.get());
		assertTimeoutPreemptively(Duration.ofSeconds(20), executor::awaitBatchTermination);
		assertEquals(List.of(0, 1, 2, 3, 4, 5), recorder.sortedItems());
		executor.shutdownExecutor();
	}

	@Test
	void anInterruptedWaitAndAShutDownPoolAreRejected() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		LazyBatchExecutor<Integer, Integer> executor = gated(new Recorder(), gate);
		AtomicInteger executed = new AtomicInteger();
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		Thread caller = startCaller(executor, 3, executed, thrown);
		waitFor(() -> executed.get() == 2 && caller.getState() == Thread.State.WAITING);
		// Interrupting the blocked caller is expected to end execute with BackPressureInterrupted
		// whose cause is the InterruptedException.
		caller.interrupt();
		caller.join(10_000);
		assertInstanceOf(BackPressureInterrupted.class, thrown.get());
		assertInstanceOf(InterruptedException.class, thrown.get().getCause());
		// Releases the two held items so that the pool can drain before it is shut down.
		gate.countDown();

		// Shutting the pool directly, not through the batch executor, makes execute fail with
		// RejectedExecutionException from the pool side.
		executor.getExecutor().shutdown();
		assertThrows(RejectedExecutionException.class, () -> executor.execute(9));
		// Neither rejected item is left pending.
		assertTimeoutPreemptively(Duration.ofSeconds(20), executor::awaitBatchTermination);
	}

	@Test
	void poolThreadsComeFromTheCustomThreadFactory() throws Exception {
		Recorder recorder = new Recorder();
		LazyBatchExecutor<Integer, Integer> executor = lazy(recorder, 1);
		executor.execute(1);
		waitFor(() -> !recorder.threads.isEmpty());
		assertTrue(recorder.threads.get(0).matches("lazy-\\d+"), recorder.threads.get(0));
		executor.shutdownExecutor();
	}

	@Test
	void setMaxBatchSizeChangesTheSizeOfLaterBatches() throws Exception {
		Recorder recorder = new Recorder();
		LazyBatchExecutor<Integer, Integer> executor = lazy(recorder, 4);
		// Set before any item arrives, so 4 items roll as two batches of 2 instead of one of 4.
		executor.setMaxBatchSize(2);
		executeItems(executor, 4);
		waitForCompleted(executor, 4);
		assertEquals(List.of(2, 2), recorder.batchSizes());
		executor.shutdownExecutor();
	}

}
