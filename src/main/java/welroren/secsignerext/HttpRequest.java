package welroren.secsignerext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An outgoing HTTP request to another server, sent with the JDK's HTTP client. The answer comes
 * back as an {@link UploadedFile}: the body, the Content-Type and its charset. A status of 400 or
 * above is thrown as an {@link HttpStatusException} that holds the answer.
 */
public class HttpRequest {

	private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "host", "expect", "upgrade");

	/**
	 * Sends a request.
	 *
	 * @param headers             further request headers, may be null
	 * @param body                the request body, null for none
	 * @param tunneled            whether a method other than GET and POST is sent as POST with
	 *                            an X-HTTP-Method-Override header
	 * @param useJdkUrlConnection whether only HTTP/1.1 is spoken, as the JDK's URL connection does
	 * @param proxyHost           the proxy to use, null for a direct connection
	 * @param proxyCredentials    "user:password" for the proxy, may be null
	 * @param authorization       the value of an Authorization header, may be null
	 * @param basicAuth           whether the authorization goes as Basic rather than Bearer
	 */
	@NotNull
	public static UploadedFile send(@NotNull String url, @NotNull String method, @Nullable Map<?, ?> headers, @Nullable byte[] body,
			@Nullable String contentType, boolean tunneled, boolean useJdkUrlConnection, @Nullable String proxyHost, int proxyPort,
			@Nullable String proxyCredentials, @Nullable String authorization, boolean basicAuth) throws IOException, ServiceException {
		HttpClient.Builder client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
				.version(useJdkUrlConnection ? HttpClient.Version.HTTP_1_1 : HttpClient.Version.HTTP_2);
		if (proxyHost != null && !proxyHost.isBlank()) {
			client.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
		}
		java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2));
		if (headers != null) {
			for (Map.Entry<?, ?> h : headers.entrySet()) {
				if (h.getValue() != null && !RESTRICTED_HEADERS.contains(String.valueOf(h.getKey()).toLowerCase())) {
					request.header(String.valueOf(h.getKey()), String.valueOf(h.getValue()));
				}
			}
		}
		if (contentType != null) {
			request.setHeader("Content-Type", contentType);
		}
		if (authorization != null) {
			request.setHeader("Authorization", (basicAuth ? "Basic " : "Bearer ") + authorization);
		}
		if (proxyCredentials != null) {
			request.setHeader("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(proxyCredentials.getBytes(StandardCharsets.UTF_8)));
		}
		String verb = method.toUpperCase();
		if (tunneled && !verb.equals("GET") && !verb.equals("POST")) {
			request.setHeader("X-HTTP-Method-Override", verb);
			verb = "POST";
		}
		request.method(verb, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofByteArray(body));
		HttpResponse<byte[]> response;
		try {
			response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + url, e);
		}
		String type = response.headers().firstValue("Content-Type").orElse(null);
		UploadedFile result = new UploadedFile(response.body(), type, null);
		if (type != null) {
			for (String part : type.split(";")) {
				if (part.trim().toLowerCase().startsWith("charset=")) {
					result.setCharset(part.trim().substring(8).replace("\"", ""));
				}
			}
		}
		if (response.statusCode() >= 400) {
			throw new HttpStatusException(response.statusCode(), method + " " + url + " answered with status " + response.statusCode(), result);
		}
		return result;
	}

	/** Fetches a document by GET. */
	@NotNull
	public static UploadedFile fetch(@NotNull String url, boolean useJdkUrlConnection, @Nullable String proxyHost, int proxyPort,
			@Nullable String proxyCredentials, boolean tunneled) throws IOException, ServiceException {
		return send(url, "GET", null, null, null, tunneled, useJdkUrlConnection, proxyHost, proxyPort, proxyCredentials, null, false);
	}
}
