package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored ident user type (table IdentUserType).
 */
public class IdentUserType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** The kinds of identified users, with the value stored for each. */
	public enum Kind {
		SIGN_ME(1);

		private final int value;

		Kind(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
