package coldfusion.tagext;

/** A tag whose body the compiler turns into a function of the page; the tag is told that function's name. */
public interface FunctionGeneratorTag {
	void setFunctionName(String functionName);
}
