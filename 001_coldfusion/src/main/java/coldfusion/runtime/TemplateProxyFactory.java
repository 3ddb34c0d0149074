package coldfusion.runtime;

import coldfusion.compiler.CFMLPage;
import coldfusion.filter.FusionContext;

import java.io.File;

/** Finds component files by their dotted names, loads them and makes their instances. */
public class TemplateProxyFactory {
	/** A dotted name names no component file. */
	public static class InvalidComponentNameException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String name;

		public InvalidComponentNameException(String name) {
			this.name = name;
		}
	}

	/**
	 * The file of a component, {File, dotted name}: the name (dots are folders) with ".cfc", looked up in the
	 * folder of the running page, then in the web root, then under each package of the import list.
	 */
	public static Object[] getTemplateFileHelper(String path, NeoPageContext pc, String importList) {
		String pagePath = FusionContext.getCurrent().getPagePath();
		String rel = path.replace('.', '/') + ".cfc";
		for (String dir : new String[] { pagePath == null ? null : new File(pagePath).getParent(), pc.getServletContext().getRealPath("/") }) {
			if (dir != null && new File(dir, rel).isFile())
				return new Object[] { new File(dir, rel), path };
		}
		if (importList != null)
			for (String prefix : importList.split(","))
				try {
					return getTemplateFileHelper(prefix.trim() + "." + path, pc, null);
				} catch (InvalidComponentNameException e) {
					// not in this package
				}
		throw new InvalidComponentNameException(path);
	}

	/** The file of the component a component extends, {File, dotted name}: beside the child, else as any other. */
	public static Object[] resolveSuperPath(File childFile, String parent, String childFullName, NeoPageContext pc) {
		File f = new File(childFile.getParentFile(), parent.replace('.', '/') + ".cfc");
		return f.isFile() ? new Object[] { f, parent } : getTemplateFileHelper(parent, pc, null);
	}

	/**
	 * Without a template, loads the component file into a proxy whose code has not run yet (what the component
	 * cache keeps); with one, makes a new instance of that template, its pseudo-constructor run.
	 */
	public static TemplateProxy resolveName(TemplateProxy template, NeoPageContext pc, File file, String fullName, boolean isComponent,
			Object unused1, Object unused2, boolean isInterface) throws Throwable {
		if (template == null)
			return new TemplateProxy(new CFMLPage(file), fullName);
		return ((CFMLPage) template.page).newInstance(fullName, pc);
	}
}
