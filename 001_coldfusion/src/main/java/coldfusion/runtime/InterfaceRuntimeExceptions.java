package coldfusion.runtime;

/** The run-time errors of component inheritance. */
public class InterfaceRuntimeExceptions {
	/** The component named in an extends clause cannot be found. */
	public static class InvalidSuperNameException extends ApplicationException {
		private static final long serialVersionUID = 1L;
		public String superName;
		public String component;

		InvalidSuperNameException(String superName, String component) {
			this.superName = superName;
			this.component = component;
		}
	}

	public static void throwInvalidSuperNameException(String superName, String component) {
		throw new InvalidSuperNameException(superName, component);
	}
}
