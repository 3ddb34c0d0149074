package coldfusion.runtime;

/** The language's boolean value; as a string it is "true" or "false". */
public final class CFBoolean {
	private final boolean value;

	public CFBoolean(boolean value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
