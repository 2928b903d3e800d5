/*
 * Response type without fields of its own; the two-argument constructor hands result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class EmptyAckResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100004L;

	public EmptyAckResponse() {
	}

	public EmptyAckResponse(int result, String errors) {
		super(result, errors);
	}
}
