/*
 * Response type with no own fields; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class NotifyResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public NotifyResponse() {
	}

	public NotifyResponse(int result, String errors) {
		super(result, errors);
	}
}
