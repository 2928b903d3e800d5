/*
 * SecPKIResponse subtype with no fields of its own: the no-argument constructor gives a plain
 * response, the other hands an error code and description to the base.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * @see welroren.secpki.api.SecPKIResponse
 */

public class BasicResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100001L;
	
	public BasicResponse() {
		
	}
	
	public BasicResponse(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}
	
}
