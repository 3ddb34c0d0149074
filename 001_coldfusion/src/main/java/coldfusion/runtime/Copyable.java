package coldfusion.runtime;

/** A value that makes its own copies: clone() for a copy, duplicate() for a deep copy. */
public interface Copyable {
	Object clone() throws CloneNotSupportedException;

	Object duplicate();
}
