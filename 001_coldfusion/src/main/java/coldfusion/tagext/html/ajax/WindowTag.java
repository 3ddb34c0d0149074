package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;

/** The window tag: only its type is used here, by the controls that check whether they sit inside a window. */
public class WindowTag extends GenericTag {
	private static final long serialVersionUID = 1L;
}
