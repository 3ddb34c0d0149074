/*
 * Represents one script statement, whose kind is held in stmtType, with its operands kept as named
 * attributes such as LVAL and RVAL. For assignments, accept records the name of the assigned
 * variable before visiting. Compound assignments record their operator token through
 * setStmtSubType. Later, preTransformAssignment rewrites the right side into a binary operator
 * node.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;

import java.util.Enumeration;

/** *******************************************************************
 * *
 * AST class for expression based statements (assignment, method calls)
 *
 * **************************************************************** */
public final class ASTcfscriptStatement extends StatementNode implements NamedAttributeNode {

	/**
	 * Statement kinds stored in stmtType.
	 */
	static final int STATEMENT_LIST = 1;
	static final int IF = 2;
	static final int ASSIGNMENT = 3;
	static final int EXPRESSION = 4;
	static final int FOR = 5;
	static final int WHILE = 6;
	static final int DO = 7;
	static final int CONTINUE = 9;
	static final int STRUCT_LOOP = 10;
	static final int ARRAY_STRUCT_IMPLICIT_INITIALIZER = 11;

	int stmtType;
	/**
	 * Compound assignment kinds stored in stmtSubType; 0 means a plain assignment.
	 */
	static final int DIV_ASSIGNMENT = 12;
	static final int PLUS_ASSIGNMENT = 13;
	static final int MINUS_ASSIGNMENT = 15;
	static final int MOD_ASSIGNMENT = 16;
	static final int MULT_ASSIGNMENT = 17;
	static final int CONCAT_ASSIGNMENT = 18;
	static final int BREAK = 19;
	static final int STATIC_BLOCK = 20;
	Token assignmentOpToken;
	int stmtSubType;
	String implicitArrayStructVarName;

	public boolean isStringLiteralInvocation() {
		return isStringLiteralInvocation;
	}

	public void setStringLiteralInvocation(boolean stringLiteralInvocation) {
		isStringLiteralInvocation = stringLiteralInvocation;
	}

	private boolean isStringLiteralInvocation = false;

	void setStatementType(int type) {
		this.stmtType = type;
	}

	int getStatementType() {
		return stmtType;
	}

	ASTcfscriptStatement(int id) {
		super(id);
	}

	ASTcfscriptStatement(int id, int type) {
		this(id);
		this.setStatementType(type);
	}

	//utility methods to retrive expressions by name. should be more type safe than
	//random indexing
	ExprNode getExpression(String key) {
		// The cast throws ClassCastException if the attribute holds a different node type.
		return (ExprNode) this.getNamedAttribute(key);
	}

	Node getNode(String key) {
		return this.getNamedAttribute(key);
	}

	StatementNode getStatement(String key) {
		return (StatementNode) this.getNamedAttribute(key);
	}

	private String validationLval;

	public String getValidatableName() {
		return validationLval;
	}

	/**
	 * The node itself is visited only for an ASSIGNMENT whose LVAL is a structure or simple
	 * variable reference; validationLval is set just before that visit. In every case the named
	 * attributes are then visited, followed by the children.
	 */
	public void accept(JJTreeVisitor cfml) throws ParseException {
		if (stmtType == ASSIGNMENT) {
			Node lval = this.getExpression("LVAL");
			if (lval instanceof ASTstructureReference) {
				validationLval = ((ASTstructureReference) lval).validatableName();
				cfml.visit(this);
			} else if (lval instanceof ASTsimpleVariableReference) {
				validationLval = ((ASTsimpleVariableReference) lval).getVariableName();
				cfml.visit(this);
			}
		}

		//now for named attributes if any
		Enumeration keys = getAttrNames();
		while (keys.hasMoreElements()) {
			String name = keys.nextElement().toString();
			Node value = getNamedAttribute(name);
			value.accept(cfml);
		}
		walkChildren(cfml);
	}

	/**
	 * convience toString method for debug
	 */
	public String toString() {
		return super.toString() + " type " + this.stmtType;
	}

	int getStmtSubType() {
		return this.stmtSubType;
	}

	/**
	 * A token kind outside the listed cases leaves stmtSubType unchanged.
	 */
	void setStmtSubType(Token t) {
		this.assignmentOpToken = t;
		// token kinds of the compound assignment operators
		switch (t.kind) {
			case 131:
				this.stmtSubType = DIV_ASSIGNMENT;
				break;
			case 132:
				this.stmtSubType = PLUS_ASSIGNMENT;
				break;
			case 133:
				this.stmtSubType = MINUS_ASSIGNMENT;
				break;
			case 130:
				this.stmtSubType = MULT_ASSIGNMENT;
				break;
			case 134:
				this.stmtSubType = CONCAT_ASSIGNMENT;
				break;
			case 135:
				this.stmtSubType = MOD_ASSIGNMENT;
				break;
		}
	}

	/**
	 * Throws when stmtSubType is 0 or unknown, so callers must first check that it is non-zero.
	 */
	private int getAssignOp() {
		switch (this.stmtSubType) {
			case DIV_ASSIGNMENT:
				return ASToperator.DIVIDE;
			case PLUS_ASSIGNMENT:
				return ASToperator.ADD;
			case MINUS_ASSIGNMENT:
				return ASToperator.SUBTRACT;
			case MULT_ASSIGNMENT:
				return ASToperator.MULTIPLY;
			case CONCAT_ASSIGNMENT:
				return ASToperator.CONCAT;
			case MOD_ASSIGNMENT:
				return ASToperator.MOD;
		}
		throw new RuntimeException();
	}

	/**
	 * Guards the rewrite so a second call cannot wrap RVAL in another operator.
	 */
	private boolean assignTransformed = false;

	/**
	 * Turns x op= y into RVAL = (x op y), e.g. x += 2 makes RVAL an ADD node with children x and
	 * 2, typed as operandClass. MOD is typed int and CONCAT String whatever operandClass is. The
	 * LVAL node object becomes the operator's first child while also remaining the LVAL attribute.
	 */
	void preTransformAssignment(Class operandClass) {
		if (assignTransformed) {
			return;
		}
		if (stmtSubType != 0) {
			int opType = getAssignOp();
			ASToperator op = new ASToperator(opType);
			op.jjtAddChild(this.getExpression("LVAL"), 0);
			op.jjtAddChild(this.getExpression("RVAL"), 1);
			if (opType == ASToperator.MOD) {
				op.setOperator(this.assignmentOpToken, opType, JavaAssembler.intClass);
			} else if (opType == ASToperator.CONCAT) {
				op.setOperator(this.assignmentOpToken, opType, JavaAssembler.StringClass);
			} else {
				op.setOperator(this.assignmentOpToken, opType, operandClass);
			}
			this.setNamedAttribute("RVAL", op);
			// The operator token becomes the new node's start, which places it in source
			// positions.
			op.setStartToken(assignmentOpToken);
			assignTransformed = true;
		}
	}

	private String label;

	public void setLabel(String value) {
		label = value;
	}

	public String getLabel() {
		return label;
	}

}
