/*
 * Response type with no own fields; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class PlainResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public PlainResponse() {
	}

	public PlainResponse(int result, String errors) {
		super(result, errors);
	}
}
