/*
 * Response carrying a list of TrustedCACerts plus enabled and locked flags, both false until their
 * setters run.
 */
package welroren.secsignerext;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class TrustedCaListResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100010L;

	private List<TrustedCACerts> trustedCaCerts;

	private boolean enabled;

	private boolean locked;

	public TrustedCaListResponse() {
	}

	public TrustedCaListResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Trusted CA List
	 */
	public List<TrustedCACerts> getTrustedCaCerts() {
		// Returns the stored list itself, which is null if never assigned.
		return trustedCaCerts;
	}

	/**
	 * List enabled status
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Locked is kept apart from enabled; setting one never changes the other.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

}
