import com.vallator.concurrent.executor.LazyBatchExecutor;
import com.vallator.concurrent.factory.CustomThreadFactory;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Executes each word given after the batch size, printing every batch of upper-cased words as it is consumed.
 * Run after a build with: java -cp target/classes example/BatchExample.java SIZE WORD...
 *
 */
public class BatchExample extends LazyBatchExecutor<String, String> {

	/**
	 * Class constructor.
	 * @param maxBatchSize The maximum size of any given batch list.
	 */
	public BatchExample(int maxBatchSize) {
		super(maxBatchSize, 2, 2, 0l, TimeUnit.SECONDS, 10, new CustomThreadFactory("example"));
	}

	@Override
	protected String processBeforeAdding(String command) {
		return command.toUpperCase();
	}

	@Override
	protected void consumeBatchList(ArrayList<String> batch) {
		System.out.println(Thread.currentThread().getName() + ": " + batch);
	}

	/**
	 * Executes the words, then shuts down so the last partial batch is printed too.
	 * @param args The batch size, then the words.
	 * @throws Exception Throws an exception if interrupted while waiting for the executor to terminate.
	 */
	public static void main(String[] args) throws Exception {
		BatchExample example = new BatchExample(Integer.parseInt(args[0]));
		for(int i = 1; i < args.length; i++) {
			example.execute(args[i]);
		}
		example.shutdownExecutor();
		example.awaitExecutorTermination();
	}

}
