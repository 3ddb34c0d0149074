package coldfusion.sql;

import coldfusion.log.CFLogs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads the data-source settings at start into the registry: the file the system property "datasources" names,
 * else datasources.properties on the class path (shipped from src/main/resources). Each line is
 * name.setting=value, with the settings DataSourceDef lists.
 */
public class DataSourceSettings {
	private DataSourceSettings() {
	}

	public static void load() throws IOException {
		Properties all = new Properties();
		String file = System.getProperty("datasources");
		try (InputStream in = file != null ? new FileInputStream(file)
				: DataSourceSettings.class.getResourceAsStream("/datasources.properties")) {
			if (in != null)
				all.load(in);
		}
		Map<String, Properties> defs = new TreeMap<>();
		for (String key : all.stringPropertyNames()) {
			int dot = key.indexOf('.');
			if (dot > 0)
				defs.computeIfAbsent(key.substring(0, dot), n -> new Properties())
						.setProperty(key.substring(dot + 1).toLowerCase(), all.getProperty(key));
		}
		for (Map.Entry<String, Properties> def : defs.entrySet()) {
			try {
				DataSourceFactory.getInstance().setDataSource(def.getKey(), new DataSourceDef(def.getKey(), def.getValue()));
			} catch (SQLException | RuntimeException e) {
				CFLogs.SERVER_LOG.error("Data source " + def.getKey() + " was not registered", e);
			}
		}
	}
}
