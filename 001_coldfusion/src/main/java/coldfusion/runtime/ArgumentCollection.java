package coldfusion.runtime;

/** The arguments of a function call, by name; positional arguments are named by the function's parameters. */
public class ArgumentCollection extends Struct {
	private static final long serialVersionUID = 1L;
}
