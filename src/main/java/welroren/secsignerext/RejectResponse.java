/*
 * Response type with no own fields; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class RejectResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100003L;

	public RejectResponse() {
	}

	public RejectResponse(int result, String errors) {
		super(result, errors);
	}
}
