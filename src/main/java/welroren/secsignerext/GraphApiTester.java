package welroren.secsignerext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Tests with an application token of an identity provider whether the Microsoft Graph requests of
 * the directory features (users and groups) are allowed, and keeps the status per URL.
 */
public class GraphApiTester extends OAuthClient {

	private static final String[] TEST_URLS = { AzureAdUserSearch.GRAPH_URL + "/users?$top=1",
			AzureAdUserSearch.GRAPH_URL + "/groups?$top=1" };

	private final Map<String, Integer> results = new LinkedHashMap<>();

	public GraphApiTester(String tokenEndpointUrl, CmpSession configuration, String clientId, String clientSecret, boolean useUrlConn) {
		super(tokenEndpointUrl, null, configuration, null, clientId, clientSecret, null, null, useUrlConn);
	}

	/**
	 * Sends each test request with the access token and records 200 for a successful answer, the
	 * HTTP status of a failed one, or -1 if no answer was received.
	 */
	public void runTests(String accessToken) {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		for (String url : TEST_URLS) {
			int status;
			try {
				HttpRequest.send(url, "GET", headers, null, null, false, useUrlConnection, connectionConfig.getProxyHost(),
						connectionConfig.getProxyPort(), connectionConfig.getProxyCredentials(), accessToken, false);
				status = 200;
			} catch (HttpStatusException e) {
				status = e.getStatusCode();
			} catch (Exception e) {
				status = -1;
			}
			if (status != 200)
				Logger.warn("Graph API test request " + url + " failed with status " + status + ".");
			results.put(url, status);
		}
	}

	/** The HTTP status of each test URL. */
	@NotNull
	public Map<String, Integer> getResults() {
		return results;
	}
}
