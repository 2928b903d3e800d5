package welroren.secsignerext;

/**
 * Properties of a Microsoft Graph user object, by their names in the Graph API.
 */
public enum UserProperty {

	Mail("mail"),
	GivenName("givenName"),
	Surname("surname");

	private final String propertyName;

	UserProperty(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
