/*
 * Reads and rewrites the url-pattern of the REST servlet mapping in a web.xml file. Both the
 * updater and the reader parse the file with external general entities turned off and an entity
 * resolver that maps the Servlet 2.3 DTD identifiers to a local web-app_2_3.dtd. They then use
 * XPath to find elements whose id is "coldfusion_mapping_rest". The updater rewrites the
 * url-pattern only when that element's servlet-name is CFRestServlet. It saves through
 * writeXmlFile, which keeps a backup copy, and can then push the change to the central config
 * service. The reader returns the first url-pattern with slashes and asterisks stripped, or
 * "rest".
 */
package coldfusion.rest.utils;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.log.CFLogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RESTPathUpdate {

    /**
     * Format template: filled with an id, it matches any element in the document carrying that id
     * attribute.
     */
    private static final String XPATH_SERVLET_MAPPING = "//*[@id='%s']";
    private static final String ID_SERVLET_MAPPING = "coldfusion_mapping_rest";
    private static final String URL_NODE = "url-pattern";
    private static final String SERVLET_NODE = "servlet-name";
    private static final String SERVLET_NAME = "CFRestServlet";

    public static void updateWebXml(String webxmlPath, String restUrlPattern) {
        // Broadcasting to the central config service is on by default.
        updateWebXml(webxmlPath, restUrlPattern, true);
    }

    public static void updateWebXml(String webxmlPath, String restUrlPattern, boolean broadcast) {
        String restUrlPatternMod = sanitizeRestURLPattern(restUrlPattern);

        File fXmlFile = new File(webxmlPath);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setValidating(false);
        try (
                final InputStream fis = new FileInputStream(fXmlFile);
                final BufferedInputStream bis = new BufferedInputStream(fis);
                ) {
            // Set inside the try so that a parser rejecting the feature is logged like any other
            // parse error.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            dBuilder.setEntityResolver(new coldfusion.util.WebEntityResolver(getPropertiesObject(webxmlPath)));

            final Document document = dBuilder.parse(bis);
            // create a XPathFactory
            XPathFactory xPathFactory = XPathFactory.newInstance();
            // create a XPath object
            XPath xpath = xPathFactory.newXPath();
            String expression = String.format(XPATH_SERVLET_MAPPING, ID_SERVLET_MAPPING);
            NodeList servletMappingList = (NodeList) xpath.compile(expression).evaluate(document, XPathConstants.NODESET);
            // flag to prevent unnecessary update, in case web.xml has recognized REST servlet specific servlet-name.
            boolean update = false;
            for (int i = 0; i < servletMappingList.getLength(); i++) {
                Element servletMappingExt = (Element) servletMappingList.item(i);
                if (servletMappingExt != null) {
                    Node urlNode = null;
                    NodeList nodeList = servletMappingExt.getChildNodes();
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node chNode = nodeList.item(j);
                        String nodeName = chNode.getNodeName();
                        if (nodeName.equals(URL_NODE)) {
                            // If a mapping has several url-pattern children, the last one is the
                            // one rewritten.
                            urlNode = chNode;
                        }
                        if (nodeName.equals(SERVLET_NODE)) {
                            if (chNode.getTextContent().equalsIgnoreCase(SERVLET_NAME)) {
                                // The flag is not reset between mapping elements, so it also
                                // drives the file write below.
                                update = true;
                            }
                        }
                    }
                    if (update) {
                        urlNode.setTextContent(restUrlPatternMod);
                    }
                }
            }
            if (update) {
                writeXmlFile(document, webxmlPath);
            }
        } catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException ex) {
            // Errors are logged rather than thrown, and the broadcast below still runs.
            CFLogs.SERVER_LOG.error(ex);
        }
        if (broadcast) {
            try {
                // Sends the caller's original pattern, not the normalised one, and runs whether or
                // not the local file changed.
                CentralConfigClientUtil.pushActionToCCS("updaterestpath", restUrlPattern);
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error(e);
            }
        }
    }

    /** 
    * returns unique REST urlpattern path string from web.xml, or "rest" if none is found
    */

    public static String getRESTURLPattern(String webxmlPath) {
        // Uses the same parse and XPath lookup as updateWebXml, but does not check servlet-name.
        File fXmlFile = new File(webxmlPath);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setValidating(false);
        try {
            try (
                    final InputStream fis = new FileInputStream(fXmlFile);
                    final BufferedInputStream bis = new BufferedInputStream(fis);
                    ) {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                dBuilder.setEntityResolver(new coldfusion.util.WebEntityResolver(getPropertiesObject(webxmlPath)));

                final Document document = dBuilder.parse(bis);
                // create a XPathFactory
                XPathFactory xPathFactory = XPathFactory.newInstance();
                // create a XPath object
                XPath xpath = xPathFactory.newXPath();
                String expression = String.format(XPATH_SERVLET_MAPPING, ID_SERVLET_MAPPING);
                NodeList servletMappingList = (NodeList) xpath.compile(expression).evaluate(document, XPathConstants.NODESET);
                for (int i = 0; i < servletMappingList.getLength(); i++) {
                    Element servletMappingExt = (Element) servletMappingList.item(i);
                    if (servletMappingExt != null) {
                        Node urlNode = null;
                        NodeList nodeList = servletMappingExt.getChildNodes();
                        for (int j = 0; j < nodeList.getLength(); j++) {
                            Node chNode = nodeList.item(j);
                            String nodeName = chNode.getNodeName();
                            if (nodeName.equals(URL_NODE)) {
                                urlNode = chNode;
                                String path = chNode.getTextContent();
                                return path.replace("/", "").replace("*", "");
                            }
                        }
                    } 
                }
            }
        
        // Reached when no matching mapping or url-pattern exists.
        return "rest";

        } catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException ex) {
            CFLogs.SERVER_LOG.error(ex);
        }
        return "rest";
    }

    /**
     * Copies the current file to web.xml.bak before rewriting it; a failed copy is ignored.
     * Transformer errors are logged, not thrown, so the file may stay unchanged.
     */
    public static void writeXmlFile(Document doc, String filename) {
        try {
            try {
                // The backup sits in the same directory as the target and is always named
                // web.xml.bak, replacing any earlier backup.
                Files.copy(new File(filename).toPath(),
                        new File(new File(filename).getAbsoluteFile().getParentFile(), "web.xml.bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {

            }
            Source source = new DOMSource(doc);
            File file = new File(filename);
            Result result = new StreamResult(file);
            // A fresh default transformer serialises the DOM; INDENT only asks for line breaks and
            // does not fix an indent width.
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// Fetch doctype information (required for restoring web.xml file)
			DocumentType doctype = doc.getDoctype();
			if (doctype != null) {
				// Writing back the original public and system identifiers lets the rewritten file
				// be parsed again through the same DTD mapping.
				xformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				xformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
			}

            xformer.transform(source, result);

        } catch (TransformerConfigurationException ex) {
            CFLogs.SERVER_LOG.error(ex);
        } catch (TransformerException ex) {
            CFLogs.SERVER_LOG.error(ex);
        }
    }

    private static String sanitizeRestURLPattern(String restUrlPattern) {
        String restUrlPatternMod = restUrlPattern;
        if (restUrlPattern.charAt(0) != '/') {
            restUrlPatternMod = "/" + restUrlPattern;
        }
        if (!restUrlPattern.endsWith("/*")) {
            // Tests the original string, not the possibly prefixed copy; adding "/" to the front
            // never changes the ending.
            restUrlPatternMod = restUrlPatternMod + (restUrlPattern.endsWith("/") ? "*" : "/*");
        }
        return restUrlPatternMod;
    }

    private static Properties getPropertiesObject(String webxmlPath) {
        Properties props = new Properties();
        try {
            // The DTD path is the web.xml path with "/../web-app_2_3.dtd" appended, then
            // canonicalised.
            String webAppDTDFilePath = new File(webxmlPath + "/../web-app_2_3.dtd").getCanonicalPath();
            // Both the public identifier and the bare system identifier resolve to the same local
            // file, so either form of DOCTYPE finds it. If building the path fails, the properties
            // stay empty.
            props.setProperty("-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN", webAppDTDFilePath);
            props.setProperty("web-app_2_3.dtd", webAppDTDFilePath);
        } catch (IOException ex) {
            CFLogs.SERVER_LOG.error(ex);
        }
        return props;
    }
}
