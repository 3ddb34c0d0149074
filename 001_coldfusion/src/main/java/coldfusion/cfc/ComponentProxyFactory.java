package coldfusion.cfc;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

/** Loads components by their dotted names. */
public class ComponentProxyFactory {
	/** The loaded component of the given name, a TemplateProxy whose code has not run yet. */
	public static Object getProxy(String path, NeoPageContext pc, Object unused1, Object unused2, boolean unused3, boolean unused4,
			boolean unused5) throws Throwable {
		Object[] found = TemplateProxyFactory.getTemplateFileHelper(path, pc, null);
		return TemplateProxyFactory.resolveName(null, pc, (File) found[0], (String) found[1], true, null, null, false);
	}
}
