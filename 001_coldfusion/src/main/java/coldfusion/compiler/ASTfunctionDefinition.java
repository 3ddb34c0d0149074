package coldfusion.compiler;

/**
 * A function definition: its name, whether it is a closure, its parameters and, as children, its body (in tag
 * syntax the cfargument tags come first).
 */
public class ASTfunctionDefinition extends ASTcftag {
	/** Numbers the anonymous closures of the whole server. */
	static int closureCount;
	boolean anonymousClosure;
	boolean closure;
	Token name;
	ASTparameterDefinition params = new ASTparameterDefinition(0);

	ASTfunctionDefinition(int id) {
		super(id);
	}

	void setName(Token t) {
		name = t;
	}

	void setNameForClosure(Token t) {
		name = t;
	}

	public String getName() {
		return name.image;
	}
}
