package welroren.secsignerext;

/**
 * A redeemed authorization code: the OAuth session it was issued for and when it was issued.
 */
public class AuthorizationCodeResult {

	private final OAuthSession session;
	private final long issuedAt;

	public AuthorizationCodeResult(OAuthSession session, long issuedAt) {
		this.session = session;
		this.issuedAt = issuedAt;
	}

	public OAuthSession getSession() {
		return session;
	}

	/** Milliseconds since the epoch. */
	public long getIssuedAt() {
		return issuedAt;
	}
}
