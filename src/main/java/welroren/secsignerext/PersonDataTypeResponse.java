/*
 * Response carrying an array of PersonDataType entries, set and read through plain accessors
 * alongside the result and errors kept by SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class PersonDataTypeResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	private welroren.user.bo.PersonDataType[] dataTypes;

	public PersonDataTypeResponse() {
	}

	public PersonDataTypeResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Person data types
	 */
	public void setDataTypes(welroren.user.bo.PersonDataType[] dataTypes) {
		// Keeps the caller's array itself, so no copy is made.
		this.dataTypes = dataTypes;
	}

	public welroren.user.bo.PersonDataType[] getDataTypes() {
		return this.dataTypes;
	}

}
