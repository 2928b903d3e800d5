/*
 * Response type without fields of its own; the two-argument constructor hands result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class PlainAckResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100004L;

	public PlainAckResponse() {
	}

	public PlainAckResponse(int result, String errors) {
		super(result, errors);
	}
}
