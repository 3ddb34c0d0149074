package coldfusion.compiler;

/** A variable named by one identifier. */
public class ASTsimpleVariableReference extends ExprNode {
	private final String name;

	public ASTsimpleVariableReference(String name) {
		super(0);
		this.name = name;
	}

	public String getVariableName() {
		return name;
	}
}
