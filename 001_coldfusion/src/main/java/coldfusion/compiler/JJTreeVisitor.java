package coldfusion.compiler;

/** A pass over a parse tree; each node kind that a pass treats apart gets a visit method here. */
public interface JJTreeVisitor {
}
