package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcDriverInfoPage extends PatternPage {
	public JdbcDriverInfoPage(BaseRequestHandler pageContext, String pattern) {
		super(pageContext, pattern, null);
	}

	/**
	 * Placeholders of the following kind are replaced for the current DB info.
	 * 
	 * <pre>
	 * EnabledX -> "true"/"false" for the tab
	 * %<dbconfig.name>%
	 * </pre>
	 */
	@Override
	protected void fillPlaceholders(StringBuilder output) {
		/* Get all connections given in datasource settings */
		Map map = DatabaseSettings.getConnections();

		/* Add enable and binding for each db connection */
		Map<String, String> replacements = new HashMap<>();

		// Each connection is a map with "name", "value" and "enabled". String.valueOf turns a
		// missing entry into "null".
		for (Map db : (Collection<Map>) map.values()) {
			String name = (String) db.get("name");
			replacements.put("%" + name + "%", String.valueOf(db.get("value")));
			replacements.put("%Enabled_" + name + "%", String.valueOf(db.get("enabled")));
		}

		// The driver placeholders are added before the single replacement pass.
		addJdbcDriverInfo(replacements);

		StringUtils.replaceTokens(output, replacements, false);
	}

	/**
	 * placeholder to be contained for JS usage:
	 * <ul>
	 * <li><code>%jdbc-driver-info-oracle%</code></li>
	 * <li><code>%jdbc-driver-info-sqlserver%</code></li>
	 * <li><code>%jdbc-driver-info-mysql%</code></li>
	 * <li><code>%jdbc-driver-info-postgresql%</code></li>
	 * </ul>
	 * 
	 * Should be of the kind:
	 * 
	 * <pre>
	 * {
	 * 	&quot;jars&quot;: [
	 * 		['jsr305.jar', '3.0.0'],
	 * 		['flyway-sqlserver-8.1.0.jar', '8.1.0'],
	 * 	],
	 * 	&quot;driverinfo&quot;: 'JDBC driver supports Database version 6',
	 * 	&quot;serverinfo&quot;: 'SecSign-ID-Server supports Database version 6'
	 * }
	 * </pre>
	 * 
	 * @param replacements the map to add the placeholders to
	 */
	private static void addJdbcDriverInfo(Map<String, String> replacements) {
		final String[] dbs = new String[] { "mysql", "sqlserver", "oracle", "postgresql" };
		// The path is resolved against the JVM working directory.
		final String rootPath = System.getProperty("user.dir") + "/lib/";

		for (String dbkey : dbs) {
			File rootDir = new File(rootPath + dbkey);
			// A missing directory is only logged. listFiles then returns null, and the jar list
			// stays empty.
			if (!rootDir.exists()) {
				Logger.error("Can't read jdbc driver files for " + dbkey + ". Path does not exist: " + rootPath + dbkey);
			}

			File[] files = rootDir.listFiles((d, n) -> n.endsWith(".jar"));
			List<String> driverFiles = new ArrayList<>(0);
			if (files != null) {
				driverFiles = new ArrayList<>(files.length);
				for (File f : files) {
					driverFiles.add(f.getName());
				}
			}

			String jdbcInfo = "";
			String serverInfo = "";
			Map<String, String> driverVersions = new HashMap<>();
			try {
				/* Read the supported versions from file */
				List<String> fileContent = Files
						.readAllLines(Paths.get(rootPath + dbkey + "/database-and-java-versions-supported.txt"));
				for (String line : fileContent) {
					// "JDBC driver supports Database version 6" or empty
					if (line.startsWith("JDBC driver supports Database")) {
						jdbcInfo = line;
						continue;
					}

					// "SecSign-ID-Server supports Database version 6" or empty
					if (line.startsWith("SecSign-ID-Server supports Database")) {
						serverInfo = line;
						continue;
					}

					if (!line.isEmpty()) {
						// parse the driver version for the given jar
						for (String driver : driverFiles) {
							// When one jar name is a prefix of another, both jars can match the
							// same line.
							if (line.startsWith(driver)) {
								// The version is the rest of the line, trimmed: "x.jar 8.1.0"
								// gives "8.1.0".
								String version = line.substring(driver.length()).trim();
								if (!version.isEmpty()) {
									driverVersions.put(driver, version);
								}
							}
						}
					}
				}
			} catch (IOException e) {
				// A read failure leaves the info strings and versions empty, while the jars are
				// still listed.
				Logger.error("Can't read jdatabase-and-java-versions-supported.txt for " + dbkey + ":" + e);
			}
			
			// implicitly add the info to an array
			String val = "{\"jars\":[";
			// Every entry ends with a comma, so two jars give "[['a.jar','1'],['b.jar'],]".
			for (String driver : driverFiles) {
				val += "['" + driver + "'";
				if(driverVersions.containsKey(driver)) {
					val += ",'" + driverVersions.get(driver) + "'";
				}
				val+= "],";
			}
			val += "], \"driverinfo\":'" + jdbcInfo + "', \"serverinfo\":'" + serverInfo + "'}";
			
			// put the info into the result
			replacements.put("%jdbc-driver-info-" + dbkey + "%", val);
		}
	}
}
