/*
 * Response exposing a list of TrustedCA entries through getTrustedCas(); the stored list itself is
 * returned, null if never assigned.
 */
package welroren.secsignerext;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class TrustedCaResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	private List<welroren.secpki.bo.TrustedCA> trustedCas;

	public TrustedCaResponse() {
	}

	public TrustedCaResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Trusted CA list result
	 */
	public List<welroren.secpki.bo.TrustedCA> getTrustedCas() {
		return this.trustedCas;
	}

}
