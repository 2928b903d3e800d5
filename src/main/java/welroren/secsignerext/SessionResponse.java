/*
 * Response type without extra fields; its two-argument constructor only passes result and errors
 * to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class SessionResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public SessionResponse() {
	}

	public SessionResponse(int result, String errors) {
		super(result, errors);
	}
}
