package coldfusion.runtime;

/** A struct whose keys are matched with their case. */
public class CaseSensitiveStruct extends Struct {
	private static final long serialVersionUID = 1L;

	@Override
	protected Object lookupKey(Object key) {
		return key == null ? null : key.toString();
	}
}
