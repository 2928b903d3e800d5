package welroren.secsignerext;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An outgoing HTTP request that is set up first and sent later; the answer is kept for reading.
 * It is sent with {@link HttpRequest#send}, through the proxy of its connection settings.
 */
public class HttpRequest2 {

	private final String url;

	private final String method;

	private final CmpSession session;

	private final Map<?, ?> headers;

	private final byte[] body;

	private final String contentType;

	private final boolean tunneled;

	private final boolean useJdkUrlConnection;

	private UploadedFile response;

	/**
	 * @param connectTimeout      not applied: the JDK client's time limits apply
	 * @param readTimeout         not applied: the JDK client's time limits apply
	 * @param auth                not applied: the server certificate is checked against the JDK's
	 *                            trust store
	 * @param maxRedirects        not applied: the JDK client follows redirects by its own limit
	 */
	public HttpRequest2(@NotNull String url, @NotNull String method, @Nullable CmpSession session, int connectTimeout, int readTimeout,
			@Nullable RequestAuth auth, boolean tunneled, int maxRedirects, @Nullable Map<?, ?> headers, @Nullable byte[] body,
			@Nullable String contentType, boolean useJdkUrlConnection) {
		this.url = url;
		this.method = method;
		this.session = session;
		this.headers = headers;
		this.body = body;
		this.contentType = contentType;
		this.tunneled = tunneled;
		this.useJdkUrlConnection = useJdkUrlConnection;
	}

	/**
	 * Sends the request. A status of 400 or above is thrown as {@link HttpStatusException}.
	 */
	public void send() throws IOException, ServiceException {
		response = HttpRequest.send(url, method, headers, body, contentType, tunneled, useJdkUrlConnection,
				session == null ? null : session.getProxyHost(), session == null ? 0 : session.getProxyPort(),
				session == null ? null : session.getProxyCredentials(), null, false);
	}

	/**
	 * @param decode not applied: the body is returned as sent
	 * @return the answer, null before {@link #send()}
	 */
	@Nullable
	public UploadedFile getResponse(boolean decode) {
		return response;
	}

	/**
	 * @return the values of a header of the answer, or null; the answer keeps only its Content-Type
	 */
	@Nullable
	public String[] getHeaderValues(@NotNull String name) {
		if (response == null || response.getContentType() == null || !"Content-Type".equalsIgnoreCase(name)) {
			return null;
		}
		return new String[] { response.getContentType() };
	}
}
