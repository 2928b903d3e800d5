/*
 * Response type with no own fields; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class RevokeResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100007L;

	public RevokeResponse() {
	}

	public RevokeResponse(int result, String errors) {
		super(result, errors);
	}
}
