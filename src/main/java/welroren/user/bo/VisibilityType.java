package welroren.user.bo;

/**
 * The visibility values stored for the fields of an ID profile: to everyone, to the user's
 * contacts, or to no one else.
 */
public final class VisibilityType {

	public static final String PUBLIC = "PUBLIC";
	public static final String CONTACTS = "CONTACTS";
	public static final String PRIVATE = "PRIVATE";

	private VisibilityType() {
	}
}
