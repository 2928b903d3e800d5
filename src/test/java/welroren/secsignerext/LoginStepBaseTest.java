package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.Org;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/** A resource that needs a session, reached over HTTP without one. */
class LoginStepBaseTest {

	@TempDir
	static Path dir;
	static int port;
	/** The SecSign ID server's port: it keeps the sessions, so the login runs there. */
	static int idPort;

	/** The SecSign ID server the last start began. */
	static WebServer server;

	/** The Stripe API stand-in the server is pointed at (stripeApiUrl). */
	static HttpServer stripe;

	/** Starts the server before the tests of a class (before its own {@code @BeforeAll}), its data in a new temporary folder. */
	static class Server implements BeforeAllCallback {
		@Override
		public void beforeAll(ExtensionContext context) throws Exception {
			dir = Files.createTempDirectory("server");
			start();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		org = null;
		port = ServerMainTest.freePort();
		idPort = ServerMainTest.freePort();
		if (stripe == null) {
			stripe = StripeApiStandIn.start(0);
		}
		server = ServerMainTest.start(dir, port, idPort, "stripeApiUrl", "http://127.0.0.1:" + stripe.getAddress().getPort(),
				"feature.mailOtp", "true", "feature.password", "true");
		// portfolio steps and OIDC identity providers are cached by id in the JVM: those of other test classes' databases go
		CacheManager.getInstance().clearCaches(null, WorkflowPortfolioStepServiceImpl.class);
		CacheManager.getInstance().clearEntityCaches(OidcIdentityProv.class);
	}

	static HttpURLConnection get(String path, String accept, String cookie) throws IOException {
		return get(port, path, accept, cookie);
	}

	static HttpURLConnection get(int port, String path, String accept, String cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Accept", accept);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		return c;
	}

	@Test
	void browserWithoutSessionIsSentToLogin() throws Exception {
		HttpURLConnection c = get("/rest/v1/ComponentCatalog", "text/html", null);
		assertEquals(303, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").startsWith(LoginUrls.getLoginUrl() + "?redirect="));
		// a resource routed by the key of its permissions, refused without a session
		assertEquals(401, get("/rest/v1/Organization", "application/json", null).getResponseCode());
	}

	/** A browser sent to the login page logs in through the page's forms and comes back to the page it asked for, with its query (the invite link's code). */
	@Test
	void browserLoginComesBackToThePageAskedFor() throws Exception {
		createUser("bea", "pw", "Browser users");
		String login = get(idPort, "/rest/v2/UserContingent?invitecode=inv-1", "text/html", null).getHeaderField("Location");
		String page = new String(get(idPort, login, "text/html", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher action = Pattern.compile("action=\"(/rest/login/v1/Start[^\"]*)\"").matcher(page);
		assertTrue(action.find(), page);
		HttpURLConnection start = browserPost(action.group(1), "username=bea", null);
		assertEquals(303, start.getResponseCode());
		String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
		// a refused password shows the login page again with the error
		HttpURLConnection wrong = browserPost("/rest/login/v1/Password", "password=wrong", cookie);
		assertEquals(303, wrong.getResponseCode());
		String again = new String(get(idPort, wrong.getHeaderField("Location"), "text/html", cookie).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(again.contains("<p class=\"error\">The login failed. The password is incorrect.</p>") && again.contains("/rest/login/v1/Password"), again);
		HttpURLConnection password = browserPost("/rest/login/v1/Password", "password=pw", cookie);
		assertEquals("/rest/v2/UserContingent?invitecode=inv-1", password.getHeaderField("Location"));
	}

	/** A browser's form comes back to its "redirect", else to the page it was sent from, else to its own path. */
	@Test
	void browserFormComesBackToItsPage() throws Exception {
		createUser("flo", "pw", "Form users");
		String cookie = login("flo", "pw");
		HttpURLConnection fromPage = get(idPort, "/rest/v1/UserSettings", "text/html", cookie);
		fromPage.setRequestProperty("Referer", "http://127.0.0.1:" + idPort + "/rest/v1/UserSettings?tab=absence");
		fromPage.setRequestMethod("POST");
		fromPage.setDoOutput(true);
		fromPage.getOutputStream().write("absence=false".getBytes(StandardCharsets.UTF_8));
		assertEquals(303, fromPage.getResponseCode());
		assertEquals("/rest/v1/UserSettings?tab=absence", fromPage.getHeaderField("Location"));
		assertEquals("/rest/v1/UserSettings", browserPost("/rest/v1/UserSettings", "absence=false", cookie).getHeaderField("Location"));
		assertEquals("/rest/v1/Dashboard", browserPost("/rest/v1/UserSettings", "absence=false&redirect=/rest/v1/Dashboard", cookie).getHeaderField("Location"));
		// a script still gets the answer
		assertEquals(200, post("/rest/v1/UserSettings", "absence=false", cookie).getResponseCode());
	}

	static HttpURLConnection browserPost(String path, String form, String cookie) throws IOException {
		HttpURLConnection c = get(idPort, path, "text/html", cookie);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	/** The dashboard's logout (a DELETE on the login start) with every cookie the login left in the browser ends the login. */
	@Test
	void browserLogoutEndsTheDashboardSession() throws Exception {
		createUser("lou", "pw", "Logout users");
		Map<String, String> jar = new LinkedHashMap<>();
		keepCookies(jar, post("/rest/login/v1/Start", "username=lou", null));
		keepCookies(jar, post("/rest/login/v1/Password", "password=pw", cookies(jar)));
		assertEquals(200, get(idPort, "/rest/v1/Dashboard", "application/json", cookies(jar)).getResponseCode());
		// the mail OTP and password reset steps are a login's, not a logged-in user's
		String dashboard = "secsign-server-session-id=" + jar.get("secsign-server-session-id");
		assertEquals(403, post("/rest/login/v1/MailOTP", "otp=1", dashboard).getResponseCode());
		assertEquals(403, post("/rest/login/v1/PasswordReset", "password=x", dashboard).getResponseCode());
		HttpURLConnection logout = get(idPort, "/rest/login/v1/Start", "application/json", cookies(jar));
		logout.setRequestMethod("DELETE");
		assertEquals(200, logout.getResponseCode());
		assertEquals(401, get(idPort, "/rest/v1/Dashboard", "application/json", cookies(jar)).getResponseCode());
	}

	/** Keeps the cookies the response sets, as a browser does. */
	static void keepCookies(Map<String, String> jar, HttpURLConnection c) throws IOException {
		c.getResponseCode();
		for (String cookie : c.getHeaderFields().getOrDefault("Set-Cookie", java.util.List.of())) {
			String pair = cookie.split(";")[0];
			jar.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
	}

	static String cookies(Map<String, String> jar) {
		StringBuilder sb = new StringBuilder();
		jar.forEach((name, value) -> sb.append(sb.length() == 0 ? "" : "; ").append(name).append('=').append(value));
		return sb.toString();
	}

	@Test
	void unknownSessionCookieCountsAsNoSession() throws Exception {
		HttpURLConnection c = get("/rest/v1/ComponentCatalog", "application/json", "secsign-server-session-id=7.forged");
		assertEquals(401, c.getResponseCode());
		assertTrue(new String(c.getErrorStream().readAllBytes()).contains("\"status\":401"));
	}

	static HttpURLConnection post(String path, String form, String cookie) throws IOException {
		HttpURLConnection c = get(idPort, path, "application/json", cookie);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	/** The org of the test users: the first org, the one the server's host name serves. */
	static Org org;

	/** A user in the named group, which allows the password login, in the first org. */
	static void createUser(String name, String password, String groupName) throws Exception {
		createUser(name, password, groupName, LoginMethod.PASSWORD);
	}

	/** A user with the e-mail address {@code <name>@example.org}, in the named group, which allows the login method. */
	static void createUser(String name, String password, String groupName, LoginMethod loginMethod) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			if (org == null) {
				org = new Org();
				org.setName("Example");
				org.setShortName("example");
				ctx.storeOrg(org, con);
			}
			SecSignID id = new EmailValidator(ctx).createSecSignId(name, name, org.getId(), null, true, password.getBytes(StandardCharsets.UTF_8),
					true, name + "@example.org", null, new AuditEntry(1, "test"), con);
			UserGroup group = new UserGroup();
			group.setName(groupName);
			group.setOrgId(org.getId());
			new UserGroupDao(ctx, null).insert(group, con);
			UserRole member = new UserRole();
			member.setUserIdId(id.getUserIdId());
			member.setUserGroupId(group.getId());
			new UserGroupMemberDao(ctx, null).insert(member, con);
			GrpLoginMethod method = new GrpLoginMethod();
			method.setUserGroupId(group.getId());
			method.setLoginTypeId((long) loginMethod.getCode());
			new EntityTypeDao<GrpLoginMethod>(GrpLoginMethod::new).insert(method, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** Lets the members of the named group of the test org also log in with the method. */
	static void allow(String groupName, LoginMethod loginMethod) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			UserGroup filter = new UserGroup();
			filter.setName(groupName);
			filter.setOrgId(org.getId());
			UserGroup group = new UserGroupDao(ctx, null).findByExample(filter, con).get(0);
			GrpLoginMethod method = new GrpLoginMethod();
			method.setUserGroupId(group.getId());
			method.setLoginTypeId((long) loginMethod.getCode());
			new EntityTypeDao<GrpLoginMethod>(GrpLoginMethod::new).insert(method, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	@Test
	void loginWithUserNameThenPasswordOpensTheDashboard() throws Exception {
		createUser("ada", "correct horse", "Users");
		String cookie = login("ada", "correct+horse");
		HttpURLConnection dashboard = get(idPort, DefaultRedirect.getUrl(), "text/html", cookie);
		assertEquals(200, dashboard.getResponseCode());
		assertTrue(new String(dashboard.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
		// no permission group: the portal's webhooks are refused
		assertEquals(403, get(idPort, "/rest/signatureportal/v1/SPWebhook", "application/json", cookie).getResponseCode());
	}

	/** A plain user changes her password on her own details page; an admin (SysAdmin, tenant admin) without the permission to change passwords gets no form. */
	@Test
	void ownDetailsPasswordFormIsForUsersWhoAreNoAdmins() throws Exception {
		createUser("sal", "pw", "Plain users");
		createUser("tim", "pw", DefaultUserGroupName.GROUP_TENANT_ADMIN.getGroupName());
		createUser("pat", "pw", "Plain users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			new UserGroupMemberDao(ctx, null).addToSysAdminGroup(new SecSignIdLookup(ctx, null).findByName("sal", org.getId(), con).getUserIdId(), con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		for (String name : new String[] { "sal", "tim", "pat" }) {
			String cookie = login(name, "pw");
			String page = new String(get(idPort, "/rest/v1/SecSignId/" + name, "text/html", cookie).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(name.equals("pat"), page.contains("?update=pwd"), name);
		}
		assertEquals(303, browserPost("/rest/v1/SecSignId/pat?update=pwd", "oldpwd=pw&newpwd=Neu-pw-2026!", login("pat", "pw")).getResponseCode());
		login("pat", "Neu-pw-2026!");
	}

	/** Her own details name when and at which address she last logged in. */
	@Test
	void ownDetailsShowTheLastLogin() throws Exception {
		createUser("lin", "pw", "Plain users");
		String details = new String(get(idPort, "/rest/v1/SecSignId/lin", "application/json", login("lin", "pw")).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(details.contains("\"lastloginaddr\":\"http") && !details.contains("\"lastlogin\":null"), details);
	}

	/** The webhook administrators' permission group grants nothing without the portal licence. */
	@Test
	void permissionGroupMemberListsWebhooks() throws Exception {
		createUser("wes", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WEBHOOK_ADMINISTRATOR.getGroupName());
		String cookie = login("wes", "pw");
		assertEquals(403, get(idPort, "/rest/signatureportal/v1/SPWebhook", "application/json", cookie).getResponseCode());
		HttpURLConnection create = post("/rest/signatureportal/v1/SPWebhook", "url=https://127.0.0.1/hook&eventType=portfolio.started&secret=s", cookie);
		assertEquals(403, create.getResponseCode());
	}

	/** A group named like a licensed permission key grants that key no more than any other group name. */
	@Test
	void groupNameGrantsNoLicensedKey() throws Exception {
		createUser("gil", "pw", "welroren.secsignid.rest.v2.StripeTransaction.getTransactions");
		String cookie = login("gil", "pw");
		assertEquals(403, get(idPort, "/rest/v2/StripeInvoicing", "application/json", cookie).getResponseCode());
		HttpURLConnection transactions = get(idPort, "/rest/v2/StripeTransaction", "application/json", cookie);
		assertTrue(new String(transactions.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"owntransactions\":true"));
	}

	/** After the password, a mail OTP login goes on to the mail OTP step, which needs the licence. */
	@Test
	void mailOtpStepFollowsThePasswordAndNeedsTheLicence() throws Exception {
		createUser("bob", "pw", "Mail OTP users", LoginMethod.MAIL_OTP_WITH_PW);
		HttpURLConnection start = post("/rest/login/v1/Start", "username=bob", null);
		String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
		start.getInputStream().readAllBytes();
		HttpURLConnection password = post("/rest/login/v1/Password", "password=pw", cookie);
		String answer = new String(password.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(answer.contains("rest/login/v1/MailOTP"), answer);
		assertEquals(503, get(idPort, "/rest/login/v1/MailOTP", "application/json", cookie).getResponseCode());
	}

	/**
	 * Resources that authenticate a request themselves admit it without a session: the Stripe
	 * webhook answers after its own signature check, the soft-key download by a mailed auth code
	 * reaches the code check; the Swisscom callback sends the browser on to the page of its
	 * signature process.
	 */
	@Test
	void selfAuthenticatingResourcesAdmitRequestsWithoutSession() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			StripeConfig config = new StripeConfig();
			config.setOrgId(BaseRequestHandler.MAIN_ORG_ID);
			config.setLiveEnv(false);
			config.setWebHookKeyTest("whsec_test");
			new EntityTypeDao<StripeConfig>(StripeConfig::new).insert(config, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String event = "{\"id\":\"evt_1\",\"type\":\"charge.refunded\"}";
		long time = System.currentTimeMillis() / 1000;
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("whsec_test".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String hmac = HexFormat.of().formatHex(mac.doFinal((time + "." + event).getBytes(StandardCharsets.UTF_8)));
		HttpURLConnection forged = stripeEvent(event, "t=" + time + ",v1=00");
		assertEquals(400, forged.getResponseCode());
		assertTrue(new String(forged.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("HMAC is not equal"));
		assertEquals(200, stripeEvent(event, "t=" + time + ",v1=" + hmac).getResponseCode());

		HttpURLConnection download = get(idPort, "/rest/v1/SoftSignUnit?softkeyDownloadAuthCode=NOSUCHCODE", "application/json", null);
		assertEquals(403, download.getResponseCode());
		assertTrue(new String(download.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("authorization code is not valid"));

		createUser("sam", "pw", "Signers");
		HttpURLConnection callback = get(idPort, "/rest/signatureportal/v1/RemoteSignature/Callback/swisscom?state=sp1&code=c1&refId=r1",
				"text/html", login("sam", "pw"));
		assertEquals(303, callback.getResponseCode());
		assertTrue(callback.getHeaderField("Location").endsWith("/rest/signatureportal/v1/ui/SignatureProcess/sp1?RefId=r1&Code=c1"),
				callback.getHeaderField("Location"));
	}

	static HttpURLConnection stripeEvent(String event, String signature) throws IOException {
		HttpURLConnection c = get(idPort, "/rest/v2/StripeWebhook", "application/json", null);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("Stripe-Signature", signature);
		c.getOutputStream().write(event.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	/**
	 * The resource for a browser's GET of the path (with a JSON body if one is given) by a dashboard
	 * session of the user, which the test JVM grants the permissions a group has only with the licence.
	 */
	static <T extends LoginStepBase> T browserRequest(Supplier<T> type, String path, String jsonBody, SecSignID user,
			String... permissions) throws Exception {
		String request = "GET " + path + " HTTP/1.1\r\nHost: localhost\r\nAccept: text/html\r\n"
				+ (jsonBody == null ? "\r\n" : "Content-Type: application/json\r\nContent-Length: " + jsonBody.length() + "\r\n\r\n" + jsonBody);
		ByteArrayInputStream in = new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1));
		HttpRequest3 http = new HttpRequest3(in);
		http.readBody(in);
		T resource = BaseRequestHandler.create(type, new HttpExchange(null, http, new EntityKind(http.getPath(), null), null));
		resource.session = new ExternalUserSession("k-" + user.getName(), user.getName(), null, null, user.getOrgId());
		UserId userId = new UserId();
		userId.setId(user.getUserIdId());
		resource.session.setUserId(userId);
		resource.session.markAuthenticated();
		resource.session.setPermissions(Set.of(permissions));
		return resource;
	}

	/** Logs in with user name and password; returns the session cookie. */
	static String login(String name, String password) throws IOException {
		HttpURLConnection start = post("/rest/login/v1/Start", "username=" + name, null);
		String startAnswer = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
		assertTrue(startAnswer.contains("rest/login/v1/Password"), startAnswer);

		HttpURLConnection wrong = post("/rest/login/v1/Password", "password=wrong", cookie);
		assertTrue(new String(wrong.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("usrpwdinvalid"));

		HttpURLConnection right = post("/rest/login/v1/Password", "password=" + password, cookie);
		String answer = new String(right.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(answer.contains("sendredirect"), answer);
		// the finished login hands over to a new session of the logged-in user
		return right.getHeaderField("Set-Cookie") == null ? cookie : right.getHeaderField("Set-Cookie").split(";")[0];
	}
}
