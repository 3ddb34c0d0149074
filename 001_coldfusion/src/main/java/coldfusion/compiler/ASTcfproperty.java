/*
 * Represents a property declaration. Its only check is on the name attribute, and once the name is
 * valid the node registers itself with the translation context.
 */
package coldfusion.compiler;

import coldfusion.tagext.validation.IllegalAttributeValueException;

/** *******************************************************************
 * *
 * AST class for cfproperty.
 *
 * **************************************************************** */
class ASTcfproperty extends ASTcftag {
	/**
	 * Set through setHasDynamicDefaultExpr and never cleared.
	 */
	boolean hasDynamicDefaultExpr;

    ASTcfproperty(int id) {
        super(id);
    }

    /**
     * Empty, so visitors never descend into a property's attributes.
     */
    @Override
    public void accept(JJTreeVisitor visitor) {
    }
    Token nameToken;

    /**
     * A missing name raises ReqdAttributeException and a name of only whitespace is rejected;
     * registration happens only after both checks pass.
     */
    @Override
    void setAttrList(coldfusion.compiler.ASTexprlist e) {
        super.setAttrList(e);
        ExprNode node = getAttrNode("name");
        if (node == null) {
            throw new ReqdAttributeException(tagName, "name", getCalledName());
        }
        String strTag = tagName != null ? tagName.image : "cfproperty";
        nameToken = extractToken(node, strTag, "name");
        if ("".equals(nameToken.image.trim())) {
            throw new IllegalAttributeValueException("property", "name", " ");
        }
        getTranslationContext().registerProperty(this);
    }

    /**
     * The upper-cased name, e.g. "firstName" gives "FIRSTNAME"; nameToken must already be set by
     * setAttrList.
     */
    String getCodeGenName() {
        return nameToken.image.toUpperCase();

    }

	public boolean hasDynamicDefaultExpr(){
		return hasDynamicDefaultExpr;
	}

	public void setHasDynamicDefaultExpr(){
		hasDynamicDefaultExpr = true;
	}

    public class ReqdAttributeException extends AbstractParseException {

        public String attribute;
        /**
         * Replaced only when a non-null name is passed to the constructor.
         */
        public String name = "cfproperty tag";

        ReqdAttributeException(Token tag, String attribute, String name) {
            super(tag);
            this.attribute = attribute;
            if (name != null) {
                this.name = name;
            }
        }
    }
}
