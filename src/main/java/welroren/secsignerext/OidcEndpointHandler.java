/*
 * Serves an OpenID Connect identity provider over HTTP: each request is routed by its path to the
 * authorization, token, UserInfo, discovery, JWKS, introspection or end-session handling, all
 * inside one database connection that is committed when the handler returns and rolled back when
 * it throws. The authorization flow spans several browser requests: the authorize call checks the
 * client and parameters, keeps them in an OIDC session and sends the browser to the log-in page;
 * the done call checks the log-in status and redirects to the client with an authorization code;
 * the cancel call ends the log-in. The client then trades the code, or a refresh token, at the
 * token endpoint for tokens, and the bearer access token later unlocks the UserInfo claims. Most
 * handlers turn OAuth failures into error responses themselves instead of letting them reach the
 * rollback.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Holds per-request state: the router built from this request's path and the response format set
 * before each JSON reply.
 */
public class OidcEndpointHandler extends BaseRequestHandler {

    /** The seconds an authorization code stays valid. */
    private static final int CODE_LIFETIME = 600;

    /** Which OpenID Connect endpoint the request path names. */
    private final OidcRequestRouter router = new OidcRequestRouter(this.getPath());

    /** The format of the response: 1 JSON. */
    private int responseFormat;

    /**
     * Passes everything to the base handler; the only extra state comes from the field
     * initializers above.
     */
    protected OidcEndpointHandler(final WebServerConnection server, final HttpRequest3 request, final EntityKind allowedEntityKind,
                                  final Long allowedEntityId, final BaseSession session) {
        super(server, request, allowedEntityKind, allowedEntityId, session);
    }


    /**
     * The identity provider the request's path names: the number after the base path, e.g. 9 of
     * "/rest/oidc/v1/9/token"; null if the path names none.
     */
    private Long getId() {
        final String path = this.getPath();
        // split("/")[0] keeps the text up to the next slash after the base path, e.g. the
        // remainder "9/token" gives "9", while a segment such as "token" is not numeric and makes
        // getId return null.
        final String id = path.startsWith(OidcRequestRouter.BASE_PATH) ? path.substring(OidcRequestRouter.BASE_PATH.length()).split("/")[0] : "";
        return StringUtils.isNumeric(id) ? Long.valueOf(id) : null;
    }

    /**
     * Compares two secrets as UTF-8 bytes with MessageDigest.isEqual, whose running time does not
     * depend on where the first difference lies. A null expected value counts as a match, so a
     * client with no configured secret passes whatever is sent; a null actual value against a
     * configured secret fails.
     */
    private static boolean constantTimeEquals(final String expectedValue, final String actualValue) {
        if (expectedValue == null) {
            return true;
        }
        if (actualValue == null) {
            return false;
        }
        final byte[] expectedBytes = expectedValue.getBytes(StandardCharsets.UTF_8);
        final byte[] actualBytes = actualValue.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expectedBytes, actualBytes);
    }


    @Override
    protected void processRequest() {
        // Entry point from the base handler; all work, including the license check, happens in
        // handleOidcRequest.
        this.handleOidcRequest();
    }


    private final void handleOidcRequest() {

        final RequestContext requestContext = RequestContext.getCurrent();
        // Without the license feature the method returns before any connection is opened or any
        // handler runs.
        if (!requestContext.getLicence().hasProvideIdpOidc()) {
            Logger.error("The ability to provide a OIDC IdP is not enabled in the license file.");
            return;
        }

        Connection conn = null;
        try {
            // One connection serves the whole request; dispatchRequest hands it to the handlers
            // that read the database.
            conn = this.openConnection(requestContext);

            this.dispatchRequest(conn);

            // Reached only when the handler returned normally; handlers that catch their own OAuth
            // errors and send an error response still commit here.
            requestContext.commit(conn);

        } catch (final Exception e) {
            // Any exception escaping the handler rolls back the request's database work; conn is
            // still null here if openConnection itself threw.
            requestContext.rollback(conn, "OpenID Connect request failed", e);
        } finally {
            // Closes the connection whether the request committed or rolled back.
            requestContext.closeConnection(conn);
        }
    }


    private final void dispatchRequest(final Connection conn) {

        // Checked in this order; any path that matches none of the six named endpoints falls
        // through to handleAuthorizationRequest, which separates authorize, done and cancel and
        // rejects the rest as unknown.
        if (this.router.isTokenRequest()) {
            this.handleTokenRequest(conn);
        } else if (this.router.isUserInfoRequest()) {
            this.handleUserInfoRequest(conn);
        } else if (this.router.isDiscoveryRequest()) {
            // Discovery, JWKS, introspection and end session get no connection; introspection
            // opens its own inside authenticateBasic.
            this.handleDiscoveryRequest();
        } else if (this.router.isJwksRequest()) {
            this.handleJwksRequest();
        } else if (this.router.isIntrospectionRequest()) {
            this.handleTokenIntrospection();
        } else if (this.router.isEndSessionRequest()) {
            this.handleEndSessionRequest();
        } else {
            this.handleAuthorizationRequest(conn);
        }
    }


    /**
     * Processes the OpenID Connect authorization request by starting a SecSign ID log-in,
     * the authorize-done call by checking the status of the SecSign ID log-in and redirecting back to the client,
     * and the authorize-cancel call by ending the log-in.
     */
    private final void handleAuthorizationRequest(final Connection conn) {

        final HttpRequest3 request = this.getRequest();

        try {

            // Each parameter is validated in turn. Errors raised before redirect_uri matches the
            // client's configured URI carry a null redirect URI; from the scope check on they
            // carry the verified URI and the state.
            if (this.router.isAuthorizationRequest()) {

                // Read first so every later error can echo it back to the client; it may be null.
                final String state = request.getParameter("state");

                final String clientId = request.getParameter("client_id");
                if (null == clientId) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'clientId' parameter.",
                            1, null, state);
                }

                OidcClient client = null;
                try {
                    // The client is looked up within the handler's organization; any lookup
                    // failure becomes error 2.
                    client = ServiceLocator.getInstance().getOidcClientService().getClient(clientId, this.getOrgId());
                } catch (final Exception e) {
                    throw new OAuthRequestException("Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "'.",
                            2, null, state, e);
                }

                final String redirectUri = request.getParameter("redirect_uri");
                if (null == redirectUri) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'redirect_uri' parameter.",
                            1, null, state);
                }

                final String allowedRedirectUri = client.getRedirectUri();
                if (null == allowedRedirectUri) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request cannot be processed since no allowed 'redirect_uri' was configured in the database for he 'clientId' '" + clientId + "'.",
                            6, null, state);
                }
                // Exact string match against the single configured URI: a trailing slash or a
                // different query string makes the request fail with error 1.
                if (!allowedRedirectUri.equals(redirectUri)) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request's 'redirect_uri' '" + redirectUri + "' does not match the allowed redirect URI '" + allowedRedirectUri + "' configured in the dashboard.",
                            1, null, state);
                }

                Logger.info("Received an OpenID Connect authorization request for the 'clientId' '" + clientId + "'. The configured redirect_uri is '" + redirectUri + "'.");

                final String scope = request.getParameter("scope");
                if (null == scope) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'scope' parameter.",
                            5, redirectUri, state);
                }
                Logger.debug("Scope of OpenID-authorize call: " + scope);

                boolean foundOpenIdScope = false;
                // Entries are space separated and one must be exactly "openid": "openid email"
                // passes, while "OpenID" or "openid,email" do not.
                String[] scopeList = StringUtils.split(scope, ' ');
                for (final String scopeEntry : scopeList) {
                    if (scopeEntry.equals("openid")) {
                        foundOpenIdScope = true;
                        break;
                    }
                }
                if (!foundOpenIdScope) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request's 'scope' parameter must contain the value 'openid'. Scope was '" + scope + "'.",
                            5, redirectUri, state);
                }

                final String responseType = request.getParameter("response_type");
                if (null == responseType) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request is missing the 'response_type' parameter.",
                            1, redirectUri, state);
                }
                // Only the authorization code flow is served; e.g. response_type "code id_token"
                // is rejected with error 4.
                if (!responseType.equals("code")) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request's 'response_type' parameter must have the value 'code' not '" + responseType + "'.",
                            4, redirectUri, state);
                }

                // Both are optional and are handed to the new session unchanged; the nonce later
                // reaches the access token and the UserInfo claims through the OAuth session.
                final String loginHint = request.getParameter("login_hint");
                final String nonce = request.getParameter("nonce");

                final String codeChallengeMethod = request.getParameter("code_challenge_method");
                // When present, code_challenge_method must be S256 in any letter case; a challenge
                // without a method is rejected, while a method without a challenge is accepted and
                // a null challenge is passed on.
                if ((null != codeChallengeMethod) && (!"S256".equalsIgnoreCase(codeChallengeMethod))) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code flow's Authentication Request parameter 'code_challenge_method' has the unsupported value '" + codeChallengeMethod + "'. Only S256 is supported.",
                            1, redirectUri, state);
                }

                final String codeChallenge = request.getParameter("code_challenge");
                if ((null != codeChallenge) && (null == codeChallengeMethod)) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code flow's Authentication Request contains the parameter 'code_challenge' but is missing the parameter 'code_challenge_method'.",
                            1, redirectUri, state);
                }

                Logger.debug("Check for existing (Dashboard)Session");
                final BaseSession baseSession = this.getSession();
                // Any session that is not an OidcSession, null included, leads to a new OIDC
                // session that records the hint, nonce, challenge, client and state for the later
                // done call; an existing OidcSession is kept as is for single sign-on and this
                // request's parameters are not stored in it.
                if (!(baseSession instanceof OidcSession)) {
                    try {
                        Logger.debug("Creating a new session with an OpenID connection.");
                        final OidcSession session = (OidcSession) this.createSession(null, null, 2, true);
                        session.startAuthentication(loginHint, nonce, codeChallenge, client, state);
                    } catch (WorkflowException ex) {
                        throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session.",
                                6, redirectUri, state, ex);
                    } catch (Exception exception) {
                        throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request failed to create a session due to '" + exception.getMessage() + "'.",
                                6, redirectUri, state, exception);
                    }
                } else {
                    Logger.debug("(Dashboard)Session exists, will try SSO");
                }
                // Both branches send the browser with 303 to the log-in page, forwarding the
                // original query string unchanged.
                this.redirect("/rest/login/v1/OIDC?" + this.getRequest().getQueryString(), 303, (List<CookieSpec>) null);

            } else if (this.router.isAuthorizationDone()) {

                Logger.debug("Processing an OpenID-authorize-done call.");

                // The done call relies on the client, state and authentication session stored by
                // the authorize call; each missing piece is error 6, and only once the client is
                // known can the error carry its redirect URI.
                final BaseSession baseSession = this.getSession();
                if (baseSession == null) {
                    throw new OAuthRequestException("OpenID Connect authorize done request did not find the session.",
                            6);
                }
                // A session of another kind throws ClassCastException here, which the OAuth catch
                // below does not take, so it reaches the rollback in handleOidcRequest.
                final OidcSession session = (OidcSession) baseSession;

                final OidcClient client = session.getClient();
                if (client == null) {
                    throw new OAuthRequestException("OpenID Connect authorize done request did not find the OIDC client object.",
                            6);
                }
                final AuthenticationSession authSession = session.getAuthSession();
                if (authSession == null) {
                    throw new OAuthRequestException("OpenID Connect authorize done request did not find the authentication session.",
                            6, client.getRedirectUri(), session.getState());
                }

                final int authSessionStatus = authSession.getStatus();
                // Status 3 is the only one that proceeds; 2, 4 and 6 are reported to the client as
                // error 3, and any other value, as a log-in still running, as error 6.
                if (authSessionStatus == 2 || authSessionStatus == 4 || authSessionStatus == 6) {
                    throw new OAuthRequestException("The user denied or canceled the SecSign ID log-in or it expired.",
                            3, client.getRedirectUri(), session.getState());
                } else if (authSessionStatus != 3) {
                    throw new OAuthRequestException("OpenID Connect authorize done request called too early. The user did not complete the SecSign ID log-in yet.",
                            6, client.getRedirectUri(), session.getState());
                }
                // Issues the code and redirects; an OAuthRequestException from it is handled by
                // the catch below like the checks above.
                this.handleAuthorizationDone(session, conn);

            } else if (this.router.isAuthorizationCancel()) {

                Logger.debug("Processing an OpenID-authorize-cancel call.");

                final BaseSession baseSession = this.getSession();
                if (baseSession == null) {
                    throw new OAuthRequestException("OpenID Connect onboarding- or authorize-done request did not find the session.",
                            6);
                }
                final OidcSession session = (OidcSession) baseSession;

                final OidcClient client = session.getClient();
                if (client == null) {
                    throw new OAuthRequestException("OpenID Connect onboarding done request did not find the OIDC client object.",
                            6);
                }
                final AuthenticationSession authSession = session.getAuthSession();
                if (authSession == null) {
                    throw new OAuthRequestException("OpenID Connect authorize done request did not find the authentication session.",
                            6, client.getRedirectUri(), session.getState());
                }

                Logger.notice("OpenID Connect Authorization Code Flow session canceled by the browser.");

                // The authentication state is checked with the client address and the session id
                // before the session is cleared; a failure here is error 6 without a redirect URI.
                final InetAddress clientAddress = getClientAddress();
                try {
                    this.getAuthService().checkAuthenticationState(authSession.getId(), clientAddress, "OAuth", session.getSessionId(), conn);
                } catch (Exception e) {
                    throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request failed to check the SecSign ID authentication session state for session='" + session + "'.",
                            6, e);
                }

                // Clears the OIDC session and then always throws, so a cancel ends in the catch
                // below as error 3 addressed to the client's redirect URI.
                session.clear();

                throw new OAuthRequestException("OpenID Connect Authorization Code Flow's Authentication Request canceled by the browser.",
                        3, client.getRedirectUri(), session.getState());

            } else {
                // Paths that name no known endpoint end here with error 1 and no redirect URI.
                throw new OAuthRequestException("Unknown OpenID Connect URL called: " + this.router,
                        1);
            }

        } catch (OAuthRequestException e) {

            Logger.error(e, "OAuth error");

            // A redirectable error goes back with 303, adding the current session's cookie; any
            // other gets HTTP 400 with the exception's own text for the code-generation refusal,
            // or otherwise a localized message selected by its number in the request's language.
            if (e.isRedirectable()) {
                List<CookieSpec> additionalHeaders = new LinkedList<>();
                additionalHeaders.add(this.session == null ? null : this.session.getCookie());
                this.redirect(e.getRedirectUri(), 303, additionalHeaders);
            } else {
                if (e.getMessage().contains("is not allowed to have an OAuth authorization code generated")) {
                    sendError(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage(), false, e, conn);
                } else {
                    sendError(HttpURLConnection.HTTP_BAD_REQUEST, Messages.getMessage(this.getLanguage(), 50005001), false, e, conn);
                }
            }
        }
    }


    /**
     * Redirects back to the client with the result of the authorization.
     *
     * @param session The OpenID session data.
     */
    private final void handleAuthorizationDone(final OidcSession session, final Connection conn)
            throws OAuthRequestException {

        // Sends 302 to the client's redirect URI with the code and state, setting the session
        // cookie in the same response.
        List<CookieSpec> headers = new LinkedList<>();
        headers.add(session.getCookie());
        this.redirect(this.buildAuthorizationRedirect(session, conn), HttpURLConnection.HTTP_MOVED_TEMP, headers);

    }


    /**
     * Handles the OAuth token endpoint for the authorization_code, refresh_token and client_credentials grants.
     *
     * For the authorization_code and refresh_token grants not only the access token is issued but also a new refresh token and an id token.
     */
    private final void handleTokenRequest(final Connection conn) {

        final HttpRequest3 request = this.getRequest();
        final RequestContext ctx = RequestContext.getCurrent();

        try {
            String clientId = null;
            String clientSecret = null;

            // this way only works for client_secret_basic, not for client_secret_post
            clientId = request.getBasicAuthUser();
            clientSecret = request.getBasicAuthPassword();

            // alternative way for client_secret_post -> if no basic auth user is set
            String codeVerifier = request.getParameter("code_verifier");
            if (clientId == null) {
                clientId = request.getParameter("client_id");
                clientSecret = request.getParameter("client_secret");

                if (null == clientId) {
                    throw new OAuthRequestException(
                            "OAuth Access Token request denied since neither HTTP basic authentication nor client_id were found in the request.",
                            2);
                }
            }

            final String grantType = request.getParameter("grant_type");
            if (null == grantType) {
                throw new OAuthRequestException("OAuth Access Token request is missing the 'grant_type' parameter.",
                        1);
            }

            OidcClient client;
            try {
                client = ServiceLocator.getInstance().getOidcClientService().getClient(clientId, this.getOrgId());
            } catch (final Exception e) {
                throw new OAuthRequestException("Could not find a configured OpenID Connect client having the 'clientId' '" + clientId + "' for the client credentials grant ",
                        2, e);
            }

            // A client with a configured secret must send one, and the comparison below checks it.
            // A client without a configured secret passes both checks whatever is sent, and its
            // grant branch decides whether that suffices.
            if ((null != client.getClientSecret()) && (null == clientSecret)) {
                throw new OAuthRequestException(
                        "OAuth Access Token Request of client_id " + clientId + " denied since the configured secret for this client is missing in the request.",
                        2);
            }
            if (!constantTimeEquals(client.getClientSecret(), clientSecret)) {
                throw new OAuthRequestException(
                        "OAuth Access Token Request of client_id " + clientId + " denied since the client secret is invalid.",
                        2);
            }

            // Each grant branch sets oauthSession, authTime and enableRefreshTokens; the code
            // after the switch builds the response from them together with the client.
            OAuthSession oauthSession;
            long authTime;
            boolean enableRefreshTokens = true;

            switch (grantType) {
                case "refresh_token":
                    final String refreshToken = request.getParameter("refresh_token");
                    if (null == refreshToken) {
                        throw new OAuthRequestException("OAuth Access Token request is missing the 'refresh_token' parameter.",
                                1);
                    }

                    try {
                        // Resolves the stored session behind the refresh token; a failure is
                        // logged and passed on unchanged to the 400 JSON error handler at the end.
                        oauthSession = OAuthTokenService.getInstance().refreshToken(refreshToken);
                    } catch (final OAuthRequestException e) {
                        Logger.error(e, "Could not refresh the OAuth access token");
                        throw e;
                    }

                    // The client is replaced by the one bound to the session, and it must be the
                    // client that authenticated, so one client cannot redeem another client's
                    // token.
                    client = oauthSession.getClient();
                    if (!clientId.equals(client.getClientId())) {
                        throw new OAuthRequestException(
                                "OAuth Access Token request of client_id " + clientId + " denied since this client_id not allowed.",
                                2);
                    }

                    final boolean pkceRefreshAllowed = isPkceRefreshAllowed(client, oauthSession);

                    // A request that sent a secret skips this check; one without a secret needs
                    // all conditions of isPkceRefreshAllowed.
                    if ((null == clientSecret) && !pkceRefreshAllowed) {
                        throw new OAuthRequestException(
                                "OAuth Access Token refresh_token request denied since no client secret was found in the request.",
                                2);
                    }

                    // Keeps the time of the original log-in, so refreshed tokens report when the
                    // user authenticated rather than when the refresh happened.
                    authTime = oauthSession.getAuthTime().getTime();
                    enableRefreshTokens = true;

                    break;
                case "authorization_code":
                    final String code = request.getParameter("code");
                    if (null == code) {
                        throw new OAuthRequestException("OAuth Access Token Request is missing the 'code' parameter.",
                                1);
                    }

                    final String redirectUri = request.getParameter("redirect_uri");
                    if (null == redirectUri) {
                        throw new OAuthRequestException("OAuth Access Token Request is missing the 'redirect_uri' parameter.",
                                1);
                    }

                    // A public client proves itself with the PKCE verifier instead of a secret: at
                    // least one of the two is required, and a client marked PKCE-required needs
                    // the verifier even when it sent a secret.
                    if ((null == clientSecret) && (null == codeVerifier)) {
                        throw new OAuthRequestException(
                                "OAuth Access Token authorization_code request denied since neither a client secret nor a PKCE code verifier were found in the request.",
                                2);
                    }

                    if (client.isPkceRequired() && (null == codeVerifier)) {
                        throw new OAuthRequestException(
                                "OAuth Access Token authorization_code request of client_id " + clientId +
                                        " denied since this client must use PKCE but code_verifier is missing in the request.",
                                2);
                    }

                    final AuthorizationCodeResult codeResult;
                    try {
                        // Resolves the code, together with this redirect_uri, into its session and
                        // issue time; failures are logged and rethrown to the 400 handler.
                        codeResult = OAuthTokenService.getInstance().exchangeAuthorizationCode(code, redirectUri);
                    } catch (final OAuthRequestException e) {
                        Logger.error(e, "Could not issue the OAuth access token");
                        throw e;
                    }
                    oauthSession = codeResult.getSession();

                    client = oauthSession.getClient();
                    if (!clientId.equals(client.getClientId())) {
                        throw new OAuthRequestException(
                                "OAuth Access Token Request of client_id " + clientId + " denied since this client_id not allowed.",
                                2);
                    }

                    // S256 check: the Base64url form of the SHA-256 of the verifier's ASCII bytes
                    // must equal the challenge stored at authorize time; a mismatch is reported to
                    // the client as an unknown code with error 9, quoting only a shortened form of
                    // the code.
                    if (null != codeVerifier) {
                        final String codeChallenge = oauthSession.getCodeChallenge();
                        final Sha256Digest digest = new Sha256Digest();
                        digest.update(codeVerifier.getBytes(StandardCharsets.US_ASCII));

                        final String computedChallenge = Base64Codec.encodeBase64Url(digest.digest());
                        if (!computedChallenge.equalsIgnoreCase(codeChallenge)) {
                            Logger.error("PKCS code challenge verification failed: " + computedChallenge + " != " + codeChallenge + ".");
                            throw new OAuthRequestException(
                                    "The supplied OAuth authorization code '" + StringUtils.truncate(code, 7) + "' is unknown. No access token can be returned for it.",
                                    9);
                        }
                        Logger.info("PKCE code challenge verified.");
                    }

                    // The code's issue time becomes the auth time carried by the tokens.
                    authTime = codeResult.getIssuedAt();
                    enableRefreshTokens = true;

                    break;
                case "client_credentials":
                    // Requires a secret that is both configured and sent; equality was already
                    // checked above, so a client without a configured secret cannot use this
                    // grant.
                    if ((null == clientSecret) || (null == client.getClientSecret())) {
                        throw new OAuthRequestException(
                                "OAuth Access Token client_credentials request denied since no client secret was found in the request.",
                                2);
                    }

                    // No user log-in is involved: the session is built from the client id and the
                    // client, and enableRefreshTokens is turned off for it below.
                    oauthSession = new OAuthSession(clientId, clientId, null, null, null,
                            client,
                            Boolean.FALSE, null);

                    authTime = System.currentTimeMillis();
                    enableRefreshTokens = false;
                    break;
                default:
                    // Any other grant type is rejected with error 9.
                    throw new OAuthRequestException(
                            "OAuth Access Token Request's 'grant_type' parameter must have the value 'authorization_code' or 'refresh_token' not '" + grantType + "'.",
                            9);
            }

            final Long ldapConfigId = oauthSession.getLdapConfigId();
            // Sessions tied to an LDAP configuration are rechecked at every token request: a
            // missing configuration is error 6, while a disabled account or a failed check is
            // error 3, so disabling the directory account also stops further refreshes.
            if (ldapConfigId != null) {
                final ExtLdapDirSqlDao ldapDirSqlDao = new ExtLdapDirSqlDao(ctx, null);
                LdapAccount ldapAccount = null;
                try {
                    ldapAccount = ldapDirSqlDao.getConnector(ldapConfigId, this.getOrgId(), true, conn);
                } catch (Exception ldapex) {
                    throw new OAuthRequestException(
                            "Could not get the LDAP server configuration for the OAuth Access Token Request",
                            6,
                            ldapex);
                }
                if (ldapAccount == null) {
                    throw new OAuthRequestException(
                            "Could not process the OAuth Access Token Request since the LDAP configuration has disappeared.",
                            6);
                }

                final String userName = oauthSession.getSubject();
                try {
                    if (ldapAccount.isDisabled(userName)) {
                        throw new OAuthRequestException("Denying the OAuth Access Token Request since the LDAP account of the user '" + userName + "' is disabled.",
                                3);
                    }
                } catch (ServiceException se) {
                    throw new OAuthRequestException("Denying the OAuth Access Token Request since it could not be checked if the LDAP account of the user '" + userName + "' is disabled.",
                            3,
                            se);
                } finally {
                    // Releases the connector whether the check passes, denies or throws.
                    ldapAccount.release();
                }
            }

            final String externalGuid = oauthSession.getSubject();

            final Boolean mailVerified = oauthSession.getVerified();
            final String nonce = oauthSession.getNonce();
            final String sessionId = oauthSession.getSessionState();

            // Get the user's mobile devices and IdProfile
            MobileDevice[] mobileDevices = null;
            IdProfile profile = null;
            // Device and profile data are optional: any lookup failure is only logged and the
            // token is still issued with claims built from null values.
            if (externalGuid != null) {
                try {
                    final SecSignIdLookup idRepo = new SecSignIdLookup(ctx, this.getDatabase());
                    final SecSignID subject = idRepo.findSecSignId(externalGuid, getId(), true, false, conn);
                    mobileDevices = new MobileDeviceDao(ctx, this.getDatabase()).findByGuid(subject.getId(), conn).toArray(new MobileDevice[0]);

                    final IdProfileUpdater idPrRepo = new IdProfileUpdater(ctx, this.getDatabase());
                    profile = idPrRepo.loadProfile(subject, conn);
                } catch (final Exception e) {
                    Logger.error(e);
                    Logger.warn("Can't get MobileDevices and IDProfile for SecSign ID " + externalGuid);
                }
            }

            final String mobileDeviceClaims = MobileDeviceClaims.build(mobileDevices, profile);

            // Built from the values gathered above; for the code and refresh grants the same
            // string is also returned as id_token below.
            final String accessToken = TokenFactory.createAccessToken(externalGuid, this.getId(), mailVerified, nonce, authTime, client,
                    sessionId, mobileDeviceClaims, conn);

            final Map<String, Object> responseJson = new HashMap<>();
            responseJson.put("access_token", accessToken);
            responseJson.put("token_type", "Bearer");

            // Lifetime in seconds from the token service; e.g. 3600 gives expires_in 3600 and an
            // expiry 3,600,000 ms after nowMillis, the long multiplier keeping large lifetimes
            // from overflowing int.
            int expiresIn = OAuthTokenService.getInstance().getAccessTokenLifetime();
            responseJson.put("expires_in", expiresIn);

            long nowMillis = System.currentTimeMillis();
            final Date accessTokenExpiration = new Date(nowMillis + (expiresIn * 1000L));

            String returnedRefreshToken = null;
            Date refreshExpiration = null;


            if (enableRefreshTokens) {
                // Only the code and refresh grants get a new refresh token and an id_token; the
                // refresh token is 18 random bytes, Base64 encoded with padding removed.
                final byte[] refreshBytes = OAuthTokenService.randomBytes(18);
                returnedRefreshToken = StringUtils.removePadding(new String(Base64Codec.encode(refreshBytes, false), StandardCharsets.UTF_8));
                responseJson.put("refresh_token", returnedRefreshToken);

                // expiresIn is reused for the refresh lifetime only after the access token's value
                // was put in the map, so both entries keep their own numbers.
                expiresIn = OAuthTokenService.getInstance().getRefreshTokenLifetime();
                responseJson.put("refresh_expires_in", expiresIn);
                refreshExpiration = new Date(nowMillis + (expiresIn * 1000L));

                responseJson.put("id_token", accessToken);
            }

            // After a token refresh has been issued, the provided refresh token should no longer work
            if ("refresh_token".equals(grantType)) {
                // Rotation: the presented refresh token is revoked after its replacement was
                // generated and before the new tokens are stored.
                final String providedRefreshToken = request.getParameter("refresh_token");
                if (providedRefreshToken != null) {
                    OAuthTokenService.getInstance().revokeRefreshToken(providedRefreshToken);
                }
            }

            final String logMessage =
                    "Issued OAuth tokens for OIDC client '" +
                            client.getClientId() +
                            "' (access token valid until " +
                            accessTokenExpiration +
                            ", refresh token issued: " +
                            enableRefreshTokens +
                            (refreshExpiration != null
                                    ? ", refresh token valid until " + refreshExpiration
                                    : "") +
                            ")." ;
            Logger.debug(logMessage);

            // Stores the access token and the new refresh token, null for client credentials,
            // against the session before the JSON is sent.
            OAuthTokenService.getInstance().storeTokens(oauthSession, accessToken, returnedRefreshToken);

            this.responseFormat = 1;
            this.sendJson(JsonUtil.toJson(responseJson));
        } catch (final OAuthRequestException e) {
            Logger.error(e, "OAuth Token endpoint failed");
            // Every OAuth error of the token endpoint becomes HTTP 400 with a JSON body holding
            // only the error code; other exceptions propagate to the rollback.
            this.sendResponse(HttpURLConnection.HTTP_BAD_REQUEST, JsonUtil.toJson(Collections.singletonMap("error", e.getError())));
        }
    }

    /**
     * Issues the authorization code for the completed log-in of the session and returns the client's
     * redirect URI with the code and the state.
     */
    private String buildAuthorizationRedirect(final OidcSession session, final Connection conn) throws OAuthRequestException {
        final AuthenticationSession authSession = session.getAuthSession();
        // Passes the log-in's ID twice along with the nonce, challenge and client stored by the
        // authorize call, the stay-logged-in flag of the log-in and a code valid for CODE_LIFETIME
        // seconds.
        final OAuthSession oauthSession = OAuthTokenService.getInstance().createSession(authSession.getSecSignId(), authSession.getSecSignId(),
                session.getNonce(), session.getCodeChallenge(), session.getClient(), authSession.isStayLoggedIn(), CODE_LIFETIME);
        final String redirectUri = session.getClient().getRedirectUri();
        // A '?' after position 0 means the registered URI already has a query, so the code is
        // appended with '&': "/cb?x=1" gives "/cb?x=1&code=..." and "/cb" gives "/cb?code=...";
        // code and state are URL-encoded, and state is left out when the authorize call had none.
        return redirectUri + (redirectUri.indexOf('?') > 0 ? '&' : '?') + "code=" + StringUtils.urlEncode(oauthSession.getAuthorizationCode().getToken())
                + (session.getState() == null ? "" : "&state=" + StringUtils.urlEncode(session.getState()));
    }

    /**
     * Checks the request's HTTP basic authentication against the password of the user's SecSign ID
     * in the org and returns the user, or null if the request has no basic authentication.
     *
     * @param countFailure whether a wrong password raises the user's PIN error count
     */
    private UserId authenticateBasic(final boolean countFailure) throws ServiceException {
        final String userName = this.getRequest().getBasicAuthUser();
        // No basic user yields null rather than an error, leaving the caller to decide how to
        // treat an unauthenticated request.
        if (userName == null) {
            return null;
        }
        final RequestContext context = RequestContext.getCurrent();
        Connection conn = null;
        try {
            // This connection is opened, committed and closed here, separate from any connection
            // of the request itself.
            conn = this.openConnection(context);
            if (!new PasswordAuthenticator(this).authenticate(userName, this.getRequest().getBasicAuthPassword(), this.getOrgId(), countFailure, false,
                    null, false, context, conn)) {
                // A wrong password, like SQL or workflow failures below, surfaces as
                // ServiceException, which the introspection caller turns into a 401 answer.
                throw new ServiceException("The password of user '" + userName + "' is not correct.");
            }
            // Finds the ID by name within the org, then the user record it belongs to.
            final SecSignID secSignId = new SecSignIdLookup(context, this.getDatabase()).findByName(userName, this.getOrgId(), conn);
            final UserId userId = new UserIdDao(context, this.getDatabase()).findById(secSignId.getUserIdId(), conn);
            context.commit(conn);
            return userId;
        } catch (final SQLException | WorkflowException e) {
            throw new ServiceException("The basic authentication of user '" + userName + "' could not be checked: " + e.getMessage(), e);
        } finally {
            context.closeConnection(conn);
        }
    }

    /** The authentication sessions of the request's session. */
    private AuthService getAuthService() {
        // A new service object per call, bound to the current request context and session.
        return new AuthService(RequestContext.getCurrent(), getSession());
    }

    /** Logs the session out, if there is one. */
    private static void terminateSession(final BaseSession session, final Connection conn) {
        if (session != null) {
            // Every caller in this class passes a null connection.
            session.logout(RequestContext.getCurrent(), conn);
        }
    }

    private static boolean isPkceRefreshAllowed(@NotNull final OidcClient client,
                                                @NotNull final OAuthSession oauthSession) {
        // All three must hold: no client secret configured (blank counts as none), PKCE required
        // for the client (a null flag counts as not required), and a code challenge recorded in
        // the session. E.g. a PKCE-required client without a secret whose code was obtained with a
        // challenge may refresh without a secret; the same client with a blank stored challenge
        // may not.
        Objects.requireNonNull(client, "Cannot check PKCE refresh eligibility. OIDC client is null.");
        Objects.requireNonNull(oauthSession, "Cannot check PKCE refresh eligibility. OAuth session is null.");

        if (!StringUtils.isBlank(client.getClientSecret())) {
            return false;
        }

        if (!Boolean.TRUE.equals(client.isPkceRequired())) {
            return false;
        }

        return !StringUtils.isBlank(oauthSession.getCodeChallenge());
    }

    /**
     * Generate the /.well-known/openid-configuration with OpenID Connect Discovery 1.0 metadata.
     */
    private final void handleDiscoveryRequest() {

        // The provider id from the path, possibly null, selects the endpoint URLs; every other
        // value in the document is fixed.
        final Long idProviderId = this.getId();

        try {
            final Map<String, Object> authMap = new HashMap<>();

            // Issuer Identifier URL
            authMap.put("issuer", OAuthTokenService.getIssuerUrl(idProviderId));

            // Core URL endpoints
            authMap.put("authorization_endpoint", OAuthTokenService.getAuthorizationEndpoint(idProviderId));
            authMap.put("token_endpoint", OAuthTokenService.getIssuerUrl(idProviderId));
            authMap.put("userinfo_endpoint", OAuthTokenService.getUserInfoEndpoint(idProviderId));
            authMap.put("end_session_endpoint", OAuthTokenService.getEndSessionEndpoint(idProviderId));

            // JWK set endpoint
            authMap.put("jwks_uri", OAuthTokenService.getJwksUri(idProviderId));

            // Supported scopes
            authMap.put("scopes_supported", Arrays.asList(
                    "openid",           // OpenID Connect scope
                    "onboarding"        // SecSign ID onboarding scope
            ));

            // Supported response types (Authorization Code flow only)
            authMap.put("response_types_supported", Collections.singletonList("code"));

            // Supported grant types
            authMap.put("grant_types_supported", Collections.singletonList("authorization_code"));

            // Supported ID Token signing algorithms
            authMap.put("id_token_signing_alg_values_supported", Collections.singletonList("RS256"));

            // Supported token endpoint authentication methods
            authMap.put("token_endpoint_auth_methods_supported", Collections.singletonList("client_secret_basic"));

            // Subject identifier types supported
            authMap.put("subject_types_supported", Collections.singletonList("public"));

            // Display values supported
            authMap.put("display_values_supported", Collections.singletonList("page"));

            authMap.put("claim_types_supported", Collections.singletonList("normal"));
            authMap.put("claims_supported", Collections.singletonList("sub"));
            authMap.put("ui_locales_supported", Collections.singletonList("en"));

            authMap.put("claims_parameter_supported", false);
            authMap.put("request_parameter_supported", false);
            authMap.put("request_uri_parameter_supported", false);
            authMap.put("require_request_uri_registration", false);

            this.responseFormat = 1;
            this.sendJson(JsonUtil.toJson(authMap));
        } catch (final OAuthRequestException e) {
            Logger.error(e, "OpenID Provider Configuration Request failed");
            // An error from building an endpoint URL is answered with a JSON body holding only the
            // error code.
            this.sendJson(JsonUtil.toJson(Collections.singletonMap("error", e.getError())));
        }
    }


    /**
     * Returns the public key in JWK format.
     */
    private final void handleJwksRequest() {

        final Map<String, Object> jwksMap = new HashMap<>();

        // Publishes only the public half of the token service's signing key pair, tagged for
        // signature use with its key id; nothing here catches errors, so failures reach the
        // rollback in handleOidcRequest.
        final KeyPair jwtKey = OAuthTokenService.getInstance().getKeyPair();
        final Map<String, Object> key = JwkFactory.create(jwtKey.getPublic(), "sig", OAuthTokenService.getInstance().getKeyId(), false);

        final List<Map<String, Object>> keys = Collections.singletonList(key);
        jwksMap.put("keys", keys);

        this.responseFormat = 1;
        this.sendJson(JsonUtil.toJson(jwksMap));
    }


    /**
     * Provides OAuth 2.0 Token Introspection.
     */
    private final void handleTokenIntrospection() {

        final HttpRequest3 request = this.getRequest();

        try {

            boolean tokenIsValid = false;

            final UserId userId;
            try {
                // The caller must be a user authenticating with basic credentials; passing false
                // keeps failed introspection attempts from raising the user's error count.
                userId = authenticateBasic(false);
            } catch (ServiceException se) {
                String realmName = "Invalid HTTP basic authentication. ";
                Logger.error(realmName + se.getMessage());
                // Bad credentials are answered with 401 and the realm text, and the method returns
                // before any token is looked up.
                this.sendError(HttpURLConnection.HTTP_UNAUTHORIZED, realmName, true);
                return;
            }

            if (userId == null) {
                throw new OAuthRequestException("OAuth 2.0 Token Introspection Request denied since no HTTP basic authentication was found in the request.",
                        2);
            }

            String token = request.getParameter("token");
            if (null == token) {
                throw new OAuthRequestException("OAuth 2.0 Token Introspection Request is missing the 'token' parameter.",
                        1);
            }

            OAuthSession session = null;
            // A failed lookup is not an error: any OAuthRequestException from findToken yields
            // active false, and the reply never holds more than the active flag.
            try {
                session = OAuthTokenService.getInstance().findToken(token);
                tokenIsValid = true;
                session.getClient();
            } catch (final OAuthRequestException e) {
                tokenIsValid = false;
                Logger.notice("The OAuth access token '" + StringUtils.truncate(token, 7) + "' queried at the introspection endpoint is not valid. Error code: " + e.getError() + ".");
            }

            Map<String, Object> attrMap = new HashMap<>();
            attrMap.put("active", tokenIsValid);

            this.responseFormat = 1;
            this.sendJson(JsonUtil.toJson(attrMap));
        } catch (final OAuthRequestException e) {
            Logger.error(e, "OAuth 2.0 Token Introspection endpoint failed");
            this.responseFormat = 1;
            // Reached for a missing basic authentication or a missing token parameter, answered
            // with a JSON body holding only the error code.
            this.sendJson(JsonUtil.toJson(Collections.singletonMap("error", e.getError())));
        }
    }


    /**
     * Ends the session at the identity provider and redirects to the post logout redirect URI if it
     * is the redirect URI registered for the client of the ID token hint, else to the start page.
     */
    private final void handleEndSessionRequest() {

        final RequestContext requestContext = RequestContext.getCurrent();
        // When the license feature is off the method returns with no logout and no redirect.
        if (!requestContext.getLicence().hasProvideIdpOidc()) {
            Logger.error("The ability to provide a OIDC IdP is not enabled in the license file.");
            return;
        }

        // Both parameters are optional; the hint decides which client's redirect URI may be used
        // afterwards.
        String postLogoutRedirectUri = this.getParameter(new String[]{"post_logout_redirect_uri"});
        String idTokenHint = this.getParameter(new String[]{"id_token_hint"});
        OidcClient client = null;

        if (idTokenHint == null || idTokenHint.isEmpty()) {
            // Without a hint the current session, if any, is logged out unconditionally.
            terminateSession(getSession(), null);
        } else {
            // terminate the session, if the token's subject matches the session's subject
            if (this.getSession() != null) {
                try {
                    OAuthSession oAuthSession = OAuthTokenService.getInstance().findToken(idTokenHint);
                    client = oAuthSession.getClient();
                    // The session ends only when the token's subject equals the session's
                    // logged-in ID, while the hint's tokens are revoked either way.
                    if (oAuthSession.getSubject().equals(this.getSession().getLoggedInSecSignId())) {
                        terminateSession(getSession(), null);
                    }

                    // invalidate all tokens
                    OAuthTokenService.getInstance().revokeTokens(oAuthSession, idTokenHint, null);
                } catch (final OAuthRequestException e) {
                    // An unknown or invalid hint is answered with a JSON error and no redirect.
                    Logger.error(e, "OAuth 2.0 End Session endpoint failed");
                    this.responseFormat = 1;
                    this.sendJson(JsonUtil.toJson(Collections.singletonMap("error", e.getError())));
                    return;
                }
            }

        }

        // The post-logout address must equal the client's registered redirect URI exactly; a
        // missing, differing or unverifiable address sends the browser to "/".
        if (postLogoutRedirectUri == null || postLogoutRedirectUri.isEmpty() || client == null || !postLogoutRedirectUri.equals(client.getRedirectUri())) {
            this.redirect("/", 303, null);
        } else {
            this.redirect(postLogoutRedirectUri, HttpURLConnection.HTTP_SEE_OTHER, null);
        }
    }


    /**
     * Provides the OpenID Connect UserInfo endpoint by
     * 1. getting the OAuth session for the bearer access token
     * 2. assembling the claims configured for the client
     * 3. sending the claims as a json structure.
     */
    private final void handleUserInfoRequest(final Connection conn) {

        final HttpRequest3 request = this.getRequest();

        try {
            final String[] authHeaders = request.getHeaderValues("Authorization");
            if (null == authHeaders) {
                throw new UserInfoException("OAuth UserInfo Request is missing the 'Authorization' header.",
                        1);
            }

            // Only the first Authorization value is used.
            final String authHeader = authHeaders[0];
            if (!authHeader.startsWith("Bearer")) {
                throw new UserInfoException("OAuth UserInfo Request' 'Authorization' header does not start with 'Bearer'.",
                        1);
            }

            final OAuthSession oauthSession;
            try {
                // substring(7) skips "Bearer" plus the one character after it and trim removes
                // extra blanks, so "Bearer abc" gives the token "abc".
                final String accessToken = authHeader.substring(7).trim();
                oauthSession = OAuthTokenService.getInstance().findToken(accessToken);
            } catch (final OAuthRequestException e) {
                throw new UserInfoException("Could not retrieve the external GUID of the SecSign ID at the UserInfo endpoint: " + e.getMessage(),
                        2,
                        e);
            }

            final OidcClient client = oauthSession.getClient();

            final Map<String, Object> claims = new HashMap<>();

            boolean subFound = false;

            final OidcAttributeValue[] userClaims;
            try {
                // Claims come from the client's configuration for the subject and are keyed by
                // name as given, so a later duplicate overwrites an earlier one, and a "sub" in
                // any letter case satisfies the required subject check.
                userClaims = TokenFactory.createUserInfoClaims(client, oauthSession.getSubject(), this.getDatabase(), conn);
                for (final OidcAttributeValue tmpClaim : userClaims) {
                    if ("sub".equalsIgnoreCase(tmpClaim.getName())) {
                        subFound = true;
                    }
                    claims.put(tmpClaim.getName(), tmpClaim.getValues());
                }
            } catch (final ServiceException | WorkflowException e) {
                throw new UserInfoException("Could not assemble the claims for the OpenID Connect UserInfo endpoint has been configured for the client " + client.getClientId(),
                        2,
                        e);
            }

            final String nonce = oauthSession.getNonce();
            if (null != nonce) {
                // The nonce from the authorize call is added as a claim, replacing any configured
                // claim named "nonce".
                claims.put("nonce", nonce);
            }

            // Checked after assembly: a client whose configuration yields no sub claim gets error
            // 2 instead of any claims.
            if (!subFound) {
                throw new UserInfoException("No value for the 'sub' claim for the OpenID Connect UserInfo endpoint has been configured for the client " + client.getClientId(),
                        2);
            }

            this.responseFormat = 1;
            this.sendJson(JsonUtil.toJson(claims));

        } catch (final UserInfoException ue) {
            Logger.error("Query at my OpenID Userinfo endpoint failed: " + ue.getMessage());

            // Errors are sent with the exception's page status and an error="..." realm string
            // carrying its error code.
            String realmName = "error=\"" + ue.getError() + "\"";
            this.sendError(ue.getErrorPage(), realmName, false, ue, null);
        }
    }

}
