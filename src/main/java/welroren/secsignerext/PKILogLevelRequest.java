/*
 * Names the remote operation for reading a PKI log level and builds a GetPKILogLevelResponse
 * carrying the error code and message for a failed call. level can be set but has no getter.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class PKILogLevelRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100015L;
	private int level;

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.getPKILogLevel";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new GetPKILogLevelResponse(errorCode, errorMessage);
	}
}
