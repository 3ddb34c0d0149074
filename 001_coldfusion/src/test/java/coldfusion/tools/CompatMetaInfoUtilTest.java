/*
 * Loads the compatibility.xml that sits next to CompatMetaInfoUtil on the classpath and checks its
 * feature lists for tags, functions and other items, filtered by release and severity. Each list
 * comes back joined with a comma and a space.
 */
package coldfusion.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import org.junit.jupiter.api.Test;

class CompatMetaInfoUtilTest {

	@Test
	void listsFeaturesOfTheShippedFileByReleaseAndSeverity() throws Exception {
		// The util takes the directory with a trailing separator, which is built here from the
		// resource's parent folder.
		String dir = new File(CompatMetaInfoUtil.class.getResource("compatibility.xml").toURI()).getParent() + File.separator;
		CompatMetaInfoUtil util = new CompatMetaInfoUtil(dir);
		assertEquals("cfchartset", util.getTagFeatures("2023", "all"));
		assertEquals("", util.getTagFeatures("2023", "error"));
		assertEquals("cftextarea", util.getTagFeatures("2021", "error"));
		assertEquals("cftextarea, cfgrid, cfslider", util.getTagFeatures("2018", "error"));
		assertEquals("DeserializeJSON, ParseDateTime", util.getFuncFeatures("2021", "all"));
		assertEquals("macromedia JDBC drivers", util.getOtherFeatures("2018", "info"));
		// an unknown release or severity gives the lists of every release
		assertEquals("cfchartset, cftextarea, cfspreadsheet, cfgrid, cfslider", util.getTagFeatures("2021.0", "all"));
		assertEquals("allowedHTTPMethods, macromedia JDBC drivers", util.getOtherFeatures("2023", "warning"));
		// Two calls with the same path return the same object, so instance caches by path.
		assertSame(CompatibilityMetaInfo.instance(dir + "compatibility.xml"), CompatibilityMetaInfo.instance(dir + "compatibility.xml"));
	}
}
