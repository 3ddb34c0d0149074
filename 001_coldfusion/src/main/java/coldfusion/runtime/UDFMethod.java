package coldfusion.runtime;

import coldfusion.filter.FusionContext;

/**
 * A user-defined function. invoke runs it for the call the FusionContext describes (args, instance) and leaves
 * the result in returnValue; a component's function runs in its component's page context.
 */
public abstract class UDFMethod {
	protected String name;
	protected String pagePath;
	/** The scope "super" names while the function runs, or null. */
	protected TemplateProxy superScope;
	/** Whether the function is the body of a cfthread. */
	protected boolean iscfthread;

	public String getName() {
		return name;
	}

	public String getPagePath() {
		return pagePath;
	}

	public abstract Object runFunction(LocalScope local, Object instance, CFPage page, ArgumentCollection args) throws Throwable;

	public void invoke(FusionContext context) throws Throwable {
		NeoPageContext caller = context.pageContext;
		NeoPageContext pc = context.instance instanceof TemplateProxy ? ((TemplateProxy) context.instance).page.pageContext : caller;
		if (pc != caller)
			pc.initializeWith(caller);
		LocalScope local = pc.pushNewFunctionLocalScope();
		if (superScope != null)
			pc.pushSuperScope(superScope);
		String oldPagePath = context.getPagePath();
		context.setPagePath(pagePath);
		context.pageContext = pc;
		try {
			context.returnValue = runFunction(local, context.instance, pc.page, context.args);
		} finally {
			context.pageContext = caller;
			context.setPagePath(oldPagePath);
			if (superScope != null)
				pc.popSuperScope();
			pc.popFunctionLocalScope();
		}
	}

	/**
	 * Calls the function as a call in a page does: with these arguments, on this instance (null keeps the
	 * caller's), and gives its value; the caller's arguments and instance are back afterwards.
	 */
	public Object call(FusionContext context, Object instance, ArgumentCollection args) throws Throwable {
		ArgumentCollection callerArgs = context.args;
		Object callerInstance = context.instance;
		context.args = args;
		if (instance != null)
			context.instance = instance;
		context.returnValue = null;
		try {
			invoke(context);
			return context.returnValue;
		} finally {
			context.args = callerArgs;
			context.instance = callerInstance;
		}
	}
}
