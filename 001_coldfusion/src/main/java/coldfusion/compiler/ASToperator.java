/*
 * Represents a unary, binary or ternary operator. The node's id holds the operator code from the
 * constants below, and the source token is kept for positions. The node's type is either set
 * explicitly or taken on first request from its first operand and then cached.
 */
package coldfusion.compiler;

/**
 * AST Node for operators (unary and binary as well as Hook)
 */
public final class ASToperator extends ExprNode {
    /**
     * Operator codes stored in id by setOperator or the id constructor.
     */
    static final int ADD 			= 200;
    static final int SUBTRACT 		= 201;
    static final int CONCAT 		= 202;
    static final int MOD 			= 203;
    static final int MULTIPLY 		= 204;
    static final int DIVIDE 		= 205;
    static final int INTDIV 		= 206;
    static final int EXP 			= 207;
    static final int EQV    	     	= 209;
    static final int IMP         	= 210;
    static final int XOR         	= 213;
    static final int NOT         	= 214;
    static final int MINUS 			= 215; // unary minus
    static final int AND 			= 216;
    static final int OR 			= 217;
    static final int LT 			= 218;
    static final int LTE 			= 219;
    static final int GT 			= 220;
    static final int GTE 			= 221;
    static final int EQ			= 222;
    static final int NEQ			= 223;
    static final int CONTAINS		= 224;
    static final int NOTCONTAINS	= 225;
    static final int CAST 			= 226;
    static final int LT_OP			= 227;
    static final int LTE_OP			= 228;
    static final int GT_OP			= 229;
    static final int GTE_OP			= 230;
    public static final int PREDECREMENT	= 231;
    public static final int POSTDECREMENT	= 232;
    public static final int PREINCREMENT	= 233;
    public static final int POSTINCREMENT	= 234;
    static final int EQ_OP			= 235;
    static final int NEQ_OP			= 236;
    static final int HOOK			= 237;
    static final int COLON			= 238;
    static final int EQ_STRICT					    = 239;
    static final int NEQ_STRICT					    = 240;
    static final int ASSIGN							= 241;
    static final int NULL_COALESCING                                = 242;

    private Token operator;

    ASToperator(int id) {
        super(id);
    }
    
    /**
     * Copies the id, token and type but none of the children.
     */
    ASToperator(ASToperator proto) {
    	this(proto.id);
    	this.operator = proto.operator;
    	this.setType(proto.getType());
    }

    public void accept(JJTreeVisitor cfml) throws ParseException {
        cfml.visit(this);
        walkChildren(cfml);
    }
    
    /**
     * With no type set, takes the type of child 0 and caches it, so this requires at least one
     * child.
     */
    public Class getType() {
    	Class type = super.getType();
    	if (type == null) {
    		type = this.subexpr(0).getType();
    		this.setType(type);
    	}
    	return type;
    }

	/**
	 * Replaces the id as well, so a node can be repurposed as a different operator, as the
	 * compound-assignment rewrite does.
	 */
	public void setOperator(Token op, int id, Class type) {
		this.operator = op;
		this.id = id;
		this.setType(type);
	}

	public Token getOperator() {
		return operator;
	}

}
