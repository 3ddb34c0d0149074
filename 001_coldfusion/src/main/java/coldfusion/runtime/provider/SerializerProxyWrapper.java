package coldfusion.runtime.provider;

import coldfusion.util.RuntimeWrapper;

import java.lang.reflect.InvocationTargetException;

/**
 * An application's custom serializer: an object with the functions canSerialize(type), serialize(value, type),
 * canDeserialize(type) and deserialize(text, type), called by name.
 */
public class SerializerProxyWrapper {
	private final Object serializer;

	public SerializerProxyWrapper(Object serializer) {
		this.serializer = serializer;
	}

	public boolean canSerialize(String type) {
		return (Boolean) call("canSerialize", type);
	}

	public String serialize(Object value, String type) {
		return (String) call("serialize", value, type);
	}

	public boolean canDeSerialize(String type) {
		return (Boolean) call("canDeserialize", type);
	}

	/** The third argument is the type the result should have; null for any. */
	public Object deserialize(String text, String type, Object returnType) {
		return call("deserialize", text, type);
	}

	private Object call(String function, Object... args) {
		for (java.lang.reflect.Method m : serializer.getClass().getMethods()) {
			if (m.getName().equalsIgnoreCase(function) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(serializer, args);
				} catch (InvocationTargetException e) {
					throw new RuntimeWrapper(e.getCause());
				} catch (IllegalAccessException e) {
					throw new RuntimeWrapper(e);
				}
			}
		}
		throw new RuntimeWrapper(new NoSuchMethodException(function));
	}
}
