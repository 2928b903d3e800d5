/*
 * Response carrying a list of TrustedCACerts entries, set and read through plain accessors; the
 * result code and errors live in SecPKIResponse.
 */
package welroren.secsignerext;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class TrustedCaCertsResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100008L;

	private List<TrustedCACerts> trustedCaCerts;

	public TrustedCaCertsResponse() {
	}

	public TrustedCaCertsResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Trusted CA certificates
	 */
	public void setTrustedCaCerts(List<TrustedCACerts> trustedCaCerts) {
		// Stores the caller's list itself; a null argument leaves the getter returning null.
		this.trustedCaCerts = trustedCaCerts;
	}

	/**
	 * Trusted CA certificates
	 */
	public List<TrustedCACerts> getTrustedCaCerts() {
		return this.trustedCaCerts;
	}

}
