package coldfusion.tools;

import coldfusion.util.RuntimeWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
	The features the compatibility analyzer flags, read once per path from a compatibility.xml:

	<compatibility>
		<release version="2023">
			<tag name="cfexample" severity="error"/>
			<function name="ExampleFunction" severity="info"/>
			<other name="example setting" severity="info"/>
		</release>
		<release version="2021"> ... </release>
	</compatibility>

	Releases are listed newest first. A "last N revisions" list holds the features of the first N
	release elements, the "all" lists those of every release. Each list is the feature names joined
	with ", " in file order.
*/
public class CompatibilityMetaInfo {
	private static final Map<String, CompatibilityMetaInfo> instances = new ConcurrentHashMap<>();

	/** Per release, newest first: its feature elements. */
	private final List<List<Element>> releases = new ArrayList<>();

	public static CompatibilityMetaInfo instance(String xmlPath) {
		return instances.computeIfAbsent(xmlPath, CompatibilityMetaInfo::new);
	}

	private CompatibilityMetaInfo(String xmlPath) {
		try {
			NodeList releaseNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(xmlPath)).getDocumentElement().getElementsByTagName("release");
			for (int i = 0; i < releaseNodes.getLength(); i++) {
				List<Element> features = new ArrayList<>();
				for (Node n = releaseNodes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element)
						features.add((Element) n);
				}
				releases.add(features);
			}
		} catch (Exception e) {
			throw new RuntimeWrapper(e);
		}
	}

	/** The names of the given kind in the newest revisions releases (0: all), of the given severity (null: any). */
	private String features(String kind, int revisions, String severity) {
		StringJoiner names = new StringJoiner(", ");
		int count = revisions == 0 ? releases.size() : Math.min(revisions, releases.size());
		for (List<Element> release : releases.subList(0, count)) {
			for (Element feature : release) {
				if (feature.getTagName().equals(kind) && (severity == null || severity.equals(feature.getAttribute("severity"))))
					names.add(feature.getAttribute("name"));
			}
		}
		return names.toString();
	}

	public String getAllTagFeatures() { return features("tag", 0, null); }
	public String getAllFuncFeatures() { return features("function", 0, null); }
	public String getAllOtherFeatures() { return features("other", 0, null); }

	public String getLastRevTagFeatures() { return features("tag", 1, null); }
	public String getLastRevFuncFeatures() { return features("function", 1, null); }
	public String getLastRevOtherFeatures() { return features("other", 1, null); }
	public String getLastRevTagFeaturesERR() { return features("tag", 1, "error"); }
	public String getLastRevFuncFeaturesERR() { return features("function", 1, "error"); }
	public String getLastRevOtherFeaturesERR() { return features("other", 1, "error"); }
	public String getLastRevTagFeaturesINFO() { return features("tag", 1, "info"); }
	public String getLastRevFuncFeaturesINFO() { return features("function", 1, "info"); }
	public String getLastRevOtherFeaturesINFO() { return features("other", 1, "info"); }

	public String getLast2RevTagFeatures() { return features("tag", 2, null); }
	public String getLast2RevFuncFeatures() { return features("function", 2, null); }
	public String getLast2RevOtherFeatures() { return features("other", 2, null); }
	public String getLast2RevTagFeaturesERR() { return features("tag", 2, "error"); }
	public String getLast2RevFuncFeaturesERR() { return features("function", 2, "error"); }
	public String getLast2RevOtherFeaturesERR() { return features("other", 2, "error"); }
	public String getLast2RevTagFeaturesINFO() { return features("tag", 2, "info"); }
	public String getLast2RevFuncFeaturesINFO() { return features("function", 2, "info"); }
	public String getLast2RevOtherFeaturesINFO() { return features("other", 2, "info"); }

	public String getLast3RevTagFeatures() { return features("tag", 3, null); }
	public String getLast3RevFuncFeatures() { return features("function", 3, null); }
	public String getLast3RevOtherFeatures() { return features("other", 3, null); }
	public String getLast3RevTagFeaturesERR() { return features("tag", 3, "error"); }
	public String getLast3RevFuncFeaturesERR() { return features("function", 3, "error"); }
	public String getLast3RevOtherFeaturesERR() { return features("other", 3, "error"); }
	public String getLast3RevTagFeaturesINFO() { return features("tag", 3, "info"); }
	public String getLast3RevFuncFeaturesINFO() { return features("function", 3, "info"); }
	public String getLast3RevOtherFeaturesINFO() { return features("other", 3, "info"); }
}
