package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Collection;

/** The language's array: a mutable list. */
public class Array extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public Array() {
	}

	public Array(Collection<?> c) {
		super(c);
	}
}
