/*
 * Response type with no own fields; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class EchoResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public EchoResponse() {
	}

	public EchoResponse(int result, String errors) {
		super(result, errors);
	}
}
