package coldfusion.featurerouter;

/** The numbers of the features that FeatureRouter admits by edition. */
public final class EFRConstants {
	public static final Integer spreadsheet_support = 1;

	private EFRConstants() {
	}
}
