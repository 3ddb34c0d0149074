package coldfusion.thread;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * One cfthread: runs the page's function that holds the tag's body on a thread of the thread handler. The body
 * runs on a page context of its own that shares the page's variables, in a context of the request whose attributes
 * scope holds the tag's attributes. The task registers in the request's context under its name. Joiners wait on
 * the task's monitor; it wakes them once, when it ends.
 */
public class Task implements Runnable, ThreadConstants {
	private final UDFMethod body;
	private final NeoPageContext pageContext;
	private final FusionContext context;
	private volatile int status = NOT_STARTED;
	private int priority;
	private boolean interrupted;
	/** The thread that runs the task, while it runs. */
	private Thread thread;

	public Task(NeoPageContext pc, Map args, String functionName, String threadName) {
		FusionContext owner = pc.getFusionContext();
		body = (UDFMethod) pc.getVariableScope().get(functionName);
		context = owner.newUserThreadContext(threadName);
		context.hiddenScope.put("ATTRIBUTES", args == null ? new Struct() : args);
		pageContext = new NeoPageContext(pc.getTopPageContext());
		pageContext.page = pc.page;
		pageContext.setVariableScope(pc.getVariableScope());
		pageContext.setFusionContext(context);
		pageContext.initializeOutput();
		context.pageContext = pageContext;
		owner.registerUserThread(threadName, this);
	}

	public void run() {
		synchronized (this) {
			thread = Thread.currentThread();
			if (interrupted)
				thread.interrupt();
			status = RUNNING;
		}
		thread.setPriority(priority == 0 ? Thread.NORM_PRIORITY : priority);
		FusionContext previous = FusionContext.setCurrent(context);
		int end = COMPLETED;
		try {
			body.runFunction(pageContext.setupThreadLocalScope(), context.instance, pageContext.page, new ArgumentCollection());
		} catch (Throwable t) {
			end = TERMINATED;
			CFLogs.APPLICATION_LOG.error(t);
		} finally {
			FusionContext.setCurrent(previous);
			thread.setPriority(Thread.NORM_PRIORITY);
			synchronized (this) {
				thread = null;
				Thread.interrupted();
				if (status != TERMINATED)
					status = end;
				notifyAll();
			}
		}
	}

	/** HIGH (7), NORMAL (5) or LOW (3), the Java thread priorities of those numbers; 0 for none given. */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** Marks the task interrupted and interrupts its thread if it runs, so that a sleep or a join in it ends. */
	public synchronized void interrupt() {
		interrupted = true;
		if (thread != null)
			thread.interrupt();
	}

	public synchronized boolean isInterrupted() {
		return interrupted;
	}

	/** Whether the task was interrupted; clears the mark, and the interruption of its thread when that is the caller. */
	public synchronized boolean interrupted() {
		boolean was = interrupted;
		interrupted = false;
		if (thread == Thread.currentThread())
			Thread.interrupted();
		return was;
	}
}
