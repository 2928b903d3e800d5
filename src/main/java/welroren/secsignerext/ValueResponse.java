/*
 * Response exposing a single String value through getValue(), alongside the result code and errors
 * held by SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class ValueResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	private String value;

	public ValueResponse() {
	}

	public ValueResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * The value
	 */
	public String getValue() {
		return this.value;
	}

}
