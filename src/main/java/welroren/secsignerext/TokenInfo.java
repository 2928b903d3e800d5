package welroren.secsignerext;

/**
 * The token in a PKCS#11 slot, as the native wrapper reports it.
 */
public class TokenInfo {

	private final String label;

	public TokenInfo(String label) {
		this.label = label;
	}

	/** The token label, blank-padded to 32 characters by PKCS#11. */
	public String getLabel() {
		return label;
	}
}
