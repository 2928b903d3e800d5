package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Adds no fields, so all reported state comes from SecPKIResponse.
 */
public class TimestampResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	public TimestampResponse() {
		
	}
	
	public TimestampResponse(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}
	
}
