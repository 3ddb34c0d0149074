/*
 * Represents the argument list of a function call. Once setMethod binds a reflected method, it
 * records the method's parameter types and takes its return type as the node's type. getParamType
 * answers per argument: a variadic call uses the element type of the first parameter, and an
 * unbound list reports Object.
 */
package coldfusion.compiler;

import java.lang.reflect.Method;

/** *******************************************************************
 * *
 * AST class for function parameters
 *
 * **************************************************************** */
public class ASTfuncparams extends coldfusion.compiler.ExprNode {

    ASTfuncparams(int id) {
        super(id);
    }
    
    boolean isVariadic = false;
    
	/**
	 * @return Returns the funcName.
	 */
	public String getFunctionName() {
		return funcName;
	}
	/**
	 * @param funcName The funcName to set.
	 */
	public void setFunctionName(String funcName) {
		this.funcName = funcName;
	}
	
	/**
	 * Null until setMethod is called.
	 */
	private Class[] paramTypes;
	private String funcName;
    private Method	method;
    /**
     * A Boolean, so null can mean it was never set.
     */
    private Boolean isTyped;
    private ExprNode typeDeclaration;
    
	public void setMethod(Method method)
	{
		this.paramTypes = method.getParameterTypes();
		this.setType(method.getReturnType());
		this.method = method;
	}
	
	/**
	 * Equals the number of argument child nodes, not the method's declared parameter count.
	 */
	public int getParamCount(){
		return this.jjtGetNumChildren();
	}
	
	/**
	 * Assumes the parent is a runtime call node; any other parent throws ClassCastException.
	 */
	public ASTruntimeCall getFunction() {
		return (ASTruntimeCall) jjtGetParent();
	}
	
	public void setVariadic(boolean b) {
		isVariadic = b;
	}

    public void accept(JJTreeVisitor cfml) throws ParseException {
        cfml.visit(this);
        walkChildren(cfml);
    }
    
	/**
	 * When variadic, the index is ignored: for a first parameter of type Object[], every argument
	 * gets Object. Otherwise paramTypes[i] is returned as is, so i must be in range.
	 */
	Class getParamType(int i)
	{
		if(this.isVariadic) {
			if(paramTypes != null) {
				return paramTypes[0].getComponentType();
			}
			else {
				return Object.class;
			}
		}
		else if(paramTypes != null) {
			return paramTypes[i];
		}
		else {
			return Object.class;
		}
	}
	
	Method getMethod()
	{
		return this.method;
	}

    public Boolean getIsTyped() {
        return isTyped;
    }

    public void setIsTyped(Boolean isTyped) {
        this.isTyped = isTyped;
    }

    public ExprNode getTypeDeclaration() {
        return typeDeclaration;
    }

    public void setTypeDeclaration(ExprNode typeDeclaration) {
        this.typeDeclaration = typeDeclaration;
    }
    
    
}
