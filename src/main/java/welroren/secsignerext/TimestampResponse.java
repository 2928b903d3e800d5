/*
 * SecPKIResponse that can carry a timestamp token as raw bytes; it is built empty or with an error
 * code, and the token is set afterwards.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class TimestampResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	/** The DER RFC 3161 timestamp token, null if none was issued. */
	private byte[] timestampToken;

	public TimestampResponse() {
		
	}
	
	public TimestampResponse(int errorCode, String errorDescription) {
		super(errorCode, errorDescription);
	}
	
	/**
	 * Returns the stored array itself, so callers share and can modify it.
	 */
	public byte[] getTimestampToken() {
		return timestampToken;
	}

	/**
	 * Stores the caller's array reference without copying it.
	 */
	public void setTimestampToken(byte[] timestampToken) {
		this.timestampToken = timestampToken;
	}
}
