package coldfusion.thread;

/** The states of a cfthread's task, as getStatus() gives them. */
public interface ThreadConstants {
	int NOT_STARTED = 0;
	int RUNNING = 1;
	/** Waiting in a join for other threads to end. */
	int WAITING = 2;
	/** Ended by an interruption or an error. */
	int TERMINATED = 3;
	int COMPLETED = 4;
}
