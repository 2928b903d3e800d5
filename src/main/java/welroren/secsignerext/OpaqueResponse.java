/*
 * Response type with no own fields; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class OpaqueResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100012L;

	public OpaqueResponse() {
	}

	public OpaqueResponse(int result, String errors) {
		super(result, errors);
	}
}
