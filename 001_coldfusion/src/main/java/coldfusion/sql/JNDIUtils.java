package coldfusion.sql;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/** JNDI look-ups of data sources. */
public class JNDIUtils {
	private JNDIUtils() {
	}

	public static Context getContext(Hashtable env) throws NamingException {
		return new InitialContext(env);
	}

	/** The data source bound under the name, or null when nothing is bound there. */
	public static DataSource getJNDIDataSource(String name, Context ctx) throws NamingException {
		try {
			return (DataSource) ctx.lookup(name);
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	public static void close(Context ctx) {
		if (ctx == null)
			return;
		try {
			ctx.close();
		} catch (NamingException e) {
			// nothing more to release
		}
	}
}
