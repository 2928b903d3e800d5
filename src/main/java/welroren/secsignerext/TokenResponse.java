/*
 * SecPKIResponse subtype with no fields of its own, built either empty or with an error code and
 * description.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class TokenResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;

    public TokenResponse() {
    }

    public TokenResponse(int errorCode,
	    String errorDescription) {
	super(errorCode, errorDescription);

    }
    
}
