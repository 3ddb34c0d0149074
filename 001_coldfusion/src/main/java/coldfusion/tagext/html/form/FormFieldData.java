package coldfusion.tagext.html.form;

/** What a form keeps of one of its controls, copied from the control's tag as it starts. */
public abstract class FormFieldData {
	/** The control's own name, as given, not qualified. */
	String name;
	String value;
	FormTag _parentFormTag;
	boolean required;
	String message;
	String validate;
	int maxLength;

	protected FormFieldData(FormChildTag tag) {
		name = tag.name;
		value = tag.value;
		_parentFormTag = tag._parentFormTag;
		required = tag.required;
		message = tag.message;
		validate = tag.validate;
		maxLength = tag.maxLength;
	}

	/** The control's tag, such as "CFGRID". */
	public abstract String getTag();

	/** The name the control's data is posted under. */
	public abstract String getName();
}
