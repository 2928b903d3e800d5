/*
 * Response type with no fields of its own; the two-argument constructor forwards result and errors
 * to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class AckResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100004L;

	public AckResponse() {
	}

	public AckResponse(int result, String errors) {
		super(result, errors);
	}
}
