/*
 * Response type without extra fields; its two-argument constructor only passes result and errors
 * to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class VersionedAckResponse extends SecPKIResponse {
	private static final long serialVersionUID = 20220311001L;

	public VersionedAckResponse() {
	}

	public VersionedAckResponse(int result, String errors) {
		super(result, errors);
	}
}
