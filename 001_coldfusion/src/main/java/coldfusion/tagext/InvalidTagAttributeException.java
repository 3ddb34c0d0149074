package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

/** An attribute of a tag has a value the tag does not take. */
public class InvalidTagAttributeException extends ApplicationException {
	private static final long serialVersionUID = 1L;
	public String tagName;
	public String name;
	public Object value;

	public InvalidTagAttributeException(String tagName, String attr, Object value) {
		this.tagName = tagName;
		this.name = attr;
		this.value = value;
	}
}
