/*
 * Response carrying a list of TrustedCAAccess entries, set and read through plain accessors beside
 * SecPKIResponse's result and errors.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class TrustedCaAccessResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	private java.util.List<welroren.secpki.bo.TrustedCAAccess> accesses;

	public TrustedCaAccessResponse() {
	}

	public TrustedCaAccessResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Trusted CA access entries
	 */
	public java.util.List<welroren.secpki.bo.TrustedCAAccess> getAccesses() {
		return this.accesses;
	}

	/**
	 * Keeps the list passed in, not a copy, so later changes to it show through getAccesses().
	 */
	public void setAccesses(java.util.List<welroren.secpki.bo.TrustedCAAccess> accesses) {
		this.accesses = accesses;
	}

}
