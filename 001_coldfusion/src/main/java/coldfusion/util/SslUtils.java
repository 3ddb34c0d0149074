package coldfusion.util;

import coldfusion.log.CFLogs;

import com.adobe.coldfusion.entman.ProcessServer;
import com.adobe.coldfusion.launcher.ServerConfigParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.jasper.JasperException;

/**
 * This class will be the one point access for setting SSL configuration
 * and generation of self-signed certificate using KeyTool.
 *
 */
public class SslUtils {

	private static final String SERVER_XML = "server.xml";
	private static final String RSA = "RSA";
	private static final String XML_COMMENT_OPEN = "<!--";
	private static final String XML_COMMENT_CLOSE = "-->";
	private ServerConfigParser serverConfigParser;

	/**
	 * Parses server.xml once. If parsing fails, the error is logged and the parser is kept, so
	 * later getters read whatever it holds.
	 */
	public SslUtils() {
		parseServerXml();
	}

	/**
	 * Generates self-signed key and certificate.
	 * @param dname Distinguished name of X.500 principal
	 * @param keystoreFileName Keystore filename
	 * @param password Password needed for keystore and certificate access
	 * @param setInServerXml True if you want to configure https and configuration
	 * 						 changes of adding SSL connector is done in server.xml.
	 * @return Returns true if the key is generated successfully
	 */
	public boolean generateKeyAndCertificate(String dname, String keystoreFileName, String password, boolean setInServerXml) {
		KeytoolUtils keytoolUtils = new KeytoolUtils();
	    boolean retVal = keytoolUtils.generateKeyAndCertificate(dname, keystoreFileName, password);

	    // server.xml is rewritten whether or not keytool succeeded, and HTTP stays enabled
	    // alongside HTTPS.
	    if (setInServerXml) {
	    	String selfSignedCertPath = getConfigAbsolutePath() + keystoreFileName;
	    	updateServerXml(selfSignedCertPath, password, RSA, setInServerXml, true);
	    }

		return retVal;
	}

	/**
	 * Updates server.xml
	 * @param certificatePath Path of server certificate
	 * @param certificatePassword Password needed for certificate access
	 * @param certificateAlgorithm Certificate algorithm
	 * @param enableHttps Flag if Https need to be enabled on launch
	 * @param enableHttp Flag if Http need to be enabled on launch
	 */
	public void updateServerXml(String certificatePath, String certificatePassword, String certificateAlgorithm,
												boolean enableHttps, boolean enableHttp) {
		String serverXmlPath = getConfigAbsolutePath() + SERVER_XML;
		try {
			updateFile(serverXmlPath, certificatePath, certificatePassword, certificateAlgorithm, enableHttps, enableHttp);
		} catch (IOException e) {
			CFLogs.SERVER_LOG.error(e.getMessage(), e);
		}
	}

	private String getConfigAbsolutePath() {
	    // If coldfusion.home is unset this yields "null/runtime/conf/".
	    return System.getProperty("coldfusion.home") + "/runtime/conf/";
	}

	/**
	 * Works line by line, so each connector start tag, the Certificate element and each
	 * </Connector> must sit on their own lines. The HTTPS connector is disabled by putting "<!--"
	 * on its opening line and "-->" on its </Connector> line. Every </Connector> line is treated
	 * as belonging to it.
	 */
	private void updateFile(String fileName, String certificatePath, String certificatePassword, String certificateAlgorithm,
			boolean enableHttps, boolean enableHttp) throws IOException {
		List<String> newLines = new ArrayList<String>();

		Pattern httpsPattern = Pattern.compile("Connector.*protocol.*Http11NioProtocol");
		Pattern httpPattern = Pattern.compile("Connector.*protocol=\"HTTP/1.1");
		Pattern certificatePattern = Pattern.compile("Certificate.*certificateKeystoreFile");

		for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8)) {

			if (httpsPattern.matcher(line).find()) {
				if (enableHttps) {
					if (line.contains(XML_COMMENT_OPEN)) {
						line = line.replace(XML_COMMENT_OPEN, "");

						int httpsPort = 8443; // Default secured port https.
						// Scans upward from 8443 to the first free port, e.g. 8444 when 8443 is
						// taken. The port is checked now, not at launch.
						while (!ProcessServer.isPortAvailable(httpsPort)) {
							httpsPort++;
						}
						String pattern = "port=\"\\d+\"";
						String finalHttpsPort = "port=\"" + httpsPort + "\"";
						line = line.replaceAll(pattern, finalHttpsPort);
					}
				} else if (!line.contains(XML_COMMENT_OPEN)) {
					line = line.replace("<Connector", XML_COMMENT_OPEN + "<Connector");
				}
				newLines.add(line);
				continue;
			}

			// The whole Certificate line is replaced, which drops its indentation and any other
			// attributes.
			if (certificatePattern.matcher(line).find()) {
				newLines.add("<Certificate certificateKeystoreFile=\"" + escapeXmlAttribute(certificatePath) + "\""
						+ " certificateKeystorePassword=\"" + escapeXmlAttribute(certificatePassword) + "\""
						+ " type=\"" + escapeXmlAttribute(certificateAlgorithm) + "\" />");
				continue;
			}

			if (line.contains("</Connector>")) {
				if (enableHttps) {
					if (line.contains(XML_COMMENT_CLOSE)) {
						line = line.replace(XML_COMMENT_CLOSE, "");
					}
				} else if (!line.contains(XML_COMMENT_CLOSE)) {
					line = line.replace("</Connector>", "</Connector>" + XML_COMMENT_CLOSE);
				}
				newLines.add(line);
				continue;
			}

			// HTTP connectors are self-closing, so both comment markers go on the same line,
			// around "/>".
			if (httpPattern.matcher(line).find()) {
				if (enableHttp) {
					if (line.contains(XML_COMMENT_OPEN)) {
						line = line.replace(XML_COMMENT_OPEN, "");
						line = line.replace(XML_COMMENT_CLOSE, "");
					}
				} else if (!line.contains(XML_COMMENT_OPEN)) {
					line = line.replace("<Connector", XML_COMMENT_OPEN + "<Connector");
					line = line.replace("/>", "/>" + XML_COMMENT_CLOSE);
				}
				newLines.add(line);
				continue;
			}

			newLines.add(line);
		}

		// Files.copy refuses an existing target, so the first free suffix is used. With
		// server.xml.1 and server.xml.2 present, the backup becomes server.xml.3. The copy is made
		// before the overwrite.
		int backupIndex = getBackupFileIndex(fileName);
		Files.copy(Paths.get(fileName), Paths.get(fileName + "." + backupIndex));
		Files.write(Paths.get(fileName), newLines, StandardCharsets.UTF_8);
	}

	// Escapes a value for use inside a double-quoted XML attribute
	private static String escapeXmlAttribute(String value) {
		// A null value becomes "null". "&" is replaced first so that entities added by the later
		// replacements are not escaped again.
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private int getBackupFileIndex(String fileName) {
		int index = 1;
		while (new File(fileName + "." + index).exists()) {
			index++;
		}
		return index;
	}

	public Map<String, String> getSslHostConfig() {
		Map<String, String> hostConfigData = null;

		hostConfigData = this.serverConfigParser.sslHostConfig();
		if (hostConfigData == null) {
			hostConfigData = new HashMap<String, String>();
			hostConfigData.put("https", Boolean.toString(false));
		}
		else {
			hostConfigData.put("https", Boolean.toString(true));
		}
		hostConfigData.put("http", Boolean.toString(this.serverConfigParser.hasConnectorDefined(true)));

		return hostConfigData;
	}

	public int getSslPort() {
		String sslPort = this.serverConfigParser.getSslPort();

		// Returns -1 when no SSL port is configured. A non-numeric value throws
		// NumberFormatException.
		if (sslPort != null) {
			return Integer.parseInt(sslPort);
		}

		return -1;
	}

	private void parseServerXml() {
		String serverXmlPath = getConfigAbsolutePath() + SERVER_XML;
		this.serverConfigParser = new ServerConfigParser(serverXmlPath);
		try {
			this.serverConfigParser.parse();
		} catch (JasperException e) {
			CFLogs.SERVER_LOG.error(RB.getString(SslUtils.class, "ServerXmlParseError"), e);
		}
	}
}
