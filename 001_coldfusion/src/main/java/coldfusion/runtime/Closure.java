/*
 * Runs a closure body against the page state that was current when the closure was created. The
 * constructor captures the creator's variable scope and active function local scope and builds a
 * dummy page on the creator's page. invoke pushes a local scope and any super scope, then points
 * the FusionContext's page path and page context at the closure and calls runFunction. In a
 * finally block, restoreFusionContext pops those scopes and puts the caller's path and page
 * context back. Parallel calls run on the thread's own page context with a per-call clone of the
 * dummy page. Other calls reuse the captured page context, re-initialised from the caller's.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.util.RequestMonitorData;

import java.util.Iterator;

/**
 * This class holds the static anonymous UDF method.
 */
public abstract class Closure extends UDFMethod {

    /**
     * Marker that isAnonymousClosure looks for at the start of the function name.
     */
    private final String ANONYMOUS_CLOSURE_PREFIX = "_CF_ANONYMOUSCLOSURE_";
    protected LocalScope functionScope;
    protected VariableScope varScope;
    protected NeoPageContext pageContext;
    protected CFPage invokePage;

    /**
     * Must run while FusionContext.getCurrent() holds a page context, because every captured field
     * is read from it here.
     */
    public Closure() {
        FusionContext fusionContext = FusionContext.getCurrent();
        NeoPageContext npg = fusionContext.pageContext;
        varScope = npg.getVariableScope();
        // Creating dummy page object
        invokePage = new CFClosureDummyComponent(npg.page);
        // initialize pageContext
        invokePage.initialize(npg.getTopPageContext(), null);
        pageContext = invokePage.pageContext;
        // taking active function local scope
        functionScope = npg.getActiveFunctionLocalScope();
        // if varable scope exists then populate in dummy page object
        if (varScope != null) {
            // Gives the closure body the variables scope of the page that created it, not that of
            // the page that calls it.
            pageContext.setVariableScope(varScope);
        }
    }


    public boolean isAnonymousClosure() {
        return getName().startsWith(ANONYMOUS_CLOSURE_PREFIX);
    }

    @Override
    public void invoke(FusionContext context) throws Throwable {
        // A parallel call already carries its own page context, so the shared captured pageContext
        // is left untouched on this path.
        if (context.isParallelCall()) {
            NeoPageContext threadLocalPageContext = context.pageContext;
            // set fusionContext
            threadLocalPageContext.setFusionContext(context);
            // push super scope
            if (superScope != null) {
                threadLocalPageContext.pushSuperScope(superScope);
            }

            String oldPagePath = context.getPagePath();
            context.setPagePath(getPagePath());
            NeoPageContext oldPageContext = context.pageContext;
            context.pageContext = threadLocalPageContext;
            // push new function local scope
            LocalScope localScope;
            CFPage parentPageClone = null;
            if (functionScope != null) {
                // When the closure was created inside a function, the new local scope is built on
                // that function's captured local scope.
                localScope = new ClosureLocalScope(functionScope);
                threadLocalPageContext.pushNewFunctionLocalScope(localScope);
            } else {
                localScope = threadLocalPageContext.pushNewFunctionLocalScope();
            }

            try {
                ArgumentCollection args = context.args;
                // clone parent page
                parentPageClone = (CFPage) invokePage._clone();
                parentPageClone.pageContext = threadLocalPageContext;
                // make a call of static method
                context.returnValue = runFunction(localScope, context.instance, parentPageClone, args);
            } finally {
                // The finally block pops the scopes pushed above even when runFunction throws.
                // Without it, the thread's page context would keep the closure's local scope and
                // super scope.
                restoreFusionContext(context, oldPagePath, oldPageContext);
                // release the tags of the cloned page explicitly
                if (parentPageClone != null)
                    parentPageClone.releaseTags(true);
            }
        } else {
            // A non-parallel call reuses the single captured pageContext, refreshed from the
            // caller's page context before any scope is pushed.
            pageContext.initializeWith(context.pageContext);

            LocalScope localScope;
            if (iscfthread) {
                // In a cfthread body, the local scope comes from setupThreadLocalScope instead of
                // a fresh push.
                localScope = pageContext.setupThreadLocalScope();
            } else if (functionScope != null) {
                localScope = new ClosureLocalScope(functionScope);
                pageContext.pushNewFunctionLocalScope(localScope);
            } else {
                localScope = pageContext.pushNewFunctionLocalScope();
            }
            // set fusionContext
            pageContext.setFusionContext(context);
            // push super scope
            if (superScope != null) {
                pageContext.pushSuperScope(superScope);
            }

            String oldPagePath = context.getPagePath();
            context.setPagePath(getPagePath());
            NeoPageContext oldPageContext = context.pageContext;
            // The swap must happen before the finally block runs, because restoreFusionContext
            // pops scopes from context.pageContext before restoring the old one.
            context.pageContext = pageContext;


            boolean releaseTags = false;
            try {
                ArgumentCollection args = context.args;
                // Set just before runFunction, so the finally block releases the page's tags only
                // once the body has been reached.
                releaseTags = true;
                context.returnValue = runFunction(localScope, context.instance, invokePage, args);
            } finally {
                restoreFusionContext(context, oldPagePath, oldPageContext);
                if (releaseTags && invokePage != null) {
                    invokePage.releaseTags(true);
                }
            }
        }
    }

    /**
     * The order matters: scopes are popped from the closure's page context while it is still
     * current, and only then is the caller's context reinstated. With the profiler and memory
     * monitoring both on, the THIS and ARGUMENTS variable stats are also dropped from the
     * request's monitor data.
     */
    private void restoreFusionContext(FusionContext context, String oldPagePath, NeoPageContext oldPageContext) {
        if (Configuration.INSTANCE.isCodeProfilerOn() && Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()) {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (rmd != null) {
                rmd.removeVariableStat("THIS", 0);
                rmd.removeVariableStat("ARGUMENTS", 0);
            }
        }

        context.setPagePath(oldPagePath);
        context.pageContext.popFunctionLocalScope();
        // pop super scope
        if (superScope != null) {
            context.pageContext.popSuperScope();
        }

        context.pageContext = oldPageContext;
    }

    /**
     * Puts every argument into the local scope under the same key, overwriting any existing entry.
     * A null collection leaves the scope unchanged.
     */
    private void copyFunctionAgrumentToClosureLocalScope(LocalScope localScope, ArgumentCollection arguments) {
        if (arguments == null)
            return;

        Iterator keys = arguments.keySet().iterator();
        while (keys.hasNext()) {
            Object key = keys.next();
            localScope.put(key, arguments.get(key));
        }
    }
}
