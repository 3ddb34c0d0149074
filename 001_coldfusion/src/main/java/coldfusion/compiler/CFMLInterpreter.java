package coldfusion.compiler;

import coldfusion.runtime.AbortException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UndefinedVariableException;

import jakarta.servlet.jsp.tagext.BodyTag;
import jakarta.servlet.jsp.tagext.IterationTag;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TryCatchFinally;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Stand-in for the template compiler's code generator: runs a parse tree from CFMLParser over the runtime.
 * Text and expressions are written to the page's output; cfoutput and cfset are run here; every other tag is
 * run by its handler class, named in coldfusion/tagext/tags.properties, through the JSP tag protocol.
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

	/** Whether the name (lower case) is a tag: cfoutput, cfset or one with a handler class. */
	public static boolean isTag(String name) {
		return name.equals("cfoutput") || name.equals("cfset") || TAGS.containsKey(name);
	}

	public void run(Node root) throws Throwable {
		runChildren(root, null);
	}

	protected void runChildren(Node node, Tag parent) throws Throwable {
		for (int i = 0; i < node.jjtGetNumChildren(); i++)
			run(node.jjtGetChild(i), parent);
	}

	protected void run(Node node, Tag parent) throws Throwable {
		if (node instanceof ExprNode) {
			pageContext.getOut().print(Cast._String(evaluate((ExprNode) node)));
		} else if (node instanceof TagNode) {
			TagNode tag = (TagNode) node;
			switch (tag.tagName.image) {
			case "cfoutput":
				runOutput(tag, parent);
				break;
			case "cfset":
				pageContext.setAttribute(variableName((ExprNode) tag.jjtGetChild(0)), evaluate((ExprNode) tag.jjtGetChild(1)));
				break;
			default:
				runTag(tag, parent);
			}
		} else {
			runChildren(node, parent);
		}
	}

	private void runOutput(TagNode tag, Tag parent) throws Throwable {
		CFOutput out = pageContext.getOut() instanceof CFOutput ? (CFOutput) pageContext.getOut() : null;
		if (out != null)
			out.cfoutput(true);
		try {
			runChildren(tag, parent);
		} finally {
			if (out != null)
				out.cfoutput(false);
		}
	}

	public Object evaluate(ExprNode e) {
		if (e instanceof ASTliteral)
			return ((ASTliteral) e).value;
		if (e instanceof ASTstring) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < e.jjtGetNumChildren(); i++)
				sb.append(Cast._String(evaluate((ExprNode) e.jjtGetChild(i))));
			return sb.toString();
		}
		String name = variableName(e);
		Object value = pageContext.findAttribute(name);
		if (value == null)
			throw new UndefinedVariableException(name);
		return value;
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
		Tag tag = (Tag) Class.forName(TAGS.getProperty(node.tagName.image)).getDeclaredConstructor().newInstance();
		tag.setPageContext(pageContext);
		tag.setParent(parent);
		try {
			ASTexprlist attrs = node.attrList;
			for (int i = 0; i < attrs.getNames().size(); i++)
				setAttribute(tag, attrs.getNames().get(i), evaluate((ExprNode) attrs.jjtGetChild(i)));
			int r = tag.doStartTag();
			if (r != Tag.SKIP_BODY && node.hasBody) {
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

	/** Calls the tag's one-argument setter for the attribute, the name matched without regard to case. */
	private static void setAttribute(Tag tag, String name, Object value) throws Throwable {
		for (Method m : tag.getClass().getMethods()) {
			if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + name)) {
				try {
					m.invoke(tag, convert(value, m.getParameterTypes()[0]));
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				return;
			}
		}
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
