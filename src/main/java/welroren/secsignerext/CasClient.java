package welroren.secsignerext;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client of the CAS customer system: gets an OAuth access token from the token URL of the
 * settings (client credentials grant) and reads JSON resources with it.
 */
public class CasClient {

	@NotNull
	private final RequestContext context;

	public CasClient(@NotNull RequestContext context) {
		this.context = context;
	}

	/**
	 * @return the access token the token URL grants the client; with a user name the password grant
	 *         is not supported, so the user name is left out
	 */
	@NotNull
	public String getAccessToken(@NotNull String clientId, @NotNull String clientSecret, @Nullable String userName, @Nullable String scope)
			throws ServiceException {
		String body = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8) + "&client_secret="
				+ URLEncoder.encode(clientSecret, StandardCharsets.UTF_8) + (scope == null ? "" : "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8));
		JsonObject token = getJson(context.getServerSettings().getTokenUrl(), body, null, "application/x-www-form-urlencoded");
		try {
			String accessToken = token == null ? null : token.getString("access_token");
			if (accessToken == null) {
				throw new ServiceException("The CAS token response holds no access token.");
			}
			return accessToken;
		} catch (JsonParseException e) {
			throw new ServiceException("Cannot read the CAS token response: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the JSON the URL answers (a POST of the body if one is given, else a GET), a top-level
	 *         array under "array"; null for an empty answer
	 */
	@Nullable
	public JsonObject getJson(@NotNull String url, @Nullable String body, @Nullable String accessToken, @Nullable String contentType) throws ServiceException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).header("Accept", "application/json");
		if (accessToken != null) {
			request.header("Authorization", "Bearer " + accessToken);
		}
		if (body != null) {
			request.header("Content-Type", contentType == null ? "application/json" : contentType).POST(HttpRequest.BodyPublishers.ofString(body));
		}
		try {
			HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 != 2) {
				throw new ServiceException(response.statusCode(), "CAS answered " + url + " with status " + response.statusCode() + ".");
			}
			String text = response.body() == null ? "" : response.body().trim();
			if (text.isEmpty()) {
				return null;
			}
			return JsonParser.parse(text.startsWith("[") ? "{\"array\":" + text + "}" : text);
		} catch (IOException | JsonParseException e) {
			throw new ServiceException("Cannot read " + url + " from CAS: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException("Interrupted while reading " + url + " from CAS.", e);
		}
	}
}
