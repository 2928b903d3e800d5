package welroren.secsignerext;

/**
 * The token chain of an OAuth / OpenID Connect login is broken: the token endpoint refused the
 * refresh token, so no new access token can be had and the user's session must end.
 */
public class OidcChainException extends Exception {

	private static final long serialVersionUID = 1L;

	public OidcChainException(String message, Throwable cause) {
		super(message, cause);
	}
}
