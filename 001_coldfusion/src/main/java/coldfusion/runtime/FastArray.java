package coldfusion.runtime;

/** The array a repeated form field gives when the form keeps same-named fields as an array. */
public class FastArray extends Array {
	private static final long serialVersionUID = 1L;
}
