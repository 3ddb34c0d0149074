package coldfusion.compiler;

/** The finally clause of a try; its children are its body. */
class ASTcffinally extends StatementNode {
	ASTcffinally(int id) {
		super(id);
	}
}
