/*
 * SecPKIResponse subtype with no fields of its own: the no-argument constructor gives a plain
 * response, the other passes an error code and description on.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * @see welroren.secpki.api.SecPKIResponse
 */

public class VerifyResponse2 extends SecPKIResponse {
  private static final long serialVersionUID = 100005L;
    
	public VerifyResponse2() {
	}
	
	public VerifyResponse2(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}

}
