/*
 * Represents a try block. Catch clauses are kept in registration order and also stored as named
 * attributes. The optional finally node is kept the same way, and all catch types can be flattened
 * into one array. Visiting covers the catches, then the finally, then the try body.
 */
package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** *******************************************************************
 * *
 * AST class for cftry
 *
 * **************************************************************** */
public final class ASTcftry extends StatementNode {

    /**
     * Catch clauses in the order they were registered, which sets the order of getCatchTypes and
     * accept.
     */
    Vector catchBlocks = new Vector();
    ASTcffinally finallyStmt = null;

    void registerFinally(ASTcffinally node) {
        finallyStmt = node;
        this.setNamedAttribute("FINALLY", node);
        node.jjtSetParent(this);
    }


    boolean isScript = false;

    /**
     * Appended to the throwable variable name, so each try can use its own name.
     */
    protected int tryCatchUniqueSuffix;

    ASTcftry(int id) {
        super(id);
    }

    void registerCatch(ASTcfcatch newCatch) {
        this.catchBlocks.add(newCatch);
        // Attribute keys are 1-based because the size is read after the add: the first catch is
        // "CATCH1".
        setNamedAttribute("CATCH" + this.catchBlocks.size(), newCatch);
        newCatch.jjtSetParent(this);
    }

    void setIsscript(boolean isScriptSetting) {
        this.isScript = isScriptSetting;
    }

    String getThrowableName() {
        return "__cfcatchThrowable" + this.tryCatchUniqueSuffix;
    }

    /**
     * Concatenates every catch's types in order, e.g. catches (A, B) and (no TYPE) give [A, B,
     * ANY].
     */
    String[] getCatchTypes() {
        int count = catchBlocks.size();
		List<String> catchTypes = new ArrayList();
        for (int i = 0; i < count; ++i) {
            ASTcfcatch cfcatch = (ASTcfcatch) catchBlocks.elementAt(i);
            catchTypes.addAll(cfcatch.getExceptionTypes());
        }

        return catchTypes.toArray(new String[0]);
    }

    boolean isEmptyTry() {
        if (this.jjtGetNumChildren() == 0) {
            return true;
        }
        return false;
    }

    public void accept(JJTreeVisitor cfml) throws ParseException {
        int count = this.catchBlocks.size();
        for (int i = 0; i < count; i++) {
            ASTcfcatch nextCatch = (ASTcfcatch) this.catchBlocks.elementAt(i);
            nextCatch.accept(cfml);
        }
        if (finallyStmt != null) {
            finallyStmt.accept(cfml);
        }
        walkChildren(cfml);
    }
}
