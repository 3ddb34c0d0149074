package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/** A query has no column of the name a tag gives. */
public class IllegalQueryColumnException extends TagValidationException {
	private static final long serialVersionUID = 1L;
	public String query;
	public String tag;
	public String column;

	public IllegalQueryColumnException(String query, String tag, String column) {
		this.query = query;
		this.tag = tag;
		this.column = column;
	}
}
