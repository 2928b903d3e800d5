/*
 * Response type without extra fields; its two-argument constructor only passes result and errors
 * to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class HeartbeatResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public HeartbeatResponse() {
	}

	public HeartbeatResponse(int result, String errors) {
		super(result, errors);
	}
}
