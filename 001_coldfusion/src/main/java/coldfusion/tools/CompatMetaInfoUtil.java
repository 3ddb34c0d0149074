/*
 * Loads the compatibility analyzer's feature lists for tags, functions and other features from a
 * CompatibilityMetaInfo built from the compatibility.xml under a given path, and caches them in
 * string fields. The three getters pick one cached string by exact, case-sensitive match on a
 * revision string and a severity name. Any combination that matches nothing falls back to the full
 * list for that category. The constructor is the only writer of the fields, so lookups always see
 * what was read at construction.
 */
package coldfusion.tools;

/*
	This util is implemented to get the metainfo from the compatibility analyzer.
	The feature lists are read once from CompatibilityMetaInfo when the util is
	created and then served from its fields.
*/
public class CompatMetaInfoUtil {
	
	//We keep up to 3 last revisions to selectively search on the basis of revisions.
	private static final String LAST_REV = "2023";
	/**
	 * The getters compare versions by exact string equality, so "2021" selects the last2Rev fields
	 * and "2018" the last3Rev fields, while a value like "2021.0" matches no revision.
	 */
	private static final String PREV2 = "2021";
	private static final String PREV3 = "2018";

	//Severity
	private static final String SEV_ERR = "error";
	/**
	 * Severity names are matched case-sensitively through compareTo, so "error" matches but
	 * "Error" does not and falls back to the full list.
	 */
	private static final String SEV_INFO = "info";
	/**
	 * Selects the unfiltered list of a revision rather than one severity subset.
	 */
	private static final String SEV_ALL = "all";

	//current version
	private String allTagFeatures = null;
	/**
	 * The all* fields are the fallback every getter returns when the version or severity matches
	 * none of the known values.
	 */
	private String allFuncFeatures = null;
	private String allOtherFeatures = null;
	//Last rev
	private String lastRevTagFeatures = null;
	private String lastRevFuncFeatures = null;
	private String lastRevOtherFeatures = null;
	//Severity
	private String lastRevTagFeatures_sevERR = null;
	private String lastRevFuncFeatures_sevERR = null;
	private String lastRevOtherFeatures_sevERR = null;

	/**
	 * The INFO subsets sit beside the ERR subsets for each category, and a getter chooses between
	 * them only by the severity argument.
	 */
	private String lastRevTagFeatures_sevINFO = null;
	private String lastRevFuncFeatures_sevINFO = null;
	private String lastRevOtherFeatures_sevINFO = null;

	//LAST2 Revision
	private String last2RevTagFeatures = null;
	private String last2RevFuncFeatures = null;
	private String last2RevOtherFeatures = null;

	private String last2RevTagFeatures_sevERR = null;
	private String last2RevFuncFeatures_sevERR = null;
	private String last2RevOtherFeatures_sevERR = null;

	private String last2RevTagFeatures_sevINFO = null;
	private String last2RevFuncFeatures_sevINFO = null;
	private String last2RevOtherFeatures_sevINFO = null;

	//LAST 3 revision
	private String last3RevTagFeatures = null;
	private String last3RevFuncFeatures = null;
	private String last3RevOtherFeatures = null;

	private String last3RevTagFeatures_sevERR = null;
	private String last3RevFuncFeatures_sevERR = null;
	private String last3RevOtherFeatures_sevERR = null;

	private String last3RevTagFeatures_sevINFO = null;
	private String last3RevFuncFeatures_sevINFO = null;
	private String last3RevOtherFeatures_sevINFO = null;

	/**
	 * curPath is joined directly to "compatibility.xml", so it must already end with a separator:
	 * "/opt/cf/" gives "/opt/cf/compatibility.xml", but "/opt/cf" gives
	 * "/opt/cfcompatibility.xml". All 30 feature fields are assigned here.
	 */
	public CompatMetaInfoUtil (String curPath) {
		//Get the compat instance.
		CompatibilityMetaInfo metaInfo = null;
		metaInfo = CompatibilityMetaInfo.instance(curPath + "compatibility.xml");

		//Current version
		allTagFeatures = metaInfo.getAllTagFeatures();
		allFuncFeatures = metaInfo.getAllFuncFeatures();
		allOtherFeatures = metaInfo.getAllOtherFeatures();
		//Last rev
		lastRevTagFeatures = metaInfo.getLastRevTagFeatures();
		lastRevFuncFeatures = metaInfo.getLastRevFuncFeatures();
		lastRevOtherFeatures = metaInfo.getLastRevOtherFeatures();
		//Severity
		lastRevTagFeatures_sevERR = metaInfo.getLastRevTagFeaturesERR();
		lastRevFuncFeatures_sevERR = metaInfo.getLastRevFuncFeaturesERR();
		lastRevOtherFeatures_sevERR = metaInfo.getLastRevOtherFeaturesERR();
 
		lastRevTagFeatures_sevINFO = metaInfo.getLastRevTagFeaturesINFO();
		lastRevFuncFeatures_sevINFO = metaInfo.getLastRevFuncFeaturesINFO();
		lastRevOtherFeatures_sevINFO = metaInfo.getLastRevOtherFeaturesINFO();

		//LAST2 Revision
		last2RevTagFeatures = metaInfo.getLast2RevTagFeatures();
		last2RevFuncFeatures = metaInfo.getLast2RevFuncFeatures();
		last2RevOtherFeatures = metaInfo.getLast2RevOtherFeatures();

		last2RevTagFeatures_sevERR = metaInfo.getLast2RevTagFeaturesERR();
		last2RevFuncFeatures_sevERR = metaInfo.getLast2RevFuncFeaturesERR();
		last2RevOtherFeatures_sevERR = metaInfo.getLast2RevOtherFeaturesERR();

		last2RevTagFeatures_sevINFO = metaInfo.getLast2RevTagFeaturesINFO();
		last2RevFuncFeatures_sevINFO = metaInfo.getLast2RevFuncFeaturesINFO();
		last2RevOtherFeatures_sevINFO = metaInfo.getLast2RevOtherFeaturesINFO();

		//LAST3 revision
		last3RevTagFeatures = metaInfo.getLast3RevTagFeatures();
		last3RevFuncFeatures = metaInfo.getLast3RevFuncFeatures();
		last3RevOtherFeatures = metaInfo.getLast3RevOtherFeatures();
		
		last3RevTagFeatures_sevERR = metaInfo.getLast3RevTagFeaturesERR();
		last3RevFuncFeatures_sevERR = metaInfo.getLast3RevFuncFeaturesERR();
		last3RevOtherFeatures_sevERR = metaInfo.getLast3RevOtherFeaturesERR();

		last3RevTagFeatures_sevINFO = metaInfo.getLast3RevTagFeaturesINFO();
		last3RevFuncFeatures_sevINFO = metaInfo.getLast3RevFuncFeaturesINFO();
		last3RevOtherFeatures_sevINFO = metaInfo.getLast3RevOtherFeaturesINFO();
	}

	/**
	 * Tests the version against the three revision strings in turn, then the severity inside the
	 * matching block. For ("2021", "error") the first block is skipped and
	 * last2RevTagFeatures_sevERR is returned. For ("2023", "warning") the first block matches no
	 * severity, the later blocks cannot match, and allTagFeatures is returned. A null version or
	 * severity throws NullPointerException from compareTo.
	 */
	public String getTagFeatures(final String version, final String severity) {
		if(version.compareTo(LAST_REV) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return lastRevTagFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return lastRevTagFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return lastRevTagFeatures_sevINFO;
		}

		if(version.compareTo(PREV2) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return last2RevTagFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return last2RevTagFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return last2RevTagFeatures_sevINFO;
		}

		if(version.compareTo(PREV3) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return last3RevTagFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return last3RevTagFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return last3RevTagFeatures_sevINFO;
		}			
		// Reached for an unknown revision, or for a known revision with an unknown severity name.
		return allTagFeatures;
	}

	/**
	 * Uses the same version-then-severity selection and fallback as getTagFeatures, but over the
	 * function fields.
	 */
	public String getFuncFeatures(final String version, final String severity) {
		if(version.compareTo(LAST_REV) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return lastRevFuncFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return lastRevFuncFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return lastRevFuncFeatures_sevINFO;
		}

		if(version.compareTo(PREV2) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return last2RevFuncFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return last2RevFuncFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return last2RevFuncFeatures_sevINFO;
		}

		if(version.compareTo(PREV3) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return last3RevFuncFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return last3RevFuncFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return last3RevFuncFeatures_sevINFO;
		}			
		// Any version or severity outside the known values ends here with the full function list.
		return allFuncFeatures;
	}


	/**
	 * Same selection and fallback rules as the other two getters, applied to the fields for
	 * features that are neither tags nor functions.
	 */
	public String getOtherFeatures(final String version, final String severity) {
		if(version.compareTo(LAST_REV) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return lastRevOtherFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return lastRevOtherFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return lastRevOtherFeatures_sevINFO;
		}

		if(version.compareTo(PREV2) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return last2RevOtherFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return last2RevOtherFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return last2RevOtherFeatures_sevINFO;
		}

		if(version.compareTo(PREV3) == 0) {
			if(severity.compareTo(SEV_ALL) == 0) return last3RevOtherFeatures;
			if(severity.compareTo(SEV_ERR) == 0) return last3RevOtherFeatures_sevERR;
			if(severity.compareTo(SEV_INFO) == 0) return last3RevOtherFeatures_sevINFO;
		}			
		// Falls back to the full list of other features, as the other getters do.
		return allOtherFeatures;
	}
}
