package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A refused OAuth / OpenID Connect authorization request. The error code is the 1-based number of
 * the OAuth error (RFC 6749, 4.1.2.1): 1 invalid_request, 2 unauthorized_client, 3 access_denied,
 * 4 unsupported_response_type, 5 invalid_scope, 6 server_error, 7 temporarily_unavailable. With a
 * redirect URI the error goes back to the client by a redirect.
 */
public class OAuthRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String[] ERRORS = { "invalid_request", "unauthorized_client", "access_denied", "unsupported_response_type", "invalid_scope",
			"server_error", "temporarily_unavailable" };

	private final int errorCode;
	@Nullable
	private final String redirectUri;
	@Nullable
	private final String state;

	public OAuthRequestException(String message, int errorCode) {
		this(message, errorCode, null, null, null);
	}

	public OAuthRequestException(String message, int errorCode, Throwable cause) {
		this(message, errorCode, null, null, cause);
	}

	public OAuthRequestException(String message, int errorCode, @Nullable String redirectUri, @Nullable String state) {
		this(message, errorCode, redirectUri, state, null);
	}

	public OAuthRequestException(String message, int errorCode, @Nullable String redirectUri, @Nullable String state, @Nullable Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		this.redirectUri = redirectUri;
		this.state = state;
	}

	/** The OAuth error name of the code, e.g. "invalid_request". */
	@NotNull
	public String getError() {
		return errorCode >= 1 && errorCode <= ERRORS.length ? ERRORS[errorCode - 1] : "server_error";
	}

	/** Whether the error can go back to the client by a redirect. */
	public boolean isRedirectable() {
		return redirectUri != null;
	}

	/** The client's redirect URI with the error, its description and the state as parameters. */
	@NotNull
	public String getRedirectUri() {
		return redirectUri + (redirectUri.indexOf('?') > 0 ? '&' : '?') + "error=" + getError() + "&error_description="
				+ StringUtils.urlEncode(getMessage()) + (state == null ? "" : "&state=" + StringUtils.urlEncode(state));
	}
}
