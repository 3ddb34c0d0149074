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
	 * with its public functions, its metadata, and the code outside the functions run.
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
			for (ASTcfproperty p : translationContext.getProperties()) {
				Struct property = new Struct();
				for (String name : p.attrList.getNames())
					property.put(name, in.evaluate(p.attrList.get(name)));
				properties.add(property);
			}
			proxy.metadata.put("name", fullName);
			proxy.metadata.put("path", pagePath);
			proxy.metadata.put("properties", properties);
			in.run(root);
		} finally {
			fc.instance = instance;
			fc.pageContext = pc;
		}
		return proxy;
	}
}
