package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OAuthClient {

	/**
	 * URL of the OAuth 2.0 token endpoint.
	 */
    private String tokenEndpointUrl;
    
    private final String userInfoEndpointUrl;
    
    /**
     * The default of 0 is passed unchanged to every HTTP request made with connectionConfig.
     */
    protected int connectTimeout;
    /**
     * Timeout for reading the response.
     */
    protected int readTimeout = Integer.MAX_VALUE;

    /**
     * Tells whether the HTTP requests are sent by means of a URL connection.
     */
    boolean useUrlConnection;
    
    /**
     * Connection configuration passed to the HTTP requests.
     */
    protected CmpSession connectionConfig;
    
    /**
     * The client key configuration used for the authorization code request.
     */
    private ClientAuthenticator clientKeyConfig;
    
    /**
     * The OAuth client id as setup in the authorization server.
     */
    protected String clientId;
    
    /**
     * The secret known only to this client application and the authorization server,
     * for client authentication by means of a shared secret.
     */
    protected String clientSecret;

    /**
     * The scope of the authorized delegated resource accesses, i.e. access in the name of the user.
     */
	private String delegatedScope;

	/**
	 * If delegated access to the resource is requested, then this is the OAuth access token
	 * authorizing this delegated access.
	 */
	private String delegatedAccessToken;
	
	/**
	 * If application access to the resource is requested, then this is the OAuth access token
	 * authorizing this application access.
	 */
	private String appAccessToken;
	
	/**
	 * Tells whether the client should use the delegated token (true) or the application token (false)
	 * when sending OAuth bearer requests.
	 */
	private boolean useDelegatedToken = true;
	
	/**
	 * The refresh token to be used to update the delegated access token.
	 */
	protected String refreshToken;

	/**
	 * The URI to redirect to after authorization.
	 */
	private String redirectUri;

	/**
     * @param configuration Connection configuration passed to the HTTP requests.
	 */
	public OAuthClient(
			String tokenEndpointUrl,
			@Nullable String userInfoEndpointUrl,
			CmpSession configuration,
			ClientAuthenticator clientKeyConfig,
			String clientId,
			String clientSecret,
			String scopeDelegated,
			DelegatedTokenInfo oidcData,
			boolean useUrlConn) {
		
		this.tokenEndpointUrl = tokenEndpointUrl;
		this.userInfoEndpointUrl = userInfoEndpointUrl;
		this.connectionConfig = configuration;
		this.clientKeyConfig = clientKeyConfig;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		// Without token data there is no delegated token and no refresh token, so every authorized
		// request starts with the app token.
		if (null != oidcData) {
			delegatedAccessToken = oidcData.getAccessToken();
			refreshToken = oidcData.getRefreshToken();
			redirectUri = oidcData.getRedirectUri();
		} else
            // There is no delegated access token and we cannot get one.
            useDelegatedToken = false;
		delegatedScope = scopeDelegated;
		useUrlConnection = useUrlConn;
    	
    	// Access and refresh tokens are passed through StringUtils.truncate before logging,
    	// while the other values are logged as given.
    	Logger.debug("OAuth client created for tokenEndpointUrl='" + tokenEndpointUrl + "' with userInfoEndpointUrl " + userInfoEndpointUrl +
    			" with clientId='" + clientId +
				"', accessTokenDelegated='" + StringUtils.truncate(delegatedAccessToken, 7) +
				"', refreshToken='" + StringUtils.truncate(refreshToken, 7) + 
				"', redirectUriDelegated='" + redirectUri + 
				"', preferDelegatedToken=" + useDelegatedToken + 
				", scopeDelegated='" + scopeDelegated + "', useUrlConn=" + useUrlConn);
	}
	
	/**
	 * Request a new bearer token by an OAuth 2.0 client credentials grant (RFC 6749 section 4.4), i.e. access to the resource in the name of the OAuth client itself.
	 * @param scope The scope (-permissions) to be requested from the resource server.
	 * @return The access token received from the token endpoint.
	 * @throws ParseException If the response is not a well-formed token response.
	 * @throws IOException If client id or client secret are missing or the token endpoint cannot be accessed.
	 * @throws UnsupportedEncodingException If the charset of the response is not supported.
	 */
	@NotNull
	public String requestClientCredentialsToken(String scope) throws ParseException, IOException, UnsupportedEncodingException {
		// This check runs before any request is built, so a missing credential never reaches the
		// token endpoint.
		if (null == clientSecret || null == clientId)
        	throw new IOException("Cannot request a new access token from " + tokenEndpointUrl + " since client_id and client_secret have not been specified.");
		
		Map<String,String> headers = new HashMap<>();
		// We accept JSON
    	headers.put("Accept", "application/json");

        // A null scope fails with NullPointerException rather than IOException.
        Objects.requireNonNull(scope, "Client credentials grant requires a scope.");
    	StringBuilder body = new StringBuilder("client_id=").append(StringUtils.urlEncode(clientId))
    			.append("&client_secret=").append(StringUtils.urlEncode(clientSecret))
    			.append("&grant_type=client_credentials")
        		.append("&scope=").append(StringUtils.urlEncode(scope));
        
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        UploadedFile response;
		try {
        	response = HttpRequest.send(
    				tokenEndpointUrl,
					"POST",
    				headers,
					content,
					"application/x-www-form-urlencoded",
					false,
					this.useUrlConnection,
    				connectionConfig.getProxyHost(),
					connectionConfig.getProxyPort(), connectionConfig.getProxyCredentials(), null, false);
		} catch (Exception e) {
			
        	throw new IOException("Could not send an OAuth client credentials grant to " + tokenEndpointUrl + 
        			" due to : " + e.getMessage(), e);
		}
		
		String contentType = response.getContentType();
		// The check is a case-insensitive prefix match, so "application/json; charset=utf-8" is
		// accepted. A missing Content-Type counts as not JSON.
		boolean isJSON = null == contentType ? false : contentType.toLowerCase().startsWith("application/json"); 
		
		if (!isJSON) {
			throw new ParseException("The OAuth client credentials grant response from " + tokenEndpointUrl + " is no JSON but " + contentType, 0);
		}

		String responseStr = null;
		try {
			String encoding = response.getCharset();
			// The charset declared by the response is used when present, otherwise UTF-8. An
			// unknown charset name raises UnsupportedEncodingException.
			responseStr = new String(response.getContent(), encoding == null ? "UTF-8" : encoding);
			JsonObject jsonResponse = JsonParser.parse(responseStr);
			
			// The field is set before the remaining checks run. If expires_in turns out to be
			// missing or malformed, the new token is stored even though this method throws.
			appAccessToken = jsonResponse.getString("access_token");

			if (null == appAccessToken) {
				String err = "access_token missing in the OAuth client credentials grant response from " + tokenEndpointUrl + ": " + responseStr;
				throw new ParseException(err, 0);
			}
			
			String expLifetime = jsonResponse.getString("expires_in");
			if (null == expLifetime) {
				String err = "expires_in missing in the OAuth client credentials grant response from " + tokenEndpointUrl + ": " + responseStr;
				throw new ParseException(err, 0);
			}
			// expires_in is only checked to be an integer; its value is discarded, so no expiry
			// time is tracked by this class.
			try {
				Integer.parseInt(expLifetime);
			}
			catch (Exception e) {
				String err = "expires_in is no number in the OAuth client credentials grant response from " + tokenEndpointUrl + ": " + responseStr + ", " + e.getMessage();
				throw new ParseException(err, 0);
			}
			
			String grantedScope = jsonResponse.getString("scope");
			if (null != grantedScope) {
				Logger.info("The scope of the received access token is: '" + grantedScope + "'.");
			}
			
			return appAccessToken;

		} catch (JsonParseException e) {
			String err = "Unparseable OAuth client credentials grant response from " + tokenEndpointUrl + ": " + responseStr;
			Logger.error(e, err);
			throw new ParseException(err + ": " + e.getMessage(), 0);
		}
	}
	
	/**
	 * Request the update of the delegated access token by means of the refresh token.
	 * If the response contains a new refresh token, it replaces the previous refresh token in this object.
	 * @throws ParseException If the response is not well-formed.
	 * @throws IOException If the token endpoint cannot be accessed (network errors or error response from the token endpoint).
	 * @throws UnsupportedEncodingException If the charset of the response is not supported.
	 * @throws OidcChainException If the token endpoint rejects the refresh token with status 400.
	 */
	private final void updateDelegatedToken() throws ParseException, IOException, UnsupportedEncodingException, OidcChainException {
		// These preconditions throw NullPointerException before any network access, not the
		// IOException declared in the signature.
		Objects.requireNonNull(refreshToken, "Cannot request a new access token from " + tokenEndpointUrl + " since no refresh token is available.");
		
		Objects.requireNonNull(clientId, "Cannot request a new access token from " + tokenEndpointUrl + " since clientId is null.");
		
        Objects.requireNonNull(delegatedScope, "Cannot request a new access token from " + tokenEndpointUrl + " since scopeDelegated is null.");
        
        Objects.requireNonNull(redirectUri, "Cannot request a new access token from " + tokenEndpointUrl + " since redirectUriDelegated is null.");
        
		Objects.requireNonNull(clientSecret, "Cannot request a new access token from " + tokenEndpointUrl + " since clientSecret is null.");
		
		Map<String,String> headers = new HashMap<>();
		// We accept JSON
    	headers.put("Accept", "application/json");

        // Every value is URL-encoded because tokens, scopes and URIs can contain '&', '=' or
        // spaces. Without encoding they would split the form body.
        StringBuilder body = new StringBuilder("client_id=").append( StringUtils.urlEncode(clientId)) 
        		.append("&scope=").append( StringUtils.urlEncode(delegatedScope))
        		.append("&refresh_token=").append( StringUtils.urlEncode(refreshToken)) 
        		.append("&redirect_uri=").append( StringUtils.urlEncode(redirectUri))
        		.append("&grant_type=refresh_token")
        		.append("&client_secret=").append( StringUtils.urlEncode(clientSecret));
        
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        UploadedFile response;
		HttpRequest2 request;
		try {
			request = new HttpRequest2(
    				tokenEndpointUrl,
					"POST",
    				connectionConfig,
					connectTimeout, readTimeout, null, false, 30,
					headers,
					content,
					"application/x-www-form-urlencoded",
					false);
			request.send();
			
        	response = request.getResponse(false);
        	
		} catch (IOException e) { 	
			throw new IOException("Could not send an OAuth refresh token grant to " + tokenEndpointUrl + 
					" due to : " + e.getMessage(), e);
		}
		catch (ServiceException se) {
			// Status 400 from the token endpoint is taken as a rejected refresh token and reported
			// as OidcChainException so callers can end the session. Any other failure becomes an
			// IOException.
			if (se.getErrorCode() == 400)
				throw new OidcChainException("No valid RefreshToken to update AccessToken. Logout user.",se);
			else throw new IOException("Could not send an OAuth refresh token grant to " + tokenEndpointUrl + 
					" due to : " + se.getMessage(), se);
		} 
		
		// The content type is read from the response headers of the request object because
		// UploadedFile is not consulted for it here. An empty header list counts as not JSON.
		String[] contentType = request.getHeaderValues("Content-Type");
		boolean isJSON = null == contentType || contentType.length <= 0 ? false : contentType[0].toLowerCase().startsWith("application/json"); 
		
		if (!isJSON) {
			throw new ParseException("The OAuth client refresh token grant response from " + tokenEndpointUrl + " is no JSON but " + (contentType == null ? "<null>" : Arrays.asList(contentType)), 0);
		}

		String responseStr = null;
		try {
			String encoding = response.getCharset();
			responseStr = new String(response.getContent(), encoding == null ? "UTF-8" : encoding);
			JsonObject jsonResponse = JsonParser.parse(responseStr);
			
			// The field is replaced before expires_in is checked. If a later check throws, this
			// object still holds the new access token.
			delegatedAccessToken = jsonResponse.getString("access_token");

			if (null == delegatedAccessToken) {
				String err = "access_token missing in the OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr;
				throw new ParseException(err, 0);
			}
			
			String expLifetime = jsonResponse.getString("expires_in");
			if (null == expLifetime) {
				String err = "expires_in missing in the OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr;
				throw new ParseException(err, 0);
			}
			try {
				Integer.parseInt(expLifetime);
			}
			catch (Exception e) {
				String err = "expires_in is no number in the OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr + ", " + e.getMessage();
				throw new ParseException(err, 0);
			}
			
			// Handshake for refresh token. If the response contains a refresh_token, then update.
			if(jsonResponse.getString("refresh_token") != null) {
				refreshToken = jsonResponse.getString("refresh_token");
			}else {
				Logger.debug("refresh_token missing in the OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr);
			}
			

		} catch (JsonParseException e) {
			String err = "Unparseable OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr;
			Logger.error(e, err);
			throw new ParseException(err + ": " + e.getMessage(), 0);
		}
	}
	
	/**
	 * Request the update of the access token by means of the refresh token.
	 * @param scope The requested scope of the access token.
	 * @return The new access token received from the token endpoint.
	 * @throws ParseException If the response is not well-formed.
	 * @throws IOException If the token endpoint cannot be accessed (network errors or error response from the token endpoint).
	 * @throws UnsupportedEncodingException If the charset of the response is not supported.
	 */
	protected String requestRefreshedAccessToken(String scope) throws ParseException, IOException, UnsupportedEncodingException {
		
		if (null == refreshToken)
        	throw new IOException("Cannot request a new access token from " + tokenEndpointUrl + " since no refresh token is available.");

		
		Map<String, String> headers = new HashMap<>();
		// We accept JSON
		headers.put("Accept", "application/json");

        // Unlike the refresh in updateDelegatedToken, this request sends the caller's scope and no
        // redirect_uri.
        StringBuilder body = new StringBuilder("client_id=").append( StringUtils.urlEncode(clientId)) 
        		.append("&scope=").append( StringUtils.urlEncode(scope))
        		.append("&refresh_token=").append( StringUtils.urlEncode(refreshToken))
        		.append("&grant_type=refresh_token")
        		.append("&client_secret=").append( StringUtils.urlEncode(clientSecret));
        
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        UploadedFile response;
		HttpRequest2 request;
		try {
			request = new HttpRequest2(
    				tokenEndpointUrl,
					"POST",
    				connectionConfig,
					connectTimeout, readTimeout, null, false, 30,
					headers,
					content,
					"application/x-www-form-urlencoded", false);
			request.send();
        	response = request.getResponse(false);
        	
		} catch (Exception e) { 	
        	throw new IOException("Could not send an OAuth refresh token grant to " + tokenEndpointUrl + 
        			" due to : " + e.getMessage(), e);
		}
		
		String[] contentType = request.getHeaderValues("Content-Type");
		boolean isJSON = null == contentType || contentType.length <= 0 ? false : contentType[0].toLowerCase().startsWith("application/json"); 
		
		if (!isJSON) {
			throw new ParseException("The OAuth client refresh token grant response from " + tokenEndpointUrl + " is no JSON but " + (contentType == null ? "<null>" : Arrays.asList(contentType)), 0);
		}

		String responseStr = null;
		try {
			String encoding = response.getCharset();
			responseStr = new String(response.getContent(), encoding == null ? "UTF-8" : encoding);
			JsonObject jsonResponse = JsonParser.parse(responseStr);
			
			String newToken = jsonResponse.getString("access_token");
			
			if (null == newToken) {
				String err = "access_token missing in the OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr;
				throw new ParseException(err, 0);
			}
			
			String expLifetime = jsonResponse.getString("expires_in");
			if (null == expLifetime) {
				String err = "expires_in missing in the OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr;
				throw new ParseException(err, 0);
			}
			try {
				Integer.parseInt(expLifetime);
			}
			catch (Exception e) {
				String err = "expires_in is no number in the OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr + ", " + e.getMessage();
				throw new ParseException(err, 0);
			}
			
			// A refresh token is optional in this grant. If it is missing, the stored refresh
			// token is kept for later calls.
			String newRefreshToken = jsonResponse.getString("refresh_token");
			
			if (null != newRefreshToken) {
				refreshToken = newRefreshToken;
			}
			
			// The new access token is only returned to the caller; neither delegatedAccessToken
			// nor appAccessToken is changed here.
			return newToken;
			
			
		} catch (JsonParseException e) {
			String err = "Unparseable OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr;
			Logger.error(e, err);
			throw new ParseException(err + ": " + e.getMessage(), 0);
		}
	}
	
    /**
     * Exchange an authorization code for an access token.
     * @param authorizationCode The authorization code acquired from the authorization endpoint.
     * @param redirectUri The redirect URI passed to the authorization endpoint in the authorization request.
     * @param codeVerifier The PKCE code verifier or null.
     * @return The tokens received from the token endpoint.
     * @throws ParseException If the response is not well-formed.
     * @throws IOException If the token endpoint cannot be accessed (network errors or error response from the token endpoint).
     * @throws UnsupportedEncodingException If the charset of the response is not supported.
     */
	@NotNull
    public DelegatedTokenInfo exchangeAuthorizationCode(String authorizationCode, String redirectUri, String codeVerifier) throws ParseException, IOException, UnsupportedEncodingException {
        
        if (authorizationCode == null)
        	throw new IOException("Cannot request a new access token from " + tokenEndpointUrl + " via authorization code since no code is given.");

        if (redirectUri == null)
        	throw new IOException("Cannot request a new access token from " + tokenEndpointUrl + " via authorization code since no redirectUri is given.");
        
        // The client must prove itself either by the shared secret or by the PKCE code verifier;
        // at least one of the two is required.
        if (clientSecret == null && codeVerifier == null)
        	throw new IOException("Cannot request a new access token from " + tokenEndpointUrl + " via authorization code since neither client secret nor PKCE code verifier are given.");
        
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        StringBuilder body = new StringBuilder("client_id=").append(StringUtils.urlEncode(clientId));
        
        if (null != clientSecret) 
	        body.append("&client_secret=").append(StringUtils.urlEncode(clientSecret));
        
        if (null != codeVerifier)
        	body.append("&code_verifier=").append(StringUtils.urlEncode(codeVerifier));
        
        body.append("&grant_type=authorization_code");

        if (null != delegatedScope)
        	body.append("&scope=").append(StringUtils.urlEncode(delegatedScope));
        
        body.append("&code=").append(StringUtils.urlEncode(authorizationCode)).append("&redirect_uri=").append(StringUtils.urlEncode(redirectUri));
        
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        UploadedFile response;
		HttpRequest2 request;
		try {
			// This request is built from clientKeyConfig. Unlike the other grants, it is not given
			// connectionConfig or the configured timeouts.
			request = new AuthorizationCodeRequest(
    				tokenEndpointUrl,
					"POST",
					30,
					headers,
					content,
					"application/x-www-form-urlencoded",
					clientKeyConfig,
					null);
			request.send();
        	response = request.getResponse(false);
        	
		} catch (Exception e) { 	
        	throw new IOException("Could not send an OAuth code authorization grant to " + tokenEndpointUrl + 
        			" due to : " + e.getMessage(), e);
		}
		
		String[] contentType = request.getHeaderValues("Content-Type");
		boolean isJSON = null == contentType || contentType.length <= 0 ? false : contentType[0].toLowerCase().startsWith("application/json"); 
		
		if (!isJSON) {
			throw new ParseException("The OAuth code authorization grant response from " + tokenEndpointUrl + " is no JSON but " + (contentType == null ? "<null>" : Arrays.asList(contentType)), 0);
		}

		String responseStr = null;
		try {
			String encoding = response.getCharset();
			responseStr = new String(response.getContent(), encoding == null ? "UTF-8" : encoding);
			JsonObject jsonResponse = JsonParser.parse(responseStr);
			
			String accessToken = jsonResponse.getString("access_token");

			if (null == accessToken) {
				String err = "access_token missing in the OAuth code authorization grant response from " + tokenEndpointUrl + ": " + responseStr;
				throw new ParseException(err, 0);
			}
			
			// This overwrites the stored refresh token even with null. After a response without
			// refresh_token, the delegated token can no longer be renewed.
			refreshToken = jsonResponse.getString("refresh_token");
			
			if (null == refreshToken) {
				Logger.warn("The received response from the token endpoint " + tokenEndpointUrl + " does not contain a refresh_token. API calls to the resource server will only be possible until the access token expires. In case of Microsoft Azure the value 'offline_access' must be specified in the requested scope in order to get a refresh_token.");
			}
			
			String expLifetime = jsonResponse.getString("expires_in");
			if (null == expLifetime) {
				String err = "expires_in missing in the OAuth code authorization grant response from " + tokenEndpointUrl + ": " + responseStr;
				throw new ParseException(err, 0);
			}
			try {
				Integer.parseInt(expLifetime);
			}
			catch (Exception e) {
				String err = "expires_in is no number in the OAuth code authorization grant response from " + tokenEndpointUrl + ": " + responseStr + ", " + e.getMessage();
				throw new ParseException(err, 0);
			}

			String cn = jsonResponse.getString("credentialID");
            // The redirectUri parameter is stored here, not the field of the same name.
            // credentialID is optional and may be null.
            return new DelegatedTokenInfo(accessToken, refreshToken, redirectUri, cn);

		} catch (JsonParseException e) {
			String err = "Unparseable OAuth code authorization grant response from " + tokenEndpointUrl + ": " + responseStr;
			Logger.error(e, err);
			throw new ParseException(err + ": " + e.getMessage(), 0);
		}

    }
    
    /**
     * Send the passed payload and headers to the requested url while authenticating by the delegated or the
     * application access token. After a 401 response a new access token is requested and the request is sent again,
     * after a 403 response the request is sent again once using the other access token.
	 * @param requestUri URI to send the request to.
	 * @param contentType The MIME type of the content or null for empty content.
     * @return The HTTP response, including the contained bytes.
	 * @throws ServiceException If the request cannot be properly executed (I/O errors, non 2xx response from the server). 
     */
	protected UploadedFile sendAuthorizedRequest(String requestUri, String httpVerb,
			Map<String,String> additionalHeaders, byte[] payload, String contentType, boolean tunneledHttp) throws ServiceException {
		
		// The bearer token goes in the Authorization header set below, so no separate request
		// authentication and no basic auth are passed to the send.
		final RequestAuth bearerAuth = null;
		final boolean basicAuth = false;
		
		UploadedFile result = null;
		
		boolean newAppTokenRequested = false;
		boolean usedRefreshTokenAfter401 = false;
		boolean switchedToken = false;
		// The token choice is kept in a local copy and written back only at the end, so a failed
		// call does not change the preference for later calls.
		boolean usedDelegated = useDelegatedToken;
		boolean tryAgain = false;

		// Each pass sends the request once. A pass is repeated at most once per cause: one token
		// renewal after a 401 and one switch to the other token after a 403. Each retry path sets
		// a flag that blocks that same path on later passes, so the loop always ends.
		do {
			// The headers are rebuilt on each pass so that a renewed or switched token replaces
			// the previous Authorization value. An Authorization or Accept entry in
			// additionalHeaders is always overwritten below.
			Map<String,String> headers = new HashMap<>();
			if (null != additionalHeaders)
				headers.putAll(additionalHeaders);

			String accessToken;
			if (usedDelegated) {
				accessToken = delegatedAccessToken;
			} else {
				if (null == appAccessToken) {
					try {

						newAppTokenRequested = true;
						appAccessToken = requestClientCredentialsToken(AzureAdUserSearch.APP_SCOPE);
						
					} catch (Exception e) {

						throw new ServiceException("Could not get the first OAuth access token for application permissions: " + e.getMessage(), e);
					}
				}
				accessToken = appAccessToken;
			}

			// This throws NullPointerException, not ServiceException, when the delegated token
			// chosen for this pass is null.
			Objects.requireNonNull(accessToken, "Cannot send request with bearer token since the token is null. useDelegatedToken=" + usedDelegated);

			headers.put("Authorization", "Bearer " + accessToken);
			// Accept is set after the additional headers are copied, so JSON is always requested
			// whatever the caller passed.
			headers.put("Accept", "application/json");

			try {

				result = HttpRequest.send(
						requestUri,
						httpVerb,
	    				headers,
						payload,
						contentType,
						tunneledHttp,
						this.useUrlConnection,
						connectionConfig.getProxyHost(),
						connectionConfig.getProxyPort(), connectionConfig.getProxyCredentials(), null, basicAuth);

				tryAgain = false;

			} catch (ServiceException e) {

				// A 401 leads to a renewal only if this call has not already renewed the token in
				// use. For the app token this includes the first fetch at the top of the pass, so
				// a 401 on a freshly fetched app token is passed on rather than retried.
				if (e.getErrorCode() == 401 && !(usedDelegated ? usedRefreshTokenAfter401 : newAppTokenRequested)) {
					// The bearer token was not accepted
					Logger.info("OAuth bearer token (" + (usedDelegated ? "delegated" : "app") + ") not accepted by the server (status 401). Will request a new access token.");
					tryAgain = true;

					try {
						if (usedDelegated) {
							// update the delegated access token by the refresh token
							if (null != refreshToken) {
								usedRefreshTokenAfter401 = true;
								try {
									// A rejected refresh token leaves the current delegated token
									// in place and the loop sends the request again with it. Since
									// usedRefreshTokenAfter401 is already set, a second 401 is
									// then thrown to the caller.
									updateDelegatedToken();
								} catch (OidcChainException oidcException) {
									// A rejected refresh token is ignored here; the request is sent again with the current token.
								}
							}
							else {
								Logger.info("OAuth bearer token (" + (usedDelegated ? "delegated" : "app") + ") not accepted by the server (status 403). Will send the request again using the " + (usedDelegated ? "app" : "delegated") + " access token.");
								// With no refresh token to renew the delegated token, a 401 is
								// handled like a 403. The request is sent again with the app
								// token, and switchedToken blocks any further switch.
								switchedToken = true;
								tryAgain = true;
								usedDelegated = !usedDelegated;
							}
						} else {
							// request a new access token for application permissions
							newAppTokenRequested = true;
							appAccessToken = requestClientCredentialsToken(AzureAdUserSearch.APP_SCOPE);
						}

					} catch (Exception e2) {

						throw new ServiceException("Could not get a new OAuth access token: " + e2.getMessage(), e2);
					}

				} 
				else if (!switchedToken && e.getErrorCode() == 403 && (usedDelegated || null != delegatedAccessToken)) {

					Logger.info("OAuth bearer token (" + (usedDelegated ? "delegated" : "app") + ") not accepted by the server (status 403). Will send the request again using the " + (usedDelegated ? "app" : "delegated") + " access token.");
					switchedToken = true;
					tryAgain = true;
					usedDelegated = !usedDelegated;

				} 
				else if (e.getErrorCode() == 404) {
					// 404 keeps its status code in the rethrown exception like other statuses; it
					// only gets its own message.
					throw new ServiceException(e.getErrorCode(), "Failed (404) to send the request authenticated with an OAuth bearer token: " + e.getMessage(), e);	
				}
				
				else {
					throw new ServiceException(e.getErrorCode(), "Failed to send the request authenticated with an OAuth bearer token: " + e.getMessage(), e);	
				}

			} catch (IOException e) {

				// I/O failures are never retried; only HTTP status codes 401 and 403 lead to
				// another pass.
				throw new ServiceException("IO error when sending the request authenticated with an OAuth bearer token: " + e.getMessage(), e);
			}
			
		} while (tryAgain);
		
		// This line is reached only after a successful send, so later calls start with the token
		// that was last accepted. Every thrown exception leaves the stored preference unchanged.
		useDelegatedToken = usedDelegated;

		return result;
    }
	
	public String requestJwtBearerToken(String jwtAssertion) throws ServiceException {

		String requestEncoded;
		try {
			// Only the grant type URN is URL-encoded here. It contains ':' characters, which
			// become %3A in the form body.
			requestEncoded = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "UTF-8")
					+ "&assertion=" + jwtAssertion;
		} catch (UnsupportedEncodingException e) {
			
			throw new ServiceException("Error when encoding request for OAuth Token Endpoint': " + e.getMessage(), e);
		}
		
		UploadedFile response;
		String responseString = null;
		

		try {
			String contentType = "application/x-www-form-urlencoded";
			Logger.debug("POST "+tokenEndpointUrl+ " with signed JWT as authorization grant and content type '"+contentType+"'");
			response = HttpRequest.send(tokenEndpointUrl, "POST", null, 
					requestEncoded.getBytes(StandardCharsets.UTF_8),
					contentType, false, this.useUrlConnection,
					connectionConfig.getProxyHost(),
					connectionConfig.getProxyPort(),
					connectionConfig.getProxyCredentials(), null, false);
		}
		catch(Exception e) {
			Logger.error("Error while getting response for "+tokenEndpointUrl);
			throw new ServiceException("Error getting response from OAuth Token Endpoint': " + e.getMessage(), e);
		}
		JsonObject jsonObject;
		try {
			String encoding = response.getCharset();
			responseString = new String(response.getContent(), encoding == null ? "UTF-8" : encoding);
			Logger.debug("Response from OAuth Token Endpoint received.");
			jsonObject = JsonParser.parse(responseString);
		}
		catch(Exception e) {
			Logger.error("Unparseable OAuth token response for request on url "+ tokenEndpointUrl+" : " + responseString);
			throw new ServiceException("Could not parse the JSON response of the OAuth token endpoint: " + e.getMessage(), e);
		}
		String accessToken = null;
		// A null parse result is handled the same way as a response without an access_token.
		if(null != jsonObject) {
			accessToken = jsonObject.getString("access_token");
		}
		if(null == accessToken) {
			String requestDescription = "Request:" + requestEncoded + " Response: " + responseString;
			Logger.error("Unexpected Result From Token Endpoint. " + requestDescription);
			throw new ServiceException("Did not find an access_token in the JSON response of the OAuth token endpoint for URL: " + tokenEndpointUrl+ " " + requestDescription);
		}
		return accessToken;
	}


	@NotNull
	public JsonObject requestBasicAuthToken(@NotNull String authorizationCode, @NotNull String redirectUri) throws ServiceException{
		String request;
		try {
			request =
                    "grant_type=authorization_code" +
                            "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") +
                            "&code=" + URLEncoder.encode(authorizationCode, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			// should not happen, because UTF-8 stable encoding is hardcoded.
			throw new ServiceException("Error when encoding request for OAuth Token Endpoint': " + e.getMessage(), e);
		}
		UploadedFile response;
		Map<String,String> headers = new HashMap<>();
		headers.put("Accept", "application/json");
		String userNamePasswordBase64;
		try {
			// RFC 6749 requires the client id and secret to be form-URL-encoded before they are
			// joined with ':' and Base64-encoded for HTTP Basic authentication.
			String username = URLEncoder.encode(clientId, "UTF-8");
			String password = URLEncoder.encode(clientSecret, "UTF-8");
			userNamePasswordBase64 = Base64Codec.encode(username + ":" + password);
			headers.put("Authorization", "Basic " + userNamePasswordBase64);
		} catch (UnsupportedEncodingException e) {

			// should not happen, because UTF-8 stable encoding is hardcoded.
			throw new ServiceException("Error when encoding request for OAuth Token Endpoint': " + e.getMessage(), e);
		}
		String responseString = null;
		try {
			String contentType = "application/x-www-form-urlencoded";
			Logger.debug("POST "+tokenEndpointUrl+ " with Basic Auth and Auth Code as authorization grant and content type '"+contentType+"'");
			response = HttpRequest.send(tokenEndpointUrl, "POST", headers, 
					request.getBytes(StandardCharsets.UTF_8),
					contentType,
					false, this.useUrlConnection,
					connectionConfig.getProxyHost(),
					connectionConfig.getProxyPort(),
					connectionConfig.getProxyCredentials(), null, false);
		}
		catch(Exception e) {
			Logger.error("Error while getting response for "+tokenEndpointUrl);
			throw new ServiceException("Error getting response from OAuth Token Endpoint': " + e.getMessage(), e);
		}
		JsonObject jsonObject;
		try {
			String encoding = response.getCharset();
			responseString = new String(response.getContent(), encoding == null ? "UTF-8" : encoding);
			Logger.debug("Response from OAuth Token Endpoint received.");
			jsonObject = JsonParser.parse(responseString);
		}
		catch(Exception e) {
			Logger.error("Unparseable OAuth token response for request on url "+ tokenEndpointUrl+" : " + responseString);
			throw new ServiceException("Could not parse the JSON response of the OAuth token endpoint: " + e.getMessage(), e);
		}
		if(null == jsonObject) {
			String requestDescription = "Request:" + request + " Response: " + responseString;
			Logger.error("Unexpected Result From Token Endpoint. " + requestDescription);
			throw new ServiceException("Received empty response in the JSON response of the OAuth token endpoint for URL: " + tokenEndpointUrl+ " " + requestDescription);
		}
		if(null == jsonObject.getString("access_token"))
		{
			String requestDescription = "Request:" + request + " Response: " + responseString;
			Logger.error("Unexpected Result From Token Endpoint. " + requestDescription);
			throw new ServiceException("Did not find an access_token in the JSON response of the OAuth token endpoint for URL: " + tokenEndpointUrl+ " " + requestDescription);
		}

		// The whole JSON object is returned so the caller can read fields besides access_token,
		// for example refresh_token or id_token.
		return jsonObject;
	}

	/**
	 * Query the UserInfo endpoint with the OAuth bearer token.
	 * @return The JSON response from the UserInfo resource.
	 * @throws ParseException If the queried resource did not responded with a JSON.
	 * @throws IOException If the queried resource cannot be accessed (network errors or error response from the resource).
	 * @throws UnsupportedEncodingException If the charset of the response is not supported.
	 * @throws ServiceException If the request fails or the response cannot be parsed.
	 */
	public JsonObject fetchUserInfo() throws ParseException, IOException, UnsupportedEncodingException, ServiceException {
		UploadedFile response;
		try {
			// Going through sendAuthorizedRequest gives the UserInfo call the same token renewal
			// and token switching on 401 and 403.
			response = sendAuthorizedRequest(userInfoEndpointUrl, "GET", null, null,
					 null, false);
		}
		catch(Exception e) {
			throw new ServiceException("getUserInfoByAccessToken failed", e);
		}
		String responseStr = null;
		try {
			String encoding = response.getCharset();
			responseStr = new String(response.getContent(), encoding == null ? "UTF-8" : encoding);
			return JsonParser.parse(responseStr);
		}catch (JsonParseException jsonSyntaxException) {
			String err = "Unparseable OAuth refresh token grant response from " + tokenEndpointUrl + ": " + responseStr;
			Logger.error(jsonSyntaxException, err);
			throw new ServiceException(err, jsonSyntaxException);
		}
	}

	/**
	 * Query the resource with the given request after updating the delegated access token.
	 * @param resourceQuery The resource query.
	 * @return The values returned by the resource query.
	 * @throws ParseException If the queried resource did not responded with a JSON.
	 * @throws IOException If the queried resource cannot be accessed (network errors or error response from the resource).
	 * @throws UnsupportedEncodingException If the charset of the response is not supported.
	 * @throws OidcChainException If the token endpoint rejects the refresh token.
	 */
    public Set<String> queryDelegatedResources(String resourceQuery) throws ParseException, IOException, UnsupportedEncodingException, OidcChainException {

		// Refresh the delegated access token first
		updateDelegatedToken();
    	
    	// The refreshed token is read after updateDelegatedToken has replaced the field, so the
    	// query always uses the new token.
    	DelegatedResourceQuery azureResourceQuery = new DelegatedResourceQuery(delegatedAccessToken);
    	
    	return azureResourceQuery.query(resourceQuery);
    }
	
	/**
	 * Get values of the given field from the UserInfo from the OAuth server.
	 * @param field The name of the field whose values shall be queried from.
	 * @return The values, each once.
	 * @throws ServiceException If the request to the UserInfo endpoint fails.
	 * @throws JsonParseException If an invalid UserInfo response was received.
	 * @throws UnsupportedEncodingException If the charset of the response is not supported.
	 * @throws IOException If the UserInfo endpoint cannot be accessed.
	 * @throws ParseException If the UserInfo response is not well-formed.
	 */
    public Set<String> fetchUserInfoValues(String field) throws ParseException, IOException, UnsupportedEncodingException, ServiceException, JsonParseException {
    	return new LinkedHashSet<>(fetchUserInfo().getArray(field).getStringValues());
    }
}
