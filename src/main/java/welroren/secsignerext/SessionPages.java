package welroren.secsignerext;

/**
 * Paths of the pages a login session forwards to.
 */
public final class SessionPages {

	/** Selection of the login method; "/Setup" appended offers the methods to set up. */
	public static final String LOGIN_METHOD_SELECTION = "/rest/login/v1/LoginMethodSelection";

	/** Selection of the authentication method during enrollment. */
	public static final String AUTH_METHOD_PAGE = "/rest/onboarding/v1/AuthMethod";

	private SessionPages() {
	}
}
