/*
 * Adds nothing to its base: it is created blank or with a code and text passed straight to the
 * base.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class PKILogLevelResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100009L;

	public PKILogLevelResponse() {
		super();
	}

	public PKILogLevelResponse(int code, String text) {
		super(code, text);
	}

}
