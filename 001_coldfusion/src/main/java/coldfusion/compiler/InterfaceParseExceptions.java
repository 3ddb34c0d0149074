package coldfusion.compiler;

/** The errors of functions declared in an interface. */
public class InterfaceParseExceptions {
	/** Marks the parse errors that belong to interfaces. */
	public interface InterfaceExceptionType {
	}

	/** An interface function is not public. */
	public static class InvalidInterfaceMethodAccessException extends AbstractParseException implements InterfaceExceptionType {
		private static final long serialVersionUID = 1L;
		public String access;

		InvalidInterfaceMethodAccessException(String access) {
			super(null);
			this.access = access;
		}
	}

	/** An interface function has a roles attribute. */
	public static class InterfaceRolesAttributeException extends ParseException implements InterfaceExceptionType {
		private static final long serialVersionUID = 1L;
	}

	static void throwInvalidInterfaceMethodAccess(String access) {
		throw new InvalidInterfaceMethodAccessException(access);
	}

	static void throwInterfaceRolesAttibException() {
		throw new InterfaceRolesAttributeException();
	}
}
