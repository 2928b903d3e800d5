package welroren.secsignerext;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for host names and URLs.
 */
public final class UrlHelper {

	/** The URL being built; null for the static helpers. */
	private URL url;

	private UrlHelper() {
	}

	/**
	 * Starts building from the URL.
	 *
	 * @throws MalformedURLException if the text is null or no URL
	 */
	public UrlHelper(String url) throws MalformedURLException {
		if (url == null) {
			throw new MalformedURLException("The URL is null.");
		}
		this.url = new URL(url);
	}

	/**
	 * Puts the name in front of the host: "t1" turns https://example.com/x into https://t1.example.com/x.
	 * The protocol was accepted by the constructor, so a MalformedURLException here is a bug.
	 */
	public void setSubdomain(@NotNull String subdomain) {
		try {
			url = new URL(url.getProtocol(), subdomain + '.' + url.getHost(), url.getPort(), url.getFile());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the URL built */
	@NotNull
	public String build() {
		return url.toString();
	}

	/** @return the path of the URL */
	@NotNull
	public String getBase() {
		return url.getPath();
	}

	/** @return the decoded query parameters of the URL; of a repeated name the first value */
	@NotNull
	public Map<String, String> getQuery() {
		Map<String, String> parameters = new LinkedHashMap<>();
		if (url.getQuery() != null) {
			for (String pair : url.getQuery().split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				if (!name.isEmpty()) {
					parameters.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}

	/** @return the name of this host, or "localhost" if it cannot be resolved */
	@NotNull
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/** @return the URL template with each "{NAME}" of the pair's name replaced by its URL-encoded value */
	@NotNull
	public static String fillTemplate(@NotNull String template, @NotNull Pair<String, String> value) {
		return template.replace("{" + value.getFirst() + "}", URLEncoder.encode(value.getSecond(), StandardCharsets.UTF_8));
	}

	/** @return the URL with the query part ("name" or "name=value") appended after '?' or '&' */
	@NotNull
	public static String appendParameter(@NotNull String url, @NotNull String parameter) {
		return url + (url.indexOf('?') < 0 ? '?' : '&') + parameter;
	}
}
