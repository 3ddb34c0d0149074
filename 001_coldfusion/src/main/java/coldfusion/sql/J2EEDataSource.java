/*
 * Looks up the definition's JNDI name in a fresh naming context built from the environment given
 * at construction, wraps the bound data source, and closes the context on every path, including
 * failure.
 */
package coldfusion.sql;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

/** Builds data sources that the container binds in JNDI, under the definition's JNDI name. */
public class J2EEDataSource implements IDataSourceManager {
	private final Hashtable env;

	public J2EEDataSource(Hashtable env) {
		this.env = env;
	}

	public CFDataSource newDataSource(DataSourceDef def) throws SQLException {
		Context ctx = null;
		try {
			ctx = JNDIUtils.getContext(env);
			DataSource ds = JNDIUtils.getJNDIDataSource(def.getJndiName(), ctx);
			// An empty binding and a NamingException both become the same DataSourceException,
			// which carries only the data source's name.
			if (ds == null)
				throw new DataSourceFactory.DataSourceException(def.getName());
			return new CFDataSource(ds);
		} catch (NamingException e) {
			throw new DataSourceFactory.DataSourceException(def.getName());
		} finally {
			JNDIUtils.close(ctx);
		}
	}
}
