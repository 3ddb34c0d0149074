/*
 * Validates and records the attribute list of a function definition, whether written as a tag or
 * in script. The attributes are copied into attrMap, and the name is taken from them; a closure
 * may go without a name. Known attributes are then checked one by one, each removed from a working
 * key set. Any keys left over are still evaluated at the end. When output is true, the function
 * token is pushed as a parser body tag in setAttrList and popped in jjtClose, so those two calls
 * must pair up. Evaluation and parse failures are rethrown as IllegalAttributeValueException that
 * names the attribute being checked when the failure happened.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.runtime.ExpressionException;
import coldfusion.tagext.validation.AttributeValueNotFromListException;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;

import java.util.HashSet;
import java.util.Iterator;

/*******************************************************************
 **
 ** AST class for function definition (script style or tag based)
 **
 *******************************************************************/
public class ASTcffunction extends ASTfunctionDefinition {
	public static final String PRIVATE = "PRIVATE";
	public static final String PUBLIC  = "PUBLIC";
	public static final String PACKAGE = "PACKAGE";
	public static final String REMOTE  = "REMOTE";

    /**
     * Attribute expressions keyed by attribute name, filled by populateMap from the attribute
     * list.
     */
    FastHashtable attrMap;
	/**
	 * Set from the output attribute; jjtClose reads it to decide whether to pop the body tag
	 * pushed during setAttrList.
	 */
	boolean output;

	ASTcffunction(int id) {
		super(id);
	}

	/**
	 * Closure entry point: it builds a synthetic token named from closureCount, which is
	 * incremented after use so the next closure gets a different suffix. It also sets
	 * anonymousClosure before delegating, so the delegated overload accepts a missing name.
	 */
	final void setAttrList(String cfClosureName,ASTexprlist e){

		Token anonymousClosureToken = Token.newToken(0);
		attrMap=new FastHashtable();
		e.populateMap(attrMap);
		anonymousClosureToken.image="_CF_ANONYMOUSCLOSURE_"+closureCount++;
		anonymousClosure=true;
		closure=true;
		setAttrList(anonymousClosureToken,e);
	}

	final void setAttrList(Token cffunctionToken,ASTexprlist e) {

		String tagName = "CFFUNCTION";
		if (calledName != null) {
			tagName = calledName;
		}

		attrList = e;
		e.jjtSetParent(this);
		attrMap = new FastHashtable();
		e.populateMap(attrMap);

		// A copy, so removing handled keys leaves attrMap intact; whatever remains is evaluated by
		// the loop at the end.
		HashSet keys = new HashSet(attrMap.keySet());
		ExprNode node = (ExprNode)attrMap.get("name");
		if (node != null) {
			super.setName(extractToken(node,cffunctionToken,"name"));
			keys.remove("name");
		}
		else {
			// A missing name is accepted only for an anonymous closure (the flag set by the closure
			// overload, or an anonymousClosure attribute).
			if(!anonymousClosure && attrMap.get("anonymousClosure")==null){
				throw new RequiredAttributesException(tagName,"name");
			}
			super.setNameForClosure(cffunctionToken);
	     }
		// Updated before each check so the catch blocks can report which attribute failed.
		String attrName = "";
		try {
			attrName = "output";
			node = (ExprNode)attrMap.get(attrName);
			if (node != null) {
				String outputValue = null;
				// A unary-minus value such as output=-1 is not a single token, so it is evaluated
				// as an expression instead of being read from its token.
				if (node instanceof ASToperator && ((ASToperator)node).id == ASToperator.MINUS) {
					outputValue = EvaluateEngine._String(node);
				} else {
					outputValue = extractToken(node, cffunctionToken, attrName).image;
				}
				output=Cast._boolean(outputValue);
				if(output) {
					parser.pushBodyTag(cffunctionToken);
				}
				keys.remove(attrName);
			}

			attrName = "access";
			node = (ExprNode)attrMap.get(attrName);
			if (node != null) {
				String value = EvaluateEngine._String(node);
				// An empty access value skips validation; otherwise the value is upper-cased, so
				// "Public" passes as PUBLIC.
				if (!"".equals(value)) {
					String accessValue = Cast._String(extractToken(node,cffunctionToken,attrName).image).toUpperCase();
					if (!(accessValue.equals(PRIVATE) || accessValue.equals(PACKAGE)
							|| accessValue.equals(PUBLIC) || accessValue.equals(REMOTE))) {
						throw new AttributeValueNotFromListException(tagName,attrName,accessValue,"private, package, public, remote");
					}
					// Inside an interface, only public access is allowed.
					if (parser.isInterface() && !accessValue.equals(PUBLIC)) {
						InterfaceParseExceptions.throwInvalidInterfaceMethodAccess(accessValue);
					}
				}
				keys.remove(attrName);
			}

			attrName = "roles";
			node = (ExprNode)attrMap.get(attrName);
			if (node != null) {
				if(parser.isInterface()) {
					InterfaceParseExceptions.throwInterfaceRolesAttibException();
				}
				String value = EvaluateEngine._String(node);
				if(!"".equals(value)) {
					Token t = extractToken(node,cffunctionToken,attrName);
					if (t == null) throw new IllegalAttributeValueException(tagName,attrName,"");
					Cast._String(t.image);
				}
				keys.remove(attrName);
			}

			// Read before returnFormat because the PLAIN check below depends on it; a blank value
			// leaves it null.
			attrName = "returnType";
			String returnType=null;
			node = (ExprNode)attrMap.get(attrName);
			if (node != null) {
				String value = EvaluateEngine._String(node);
				if(!"".equals(value)) {
					Token t = extractToken(node, cffunctionToken, attrName);
					if (t == null) throw new IllegalAttributeValueException(tagName,attrName,"");
					returnType = Cast._String(t.image).trim().toUpperCase();
				}
				keys.remove(attrName);
			}

			attrName = "returnFormat";
			node = (ExprNode)attrMap.get(attrName);
			if (node != null) {
				String value = EvaluateEngine._String(node);
				if(!"".equals(value)) {
					String returnFormatValue = Cast._String(extractToken(node,cffunctionToken,attrName).image).toUpperCase();
					if (!(returnFormatValue.equals("WDDX") || returnFormatValue.equals("JSON")|| returnFormatValue.equals("PLAIN"))) {
						throw new AttributeValueNotFromListException(tagName,attrName,returnFormatValue,"wddx, json, plain");
					}
					// PLAIN requires a simple return type: returnType="struct" gives "STRUCT",
					// which is not in the list, so this throws; with no returnType at all the
					// check passes.
					if (returnFormatValue.equals("PLAIN") && (returnType != null) && (!returnType.equals("ANY") && !returnType.equals("BOOLEAN") && !returnType.equals("DATE")&&  !returnType.equals("GUID") && !returnType.equals("NUMERIC") && !returnType.equals("STRING") && !returnType.equals("UUID") &&  !returnType.equals("VARIABLENAME") && !returnType.equals("XML"))) {
						throw new IllegalAttributeValueException(tagName, attrName, RB.getString(ASTcffunction.class , "ASTcffunction.invalidReturnFormatType"));
					}
				}
				keys.remove(attrName);
			}

			attrName = "securejson";
			node = (ExprNode)attrMap.get(attrName);
			if (node != null) {
				String value = EvaluateEngine._String(node);
				if(!"".equals(value)) {
					Token t = extractToken(node, cffunctionToken, attrName);
					if (t == null) throw new IllegalAttributeValueException(tagName, attrName, "");
					try {
						Cast._boolean(t.image);
					} catch (Exception ex) {
						// The error reports the evaluated string value, not the token image that
						// failed to convert.
						throw new AttributeValueNotFromListException(tagName, attrName, value, "yes, no, true, false");
					}
				}
				keys.remove(attrName);
			}

			attrName = "verifyclient";
			node = (ExprNode)attrMap.get(attrName);
			if (node != null) {
				String value = EvaluateEngine._String(node);
				if(!"".equals(value)) {
					Token t = extractToken(node, cffunctionToken, attrName);
					if (t == null) throw new IllegalAttributeValueException(tagName, attrName, "");
					try {
						Cast._boolean(t.image);
					} catch (Exception ex) {
						throw new AttributeValueNotFromListException(tagName, attrName, value, "yes, no, true, false");
					}
				}
				keys.remove(attrName);
			}

			// the remaining unknown attributes are still evaluated
			Iterator it = keys.iterator();
			while (it.hasNext()) {
				attrName = it.next().toString();
				Object attrVal = attrMap.get(attrName);
				// Non-expression values are skipped; only expression nodes are evaluated.
				if (attrVal == null || !(attrVal instanceof ExprNode)) {
					continue;
				}
				node = (ExprNode)attrVal;
				EvaluateEngine._String(node);
			}
		}
		catch(ExpressionException ex) {
			throw new IllegalAttributeValueException(tagName,attrName,ex.getMessage());
		}
		catch (NonConstantExpressionException nce) {
			// Passed on unchanged instead of being wrapped as an attribute-value error.
			throw nce;
		}
		catch(ParseException ex){
			String detail = ex.getDetail();
			// interface errors get their message prepended to the detail
			if ( ex instanceof InterfaceParseExceptions.InterfaceExceptionType ) {
				String message = ex.getMessage();
				detail = message + " " + detail;
			}
			throw new IllegalAttributeValueException(tagName,attrName,detail);
		}
	}

	/**
	 * Pops only when output was true, matching the push made while the attributes were processed.
	 */
	void jjtClose() {
		if (output)
			parser.popBodyTag();
		super.jjtClose();
	}
}
