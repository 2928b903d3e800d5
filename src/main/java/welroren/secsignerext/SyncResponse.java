/*
 * Response type with no own fields; the two-argument constructor forwards result and errors to
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class SyncResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100001L;

	public SyncResponse() {
	}

	public SyncResponse(int result, String errors) {
		super(result, errors);
	}
}
