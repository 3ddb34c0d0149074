package coldfusion.compiler;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for a compiled page or component: the parse tree of a template file, which CFMLInterpreter runs on
 * the page's page context.
 */
public class CFMLPage extends CFPage {
	private final Node root;
	private final TranslationContext translationContext;

	public CFMLPage(File file) throws IOException {
		pagePath = file.getPath();
		CFMLParser parser = new CFMLParser(Files.readString(file.toPath(), StandardCharsets.UTF_8));
		root = parser.parse();
		translationContext = parser.getTranslationContext();
	}

	public void runPage() throws Throwable {
		new CFMLInterpreter(pageContext).run(root);
	}

	/**
	 * A new instance of the component this page holds: a page of its own variables, the component's this scope
	 * with its public functions, its metadata (the cfcomponent attributes, name, path, properties and functions),
	 * and the code outside the functions run.
	 */
	public TemplateProxy newInstance(String fullName, NeoPageContext caller) throws Throwable {
		CFMLPage page = (CFMLPage) _clone();
		page.initialize(caller.getTopPageContext(), null);
		page.pageContext.initializeWith(caller);
		TemplateProxy proxy = new TemplateProxy(page, fullName);
		FusionContext fc = FusionContext.getCurrent();
		Object instance = fc.instance;
		NeoPageContext pc = fc.pageContext;
		fc.instance = proxy;
		fc.pageContext = page.pageContext;
		try {
			CFMLInterpreter in = new CFMLInterpreter(page.pageContext);
			Array properties = new Array();
			for (ASTcfproperty p : translationContext.getProperties())
				properties.add(attributes(p, in));
			Array functions = new Array();
			for (int i = 0; i < root.jjtGetNumChildren(); i++) {
				Node n = root.jjtGetChild(i);
				if (n instanceof TagNode && ((TagNode) n).tagName.image.equals("cfcomponent")) {
					proxy.metadata.putAll(attributes((TagNode) n, in));
					for (int j = 0; j < n.jjtGetNumChildren(); j++)
						if (n.jjtGetChild(j) instanceof ASTcffunction)
							functions.add(function((ASTcffunction) n.jjtGetChild(j), in));
				} else if (n instanceof ASTcffunction) {
					functions.add(function((ASTcffunction) n, in));
				}
			}
			proxy.metadata.put("name", fullName);
			proxy.metadata.put("path", pagePath);
			proxy.metadata.put("properties", properties);
			proxy.metadata.put("functions", functions);
			in.run(root);
		} finally {
			fc.instance = instance;
			fc.pageContext = pc;
		}
		return proxy;
	}

	/** A tag's attributes, each evaluated. */
	private static Struct attributes(TagNode tag, CFMLInterpreter in) throws Throwable {
		Struct s = new Struct();
		if (tag.attrList != null)
			for (String name : tag.attrList.getNames())
				s.put(name, in.evaluate(tag.attrList.get(name)));
		return s;
	}

	/** A function's metadata: its attributes, and its parameters' (cfargument) attributes as "parameters". */
	private static Struct function(ASTcffunction fn, CFMLInterpreter in) throws Throwable {
		Struct f = attributes(fn, in);
		Array parameters = new Array();
		for (int i = 0; i < fn.jjtGetNumChildren(); i++)
			if (fn.jjtGetChild(i) instanceof TagNode && ((TagNode) fn.jjtGetChild(i)).tagName.image.equals("cfargument"))
				parameters.add(attributes((TagNode) fn.jjtGetChild(i), in));
		f.put("parameters", parameters);
		return f;
	}
}
