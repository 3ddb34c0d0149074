package coldfusion.filter;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;

import java.util.ArrayList;

/*
 * Thrown when validation fails; holds the validator errors as an HTML-encoded list.
 */
public class FormValidationException extends ApplicationException {
	public String errors;
	
	public FormValidationException(ArrayList validatorErrors) {
		StringBuffer err = new StringBuffer();
		int count = validatorErrors.size();
		for (int i = 0; i < count; i++) {
			err.append("<li>").append(CFPage.EncodeForHTML(validatorErrors.get(i).toString())).append("</li>");
		}
		this.errors = err.toString();
	}
}
