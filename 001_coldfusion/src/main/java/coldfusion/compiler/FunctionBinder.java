package coldfusion.compiler;

import coldfusion.runtime.CFPage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the compiler's function-binding pass. It binds the calls of built-in functions: a call without a target whose name is a public static
 * method of CFPage (found without regard to case) that takes that many arguments gets that method; other calls
 * stay unbound and name a function value.
 */
class FunctionBinder implements JJTreeVisitor {
	public void visit(ASTfuncparams params) {
		if (params.getFunction().getTarget() != null)
			return;
		for (Method m : CFPage.class.getMethods())
			if (Modifier.isStatic(m.getModifiers()) && m.getName().equalsIgnoreCase(params.getFunctionName())
					&& (m.getParameterCount() == params.getParamCount() || m.isVarArgs())) {
				params.setVariadic(m.isVarArgs());
				params.setMethod(m);
			}
	}
}
