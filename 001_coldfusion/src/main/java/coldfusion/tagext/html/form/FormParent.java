package coldfusion.tagext.html.form;

/** A tag that keeps the fields of the controls inside it. */
public interface FormParent {
	void addChild(FormFieldData field);
}
