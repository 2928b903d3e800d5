/*
 * Response exposing an array of PersonDataChoice values through getChoices();
 * ExtendedChoiceResponse inherits it unchanged, and the stored array is returned, not a copy.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class PersonDataChoiceResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100009L;

	private welroren.user.bo.PersonDataChoice[] choices;

	public PersonDataChoiceResponse() {
	}

	public PersonDataChoiceResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Data values
	 */
	public welroren.user.bo.PersonDataChoice[] getChoices() {
		return this.choices;
	}

}
