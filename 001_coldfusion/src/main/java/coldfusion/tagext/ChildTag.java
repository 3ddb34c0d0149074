package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

import jakarta.servlet.jsp.tagext.Tag;

/** A tag that runs only inside a tag of a given class, its ancestor, which it is handed before its attributes. */
public abstract class ChildTag extends GenericTag {
	private static final long serialVersionUID = 1L;
	private final Class ancestorClass;

	public ChildTag(Class ancestorClass) {
		this.ancestorClass = ancestorClass;
	}

	public void setParent(Tag parent) {
		super.setParent(parent);
		Tag ancestor = findAncestorWithClass(this, ancestorClass);
		if (ancestor == null)
			throw new MissingAncestorException(tagNameFromClass(), ancestorClass.getSimpleName());
		setAncestor(ancestor);
	}

	protected abstract void setAncestor(Tag ancestor);

	/** The tag is not inside a tag of the class it needs. */
	public static class MissingAncestorException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String tag;
		public String ancestor;

		public MissingAncestorException(String tag, String ancestor) {
			this.tag = tag;
			this.ancestor = ancestor;
		}
	}
}
