package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Tells which endpoint of the server's OpenID provider a request path names: the last path
 * segment under {@link #BASE_PATH} (authorize, authorize-done, authorize-cancel, token, userinfo,
 * jwks, introspect, end-session), the discovery document, or the issuer's address, the token endpoint.
 */
public class OidcRequestRouter {

	/** The path the OpenID provider's endpoints lie under. */
	public static final String BASE_PATH = "/rest/oidc/v1/";

	@NotNull
	private final String path;

	public OidcRequestRouter(@NotNull String path) {
		this.path = path;
	}

	public boolean isAuthorizationRequest() {
		return path.endsWith("/authorize");
	}

	public boolean isAuthorizationDone() {
		return path.endsWith("/authorize-done");
	}

	public boolean isAuthorizationCancel() {
		return path.endsWith("/authorize-cancel");
	}

	/** A request at ".../token" or at the issuer's address itself ("/rest/oidc/v1/9"), which the discovery names as token endpoint. */
	public boolean isTokenRequest() {
		return path.endsWith("/token") || path.startsWith(BASE_PATH) && path.substring(BASE_PATH.length()).matches("\\d+/?");
	}

	public boolean isUserInfoRequest() {
		return path.endsWith("/userinfo");
	}

	public boolean isDiscoveryRequest() {
		return path.endsWith("/.well-known/openid-configuration");
	}

	public boolean isJwksRequest() {
		return path.endsWith("/jwks");
	}

	public boolean isIntrospectionRequest() {
		return path.endsWith("/introspect");
	}

	public boolean isEndSessionRequest() {
		return path.endsWith("/end-session");
	}

	@Override
	public String toString() {
		return path;
	}
}
