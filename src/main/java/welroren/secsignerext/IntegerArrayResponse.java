/*
 * Response exposing an array of boxed Integer values; getValues() returns the stored array itself,
 * not a copy, and individual elements may be null.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class IntegerArrayResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	private java.lang.Integer[] values;

	public IntegerArrayResponse() {
	}

	public IntegerArrayResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * The integer values
	 */
	public java.lang.Integer[] getValues() {
		return this.values;
	}

}
