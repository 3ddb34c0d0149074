package coldfusion.runtime;

/** The variables scope of a page: where unqualified names are set. */
public class VariableScope extends Struct {
	private static final long serialVersionUID = 1L;
}
