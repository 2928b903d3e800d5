package welroren.secsignerext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The token request of an OAuth authorization code grant: sent directly (no proxy), with the
 * client's TLS key, if one is given, in its connection settings.
 */
public class AuthorizationCodeRequest extends HttpRequest2 {

	public AuthorizationCodeRequest(@NotNull String url, @NotNull String method, int maxRedirects, @Nullable Map<?, ?> headers,
			@Nullable byte[] body, @Nullable String contentType, @Nullable ClientAuthenticator clientKey, @Nullable RequestAuth auth) {
		super(url, method, directSession(clientKey), 0, Integer.MAX_VALUE, auth, false, maxRedirects, headers, body, contentType, false);
	}

	private static CmpSession directSession(@Nullable ClientAuthenticator clientKey) {
		CmpSession session = new CmpSession(RequestContext.getSecureRandom());
		session.setCallback(clientKey);
		return session;
	}
}
