package coldfusion.compiler;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Closure;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.UndefinedVariableException;
import coldfusion.tagext.lang.CFXTag;
import coldfusion.tagext.FunctionGeneratorTag;
import coldfusion.util.RuntimeWrapper;

import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.DynamicAttributes;
import jakarta.servlet.jsp.tagext.IterationTag;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the template compiler's code generator: runs a parse tree from CFMLParser over the runtime.
 * Text and expressions are written to the page's output; the language's own tags and statements (output,
 * assignments, try/catch/finally, functions as UDFMethods, function expressions as Closures, components) are run
 * here; every other tag is run by its handler class, named in coldfusion/tagext/tags.properties, through the JSP
 * tag protocol. The body of a function generator tag (cfthread) is a function of the page, not run in place.
 */
public class CFMLInterpreter {
	private static final Properties TAGS = new Properties();

	static {
		try (InputStream in = CFMLInterpreter.class.getResourceAsStream("/coldfusion/tagext/tags.properties")) {
			TAGS.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected final NeoPageContext pageContext;

	public CFMLInterpreter(NeoPageContext pageContext) {
		this.pageContext = pageContext;
	}

	/** The tags that the runner runs itself. */
	private static final Set<String> LANGUAGE_TAGS = Set.of("cfoutput", "cfset", "cfscript", "cfreturn", "cftry", "cfcatch",
			"cffinally", "cffunction", "cfargument", "cfcomponent", "cfinterface", "cfproperty");

	/** Whether the name (lower case) is a tag: one the runner runs itself or one with a handler class. */
	public static boolean isTag(String name) {
		return LANGUAGE_TAGS.contains(name) || TAGS.containsKey(handlerKey(name));
	}

	/** The tags.properties key of a tag: "cfx_" for every Java custom tag cfx_NAME, else the tag's name. */
	private static String handlerKey(String name) {
		return name.startsWith("cfx_") ? "cfx_" : name;
	}

	/** Runs a page or component body: its functions are defined first, so that code before them can call them. */
	public void run(Node root) throws Throwable {
		defineFunctions(root);
		runChildren(root, null);
	}

	private void defineFunctions(Node node) {
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Node n = node.jjtGetChild(i);
			if (n instanceof ASTcffunction)
				define((ASTcffunction) n);
			else if (n instanceof ASTcfscriptStatement || n instanceof ASTcftag && ((ASTcftag) n).tagName.image.equals("cfcomponent"))
				defineFunctions(n);
		}
	}

	/** A function is a variable of the page; in a component, one that is not private is also a member of this. */
	private void define(ASTcffunction fn) {
		Function f = new Function(fn, pageContext.page == null ? null : pageContext.page.getPagePath());
		pageContext.getVariableScope().put(fn.getName(), f);
		ExprNode access = fn.getAttrNode("access");
		Object self = FusionContext.getCurrent().instance;
		if (self instanceof TemplateProxy && (access == null || !EvaluateEngine._String(access).equalsIgnoreCase(ASTcffunction.PRIVATE)))
			((TemplateProxy) self).put(fn.getName(), f);
	}

	protected void runChildren(Node node, Tag parent) throws Throwable {
		for (int i = 0; i < node.jjtGetNumChildren(); i++)
			run(node.jjtGetChild(i), parent);
	}

	protected void run(Node node, Tag parent) throws Throwable {
		if (node instanceof ExprNode) {
			pageContext.getOut().print(Cast._String(evaluate(node)));
		} else if (node instanceof ASTcffunction) {
			define((ASTcffunction) node);
		} else if (node instanceof ASTcfscriptStatement) {
			ASTcfscriptStatement stmt = (ASTcfscriptStatement) node;
			if (stmt.getStatementType() == ASTcfscriptStatement.ASSIGNMENT)
				assign(stmt.getNode("LVAL"), evaluate(stmt.getNode("RVAL")));
			else if (stmt.getStatementType() == ASTcfscriptStatement.EXPRESSION)
				evaluate(stmt.jjtGetChild(0));
			else
				runChildren(stmt, parent);
		} else if (node instanceof ASTcftry) {
			runTry((ASTcftry) node, parent);
		} else if (node instanceof TagNode) {
			TagNode tag = (TagNode) node;
			switch (tag.tagName.image) {
			case "cfreturn":
				throw new Return(tag.jjtGetNumChildren() == 0 ? null : evaluate(tag.jjtGetChild(0)));
			case "cfargument":
			case "cfproperty":
				break;
			case "cfoutput":
			case "cfcomponent":
			case "cfinterface":
				runChildren(tag, parent);
				break;
			default:
				runTag(tag, parent);
			}
		} else {
			runChildren(node, parent);
		}
	}

	/**
	 * Runs the body; an error is handled by the first catch that names its type ("any", the type, or a dotted
	 * prefix of it), with the catch's variable (cfcatch by default) holding its type, message and detail (and the
	 * error code and extended info of a CustomException); the finally part runs in every case.
	 */
	private void runTry(ASTcftry t, Tag parent) throws Throwable {
		try {
			runChildren(t, parent);
		} catch (Return | AbortException e) {
			throw e;
		} catch (Throwable e) {
			Throwable error = e;
			while ((error instanceof RuntimeWrapper || error instanceof InvocationTargetException) && error.getCause() != null)
				error = error.getCause();
			String type = error instanceof NeoException ? ((NeoException) error).getType() : error.getClass().getName();
			ASTcfcatch handler = null;
			for (int i = 0; handler == null && i < t.catchBlocks.size(); i++)
				for (String c : ((ASTcfcatch) t.catchBlocks.get(i)).getExceptionTypes())
					if (c.equalsIgnoreCase("any") || c.equalsIgnoreCase(type) || type.toLowerCase().startsWith(c.toLowerCase() + "."))
						handler = (ASTcfcatch) t.catchBlocks.get(i);
			if (handler == null)
				throw e;
			Struct info = new Struct();
			info.put("Type", type);
			info.put("Message", error.getMessage());
			info.put("Detail", error instanceof NeoException ? ((NeoException) error).getDetail() : "");
			if (error instanceof CustomException) {
				info.put("ErrorCode", Objects.toString(((CustomException) error).errorCode, ""));
				info.put("ExtendedInfo", Objects.toString(((CustomException) error).extendedInfo, ""));
			}
			pageContext.setAttribute(handler.getVarname(), info);
			runChildren(handler, parent);
		} finally {
			if (t.finallyStmt != null)
				runChildren(t.finallyStmt, parent);
		}
	}

	/** Sets a variable, or an element of a struct or (1-based) of an array. */
	private void assign(Node lval, Object value) throws Throwable {
		if (lval.jjtGetNumChildren() == 2) {
			Object container = evaluate(lval.jjtGetChild(0));
			Object key = evaluate(lval.jjtGetChild(1));
			if (container instanceof List)
				((List) container).set(Cast._int(key) - 1, value);
			else
				Cast._Map(container).put(Cast._String(key), value);
		} else {
			pageContext.setAttribute(variableName((ExprNode) lval), value);
		}
	}

	public Object evaluate(Node e) throws Throwable {
		if (e instanceof ASTliteral)
			return ((ASTliteral) e).value;
		if (e instanceof ASTstring) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < e.jjtGetNumChildren(); i++)
				sb.append(Cast._String(evaluate(e.jjtGetChild(i))));
			return sb.toString();
		}
		if (e instanceof ASToperator)
			return operate((ASToperator) e);
		if (e instanceof ASTruntimeCall)
			return call((ASTruntimeCall) e);
		if (e instanceof ASTcffunction)
			return new FunctionExpression((ASTcffunction) e);
		if (e.jjtGetNumChildren() == 2) {
			Object container = evaluate(e.jjtGetChild(0));
			Object key = evaluate(e.jjtGetChild(1));
			Object value = container instanceof List ? ((List) container).get(Cast._int(key) - 1) : Cast._Map(container).get(Cast._String(key));
			if (value == null)
				throw new UndefinedVariableException(Cast._String(key));
			return value;
		}
		String name = variableName((ExprNode) e);
		Object value = pageContext.findAttribute(name);
		if (value == null)
			throw new UndefinedVariableException(name);
		return value;
	}

	private Object operate(ASToperator op) throws Throwable {
		if (op.id == ASToperator.AND || op.id == ASToperator.OR)
			return Cast._boolean(evaluate(op.jjtGetChild(0))) == (op.id == ASToperator.AND) ? Cast._boolean(evaluate(op.jjtGetChild(1))) : op.id == ASToperator.OR;
		Object a = evaluate(op.jjtGetChild(0));
		if (op.id == ASToperator.NOT)
			return !Cast._boolean(a);
		if (op.id == ASToperator.MINUS)
			return number(-Cast._double(a));
		Object b = evaluate(op.jjtGetChild(1));
		switch (op.id) {
		case ASToperator.CONCAT:
			return Cast._String(a) + Cast._String(b);
		case ASToperator.ADD:
			return number(Cast._double(a) + Cast._double(b));
		case ASToperator.SUBTRACT:
			return number(Cast._double(a) - Cast._double(b));
		case ASToperator.MULTIPLY:
			return number(Cast._double(a) * Cast._double(b));
		case ASToperator.DIVIDE:
			return number(Cast._double(a) / Cast._double(b));
		case ASToperator.MOD:
			return Cast._long(a) % Cast._long(b);
		}
		int c = CFPage.IsNumeric(a) && CFPage.IsNumeric(b) ? Double.compare(Cast._double(a), Cast._double(b))
				: Cast._String(a).compareToIgnoreCase(Cast._String(b));
		switch (op.id) {
		case ASToperator.EQ:
		case ASToperator.EQ_OP:
			return c == 0;
		case ASToperator.NEQ:
		case ASToperator.NEQ_OP:
			return c != 0;
		case ASToperator.LT:
		case ASToperator.LT_OP:
			return c < 0;
		case ASToperator.LTE:
		case ASToperator.LTE_OP:
			return c <= 0;
		case ASToperator.GT:
		case ASToperator.GT_OP:
			return c > 0;
		default:
			return c >= 0;
		}
	}

	/** A whole number as a long, so that it reads without a fraction. */
	private static Object number(double d) {
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
	}

	/**
	 * A built-in function runs its bound method, the arguments converted to its parameter types; any other call
	 * runs the function value of that name (a member of the target, if any).
	 */
	private Object call(ASTruntimeCall call) throws Throwable {
		ASTfuncparams params = call.getParams();
		Object[] args = new Object[params.getParamCount()];
		for (int i = 0; i < args.length; i++)
			args[i] = convert(evaluate(params.jjtGetChild(i)), params.getParamType(i));
		Method m = params.getMethod();
		if (m != null) {
			if (params.isVariadic) {
				Object varargs = java.lang.reflect.Array.newInstance(params.getParamType(0), args.length);
				for (int i = 0; i < args.length; i++)
					java.lang.reflect.Array.set(varargs, i, args[i]);
				args = new Object[] { varargs };
			}
			try {
				return m.invoke(null, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		Object target = call.getTarget() == null ? null : evaluate(call.getTarget());
		Object f = target == null ? pageContext.findAttribute(call.name) : Cast._Map(target).get(call.name);
		if (!(f instanceof UDFMethod))
			throw new UndefinedVariableException(call.name);
		ArgumentCollection callArgs = new ArgumentCollection();
		for (int i = 0; i < args.length; i++)
			callArgs.put(String.valueOf(i + 1), args[i]);
		return ((UDFMethod) f).call(FusionContext.getCurrent(), target, callArgs);
	}

	/**
	 * Runs a function body on the current page context: the positional arguments are named by the parameters,
	 * a missing one takes its cfargument default; cfreturn ends the body with its value. The output of a function
	 * with output="false" is dropped.
	 */
	static Object runFunction(ASTcffunction fn, LocalScope local, ArgumentCollection args) throws Throwable {
		CFMLInterpreter in = new CFMLInterpreter(FusionContext.getCurrent().pageContext);
		for (int i = 0; i < fn.params.params.size(); i++)
			if (args.containsKey(String.valueOf(i + 1)))
				args.put(fn.params.params.get(i), args.remove(String.valueOf(i + 1)));
		local.arguments = args;
		for (int i = 0; i < fn.jjtGetNumChildren(); i++) {
			Node n = fn.jjtGetChild(i);
			if (n instanceof TagNode && ((TagNode) n).tagName.image.equals("cfargument") && ((TagNode) n).getAttrNode("default") != null) {
				String name = EvaluateEngine._String(((TagNode) n).getAttrNode("name"));
				if (!args.containsKey(name))
					args.put(name, in.evaluate(((TagNode) n).getAttrNode("default")));
			}
		}
		boolean silent = fn.getAttrNode("output") != null && !fn.output;
		if (silent)
			in.pageContext.pushBody();
		try {
			in.runChildren(fn, null);
			return null;
		} catch (Return r) {
			return r.value;
		} finally {
			if (silent)
				in.pageContext.popBody();
		}
	}

	/** A function defined in a page or component. */
	static final class Function extends UDFMethod {
		private final ASTcffunction fn;

		Function(ASTcffunction fn, String pagePath) {
			this.fn = fn;
			this.name = fn.getName();
			this.pagePath = pagePath;
		}

		public Object runFunction(LocalScope local, Object instance, CFPage page, ArgumentCollection args) throws Throwable {
			return CFMLInterpreter.runFunction(fn, local, args);
		}
	}

	/** The value of a function expression: a closure over the scopes where it was made. */
	static final class FunctionExpression extends Closure {
		private final ASTcffunction fn;

		FunctionExpression(ASTcffunction fn) {
			this.fn = fn;
			this.name = fn.getName();
			this.pagePath = invokePage.getPagePath();
		}

		public Object runFunction(LocalScope local, Object instance, CFPage page, ArgumentCollection args) throws Throwable {
			return CFMLInterpreter.runFunction(fn, local, args);
		}
	}

	/** cfreturn: ends the function body with a value. */
	private static final class Return extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final transient Object value;

		Return(Object value) {
			super(null, null, false, false);
			this.value = value;
		}
	}

	private static String variableName(ExprNode e) {
		if (e instanceof ASTsimpleVariableReference)
			return ((ASTsimpleVariableReference) e).getVariableName();
		if (e instanceof ASTstructureReference)
			return ((ASTstructureReference) e).validatableName();
		throw new ParseException(e.getStartToken());
	}

	/** Runs a tag by the JSP tag protocol. */
	protected void runTag(TagNode node, Tag parent) throws Throwable {
		Tag tag = (Tag) Class.forName(TAGS.getProperty(handlerKey(node.tagName.image))).getDeclaredConstructor().newInstance();
		if (tag instanceof CFXTag)
			((CFXTag) tag).setTagName(node.tagName.image);
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		boolean generator = tag instanceof FunctionGeneratorTag;
		if (generator)
			((FunctionGeneratorTag) tag).setFunctionName(defineBody(node));
		try {
			ASTexprlist attrs = node.attrList;
			// A function generator's attributes that it has no setter for are its attribute collection, with the
			// entries of an attributeCollection attribute.
			Struct collection = new Struct();
			boolean collected = false;
			for (int i = 0; i < attrs.getNames().size(); i++) {
				String name = attrs.getNames().get(i);
				Object value = evaluate(attrs.jjtGetChild(i));
				if (!setAttribute(tag, name, value) && generator) {
					collection.put(name, value);
					collected = true;
				} else if (name.equalsIgnoreCase("attributeCollection") && value instanceof Map) {
					collection.putAll((Map) value);
				}
			}
			if (collected)
				setAttribute(tag, "attributeCollection", collection);
			int r = tag.doStartTag();
			if (r != Tag.SKIP_BODY && node.hasBody && !generator) {
				boolean buffered = r == BodyTag.EVAL_BODY_BUFFERED && tag instanceof BodyTag;
				if (buffered) {
					((BodyTag) tag).setBodyContent(pageContext.pushBody());
					((BodyTag) tag).doInitBody();
				}
				try {
					do
						runChildren(node, tag);
					while (tag instanceof IterationTag && ((IterationTag) tag).doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
				} finally {
					if (buffered)
						pageContext.popBody();
				}
			}
			if (tag.doEndTag() == Tag.SKIP_PAGE)
				throw new AbortException();
		} catch (Throwable t) {
			if (!(tag instanceof TryCatchFinally))
				throw t;
			((TryCatchFinally) tag).doCatch(t);
		} finally {
			if (tag instanceof TryCatchFinally)
				((TryCatchFinally) tag).doFinally();
			tag.release();
		}
	}

	/**
	 * Calls the tag's one-argument setter for the attribute, the name matched without regard to case; a tag that
	 * takes any attribute (DynamicAttributes) gets each one that its own classes have no setter for (the JSP
	 * base classes' setters aside) through setDynamicAttribute. False when the tag has neither.
	 */
	private static boolean setAttribute(Tag tag, String name, Object value) throws Throwable {
		boolean dynamic = tag instanceof DynamicAttributes;
		for (Method m : tag.getClass().getMethods()) {
			if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + name)
					&& !(dynamic && m.getDeclaringClass().getName().startsWith("jakarta."))) {
				try {
					m.invoke(tag, convert(value, m.getParameterTypes()[0]));
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				return true;
			}
		}
		if (dynamic)
			((DynamicAttributes) tag).setDynamicAttribute(null, name, value);
		return dynamic;
	}

	/**
	 * The body of a tag that the compiler turns into a function (cfthread): a function of the page, named after
	 * the tag and its place, that runs the body on the page context current when it is called.
	 */
	private String defineBody(TagNode node) {
		String name = "_cffunc" + node.tagName.image + "_" + node.getStartToken().beginLine + "_" + node.getStartToken().beginColumn;
		UDFMethod body = new UDFMethod() {
			public Object runFunction(LocalScope local, Object instance, CFPage page, ArgumentCollection args) throws Throwable {
				new CFMLInterpreter(FusionContext.getCurrent().pageContext).runChildren(node, null);
				return null;
			}
		};
		pageContext.getVariableScope().put(name, body);
		return name;
	}

	private static Object convert(Object value, Class<?> type) {
		if (type == String.class)
			return Cast._String(value);
		if (type == boolean.class || type == Boolean.class)
			return Cast._boolean(value);
		if (type == int.class || type == Integer.class)
			return Cast._int(value);
		if (type == long.class || type == Long.class)
			return Cast._long(value);
		if (type == double.class || type == Double.class)
			return Cast._double(value);
		return value;
	}
}
