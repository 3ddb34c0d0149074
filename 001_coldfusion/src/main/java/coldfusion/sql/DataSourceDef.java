package coldfusion.sql;

import coldfusion.server.j2ee.pool.PoolMetaData;

import java.util.Properties;

/**
 * The definition of a data source, read from its settings: type (7 is a JNDI data source, 1 the default is
 * pooled), driver, url, username, password, jndiname, dynamic, logintimeout (seconds) and the pool settings
 * maxconnections, maximumsoft, pooling and timeout (idle seconds).
 */
public class DataSourceDef {
	private final String name;
	private final Properties settings;

	public DataSourceDef(String name, Properties settings) {
		this.name = name;
		this.settings = settings;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return Integer.parseInt(settings.getProperty("type", "1"));
	}

	public boolean isDynamic() {
		return Boolean.parseBoolean(settings.getProperty("dynamic"));
	}

	public String getDriver() {
		return settings.getProperty("driver");
	}

	public String getUrl() {
		return settings.getProperty("url");
	}

	public String getUsername() {
		return settings.getProperty("username");
	}

	public String getPassword() {
		return settings.getProperty("password");
	}

	public String getJndiName() {
		return settings.getProperty("jndiname", name);
	}

	public int getLoginTimeout() {
		return Integer.parseInt(settings.getProperty("logintimeout", "30"));
	}

	public PoolMetaData getPoolMetaData() {
		PoolMetaData meta = new PoolMetaData();
		meta.setName(name);
		String max = settings.getProperty("maxconnections");
		if (max != null)
			meta.setMaximumSize(Integer.parseInt(max));
		meta.setMaximumSoft(Boolean.parseBoolean(settings.getProperty("maximumsoft", "true")));
		meta.setDisablePooling(!Boolean.parseBoolean(settings.getProperty("pooling", "true")));
		meta.setObjectTimeout(Integer.parseInt(settings.getProperty("timeout", "1200")));
		return meta;
	}
}
