/*
 * Response type without extra fields; its two-argument constructor only passes result and errors
 * to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ExpiryResponse extends SecPKIResponse {
	private static final long serialVersionUID = 20170609001L;

	public ExpiryResponse() {
	}

	public ExpiryResponse(int result, String errors) {
		super(result, errors);
	}
}
