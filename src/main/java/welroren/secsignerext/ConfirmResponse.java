/*
 * Response type without extra fields; its two-argument constructor only passes result and errors
 * to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ConfirmResponse extends SecPKIResponse {
	private static final long serialVersionUID = 20200312001L;

	public ConfirmResponse() {
	}

	public ConfirmResponse(int result, String errors) {
		super(result, errors);
	}
}
