package welroren.secsignerext;

/**
 * The data a session of type 13 is created with: the smartcard renewal code it was opened with.
 */
public class Type13SessionData {

	private final String renewalCode;

	public Type13SessionData(String renewalCode) {
		this.renewalCode = renewalCode;
	}

	public String getRenewalCode() {
		return renewalCode;
	}
}
