/*
 * SecPKIResponse subtype with no fields of its own, built either empty or with an error code and
 * description for the base.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * @see welroren.secpki.api.SecPKIResponse
 */

public class SealResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public SealResponse() {
		
	}
	
	public SealResponse(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}
	
}
