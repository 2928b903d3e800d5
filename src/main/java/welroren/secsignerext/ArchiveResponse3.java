/*
 * SecPKIResponse subtype with no fields of its own; one constructor builds an empty response and
 * the other an error response.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ArchiveResponse3 extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	
	public ArchiveResponse3() {
	}

	public ArchiveResponse3(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}

}
