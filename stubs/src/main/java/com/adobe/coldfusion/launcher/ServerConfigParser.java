/*
 * Stand-in for the launcher's server.xml reader (the maker's other program): reads the active (not commented
 * out) connectors of a Tomcat server.xml, as SslUtils needs them. The HTTPS connector is the one whose protocol
 * is Http11NioProtocol, the plain one has protocol "HTTP/1.1".
 */
package com.adobe.coldfusion.launcher;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jasper.JasperException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ServerConfigParser {
	private final String serverXmlPath;
	private Element httpConnector;
	private Element httpsConnector;

	public ServerConfigParser(String serverXmlPath) {
		this.serverXmlPath = serverXmlPath;
	}

	public void parse() throws JasperException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList connectors = f.newDocumentBuilder().parse(new File(serverXmlPath)).getElementsByTagName("Connector");
			for (int i = 0; i < connectors.getLength(); i++) {
				Element c = (Element) connectors.item(i);
				String protocol = c.getAttribute("protocol");
				if (protocol.endsWith("Http11NioProtocol"))
					httpsConnector = c;
				else if (protocol.equals("HTTP/1.1"))
					httpConnector = c;
			}
		} catch (Exception e) {
			throw new JasperException(serverXmlPath, e);
		}
	}

	/** The attributes of the HTTPS connector's SSLHostConfig and Certificate, or null without an HTTPS connector. */
	public Map<String, String> sslHostConfig() {
		if (httpsConnector == null)
			return null;
		Map<String, String> config = new HashMap<>();
		for (String tag : new String[] { "SSLHostConfig", "Certificate" }) {
			NodeList list = httpsConnector.getElementsByTagName(tag);
			if (list.getLength() > 0) {
				NamedNodeMap attributes = list.item(0).getAttributes();
				for (int i = 0; i < attributes.getLength(); i++)
					config.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
		}
		return config;
	}

	/** Whether the plain HTTP connector (http true) or the HTTPS connector (false) is active. */
	public boolean hasConnectorDefined(boolean http) {
		return (http ? httpConnector : httpsConnector) != null;
	}

	public String getSslPort() {
		return httpsConnector == null ? null : httpsConnector.getAttribute("port");
	}
}
