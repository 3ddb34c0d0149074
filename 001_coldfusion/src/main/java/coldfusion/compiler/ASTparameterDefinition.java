package coldfusion.compiler;

import java.util.Vector;

/**
 * AST node holding the parameter names of a function definition.
 */
public class ASTparameterDefinition extends StatementNode {
	/**
	 * params holds every name upper-cased, complex ones included. finalParams is separate.
	 * complexParams holds only the destructuring nodes.
	 */
	Vector          params         = new Vector();
	Vector          finalParams    = new Vector();
	Vector          complexParams  = new Vector();
	boolean		    containsDestructArguments = false;
    
    public boolean isContainsDestructArguments() {
        return containsDestructArguments;
    }

    public void setContainsDestructArguments(boolean containsDestructArguments) {
        this.containsDestructArguments = containsDestructArguments;
    }
    
	ASTparameterDefinition(int id) {
		super(id);
	}
	
	/**
	 * @param param
	 * @return The index of added parameter in parameter list
	 */
	int addParameter(Token param) {
		int index = this.params.size();
		this.params.add(param.image.toUpperCase());
		return index; 
	}
	
	/**
	 * @param param
	 * @return The index of added final parameter in final parameter list
	 */
	int addFinalParameter(Token param) {
		int index = this.finalParams.size();
		this.finalParams.add(param.image.toUpperCase());
		return index; 
	}
	
	/**
	 * @param param The name of parameter.
	 * @param destructParam Node.
	 * @return The index of added parameter in complex parameter list
	 */
	int addComplexParam(Token param, Node destructParam) {
		int index = this.complexParams.size();
		this.params.add(param.image.toUpperCase());
		this.complexParams.add(destructParam);
		return index; 
	}
	
    /**
     * The lookup ignores case because names are stored upper-cased.
     */
    boolean hasParameter(String name) {
        return params.contains(name.toUpperCase());
    }

    boolean hasFinalParameter(String name) {
        return finalParams.contains(name.toUpperCase());
    }
    
    /**
     * Visits nothing.
     */
    public void accept(JJTreeVisitor cfml) throws ParseException {
    }
}
