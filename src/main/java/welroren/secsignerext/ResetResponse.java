/*
 * Response type with no own fields; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ResetResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100003L;

	public ResetResponse() {
	}

	public ResetResponse(int result, String errors) {
		super(result, errors);
	}
}
