package welroren.secsignerext;

/**
 * Level of assurance requested from the eID server (LevelOfAssuranceType of BSI TR-03130), sent
 * as its URI.
 */
public enum LevelOfAssurance {
	NORMAL("http://bsi.bund.de/eID/LoA/normal"),
	SUBSTANTIAL("http://bsi.bund.de/eID/LoA/substantiell"),
	HIGH("http://bsi.bund.de/eID/LoA/hoch");

	private final String value;

	LevelOfAssurance(String value) {
		this.value = value;
	}

	/** @return the URI that stands for the level in the request */
	public String getValue() {
		return value;
	}
}
