/*
 * SecPKIResponse subtype with no fields of its own: the no-argument constructor gives a plain
 * response, the other passes an error code and description on.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * @see welroren.secpki.api.SecPKIResponse
 */

public class SignRequestResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public SignRequestResponse() {
		
	}
	
	public SignRequestResponse(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}
	
}
