package coldfusion.tagext;

import java.security.BasicPermission;

/** The permission to run the tag of the given name. */
public class GenericTagPermission extends BasicPermission {
	private static final long serialVersionUID = 1L;

	public GenericTagPermission(String tagName) {
		super(tagName);
	}
}
