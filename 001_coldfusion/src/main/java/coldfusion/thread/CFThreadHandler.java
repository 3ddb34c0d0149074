package coldfusion.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs cfthread tasks on a pool of as many threads as the server's edition allows; further tasks wait their turn. */
public class CFThreadHandler {
	private final ExecutorService executor;

	public CFThreadHandler(int threads) {
		executor = Executors.newFixedThreadPool(threads);
	}

	public void handleTask(Task task) {
		executor.execute(task);
	}
}
