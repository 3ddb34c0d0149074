/*
 * Implements the cfthread tag and its matching script functions for starting, joining, sleeping in
 * and interrupting named user threads of a request. Setters fill the fields, and doStartTag checks
 * them per action and performs join, sleep and interrupt at once. A run returns
 * EVAL_BODY_BUFFERED, and doEndTag wraps the generated body function, args and priority in a Task
 * for the server edition's CFThreadHandler. Lookups go through the current FusionContext, which
 * maps upper-cased names to Task objects, and join waits on the Task's monitor.
 */
package coldfusion.tagext.lang;

import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.AdvancedCFException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.thread.CFThreadHandler;
import coldfusion.thread.Task;
import coldfusion.thread.ThreadConstants;
import coldfusion.util.CaseInsensitiveMap;

import jakarta.servlet.jsp.JspException;

import java.security.Permission;
import java.util.Map;

public class ThreadTag extends GenericTag implements FunctionGeneratorTag,
		ThreadConstants {
	public static final String IS_INTERRUPTED = "isInterrupted";
	private String name;
	private String action = RUN;
	/**
	 * Zero here, as in timeout and priority, means the attribute was not given;
	 * validateTagAttributes relies on this to reject attributes that do not belong to the chosen
	 * action.
	 */
	private long duration;
	private long timeout;
	private int priority;
	private String priorityStr;
	private String functName;
	private Map args;
	public static final String RUN = "run";
	public static final String JOIN = "join";
	public static final String SLEEP = "sleep";
	public static final String TERMINATE = "terminate";
	public static final String INTERRUPT = "interrupt";

	/**
	 * Upper-casing matches getTask and threadJoin, so lookups ignore case: ' t1 ' becomes 'T1',
	 * and an all-blank name is rejected.
	 */
	public void setName(String name) {
		name = name.trim().toUpperCase();
		if (name.length() == 0)
			throw new InvalidThreadNameException();
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action.trim();
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getPriority() {
		return priorityStr;
	}

	/**
	 * The trimmed text is kept for getPriority and mapped case-insensitively: HIGH to 7, NORMAL to
	 * 5, LOW to 3; anything else, including an empty string, throws InvalidPriorityException.
	 */
	public void setPriority(String priorityStr) {
		priorityStr = priorityStr.trim();
		this.priorityStr = priorityStr;
		if (priorityStr.equalsIgnoreCase("HIGH"))
			priority = 7;
		else if (priorityStr.equalsIgnoreCase("NORMAL"))
			priority = 5;
		else if (priorityStr.equalsIgnoreCase("LOW"))
			priority = 3;
		else
			throw new InvalidPriorityException(priorityStr);
	}

	@Override
	public void setFunctionName(String functName) {
		this.functName = functName;
	}

	public void setAttributecollection(Map a) {
		setAttributeCollection(a);
	}

	/**
	 * A CaseInsensitiveMap is duplicated so the thread gets its own copy of the arguments; any
	 * other Map is kept by reference, and non-map values are rejected.
	 */
	public void setAttributeCollection(Object a) {
		if (a instanceof CaseInsensitiveMap) {
			try {
				args = ((CaseInsensitiveMap) a).duplicate();
			} catch (IllegalAccessException exc) {
				args = (Map) a; // Just a fallback, by-reference
			}
		} else if (a instanceof Map)
            args = (Map) a;
		else
			throw new InvalidAttributeCollectionException();

	}

	protected Permission getPermission() {
		return tp;
	}

	/**
	 * getTask rejects blank or comma-separated names, and an unknown name throws rather than
	 * returning false.
	 */
	public static boolean isInterrupted(String threadName) {
		Task task = getTask(threadName);

		if (task == null)
			throw new ThreadNotFoundException(threadName, IS_INTERRUPTED);

		return task.isInterrupted();
	}

	/*
	 * Exposing support of checking the current thread status
	 * from within the thread block.
	 */
	public static boolean interrupted() {
		// With no request context there is no thread to ask about, so false is returned; in a
		// request but outside a cfthread body the name is null and InvalidCFThreadException
		// follows.
		FusionContext fContext = FusionContext.getCurrent();
		if(fContext == null)
			return false;

		String threadName = fContext.getCurrentUserThreadName();
		Task task = threadName == null ? null : fContext.getUserThreadTask(threadName);

		if(task == null )
			throw new InvalidCFThreadException();

		return task.interrupted();
	}

	private static Task getTask(String threadName) {
		return getTask(threadName, FusionContext.getCurrent());
	}

	/**
	 * A comma would denote a list of threads, which only join accepts, so it is refused here; a
	 * null name yields null so each caller picks its own exception.
	 */
	private static Task getTask(String threadName, FusionContext fusionContext) {
		if (threadName == null)
			return null;

		threadName = threadName.trim().toUpperCase();

		if (threadName.length() == 0 || threadName.indexOf(',') != -1)
			throw new InvalidThreadNameException(threadName);

		return fusionContext.getUserThreadTask(threadName);
	}

	@Override
	public int doStartTag() throws JspException {
		// Attributes are checked before any action runs, so a sleep given a timeout fails without
		// sleeping.
		super.onTagStart();
		validateTagAttributes();

		// Outside a thread, threadTask is null and only the sleep happens. Inside one, an
		// interruption marks the task TERMINATED before the CF exception is raised.
		if (action.equalsIgnoreCase(SLEEP)) {
			String threadName = fContext.getCurrentUserThreadName();
			Task threadTask = threadName == null ? null : fContext.getUserThreadTask(threadName);

			try {
				Thread.sleep(duration);
			} catch (InterruptedException exc) {

				if (threadTask != null)
					threadTask.setStatus(TERMINATED);
				throw new ThreadInterruptedException();
			}

			return SKIP_BODY;
		}

		else
			if (action.equalsIgnoreCase(TERMINATE)) {
				throw new MethodUnsupportedException("threadTerminate");
			} else
				if (action.equalsIgnoreCase(INTERRUPT)) {
					interruptThread(name, fContext);

					return SKIP_BODY;
				}

				else if (action.equalsIgnoreCase(JOIN)) {
					joinAction(fContext, name, timeout);
					return SKIP_BODY;
				} else if (action.equalsIgnoreCase(RUN)) {
					// A run names exactly one thread, unlike join, which takes a comma list.
					if (name.indexOf(',') != -1)
						throw new InvalidThreadNameException(name);

					// Names must be unique within the request, so a second run of 'T1' fails while
					// the first task is still registered.
					Task oldTask = fContext.getUserThreadTask(name);
					if (oldTask != null)
						throw new DuplicateThreadNameException(name);

					String currUserThreadName = fContext.getCurrentUserThreadName();
					if (currUserThreadName != null)
						throw new ChildThreadNotAllowedException(name);
				}

		// Reached by run, and by any unrecognised action, which doEndTag then ignores.
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * The listed threads are joined in turn under one shared timeout budget. With timeout 1000 and
	 * 'A,B', if A ends after 300 ms, B gets 700 ms; once the budget is zero or below, the
	 * remaining names are skipped. Timeout 0 waits on each without limit, a negative timeout joins
	 * nothing, and a null name selects every cfthread except the caller.
	 */
	private static void joinAction(FusionContext fusionContext, String threadName, long timeout) {
		String[] names = threadName == null ? getThreadNamesToJoinWith(fusionContext) : threadName.split(",");

		long threadTimeout = timeout;

		for (int i = 0; i < names.length; ++i) {
			String name = names[i].trim();

			if (name.length() > 0) {
				long t1 = System.currentTimeMillis();

				if (threadTimeout > 0)
					joinWith(fusionContext, name, threadTimeout);

				else if (timeout == 0)
					joinWith(fusionContext, name, 0);

				// Elapsed time is charged even when the join returned at once because the target
				// had already ended.
				if (timeout != 0)
					threadTimeout -= (System.currentTimeMillis() - t1);
			}
		}
	}

	/**
	 * Returns every cfthread name, leaving out the caller's own when called from inside a thread,
	 * so it never joins itself.
	 */
	private static String[] getThreadNamesToJoinWith(FusionContext fusionContext) {
		String currThreadName = fusionContext.getCurrentUserThreadName();

		String[] cfthreadNames = fusionContext.getAllCFthreadNames();

		if(cfthreadNames.length == 0 || currThreadName == null)
			return cfthreadNames;

		String [] names = new String[cfthreadNames.length -1];

		int i = 0;

		for (int j = 0; j < cfthreadNames.length; j++) {
			String cfthreadName = cfthreadNames[j];
			if(cfthreadName.equals(currThreadName))
				continue;
			names[i++] = cfthreadName;
		}


		return names;
	}

	/**
	 * Each action allows only its own attributes: run rejects duration and timeout; join rejects
	 * attributecollection, priority and duration; sleep allows only duration; terminate allows
	 * only name. Interrupt is not checked here.
	 */
	private void validateTagAttributes() {
		if (action.equalsIgnoreCase(RUN)) {
			if (duration != 0 || timeout != 0) {
				throw new InvalidRunActionAttributeException();
			}
		} else if (action.equalsIgnoreCase(JOIN)) {
			if (!(args == null && priority == 0 && duration == 0)) {
				throw new InvalidJoinActionAttributeException();
			}
		} else if (action.equalsIgnoreCase(SLEEP)) {
			if (!(args == null && name == null && priority == 0 && timeout == 0)) {
				throw new InvalidSleepActionAttributeException();
			}
		} else if (action.equalsIgnoreCase(TERMINATE)) {
			if (!(args == null && duration == 0 && priority == 0 && timeout == 0)) {
				throw new InvalidTerminateActionAttributeException();
			}
		}
	}

	/**
	 * wait() needs the task's monitor, so the status is checked under the same lock. TERMINATED
	 * and COMPLETED return at once. While blocked, the caller's own task shows WAITING. It is set
	 * back to RUNNING after the wait.
	 */
	private static void joinWith(FusionContext fusionContext, String threadName, long timeout) {
		// The target must exist in the request and must not be the caller's own thread.
		Task threadTask = fusionContext.getUserThreadTask(threadName);

		if (threadTask == null)
			throw new ThreadNotFoundException(threadName, JOIN);

		String currUserThreadName = fusionContext.getCurrentUserThreadName();

		if (threadName.equals(currUserThreadName))
			throw new SelfJoinException();

		// Null when the join comes from the page rather than from a cfthread body; in that case no
		// status is updated.
		Task currentThreadTask = currUserThreadName != null ? fusionContext.getUserThreadTask(currUserThreadName) : null;

		synchronized (threadTask) {
			// nothing to wait for once the thread has ended
			if (threadTask.getStatus() == TERMINATED || threadTask.getStatus() == COMPLETED) {
				return;
			}

			try {
				if (currentThreadTask != null)
					currentThreadTask.setStatus(WAITING);

				// wait(0) blocks until the task's monitor is notified, while a positive timeout
				// caps the wait in milliseconds.
				if (timeout >= 0)
					threadTask.wait(timeout);

				if (currentThreadTask != null)
					currentThreadTask.setStatus(RUNNING);

			} catch (InterruptedException exc) {

				if (currentThreadTask != null)
					currentThreadTask.setStatus(TERMINATED);

				throw new ThreadInterruptedException();
			}
		}

	}

	/**
	 * Interrupts the calling cfthread itself. With no request context it does nothing, and outside
	 * a cfthread body getTask returns null, so InvalidCFThreadException is thrown.
	 */
	public static void interruptThread() {
		FusionContext fContext = FusionContext.getCurrent();
		if(fContext != null ) {

			String threadName = fContext.getCurrentUserThreadName();

			Task threadTask = getTask(threadName);
			if (threadTask == null)
				throw new InvalidCFThreadException();

		    threadTask.interrupt();
		}
	}

	private static void interruptThread(String threadName, FusionContext context) {
		Task threadTask = getTask(threadName, context);

		if (threadTask == null)
			throw new ThreadNotFoundException(threadName, INTERRUPT);

		threadTask.interrupt();

	}

	public static void interruptThread(String threadName) {
		interruptThread(threadName, FusionContext.getCurrent());
	}

	/**
	 * Script form of join: a null or blank name means that getThreadNamesToJoinWith picks the
	 * targets.
	 */
	public static void threadJoin(String threadName, long timeout) {
		if (threadName != null) {
			threadName = threadName.trim().toUpperCase();
			if (threadName.length() == 0)
				threadName = null;
		}

		FusionContext fusionContext = FusionContext.getCurrent();
		joinAction(fusionContext, threadName, timeout);
	}

	public int doEndTag() throws JspException {
		if (action.equalsIgnoreCase(RUN)) {
			// The thread runs the function generated from the tag body, named through
			// setFunctionName, with the attribute collection as its arguments.
			Task task = new Task((NeoPageContext) pageContext, args, functName, name);
			task.setPriority(priority);
			CFThreadHandler cfThreadHandler = FeatureRouter.getInstance().getServerEdition().getCFThreadHandler();
			cfThreadHandler.handleTask(task);
		}

		super.onTagEnd();
		return EVAL_PAGE;
	}

	/**
	 * Every field goes back to its default, so a reused handler is validated only on the
	 * attributes of its next use.
	 */
	public void release() {
		this.name = null;
		this.action = RUN;
		this.duration = 0;
		this.timeout = 0;
		this.priority = 0;
		this.priorityStr = null;
		this.functName = null;
		this.args = null;
		super.release();
	}

	public static class ThreadInterruptedException extends AdvancedCFException{
		private static final long serialVersionUID = 1L;

		public String getType() {
			return "com.adobe.coldfusion.ThreadInterruptedException";
		}
	}

	public static class InvalidAttributeCollectionException extends
			ApplicationException {
	}

	public static class DuplicateThreadNameException extends ApplicationException {
		public String name;

		public DuplicateThreadNameException(String name) {
			this.name = name;
		}
	}

	public static class InvalidPriorityException extends ApplicationException {
		public String priority;

		public InvalidPriorityException(String priority) {
			this.priority = priority;
		}
	}

	public static class InvalidCFThreadException extends ApplicationException {
	}

	public static class ThreadNotFoundException extends ApplicationException {
		public String thread;
		public String action;

		public ThreadNotFoundException(String threadName, String actionName) {
			this.thread = threadName;
			this.action = actionName;
		}
	}

	public static class SelfJoinException extends ApplicationException {
	}

	public static class SelfTerminationException extends ApplicationException {
	}

	public static class InvalidRunActionAttributeException extends
			ApplicationException {
	}

	public static class InvalidJoinActionAttributeException extends
			ApplicationException {
	}

	public static class InvalidSleepActionAttributeException extends
			ApplicationException {
	}

	public static class InvalidTerminateActionAttributeException extends
			ApplicationException {
	}

	public static class MethodUnsupportedException extends
		ApplicationException {
		public String method;

		public MethodUnsupportedException(String method) {
			this.method = method;
		}
	}

	public static class ChildThreadNotAllowedException extends
			ApplicationException {
		public String thread;

		public ChildThreadNotAllowedException(String thread) {
			this.thread = thread;
		}
	}

	public static class InvalidThreadNameException extends ApplicationException {
		public String thread;

		public InvalidThreadNameException() {
		}

		public InvalidThreadNameException(String thread) {
			this.thread = thread;
		}

		/**
		 * An exception built without a thread name, as setName throws for a blank name, uses the
		 * detailEmptyName message.
		 */
		public String getDetail() {
			if (thread == null)
				return getString(this, "detailEmptyName", locale);
			return super.getDetail();
		}
	}

	private static final GenericTagPermission tp = new GenericTagPermission(
			"cfthread");
}
