/*
 * Response carrying one activated flag, which is false until activate() sets it; result and errors
 * are kept by SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ActivationResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100003L;

	private boolean activated;

	public ActivationResponse() {
	}

	public ActivationResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Marks this response as activated
	 */
	public void activate() {
		this.activated = true;
	}
}
