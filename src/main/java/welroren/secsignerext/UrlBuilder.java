package welroren.secsignerext;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a URL from a base URL (an organisation's, see {@link UrlUtils#getBaseUrl}), path parts
 * and query parameters.
 */
public final class UrlBuilder {

	@Nullable
	private String baseUrl;

	private final StringBuilder path = new StringBuilder();

	private final StringBuilder query = new StringBuilder();

	private UrlBuilder(@Nullable String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** Starts from the organisation's base URL. */
	@NotNull
	public static UrlBuilder forOrg(@NotNull Long orgId) {
		return new UrlBuilder(UrlUtils.getBaseUrl(orgId));
	}

	/** @return the URL of the path on the organisation's service: its base URL, else this server's URL */
	@NotNull
	public static String buildUrl(@NotNull Long orgId, @NotNull String path) {
		return fromBaseUrl(UrlUtils.getServiceUrl(orgId)).appendPath(path).build();
	}

	/** Starts from the base URL. */
	@NotNull
	public static UrlBuilder fromBaseUrl(@Nullable String baseUrl) {
		return new UrlBuilder(baseUrl);
	}

	/** The URL of the organisation's dashboard login (on its service, see {@link #buildUrl}), in the language of the request. */
	@NotNull
	public static String dashboardLoginUrl(@NotNull Long orgId, @NotNull RequestContext requestInfo) {
		return fromBaseUrl(UrlUtils.getServiceUrl(orgId)).appendPath("/rest/login/v1/DashboardLogin").withRequestInfo(requestInfo).build();
	}

	/** Adds the request's language as the "language" parameter. */
	@NotNull
	public UrlBuilder withRequestInfo(@NotNull RequestContext requestInfo) {
		return addParameter("language", requestInfo.getLanguage());
	}

	/** Uses the base URL where the organisation has none. */
	@NotNull
	public UrlBuilder withBaseUrl(@Nullable String fallbackUrl) {
		if (baseUrl == null) {
			baseUrl = fallbackUrl;
		}
		return this;
	}

	/** Appends the path part, with one '/' between it and what is there. */
	@NotNull
	public UrlBuilder appendPath(@NotNull String part) {
		if (path.length() > 0 && path.charAt(path.length() - 1) == '/') {
			path.setLength(path.length() - 1);
		}
		path.append(part.startsWith("/") ? part : "/" + part);
		return this;
	}

	/** Appends the query parameter, its value URL-encoded. */
	@NotNull
	public UrlBuilder addParameter(@NotNull String name, @NotNull String value) {
		query.append(query.length() == 0 ? '?' : '&').append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		return this;
	}

	/** @return the URL: the base URL without trailing slashes, the path and the query */
	@NotNull
	public String build() {
		String base = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
		return base + path + query;
	}
}
