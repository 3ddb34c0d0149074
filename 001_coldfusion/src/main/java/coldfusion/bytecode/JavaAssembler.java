package coldfusion.bytecode;

/** The byte-code generator's constants that the parse-tree nodes read: the Java types of typed operands. */
public class JavaAssembler {
	public static final Class intClass = int.class;
	public static final Class StringClass = String.class;
}
