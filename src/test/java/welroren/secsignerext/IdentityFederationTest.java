package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SamlServiceProv;

/** Without a licence: the SAML SP metadata and IdP login step, the OIDC client and claim resources, the claims a client issues, the OIDC provider delete, the chatbot resource. */
@ExtendWith(LoginStepBaseTest.Server.class)
class IdentityFederationTest {

	static String cookie;

	@BeforeAll
	static void start() throws Exception {
		LoginStepBaseTest.createUser("ida", "pw", "Federation admins");
		AdministrationJobTest.grant("Federation admins", "welroren.secsignid.rest.ai.v1.Chatbot.getChatbots", "welroren.secsignid.rest.ai.v1.Chatbot.updateChatbots");
		cookie = LoginStepBaseTest.login("ida", "pw");
	}

	static HttpURLConnection call(String method, String path, String cookie) throws Exception {
		HttpURLConnection c = LoginStepBaseTest.get(LoginStepBaseTest.idPort, path, "application/json", cookie);
		c.setRequestMethod(method);
		return c;
	}

	/** Without a base URL of the org, the SP metadata names this server (its URL from the settings) as entity and as receiver of the responses. */
	@Test
	void spMetadataWithoutBaseUrlNamesThisServer() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			SamlIdentityProv idp = new SamlIdentityProv();
			idp.setOrgId(LoginStepBaseTest.org.getId());
			idp.setName("corp");
			new SamlIdentityProvDao(ctx, null).insert(idp, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		HttpURLConnection c = LoginStepBaseTest.get("/SamlServiceProviderMeta/corp", "application/xml", null);
		assertEquals(200, c.getResponseCode());
		String xml = LoginFlowsTest.answer(c);
		String server = "http://127.0.0.1:" + LoginStepBaseTest.port;
		assertTrue(xml.contains("entityID=\"" + server + "/SamlServiceProviderMeta/corp\""), xml);
		assertTrue(xml.contains("Location=\"" + server + "/SamlIdentityBrokerLogin/corp\""), xml);
	}

	/** The SAML IdP login step is reached from the start and refused by the licence to provide a SAML IdP. */
	@Test
	void samlIdpLoginStepNeedsTheLicence() throws Exception {
		HttpURLConnection c = call("GET", "/rest/login/v1/SAML?org=" + LoginStepBaseTest.org.getId() + "&SAMLRequest=x", cookie);
		assertEquals(403, c.getResponseCode());
		assertTrue(LoginFlowsTest.answer(c).contains("SAML IdP is not enabled"));
	}

	/** Every operation on the OIDC clients and ID token claims checks its licensed permission: none is granted without the licence. */
	@Test
	void oidcClientAndClaimOperationsNeedTheirPermissions() throws Exception {
		assertEquals(401, call("GET", "/rest/v1/OidcClient", null).getResponseCode());
		HttpURLConnection list = call("GET", "/rest/v1/OidcClient", cookie);
		assertEquals(403, list.getResponseCode());
		assertTrue(LoginFlowsTest.answer(list).contains("not allowed to get the list of OIDC clients"));
		assertEquals(403, call("GET", "/rest/v1/OidcClient/1", cookie).getResponseCode());
		assertEquals(403, LoginStepBaseTest.post("/rest/v1/OidcClient", "clientName=App&clientId=app&redirectUri=https://app.example.org/cb", cookie).getResponseCode());
		assertEquals(403, call("DELETE", "/rest/v1/OidcClient/1", cookie).getResponseCode());
		HttpURLConnection claims = call("GET", "/rest/v1/OidcIDTokenClaim", cookie);
		assertEquals(403, claims.getResponseCode());
		assertTrue(LoginFlowsTest.answer(claims).contains("not allowed to get the list of ID token claims"));
		assertEquals(403, LoginStepBaseTest.post("/rest/v1/OidcIDTokenClaim", "oidcClientIds=1", cookie).getResponseCode());
		assertEquals(403, call("DELETE", "/rest/v1/OidcIDTokenClaim/1", cookie).getResponseCode());
	}

	/** The chatbot resource is routed; listing and updating the chatbots check their permissions, which the group's grant gives only with the licence. */
	@Test
	void chatbotOperationsNeedTheirPermissions() throws Exception {
		assertEquals(401, call("GET", "/rest/ai/v1/Chatbot", null).getResponseCode());
		HttpURLConnection list = call("GET", "/rest/ai/v1/Chatbot", cookie);
		assertEquals(403, list.getResponseCode());
		assertTrue(LoginFlowsTest.answer(list).contains("not allowed to get the chatbot list"));
		HttpURLConnection update = LoginStepBaseTest.post("/rest/ai/v1/Chatbot", "[]", cookie);
		assertEquals(403, update.getResponseCode());
		assertTrue(LoginFlowsTest.answer(update).contains("not allowed to update chatbots"));
	}

	/** The claims stored for a client are what its UserInfo answer and ID token carry: fixed values and the user's attributes, none of another client. */
	@Test
	void configuredClaimsAreIssued() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			OidcClient client = new OidcClient();
			client.setId(41L);
			client.setClientId("app");
			claim(41L, "preferred_username", "secSignID", null, con);
			claim(41L, "tenant", null, "acme", con);
			claim(42L, "family_name", "lastName", null, con);
			ctx.commit(con);
			Map<String, Object> userInfo = new HashMap<>();
			for (OidcAttributeValue value : TokenFactory.createUserInfoClaims(client, "ida", null, con)) {
				userInfo.put(value.getName(), value.getValues());
			}
			assertEquals(Map.of("preferred_username", "ida", "tenant", "acme"), userInfo);
			String token = TokenFactory.createAccessToken("ida", LoginStepBaseTest.org.getId(), null, null, System.currentTimeMillis(), client, null, null, con);
			String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
			assertTrue(payload.contains("\"preferred_username\":\"ida\"") && payload.contains("\"tenant\":\"acme\"") && payload.contains("\"sub\":\"ida\""), payload);
			assertFalse(payload.contains("family_name"), payload);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** The ID token names its issuer absolutely: this server's URL (the org has no base URL) and the provider's path. */
	@Test
	void idTokenNamesAnAbsoluteIssuer() throws Exception {
		OidcClient client = new OidcClient();
		client.setClientId("app");
		Long orgId = LoginStepBaseTest.org.getId();
		String token = TokenFactory.createAccessToken("ida", orgId, null, null, System.currentTimeMillis(), client, null, null, null);
		String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
		assertTrue(payload.contains("\"iss\":\"http://127.0.0.1:" + LoginStepBaseTest.port + "/rest/oidc/v1/" + orgId + "\""), payload);
	}

	/**
	 * The OpenID provider's answer (status and body) to a request routed as the server routes it,
	 * run past the provider's licence check.
	 */
	static String oidc(String method, String path, String form) throws Exception {
		BaseRequestHandler handler = dispatch(LoginStepBaseTest.server, method, path, form, null);
		Field body = HttpExchange.class.getDeclaredField("responseBody");
		body.setAccessible(true);
		return handler.getStatus() + " " + new String((byte[]) body.get(handler), StandardCharsets.UTF_8);
	}

	/** The OpenID provider's handler of a request with the cookies, routed as the server routes it and run past the provider's licence check. */
	private static BaseRequestHandler dispatch(WebServer server, String method, String path, String form, String cookie) throws Exception {
		String request = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nAccept: application/json\r\n" + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
				+ (form == null ? "\r\n" : "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form);
		HttpExchange exchange = new HttpExchange(new WebServerConnection(server, new Socket()));
		exchange.readRequest(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)));
		BaseRequestHandler handler = (BaseRequestHandler) HttpExchangeFactory.create(exchange);
		Method dispatch = OidcEndpointHandler.class.getDeclaredMethod("dispatchRequest", Connection.class);
		dispatch.setAccessible(true);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = handler.openConnection(ctx);
		try {
			dispatch.invoke(handler, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		return handler;
	}

	/**
	 * The OpenID provider's authorize, on the SecSign ID server, for a browser with the cookies of the
	 * jar, run past the provider's licence check: the address it sends the browser to; the cookies it
	 * sets go into the jar.
	 */
	static String authorize(String query, Map<String, String> jar) throws Exception {
		BaseRequestHandler handler = dispatch(AdministrationJobTest.idServer(), "GET", "/rest/oidc/v1/" + LoginStepBaseTest.org.getId() + "/authorize?" + query, null,
				LoginStepBaseTest.cookies(jar));
		String cookies = handler.getResponseHeader("Set-Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split("\r\nSet-Cookie: ")) {
			String pair = cookie.split(";")[0];
			jar.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		return handler.getResponseHeader("Location");
	}

	/**
	 * The OpenID provider's discovery names the provider of its path (9, an org of its own); a
	 * client's token request at the token endpoint it names, the issuer's address, is answered by
	 * the token handling with an access token of that issuer.
	 */
	@Test
	void discoveredTokenEndpointIssuesTokensOfThePathsProvider() throws Exception {
		String discovery = oidc("GET", "/rest/oidc/v1/9/.well-known/openid-configuration", null);
		String issuer = "http://127.0.0.1:" + LoginStepBaseTest.port + "/rest/oidc/v1/9";
		assertTrue(discovery.contains("\"issuer\":\"" + issuer + "\"") && discovery.contains("\"token_endpoint\":\"" + issuer + "\""), discovery);

		OidcClient client = new OidcClient();
		client.setClientId("tokenapp");
		client.setClientName("Token app");
		client.setClientSecret("app secret");
		client.setPkceRequired(Boolean.FALSE);
		client.setRedirectUri("https://app.example.org/cb");
		storeClient(client);
		String code = OAuthTokenService.getInstance().createSession("ida", "ida", null, null, client, false, 600).getAuthorizationCode().getToken();
		String answer = oidc("POST", issuer.substring(issuer.indexOf("/rest/")), "grant_type=authorization_code&code=" + java.net.URLEncoder.encode(code, StandardCharsets.UTF_8)
				+ "&redirect_uri=https://app.example.org/cb&client_id=tokenapp&client_secret=app+secret");
		assertTrue(answer.startsWith("200 "), answer);
		String token = answer.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
		String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
		assertTrue(payload.contains("\"iss\":\"" + issuer + "\""), payload);
	}

	/**
	 * The OIDC login step serves the session the provider's authorize opens for the request: a
	 * browser sent there by the authorize logs in on the login page and comes back to the client with
	 * a code (and its state) that the token endpoint exchanges for the PKCE verifier of RFC 7636's
	 * example; logged in, it comes back from a second client's authorize at once. Entered without the
	 * authorize's session the step is refused, logged in or not.
	 */
	@Test
	void browserLoginForAnOidcClientEndsWithItsCode() throws Exception {
		OidcClient client = new OidcClient();
		client.setClientId("pkceapp");
		client.setClientName("PKCE app");
		client.setPkceRequired(Boolean.TRUE);
		client.setRedirectUri("https://app.example.org/pkce");
		storeClient(client);
		OidcClient second = new OidcClient();
		second.setClientId("secondapp");
		second.setClientName("Second app");
		second.setRedirectUri("https://second.example.org/cb");
		storeClient(second);
		String query = "client_id=pkceapp&redirect_uri=https://app.example.org/pkce"
				+ "&scope=openid&response_type=code&state=s+1&code_challenge=E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM&code_challenge_method=S256";
		assertEquals(401, LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/login/v1/OIDC?" + query, "application/json", null).getResponseCode());
		// a browser keeps its cookies in the order they were set
		Map<String, String> jar = new LinkedHashMap<>();
		String step = authorize(query, jar);
		assertEquals("/rest/login/v1/OIDC?" + query, step);
		HttpURLConnection authorize = LoginStepBaseTest.get(LoginStepBaseTest.idPort, step, "text/html", LoginStepBaseTest.cookies(jar));
		LoginStepBaseTest.keepCookies(jar, authorize);
		assertEquals(LoginUrls.getLoginUrl(), authorize.getHeaderField("Location"));
		LoginStepBaseTest.keepCookies(jar, LoginStepBaseTest.browserPost("/rest/login/v1/Start", "username=ida", LoginStepBaseTest.cookies(jar)));
		HttpURLConnection password = LoginStepBaseTest.browserPost("/rest/login/v1/Password", "password=pw", LoginStepBaseTest.cookies(jar));
		LoginStepBaseTest.keepCookies(jar, password);
		String back = password.getHeaderField("Location");
		assertTrue(back.matches("https://app\\.example\\.org/pkce\\?code=[\\w%.-]+&state=s\\+1"), back);
		String loggedIn = "secsign-server-session-id=" + jar.get("secsign-server-session-id");
		assertEquals(403, LoginStepBaseTest.get(LoginStepBaseTest.idPort, step, "application/json", loggedIn).getResponseCode());
		// the browser now logged in comes back from a second client at once, by single sign-on
		String again = LoginStepBaseTest.get(LoginStepBaseTest.idPort, authorize("client_id=secondapp&redirect_uri=https://second.example.org/cb&scope=openid&response_type=code", jar),
				"text/html", LoginStepBaseTest.cookies(jar)).getHeaderField("Location");
		assertTrue(again.startsWith("https://second.example.org/cb?code="), again);
		String answer = oidc("POST", "/rest/oidc/v1/" + LoginStepBaseTest.org.getId() + "/token", "grant_type=authorization_code&" + back.replaceAll(".*(code=[^&]+).*", "$1")
				+ "&redirect_uri=https://app.example.org/pkce&client_id=pkceapp&code_verifier=dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk");
		assertTrue(answer.startsWith("200 ") && answer.contains("\"id_token\""), answer);
	}

	/**
	 * The SAML IdP's responses name as issuer the entity ID its metadata publishes; that ID and
	 * sign-me's default redirect address come from the org's settings: its base URL, else this
	 * server's URL (the settings' serverUrl).
	 */
	@Test
	void samlIssuerAndSignMeRedirectNameTheOrgsAddress() throws Exception {
		Long orgId = LoginStepBaseTest.org.getId();
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		SamlServiceProv sp = new SamlServiceProv();
		DependencyRegistry scope = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, con));
		try {
			sp.setSignUnitId(PkiJobTest.storeSoftSignUnit(orgId, "SAML", con).getId());
			sp.setOrgId(orgId);
			sp.setOrganizationId(orgId);
			sp.setSrvProvUrl("https://sp.example.org");
			sp.setNameIdName("secSignID");
			new SamlServiceProvDao(ctx, null).insert(sp, con);
			ctx.commit(con);
		} finally {
			ServiceLocator.getInstance().unregisterNested(scope);
			ctx.closeConnection(con);
		}
		List<String> signMeRequests = new ArrayList<>();
		HttpServer signMe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		signMe.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			signMeRequests.add(body);
			String grant = "<accessTokenGrant><accessToken>t</accessToken><tokenGrantedAtUTCMillsec>0</tokenGrantedAtUTCMillsec>"
					+ "<validityDurationMillsec>600000</validityDurationMillsec><authenticationData>AAAA</authenticationData></accessTokenGrant>";
			String answer = body.contains("LoginStep2>") ? "<LoginStep2Response>" + grant + "</LoginStep2Response>"
					: body.contains("Login>") ? "<LoginResponse>" + grant + "</LoginResponse>" : "<Other/>";
			byte[] xml = ("<Envelope><Body>" + answer + "</Body></Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		signMe.start();
		try {
			for (String baseUrl : new String[] {null, "https://sign.example.org"}) {
				LoginFlowsTest.saveBaseUrl(baseUrl);
				String address = baseUrl != null ? baseUrl : "http://127.0.0.1:" + LoginStepBaseTest.port;
				con = ctx.openConnection();
				ServiceLocator.getInstance().resetRequestScope();
				ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
				try {
					String[] response = new SamlResponseGenerator().generateIdpSamlResponse(String.valueOf(sp.getId()), "req-1", "ida", null, orgId, false, con);
					String xml = new String(Base64.getDecoder().decode(response[0]), StandardCharsets.UTF_8);
					String entityId = SamlMetadataBuilder.buildSamlMetadata(sp.getId(), null, con).replaceAll("(?s).*entityID=\"([^\"]*)\".*", "$1");
					assertEquals(address + "/SAML_LOGIN?org=" + sp.getId(), entityId);
					assertEquals(List.of(entityId, entityId), Pattern.compile("<(?:saml:)?Issuer[^>]*>([^<]*)<").matcher(xml).results().map(m -> m.group(1)).collect(Collectors.toList()), xml);
				} finally {
					ServiceLocator.getInstance().resetRequestScope();
					ctx.closeConnection(con);
				}
				SignMeApiSession session = SignMeApiSession.createClient("http://127.0.0.1:" + signMe.getAddress().getPort() + "/api", "api", "pin", "tenant", "pw", "role", orgId);
				assertThrows(WorkflowException.class, () -> session.createLoginProcess(null, "identity", new SignatureCallbacks(null, null, null)));
				String request = signMeRequests.get(signMeRequests.size() - 1);
				assertTrue(request.contains("CreateLoginProcess") && request.contains(">" + address + "/rest/v1/Dashboard</"), request);
			}
		} finally {
			signMe.stop(0);
			LoginFlowsTest.saveBaseUrl(null);
		}
	}

	static void claim(Long clientId, String name, String srcAttrName, String fixedAttrValue, Connection con) throws Exception {
		OidcTokenAttrib claim = new OidcTokenAttrib();
		claim.setOrgId(LoginStepBaseTest.org.getId());
		claim.setName(name);
		claim.setSrcAttrName(srcAttrName);
		claim.setFixedAttrValue(fixedAttrValue);
		new OidcTokenAttribDao(RequestContext.getCurrent(), null).insert(claim, con);
		OidcAttrClient link = new OidcAttrClient();
		link.setOidcClientId(clientId);
		link.setOidcTokenAttribId(claim.getId());
		new OidcAttrClientDao(RequestContext.getCurrent(), null).insert(link, con);
	}

	/** A user without the permission to delete OIDC providers cannot delete one; an unknown ID is passed over. */
	@Test
	void oidcProviderDeleteNeedsItsPermission() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		OidcIdentityProv idp = new OidcIdentityProv();
		try {
			idp.setOrgId(LoginStepBaseTest.org.getId());
			idp.setName("Corporate IdP");
			new OidcIdentityProvDao(ctx, null).insert(idp, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		HttpURLConnection delete = call("DELETE", "/rest/v1/OidcIdentityProvider/" + idp.getId(), cookie);
		assertEquals(403, delete.getResponseCode());
		assertTrue(LoginFlowsTest.answer(delete).contains("not allowed to delete the identity provider"));
		assertEquals(200, call("DELETE", "/rest/v1/OidcIdentityProvider/" + (idp.getId() + 1000), cookie).getResponseCode());
		con = ctx.openConnection();
		try {
			assertNotNull(new OidcIdentityProvDao(ctx, null).findById(idp.getId(), con));
		} finally {
			ctx.closeConnection(con);
		}
	}

	/**
	 * A group of an OIDC provider's directory whose membership check fails once (the directory out of
	 * reach) answers "not a member" for that call only; the next call asks the directory again.
	 */
	@Test
	void failedGroupMembershipCheckIsAskedAgain() {
		OidcIdentityProv idp = new OidcIdentityProv();
		idp.setName("Membership IdP");
		int[] checks = {0};
		AzureAdDirectoryServiceGroup group = new AzureAdDirectoryServiceGroup(
				new AzureAdDirectoryService(null, LoginStepBaseTest.org.getId(), idp, null, null), "group-1", "Auditors", null, null) {
			@Override
			protected boolean checkMembership(String userName, String dn, Connection connection) throws ServiceException {
				if (checks[0]++ == 0)
					throw new ServiceException("directory out of reach");
				return true;
			}
		};
		assertFalse(group.isMember("ilse", null, null));
		assertTrue(group.isMember("ilse", null, null));
	}

	/** Stores the OIDC client in the test org, as its configuration does. */
	private static void storeClient(OidcClient client) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		DependencyRegistry request = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, con));
		try {
			ServiceLocator.getInstance().getOidcClientService().createOidcClient(client, LoginStepBaseTest.org.getId());
			ctx.commit(con);
		} finally {
			ServiceLocator.getInstance().unregisterNested(request);
			ctx.closeConnection(con);
		}
	}
}
