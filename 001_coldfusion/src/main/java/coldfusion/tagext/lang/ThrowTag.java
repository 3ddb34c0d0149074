/*
 * Builds and throws the exception a cfthrow tag or throw call asks for. A supplied Throwable
 * object takes precedence, and with no type an Application CustomException carries the message,
 * detail, error code and extended info. Otherwise the type is tried as a class name on the context
 * class loader. Before throwing, the exception is passed to the debugger when debugging is active.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CustomException;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.RuntimeWrapper;

import jakarta.servlet.jsp.JspException;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public class ThrowTag extends GenericTag {
	protected String type;
	protected String message = "";
	protected String detail = "";
	protected String error_code = "";
	protected String extended_code;

	protected Throwable exception_obj = null;

	public class InvalidTagAttributeException extends ApplicationException {
		public String name;
		public Object value;
		public String tagName;

		public InvalidTagAttributeException(String tagName, String attr,
				Object val) {
			this.tagName = tagName;
			name = attr;
			value = val;
		}
	}

	/**
	 * Built-in error type names cannot be thrown by user code. When calledName is set, the error
	 * names the function instead of the tag.
	 */
	protected void validate() throws JspException {
		if ("Database".equalsIgnoreCase(type)
				|| "Template".equalsIgnoreCase(type)
				|| "Security".equalsIgnoreCase(type)
				|| "Object".equalsIgnoreCase(type)
				|| "MissingInclude".equalsIgnoreCase(type)
				|| "Expression".equalsIgnoreCase(type)
				|| "Lock".equalsIgnoreCase(type))
			if (calledName != null)
				throw new InvalidTagAttributeException(
						"function " + calledName, "type", type);
			else
				throw new InvalidTagAttributeException("tag CFTHROW", "type",
						type);
	}

	@Override
	public int doStartTag() throws JspException {
		super.onTagStart();
		validate();

		RuntimeException t;

		// A wrapped Throwable keeps its own class, so message and type attributes are not applied
		// to it.
		if (exception_obj != null) {
			t = new RuntimeWrapper(exception_obj);

		} else if (type == null) {
			t = new CustomException("Application", message, detail, error_code,
					extended_code);

		} else {
			try {
				Class<?> c = null;

				// Loading goes through doPrivileged only when a security manager is installed, so
				// the load runs with this code's permissions.
				if (System.getSecurityManager() == null) {
					c = Thread.currentThread().getContextClassLoader().loadClass(type);

				} else {
					c = AccessController.doPrivileged(new PrivilegedExceptionAction<Class<?>>() {

						@Override
						public Class<?> run() throws Exception {
							return Thread.currentThread().getContextClassLoader().loadClass(type);
						}

					});
				}

				Constructor<?> ctor = null;

				// The message constructor is tried first and the no-argument one second. If the
				// class is missing, or is not a Throwable so a cast fails, the outer catch turns
				// the type into a custom exception type: type 'MyApp.NotFound' that names no class
				// becomes a CustomException of that type.
				try {
					Class<?>[] ctorArgTypes = new Class[] { String.class };
					ctor = c.getConstructor(ctorArgTypes);
					t = new RuntimeWrapper((Throwable) ctor
							.newInstance(new Object[] { message }));

				} catch (Exception ex) {
					Class<?>[] ctorArgTypes = new Class[0];
					ctor = c.getConstructor(ctorArgTypes);
					t = new RuntimeWrapper((Throwable) ctor
							.newInstance(new Object[0]));
				}

			} catch (Exception ex) {
				t = new CustomException(
						type, message, detail, error_code, extended_code);
			}
		}

		DebuggingService debuggingService = ServiceFactory
				.getDebuggingService();

		if (debuggingService != null && debuggingService.getDebugger() != null
				&& debuggingService.check(8)) {
			debuggingService.getDebugger().exception(t);
		}

		throw t;
	}

	public void release() {
		type = null;
		message = "";
		detail = "";
		error_code = "";
		extended_code = null;
		exception_obj = null;
		super.release();
		super.onTagEnd();
	}

	public void setType(String t) {
		type = t;
	}

	public void setMessage(String m) {
		message = m;
	}

	public void setDetail(String detailMessage) {
		detail = detailMessage;
	}

	public void setErrorcode(String code) {
		error_code = code;
	}

	public void setExtendedinfo(String ecode) {
		extended_code = ecode;
	}

	/**
	 * Objects that are not Throwable, directly or through a JavaProxy, are ignored and leave
	 * exception_obj null.
	 */
	public void setObject(Object obj) {
		if (obj instanceof Throwable) {
			exception_obj = (Throwable) obj;
		} else if (obj instanceof JavaProxy) {
			Object proxied = ((JavaProxy) obj).getObject();
			if (proxied instanceof Throwable) {
				exception_obj = (Throwable) proxied;
			}
		}
	}
}
