package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;
import welroren.user.bo.UsrCntngntPckg;
import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.PermalinkConfItem;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocAccess;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/** The further login flows, over HTTP to the SecSign ID server, which mails through a local SMTP catcher. */
class LoginFlowsTest {

	@TempDir
	static Path dir;
	static ServerSocket smtp;

	@BeforeAll
	static void start() throws Exception {
		smtp = new ServerSocket(0);
		LoginStepBaseTest.port = ServerMainTest.freePort();
		LoginStepBaseTest.idPort = ServerMainTest.freePort();
		ServerMainTest.start(dir, LoginStepBaseTest.port, LoginStepBaseTest.idPort, "mailServer", "127.0.0.1:" + smtp.getLocalPort(),
				"mailSender", "server@example.org", "feature.mailOtp", "true", "feature.fido", "true", "feature.totp", "true");
		// portfolio steps are cached by id in the JVM: those of other test classes' databases go
		CacheManager.getInstance().clearCaches(null, WorkflowPortfolioStepServiceImpl.class);
	}

	@AfterAll
	static void stop() throws Exception {
		smtp.close();
	}

	/** Gives the org of the test users an active e-mail pattern of the kind. */
	static void pattern(EMailPatternKind kind, String message) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			EMailPattern pattern = new EMailPattern();
			pattern.setPatternKind(kind);
			pattern.setOrgId(LoginStepBaseTest.org.getId());
			pattern.setActive(true);
			pattern.setSubject(kind.name());
			pattern.setMessage(message.getBytes(StandardCharsets.UTF_8));
			// a pattern in HTML starts with a tag
			pattern.setHtml(message.startsWith("<"));
			new EMailPatternDao(ctx, null).insert(pattern, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** Gives the org of the test users the shipped English pattern of the kind, active. */
	static void ship(EMailPatternKind kind) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			for (EMailPattern shipped : DefaultEMailProvider.getEMailPatterns(kind, EmailAddressUtil.getLanguageId("en"), null, LoginStepBaseTest.org.getId(), con)) {
				shipped.setActive(true);
				new EMailPatternDao(ctx, null).insert(shipped, con);
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** The text of the next mail the SMTP catcher receives. */
	static CompletableFuture<String> nextMail() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				String mail = EmailDeliveryTest.receive(smtp);
				String body = mail.substring(mail.indexOf("\n\n") + 2).replace("\n", "");
				return new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static String answer(HttpURLConnection c) throws Exception {
		var in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	static HttpURLConnection get(String path, String cookie) throws Exception {
		return LoginStepBaseTest.get(LoginStepBaseTest.idPort, path, "application/json", cookie);
	}

	static HttpURLConnection put(String path, String form) throws Exception {
		HttpURLConnection c = get(path, null);
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	static String startLogin(String name) throws Exception {
		HttpURLConnection start = LoginStepBaseTest.post("/rest/login/v1/Start", "username=" + name, null);
		start.getInputStream().readAllBytes();
		return start.getHeaderField("Set-Cookie").split(";")[0];
	}

	static SecSignID secSignId(String name) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			return new SecSignIdLookup(ctx, null).findByName(name, LoginStepBaseTest.org.getId(), con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** A FIDO (likewise app) user with no factor set up goes to enrollment, which first needs the identity confirmed by mail OTP. */
	@Test
	void fidoUserWithoutFactorIsSentToEnrollment() throws Exception {
		LoginStepBaseTest.createUser("tom", "pw", "FIDO users", LoginMethod.FIDO);
		String start = answer(LoginStepBaseTest.post("/rest/login/v1/Start", "username=tom", null));
		assertTrue(start.contains("\"enrollment\":true") && start.contains("rest/login/v1/MailOTP"), start);
		// no mail OTP login allowed to confirm the identity: refused, and a browser is shown the login page with the refusal
		assertTrue(start.contains("errormsg"), start);
		String shown = LoginStepBaseTest.browserPost("/rest/login/v1/Start", "username=tom", null).getHeaderField("Location");
		assertTrue(shown.startsWith(LoginUrls.getLoginUrl() + "?errorcode="), shown);
	}

	/** Forgotten password: the OTP mailed to the stored address, once right, starts the password onboarding. */
	@Test
	void passwordResetOtpStartsPasswordOnboarding() throws Exception {
		LoginStepBaseTest.createUser("rey", "pw", "Reset users");
		pattern(EMailPatternKind.PASSWORD_FORGOTTEN, "OTP_LINK");
		String cookie = startLogin("rey");
		CompletableFuture<String> mail = nextMail();
		HttpURLConnection reset = LoginStepBaseTest.post("/rest/login/v1/PasswordReset", "email=rey@example.org", cookie);
		assertEquals(200, reset.getResponseCode(), answer(reset));
		String link = mail.get(10, TimeUnit.SECONDS).trim();
		Matcher mailed = Pattern.compile("(/resetRequest\\?\\S*otp=(\\d+)\\S*)").matcher(link);
		assertTrue(mailed.find(), link);
		String otp = mailed.group(2);
		// the mailed link's page in a browser sends the code on as the reset request
		String page = answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, mailed.group(1), "text/html", cookie));
		assertTrue(page.contains("name=\"resetRequest\"") && page.contains("value=\"" + otp + "\""), page);
		HttpURLConnection wrong = get("/rest/login/v1/PasswordReset?resetRequest&user=rey&otp=x" + otp, cookie);
		assertEquals(403, wrong.getResponseCode());
		HttpURLConnection right = get("/rest/login/v1/PasswordReset?resetRequest&user=rey&otp=" + otp, cookie);
		String answer = answer(right);
		assertTrue(answer.contains("rest/onboarding/v1/Password"), answer);
		// the new password is set, then the login goes on with it, also where the browser sends the reset request's cookie first
		cookie = reset.getHeaderField("Set-Cookie").split(";")[0] + "; " + right.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(400, LoginStepBaseTest.post("/rest/onboarding/v1/Password", "password=new+pw99&password2=other", cookie).getResponseCode());
		answer = answer(LoginStepBaseTest.post("/rest/onboarding/v1/Password", "password=new+pw99&password2=new+pw99", cookie));
		assertTrue(answer.contains("rest/login/v1/Password"), answer);
		answer = answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=new+pw99", cookie));
		assertTrue(answer.contains("\"sendredirect\":\"" + DefaultRedirect.getUrl()), answer);
		// from now on the new password logs in, the old one no more
		LoginStepBaseTest.login("rey", "new+pw99");
		String start = startLogin("rey");
		answer = answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=pw", start));
		assertTrue(answer.contains("usrpwdinvalid"), answer);
	}

	/** Gives the SecSign ID a FIDO credential, a mobile device or a TOTP secret (RFC 6238 test key). */
	static void setUp(String name, LoginMethod method) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			SecSignID id = secSignId(name);
			if (method == LoginMethod.FIDO) {
				FidoCredential credential = new FidoCredential();
				credential.setSecSignIdId(id.getId());
				credential.setRpId("127.0.0.1");
				credential.setCredentialId(Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)));
				new FidoCredentialDao(ctx, null).insert(credential, con);
			} else if (method == LoginMethod.TWO_FACTOR) {
				MobileDevice device = new MobileDevice();
				device.setSecSignIdId(id.getId());
				device.setDeviceName("phone");
				new MobileDeviceDao(ctx, null).insert(device, con);
			} else {
				SecSignID values = new SecSignID();
				values.setTotpSecret(Base64.getEncoder().encodeToString(TOTP_KEY));
				SecSignID filter = new SecSignID();
				filter.setId(id.getId());
				new SecSignIdLookup(ctx, null).update(values, filter, con);
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	static final byte[] TOTP_KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

	/** Several allowed methods: the login offers them to choose from, and the chosen one goes on. */
	@Test
	void loginMethodIsChosenAmongTheAllowedOnes() throws Exception {
		LoginStepBaseTest.createUser("mia", "pw", "Choosing users");
		LoginStepBaseTest.allow("Choosing users", LoginMethod.MAIL_OTP_WITH_PW);
		String start = answer(LoginStepBaseTest.post("/rest/login/v1/Start", "username=mia", null));
		String cookie = startLogin("mia");
		assertTrue(start.contains(SessionPages.LOGIN_METHOD_SELECTION), start);
		String offered = answer(get(SessionPages.LOGIN_METHOD_SELECTION, cookie));
		assertTrue(offered.contains("\"description\":\"Password\"") && offered.contains("\"description\":\"MailOTP\""), offered);
		assertEquals(403, LoginStepBaseTest.post(SessionPages.LOGIN_METHOD_SELECTION, "method=7", cookie).getResponseCode());
		// a browser is offered the allowed methods as a form posting "method", and goes on with the chosen one
		String page = answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, SessionPages.LOGIN_METHOD_SELECTION, "text/html", cookie));
		assertTrue(page.contains("name=\"method\" value=\"2\"") && page.contains("name=\"method\" value=\"4\""), page);
		assertEquals("/rest/login/v1/Password", LoginStepBaseTest.browserPost(SessionPages.LOGIN_METHOD_SELECTION, "method=2", cookie).getHeaderField("Location"));
		String login = answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=pw", cookie));
		assertTrue(login.contains("\"sendredirect\":\"" + DefaultRedirect.getUrl()), login);
		// her next login goes on with the method she chose, and its login page links the choice, which a single method's does not
		String again = startLogin("mia");
		String loginPage = answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, LoginUrls.getLoginUrl(), "text/html", again));
		assertTrue(loginPage.contains("href=\"" + SessionPages.LOGIN_METHOD_SELECTION + "\""), loginPage);
		assertEquals(200, get(SessionPages.LOGIN_METHOD_SELECTION, again).getResponseCode());
		String single = startLogin(createPasswordUser("moe"));
		assertFalse(answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, LoginUrls.getLoginUrl(), "text/html", single)).contains(SessionPages.LOGIN_METHOD_SELECTION));
		// without a login session there is nothing to choose from
		assertEquals(403, get(SessionPages.LOGIN_METHOD_SELECTION, null).getResponseCode());
	}

	/** The chosen method goes through its own steps: TOTP after the password, never by its code alone; the app without the password. */
	@Test
	void chosenMethodGoesThroughItsOwnSteps() throws Exception {
		LoginStepBaseTest.createUser("cid", "pw", "TOTP or app users");
		LoginStepBaseTest.allow("TOTP or app users", LoginMethod.TOTP_WITH_PW);
		LoginStepBaseTest.allow("TOTP or app users", LoginMethod.TWO_FACTOR);
		setUp("cid", LoginMethod.TOTP_WITH_PW);
		setUp("cid", LoginMethod.TWO_FACTOR);
		String cookie = startLogin("cid");
		assertTrue(answer(LoginStepBaseTest.post(SessionPages.LOGIN_METHOD_SELECTION, "method=5", cookie)).contains("rest/login/v1/Password"));
		String otp = TotpLoginStep.generate(TOTP_KEY, System.currentTimeMillis() / 30_000L);
		String answer = answer(LoginStepBaseTest.post("/rest/login/v1/TOTP", "otp=" + otp, cookie));
		assertTrue(!answer.contains(DefaultRedirect.getUrl()), answer);
		assertTrue(answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=pw", cookie)).contains("rest/login/v1/TOTP"));
		cookie = startLogin("cid");
		answer = answer(LoginStepBaseTest.post(SessionPages.LOGIN_METHOD_SELECTION, "method=1", cookie));
		assertTrue(answer.contains("rest/login/v1/TwoFactor"), answer);
		assertTrue(answer(get("/rest/login/v1/TwoFactor", cookie)).contains("\"authsessionstate\":1"));
	}

	/** FIDO: the login goes to the FIDO step, whose ceremony needs the licence. */
	@Test
	void fidoLoginReachesTheLicenceCheck() throws Exception {
		LoginStepBaseTest.createUser("fay", "pw", "FIDO key users", LoginMethod.FIDO);
		setUp("fay", LoginMethod.FIDO);
		HttpURLConnection start = LoginStepBaseTest.post("/rest/login/v1/Start", "username=fay", null);
		String answer = answer(start);
		assertTrue(answer.contains("rest/login/v1/FIDO"), answer);
		String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection fido = get("/rest/login/v1/FIDO", cookie);
		assertEquals(503, fido.getResponseCode(), answer(fido));
		// the ceremony resource itself, for a logged-in user, needs the permission first
		String dashboard = LoginStepBaseTest.login(createPasswordUser("fred"), "pw");
		assertEquals(403, LoginStepBaseTest.post("/rest/v2/FIDO/register", "", dashboard).getResponseCode());
	}

	static String createPasswordUser(String name) throws Exception {
		LoginStepBaseTest.createUser(name, "pw", "Password users of " + name);
		return name;
	}

	/** App login: the step starts an authentication session, which stays pending until the app accepts it. */
	@Test
	void appLoginStartsAnAuthenticationSession() throws Exception {
		LoginStepBaseTest.createUser("abe", "pw", "App users", LoginMethod.TWO_FACTOR);
		setUp("abe", LoginMethod.TWO_FACTOR);
		HttpURLConnection start = LoginStepBaseTest.post("/rest/login/v1/Start", "username=abe", null);
		String answer = answer(start);
		assertTrue(answer.contains("rest/login/v1/TwoFactor"), answer);
		String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
		String started = answer(get("/rest/login/v1/TwoFactor", cookie));
		assertTrue(started.contains("\"authsessionstate\":1") && started.contains("\"secsignidusername\":\"abe\""), started);
		String id = started.replaceAll(".*\"authsessionid\":(\\d+).*", "$1");
		String state = answer(get("/rest/login/v1/TwoFactor/" + id, cookie));
		assertTrue(state.contains("\"authsessionstate\":1") && !state.contains("sendredirect"), state);
		// another login's authentication session is not this one's
		assertEquals(404, get("/rest/login/v1/TwoFactor/1" + id, cookie).getResponseCode());
		// a browser's page asks for the state of the session it started
		String page = answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/login/v1/TwoFactor", "text/html", cookie));
		assertTrue(page.matches("(?s).*action=\"/rest/login/v1/TwoFactor/\\d+\".*"), page);
		// the two-step login wants the password first, and a wrong one starts nothing
		LoginStepBaseTest.createUser("tim", "pw", "Two-step users", LoginMethod.TWO_STEP);
		setUp("tim", LoginMethod.TWO_FACTOR);
		String twoStep = startLogin("tim");
		assertTrue(answer(LoginStepBaseTest.post("/rest/login/v1/TwoStep", "password=wrong", twoStep)).contains("\"pwdcorrect\":false"));
		// a browser is shown the login page with the refusal
		assertTrue(LoginStepBaseTest.browserPost("/rest/login/v1/TwoStep", "password=wrong", twoStep).getHeaderField("Location").startsWith(LoginUrls.getLoginUrl() + "?errorcode="));
		assertTrue(answer(LoginStepBaseTest.post("/rest/login/v1/TwoStep", "password=pw", twoStep)).contains("\"authsessionstate\":1"));
		// a browser goes on from the password to the state of the session it started
		assertTrue(LoginStepBaseTest.browserPost("/rest/login/v1/TwoStep", "password=pw", twoStep).getHeaderField("Location").matches("/rest/login/v1/TwoStep/\\d+"));
	}

	/** A method chosen but not yet set up: after the password the app is set up through its onboarding session, then used to log in. */
	@Test
	void appIsSetUpThroughItsOnboardingSession() throws Exception {
		LoginStepBaseTest.createUser("ann", "pw", "App setup users");
		LoginStepBaseTest.allow("App setup users", LoginMethod.TWO_FACTOR);
		String cookie = startLogin("ann");
		String answer = answer(LoginStepBaseTest.post(SessionPages.LOGIN_METHOD_SELECTION, "method=1", cookie));
		assertTrue(answer.contains("rest/login/v1/Password?confirm&method=1"), answer);
		answer = answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=pw", cookie));
		assertTrue(answer.contains("rest/onboarding/v1/TwoFactor"), answer);
		String onboarding = answer(get("/rest/onboarding/v1/TwoFactor", cookie));
		assertTrue(onboarding.contains("create?secsignid=ann") && onboarding.contains("\"qrcode\""), onboarding);
		String key = onboarding.replaceAll(".*\"onboardingsessionid\":\"([^\"]+)\".*", "$1");
		assertTrue(answer(get("/rest/onboarding/v1/TwoFactor/" + key, cookie)).contains("\"onboarded\":false"));
		setUp("ann", LoginMethod.TWO_FACTOR);
		answer = answer(get("/rest/onboarding/v1/TwoFactor/" + key, cookie));
		assertTrue(answer.contains("\"onboarded\":true") && answer.contains("rest/login/v1/TwoFactor"), answer);
	}

	/** Keeps the e-mail address of the SecSign ID with the SecSign ID itself, or with neither it nor its profile (null). */
	static void setEmail(String name, String email) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			SecSignID id = secSignId(name);
			SecSignID filter = new SecSignID();
			filter.setId(id.getId());
			SecSignID values = new SecSignID();
			if (email == null) {
				values.setNullColumns("emailAddress");
				IdProfile profile = new IdProfile();
				profile.setNullColumns("emailAddress");
				IdProfile profileFilter = new IdProfile();
				profileFilter.setUserIdId(id.getUserIdId());
				new IdProfileUpdater(ctx, null).update(profile, profileFilter, con);
			} else {
				values.setEmailAddress(email);
			}
			new SecSignIdLookup(ctx, null).update(values, filter, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/**
	 * A method chosen but not set up, after the password: TOTP and the mail OTP are set up under
	 * their onboarding paths, whose setup needs the licence.
	 */
	@Test
	void totpAndMailOtpSetupReachTheLicenceCheck() throws Exception {
		LoginStepBaseTest.createUser("ted", "pw", "TOTP setup users");
		LoginStepBaseTest.allow("TOTP setup users", LoginMethod.TOTP_WITH_PW);
		LoginStepBaseTest.createUser("meg", "pw", "Mail OTP setup users");
		LoginStepBaseTest.allow("Mail OTP setup users", LoginMethod.MAIL_OTP_WITH_PW);
		// without an address the mail OTP is not set up
		setEmail("meg", null);
		// user, method code, setup path, setup query
		for (String[] user : new String[][] { { "ted", "5", "/rest/onboarding/v1/TOTP", "" }, { "meg", "4", "/rest/onboarding/v1/MailOTP", "?email=meg%40example.org" } }) {
			String cookie = startLogin(user[0]);
			String answer = answer(LoginStepBaseTest.post(SessionPages.LOGIN_METHOD_SELECTION, "method=" + user[1], cookie));
			assertTrue(answer.contains("rest/login/v1/Password?confirm&method=" + user[1]), answer);
			answer = answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=pw", cookie));
			assertTrue(answer.contains("\"sendredirect\":\"" + user[2] + "\""), answer);
			HttpURLConnection setup = get(user[2] + user[3], cookie);
			String refused = answer(setup);
			assertEquals(503, setup.getResponseCode(), refused);
			assertTrue(refused.contains("not enabled on the server"), refused);
		}
	}

	/**
	 * Enrollment of a user with none of the allowed methods set up: the user chooses the method on
	 * the auth-method page, and its setup comes next.
	 */
	@Test
	void enrollmentChoosesTheMethodToSetUp() throws Exception {
		LoginStepBaseTest.createUser("eva", "pw", "Enrolling users", LoginMethod.FIDO);
		LoginStepBaseTest.allow("Enrolling users", LoginMethod.TOTP_WITH_PW);
		setEmail("eva", "eva@example.org");
		HttpURLConnection start = LoginStepBaseTest.post("/rest/login/v1/Start", "username=eva", null);
		String answer = answer(start);
		assertTrue(answer.contains("\"enrollment\":true") && answer.contains(SessionPages.AUTH_METHOD_PAGE), answer);
		String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
		String offered = answer(get(SessionPages.AUTH_METHOD_PAGE, cookie));
		assertTrue(offered.contains("\"description\":\"FIDO\"") && offered.contains("\"description\":\"TOTP\"") && !offered.contains("Password"), offered);
		assertTrue(answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, SessionPages.AUTH_METHOD_PAGE, "text/html", cookie)).contains("name=\"method\" value=\"5\""));
		// only an allowed method, and only by the enrollment
		assertEquals(403, LoginStepBaseTest.post(SessionPages.AUTH_METHOD_PAGE, "method=2", cookie).getResponseCode());
		assertEquals(403, get(SessionPages.AUTH_METHOD_PAGE, startLogin(createPasswordUser("ivo"))).getResponseCode());
		answer = answer(LoginStepBaseTest.post(SessionPages.AUTH_METHOD_PAGE, "method=5", cookie));
		assertTrue(answer.contains("rest/onboarding/v1/TOTP"), answer);
		HttpURLConnection setup = get("/rest/onboarding/v1/TOTP", cookie);
		assertEquals(503, setup.getResponseCode(), answer(setup));
		// the choice is made: the choice page sends on to the setup
		answer = answer(get(SessionPages.AUTH_METHOD_PAGE, cookie));
		assertTrue(answer.contains("\"sendredirect\":\"/rest/onboarding/v1/TOTP\""), answer);
	}

	/** Every path the login's steps and pages forward to has a route. */
	@Test
	void everyLoginStepPathHasARoute() throws Exception {
		Set<String> routes = ServerMainTest.routeKeys("RESOURCES");
		Set<String> paths = new TreeSet<>();
		LoginSession login = new LoginSession("route", null, null, null, 1L);
		EnrollmentSession enrollment = new EnrollmentSession("route", null, null, null, null);
		for (LoginMethod method : LoginMethod.values()) {
			for (LoginSession.SessionState state : new LoginSession.SessionState[] { LoginSession.SessionState.LOGIN, LoginSession.SessionState.ONBOARDING }) {
				paths.add(login.buildStepUrl(login.new LoginStep(state, method)));
				paths.add(enrollment.buildStepUrl(enrollment.new LoginStep(state, method)));
			}
		}
		paths.add(enrollment.buildStepUrl(enrollment.new LoginStep(LoginSession.SessionState.AUTH_METHOD, null)));
		for (Field page : SessionPages.class.getFields()) {
			paths.add((String) page.get(null));
		}
		Set<String> missing = new TreeSet<>();
		for (String path : paths) {
			String key = HttpExchangeFactory.resourceKey(path.startsWith("/") ? path : "/" + path);
			if (key == null || !routes.contains(key)) {
				missing.add(path);
			}
		}
		assertEquals(Set.of(), missing, "login step paths without a route");
		assertTrue(paths.contains("/rest/onboarding/v1/AuthMethod") && paths.contains("rest/onboarding/v1/MailOTP"), paths.toString());
	}

	/** TOTP after the password: the code of the shared secret ends the login. */
	@Test
	void totpLoginFollowsThePassword() throws Exception {
		// RFC 6238, appendix B: the SHA-1 code at 59 s, cut to 6 digits
		assertTrue(TotpLoginStep.isValid(TOTP_KEY, "287082", 59_000L));
		assertTrue(TotpLoginStep.isValid(TOTP_KEY, "287082", 89_000L));
		assertTrue(!TotpLoginStep.isValid(TOTP_KEY, "287082", 120_000L));
		LoginStepBaseTest.createUser("tod", "pw", "TOTP users", LoginMethod.TOTP_WITH_PW);
		setUp("tod", LoginMethod.TOTP_WITH_PW);
		String cookie = startLogin("tod");
		String answer = answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=pw", cookie));
		assertTrue(answer.contains("rest/login/v1/TOTP"), answer);
		// a browser is shown the form for the code
		HttpURLConnection page = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/login/v1/TOTP", "text/html", cookie);
		assertEquals(200, page.getResponseCode());
		assertTrue(answer(page).contains("name=\"otp\""));
		assertTrue(answer(LoginStepBaseTest.post("/rest/login/v1/TOTP", "otp=000000x", cookie)).contains("errormsg"));
		String otp = TotpLoginStep.generate(TOTP_KEY, System.currentTimeMillis() / 30_000L);
		answer = answer(LoginStepBaseTest.post("/rest/login/v1/TOTP", "otp=" + otp, cookie));
		assertTrue(answer.contains("\"sendredirect\":\"" + DefaultRedirect.getUrl()), answer);
	}

	/** A new address sent as "email" is stored unconfirmed, mailed a link to (as HTML, the pattern being HTML), and marked verified once the link is opened. */
	@Test
	void changedEmailAddressIsConfirmedByTheMailedLink() throws Exception {
		String cookie = LoginStepBaseTest.login(createPasswordUser("anja"), "pw");
		pattern(EMailPatternKind.ADDRESS_CONFIRMATION, "<p>CONFIRMATION_LINK</p>");
		CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> {
			try {
				return EmailDeliveryTest.receive(smtp);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		HttpURLConnection change = LoginStepBaseTest.post("/rest/v1/SecSignId/anja", "update=idprofile&email=anja.new@example.org", cookie);
		assertEquals(200, change.getResponseCode(), answer(change));
		String sent = mail.get(10, TimeUnit.SECONDS);
		assertTrue(sent.contains("RCPT TO:<anja.new@example.org>") && sent.contains("Content-Type: text/html; charset=UTF-8"), sent);
		IdProfile profile = profile("anja");
		assertEquals("anja.new@example.org", profile.getEmailAddress());
		assertEquals(Boolean.FALSE, profile.getEmailAddressVerifd());
		String text = new String(Base64.getDecoder().decode(sent.substring(sent.indexOf("\n\n") + 2).replace("\n", "")), StandardCharsets.UTF_8);
		Matcher link = Pattern.compile("http://[^/]+(/rest/login/v1/Ticket/EmailConfirmation\\?V=\\w+)").matcher(text);
		assertTrue(link.find(), text);
		HttpURLConnection confirmed = LoginStepBaseTest.get(LoginStepBaseTest.idPort, link.group(1), "text/html", null);
		assertEquals(200, confirmed.getResponseCode(), answer(confirmed));
		assertEquals(Boolean.TRUE, profile("anja").getEmailAddressVerifd());
		// her own details show the address confirmed
		String details = answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/v1/SecSignId/anja", "text/html", cookie));
		assertTrue(details.contains("anja.new@example.org (verified: true)"), details);
	}

	static IdProfile profile(String name) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			return new IdProfileUpdater(ctx, null).loadProfile(secSignId(name), con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** Sign-up by invite: the account is made with the chosen password, the app gets its onboarding session, and the link is used up. */
	@Test
	void invitedUserSignsUpAndLogsIn() throws Exception {
		createPasswordUser("adam");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// an org made by the server has its configuration
			new UrlUtils(ctx, null).saveBaseUrl(LoginStepBaseTest.org.getId(), null, con);
			new SignUpInviteBL(ctx, null).createInvite("INV123", "sue@example.org", "Sue", "Smith", "+49 1", 1L, null, LoginStepBaseTest.org.getId(), con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		assertEquals(404, get("/rest/onboarding/v1/Signup?secret=WRONG", null).getResponseCode());
		// a name the org has already is refused, and the invite stays open
		assertEquals(409, LoginStepBaseTest.post("/rest/onboarding/v1/Signup", "secret=INV123&username=adam&password=s3cret-pw", null).getResponseCode());
		assertTrue(answer(get("/rest/onboarding/v1/Signup?secret=INV123", null)).contains("\"email\":\"sue@example.org\""));
		String answer = answer(LoginStepBaseTest.post("/rest/onboarding/v1/Signup", "secret=INV123&username=sue&password=s3cret-pw", null));
		assertTrue(answer.contains("\"secsignid\":\"sue\"") && answer.contains("onboardingsessionid") && answer.contains("create?secsignid=sue"), answer);
		assertEquals(404, get("/rest/onboarding/v1/Signup?secret=INV123", null).getResponseCode());
		String cookie = startLogin("sue");
		answer = answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=s3cret-pw", cookie));
		assertTrue(answer.contains("sendredirect"), answer);
		// an admin's invite goes out by mail; in a browser its link signs up and goes on to the login page naming the new ID
		pattern(EMailPatternKind.SIGNUP_INVITATION, "Sign up: SIGNUP_LINK");
		con = ctx.openConnection();
		try {
			SignUpConf conf = SignUpConfigRepository.createDefault(LoginStepBaseTest.org.getId());
			conf.setUsecase(0L);
			conf.setPubSignUpPath(0L);
			new SignUpConfigDto(ctx, null).insert(conf, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String admin = LoginStepBaseTest.login(createPasswordUser("ines"), "pw");
		ctx.getSessionStore().getSession(admin.substring(admin.indexOf('=') + 1), LoginStepBaseTest.org.getId())
				.setPermissions(Set.of("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite"));
		CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> {
			try {
				return EmailDeliveryTest.receive(smtp);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(303, LoginStepBaseTest.browserPost("/rest/v1/SignUp/emailinvite", "emailtoinvite=tia@example.org&givenname=Tia&lastname=Tan", admin).getResponseCode());
		Matcher html = Pattern.compile("text/html.*?\n\n([A-Za-z0-9+/=\n]+)", Pattern.DOTALL).matcher(mail.get(10, TimeUnit.SECONDS));
		assertTrue(html.find());
		String text = new String(Base64.getDecoder().decode(html.group(1).replace("\n", "")), StandardCharsets.UTF_8);
		Matcher link = Pattern.compile("href=\"http://[^/]+(/rest/onboarding/v1/Signup\\?secret=[\\w-]+)\"").matcher(text);
		assertTrue(link.find(), text);
		String page = answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, link.group(1), "text/html", null));
		assertTrue(page.contains("Tia Tan, tia@example.org") && page.contains("name=\"password\""), page);
		HttpURLConnection signUp = LoginStepBaseTest.browserPost(link.group(1), "username=tia&password=s3cret-pw", null);
		assertEquals(LoginUrls.getLoginUrl(), signUp.getHeaderField("Location"));
		LoginStepBaseTest.login("tia", "s3cret-pw");
	}

	/** With the org's base URL set, a finished login goes on to that URL as it is. */
	@Test
	void loginEndsAtTheBaseUrlOfTheOrg() throws Exception {
		createPasswordUser("bea");
		String baseUrl = "http://127.0.0.1:" + LoginStepBaseTest.idPort;
		saveBaseUrl(baseUrl);
		try {
			String cookie = startLogin("bea");
			String answer = answer(LoginStepBaseTest.post("/rest/login/v1/Password", "password=pw", cookie));
			assertTrue(answer.contains("\"sendredirect\":\"" + baseUrl + "\""), answer);
		} finally {
			saveBaseUrl(null);
		}
	}

	static void saveBaseUrl(String baseUrl) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			new UrlUtils(ctx, null).saveBaseUrl(LoginStepBaseTest.org.getId(), baseUrl, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** Terms of service: shown without a session, confirmed by the logged-in user. */
	@Test
	void termsOfServiceAreShownAndConfirmed() throws Exception {
		String tos = answer(get("/rest/login/v1/TosConfirmation", null));
		assertTrue(tos.contains("\"tos_version\"") && tos.contains("\"redirect\":\"/\""), tos);
		LoginStepBaseTest.createUser("tess", "pw", "TOS users");
		String cookie = LoginStepBaseTest.login("tess", "pw");
		HttpURLConnection confirm = LoginStepBaseTest.post("/rest/login/v1/TosConfirmation/confirmtos", "", cookie);
		assertEquals(200, confirm.getResponseCode(), answer(confirm));
		assertNotNull(secSignId("tess").getConfirmedTosDate());
		// a browser: the page asks for the confirmation without the menu, its Accept goes on to the redirect
		String page = answer(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/login/v1/TosConfirmation?redirect=/rest/v1/Dashboard", "text/html", cookie));
		assertTrue(page.contains("<div class=\"menu\" hidden>") && page.contains("value=\"/rest/v1/Dashboard\""), page);
		HttpURLConnection accept = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/login/v1/TosConfirmation/confirmtos", "text/html", cookie);
		accept.setRequestMethod("POST");
		accept.setDoOutput(true);
		accept.getOutputStream().write("redirect=/rest/v1/Dashboard".getBytes(StandardCharsets.UTF_8));
		assertEquals(303, accept.getResponseCode(), answer(accept));
		assertEquals("/rest/v1/Dashboard", accept.getHeaderField("Location"));
		// a form whose answer is a refusal (the login form with an unknown user) shows the login page with it and does not go on
		HttpURLConnection unknown = LoginStepBaseTest.browserPost("/rest/login/v1/Start", "username=nobody&redirect=/rest/v1/Dashboard", null);
		assertEquals(303, unknown.getResponseCode());
		assertEquals(LoginUrls.getLoginUrl() + "?errorcode=70000005&errordetail=The+login+failed.+Please+check+your+entries.", unknown.getHeaderField("Location"));
	}

	/** Irrecoverable lock: the mailed ticket is checked, then locks the SecSign ID. */
	@Test
	void mailedLockTicketLocksTheSecSignId() throws Exception {
		LoginStepBaseTest.createUser("lou", "pw", "Lock users");
		pattern(EMailPatternKind.LOCK_SECSIGNID, "LOCK_TICKET_LINK");
		CompletableFuture<String> mail = nextMail();
		assertEquals(200, put("/rest/login/v1/Ticket/Lock", "SecSignId=lou").getResponseCode());
		String link = mail.get(10, TimeUnit.SECONDS).trim();
		assertTrue(link.contains("/rest/login/v1/Ticket/Lock?SecSignId=lou&V="), link);
		String ticket = link.substring(link.indexOf("V=") + 2);
		assertEquals(400, get("/rest/login/v1/Ticket/Lock?SecSignId=lou&V=x" + ticket, null).getResponseCode());
		// the link's page in a browser sends the link's SecSign ID and ticket with its PUT
		HttpURLConnection check = LoginStepBaseTest.get(LoginStepBaseTest.idPort, link.substring(link.indexOf("/rest/")), "text/html", null);
		String page = answer(check);
		assertEquals(200, check.getResponseCode(), page);
		assertTrue(page.contains("name=\"SecSignId\" value=\"lou\"") && page.contains("name=\"V\" value=\"" + ticket + "\""), page);
		String answer = answer(put("/rest/login/v1/Ticket/Lock", "SecSignId=lou&V=" + ticket));
		// the lock's notice is answered as a notice ("msg"), not as an error
		assertTrue(answer.contains("\"locked\":true") && answer.contains("\"msg\":") && !answer.contains("error"), answer);
		// a locked SecSign ID cannot log in
		String start = answer(LoginStepBaseTest.post("/rest/login/v1/Start", "username=lou", null));
		assertTrue(start.contains("errormsg") && !start.contains("sendredirect"), start);
	}

	/** The address confirmation, mailed with the shipped default pattern, carries a link that confirms the address once. */
	@Test
	void emailConfirmationLinkConfirmsTheAddress() throws Exception {
		LoginStepBaseTest.createUser("ella", "pw", "Confirming users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long orgId = LoginStepBaseTest.org.getId();
			for (String language : new String[] { "en", "de" }) {
				for (EMailPattern shipped : DefaultEMailProvider.getEMailPatterns(EMailPatternKind.ADDRESS_CONFIRMATION,
						EmailAddressUtil.getLanguageId(language), null, orgId, con)) {
					shipped.setActive(true);
					new EMailPatternDao(ctx, null).insert(shipped, con);
				}
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = LoginStepBaseTest.login("ella", "pw");
		CompletableFuture<String> mail = nextMail();
		saveBaseUrl("http://127.0.0.1:" + LoginStepBaseTest.idPort);
		String text;
		try {
			HttpURLConnection send = LoginStepBaseTest.post("/rest/v1/SecSignId/ella", "update=sendconfirmmail", cookie);
			assertEquals(200, send.getResponseCode(), answer(send));
			text = mail.get(10, TimeUnit.SECONDS);
		} finally {
			saveBaseUrl(null);
		}
		Matcher link = Pattern.compile("http://127\\.0\\.0\\.1:\\d+(/rest/login/v1/Ticket/EmailConfirmation\\?V=\\w+)").matcher(text);
		assertTrue(link.find() && text.contains("ella@example.org") && text.contains("24 h"), text);
		HttpURLConnection confirm = get(link.group(1), null);
		assertEquals(200, confirm.getResponseCode(), answer(confirm));
		HttpURLConnection again = get(link.group(1), null);
		assertTrue(answer(again).contains("ticket is not valid"));
	}

	/** Two-step authentication: the bare resource answers; starting one needs its permission. */
	@Test
	void twoStepAuthStartNeedsThePermission() throws Exception {
		assertTrue(answer(get("/rest/v2/TwoStepAuth", null)).contains("\"login\":true"));
		assertEquals(403, LoginStepBaseTest.post("/rest/v2/TwoStepAuth", "secsignid=tom&password=pw", null).getResponseCode());
	}

	/**
	 * A step of the portfolio, protected by an OTP mailed to its external signer (access type 2),
	 * with the signer's secret; @return the secret link segment.
	 */
	static String addMailOtpSigner(long portfolioId, String secret) throws Exception {
		return addExternalSigner(portfolioId, secret, 2L);
	}

	/** A step of the portfolio with the access type (1: no protection) for its external signer with the secret; @return the secret link segment. */
	static String addExternalSigner(long portfolioId, String secret, long accessType) throws Exception {
		return addExternalSigner(portfolioId, secret, accessType, 1L);
	}

	/** As {@link #addExternalSigner(long, String, long)}, the step's signature approved as the approval type says (2: OTP by mail). */
	static String addExternalSigner(long portfolioId, String secret, long accessType, long sigApproval) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long action = new ActionDao(ctx, null).create(List.of(accessType), List.of(2L), List.of(sigApproval), con);
			WorkflPfStep step = new WorkflPfStep();
			step.setWorkflPortfolioId(portfolioId);
			step.setWorkflowIndex(0L);
			step.setWorkflowActionId(action);
			step.setActive(Boolean.TRUE);
			step.setFinished(Boolean.FALSE);
			new WorkflPfStepDao(ctx, null).insert(step, con);
			WflPfStepSigner signer = new WflPfStepSigner();
			signer.setWorkflPfStepId(step.getId());
			signer.setWorkflPortfolioId(portfolioId);
			signer.setEmailAddress("erin@example.org");
			signer.setExternalSignerName("Erin");
			signer.setExternalSecret(secret);
			signer.setSignerTypeId((long) SignerType.EXTERNAL_SIGNER.getTypeId());
			new StepSignerDao(ctx, null).insert(signer, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		return "V4_" + secret;
	}

	static final String PROCESS_PORTFOLIO = SignaturePortalJobTest.PORTAL + "SPPortfolio.processPortfolio";

	/**
	 * Asserts that the external signer's request was refused for the permission to process her
	 * step, which her authenticated session holds only where the licence allows its data process.
	 */
	static void assertRefusedByLicence(HttpURLConnection c) throws Exception {
		String answer = answer(c);
		assertEquals(403, c.getResponseCode(), answer);
		assertTrue(answer.contains("Permission '" + PROCESS_PORTFOLIO + "' is missing."), answer);
		assertFalse(RequestContext.getCurrent().getLicence().isDataProcessAllowed(PROCESS_PORTFOLIO, false, false));
	}

	/**
	 * An external signer opens her link, gets the access OTP by mail with the shipped text and
	 * authenticates with it: her link and, after the OTP, her signing step are refused by the
	 * licence, which does not allow the permission to process her step; the password check is
	 * behind the portal licence.
	 */
	@Test
	void externalSignerAuthenticatesByMailedOtp() throws Exception {
		LoginStepBaseTest.createUser("elke", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = SignaturePortalJobTest.storePortfolio("Lease", PortfolioState.PORTFOLIO_STARTED.getStateId(), "elke");
		String link = addMailOtpSigner(id, "otpsecret");
		ship(EMailPatternKind.SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_OTP);
		HttpURLConnection page = get("/rest/signatureportal/v1/ExternalSignature/ExternSecret/" + link, null);
		assertRefusedByLicence(page);
		String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(401, get("/rest/signatureportal/v1/SignatureCollection", cookie).getResponseCode());
		assertEquals(401, get("/rest/signatureportal/v1/SPWorkflowCollection", cookie).getResponseCode());

		String otpPath = "/rest/signatureportal/v1/OTP/WorkflowStepAccess";
		assertEquals(400, LoginStepBaseTest.post(otpPath, "Send=1&secret=V4_other", cookie).getResponseCode());
		CompletableFuture<String> mail = nextMail();
		HttpURLConnection send = LoginStepBaseTest.post(otpPath, "Send=1&secret=" + link, cookie);
		assertEquals(200, send.getResponseCode(), answer(send));
		String text = mail.get(10, TimeUnit.SECONDS);
		// the mail names the service and links its address
		String url = RequestContext.getCurrent().getServerSettings().getServerUrl();
		assertTrue(text.contains("Login: <a href=\"" + url + "\">" + url + "</a>")
				&& text.contains("Service: SecSign ID<br>") && !text.contains("ID_SERVER"), text);
		Matcher mailed = Pattern.compile("One-time password: (\\d+)").matcher(text);
		assertTrue(mailed.find());
		String otp = mailed.group(1);
		assertEquals(495, LoginStepBaseTest.post(otpPath, "Verify=1&secret=" + link + "&otp=x" + otp, cookie).getResponseCode());
		assertEquals(401, get("/rest/signatureportal/v1/SignatureCollection", cookie).getResponseCode());
		HttpURLConnection verify = LoginStepBaseTest.post(otpPath, "Verify=1&secret=" + link + "&otp=" + otp, cookie);
		assertEquals(200, verify.getResponseCode(), answer(verify));

		assertEquals(200, get("/rest/signatureportal/v1/SignatureCollection", cookie).getResponseCode());
		assertEquals(200, get("/rest/signatureportal/v1/SPWorkflowCollection", cookie).getResponseCode());
		assertRefusedByLicence(get("/rest/signatureportal/v1/ExternalSignature/ExternSecret/" + link, cookie));
		assertRefusedByLicence(get("/rest/signatureportal/v1/SignatureEditor", cookie));
		assertRefusedByLicence(get("/rest/signatureportal/v1/SignatureDownload", cookie));
		HttpURLConnection sign = LoginStepBaseTest.post("/rest/signatureportal/v1/SPPortfolio/" + id + "/Sign", "secret=" + link, cookie);
		assertEquals(404, sign.getResponseCode());
		assertTrue(answer(sign).contains("not found"));
		assertEquals(404, LoginStepBaseTest.post("/rest/signatureportal/v1/PasswordAuth", "WorkflowStepAccess=1&secret=" + link + "&password=pw", cookie).getResponseCode());
	}

	/** An external signer's access in a step-independent workflow: the access OTP mailed with its type (2: mail) verifies and authenticates the external signer. */
	@Test
	void externalSignerOfStepIndependentWorkflowVerifiesMailedOtp() throws Exception {
		LoginStepBaseTest.createUser("irmgard", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = SignaturePortalJobTest.storePortfolio("Rental", PortfolioState.PORTFOLIO_STARTED.getStateId(), "irmgard");
		String link = addMailOtpSigner(id, "indepsecret");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflPortfolio independent = new WorkflPortfolio();
			independent.setStepIndependent(Boolean.TRUE);
			WorkflPortfolio filter = new WorkflPortfolio();
			filter.setId(id);
			SignaturePortalJobTest.portfolios().update(independent, filter, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		ship(EMailPatternKind.SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_OTP);
		String cookie = get("/rest/signatureportal/v1/ExternalSignature/ExternSecret/" + link, null).getHeaderField("Set-Cookie").split(";")[0];
		String otpPath = "/rest/signatureportal/v1/OTP/WorkflowStepAccess";
		CompletableFuture<String> mail = nextMail();
		HttpURLConnection send = LoginStepBaseTest.post(otpPath, "Send=1&Type=2&secret=" + link, cookie);
		assertEquals(200, send.getResponseCode(), answer(send));
		Matcher mailed = Pattern.compile("One-time password: (\\d+)").matcher(mail.get(10, TimeUnit.SECONDS));
		assertTrue(mailed.find());
		HttpURLConnection verify = LoginStepBaseTest.post(otpPath, "Verify=1&Type=2&secret=" + link + "&otp=" + mailed.group(1), cookie);
		assertEquals(200, verify.getResponseCode(), answer(verify));
		assertEquals(200, get("/rest/signatureportal/v1/SignatureCollection", cookie).getResponseCode());
	}

	/**
	 * An external signer asks for her access OTP by SMS (access type 3); the org has no SMS
	 * account, so the SMS is refused, and the SMS history keeps it with her number, the portfolio,
	 * the step and the error.
	 */
	@Test
	void smsOtpIsKeptInTheSmsHistory() throws Exception {
		LoginStepBaseTest.createUser("sven", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = SignaturePortalJobTest.storePortfolio("Loan", PortfolioState.PORTFOLIO_STARTED.getStateId(), "sven");
		String link = addExternalSigner(id, "smssecret", 3L);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		WflPfStepSigner signer;
		try {
			signer = new StepSignerDao(ctx, null).findBySecret("smssecret", con);
			WflPfStepSigner phone = new WflPfStepSigner();
			phone.setMobilePhoneNr("+491701234567");
			new StepSignerDao(ctx, null).updateById(phone, signer.getId(), con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = get("/rest/signatureportal/v1/ExternalSignature/ExternSecret/" + link, null).getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection send = LoginStepBaseTest.post("/rest/signatureportal/v1/OTP/WorkflowStepAccess", "Send=1&secret=" + link, cookie);
		assertEquals(500, send.getResponseCode(), answer(send));

		con = ctx.openConnection();
		try {
			SmsHistory filter = new SmsHistory();
			filter.setSourceId(id);
			List<SmsHistory> sms = new SmsHistoryRepository(ctx, null).findByExample(filter, con);
			assertEquals(1, sms.size());
			assertEquals("+491701234567", sms.get(0).getMobilePhoneNr());
			assertEquals(signer.getWorkflPfStepId(), sms.get(0).getTargetId());
			assertTrue(sms.get(0).getStatus().contains("No SMS provider is configured"), sms.get(0).getStatus());
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** Grants the session of the cookie the permission to process a step, as the licence would. */
	static void grantProcessPortfolio(String cookie) {
		String key = cookie.substring(cookie.indexOf('=') + 1);
		RequestContext.getCurrent().getSessionStore().getSession(key, LoginStepBaseTest.org.getId()).setPermissions(Set.of(PROCESS_PORTFOLIO));
	}

	/**
	 * The signer's session holds the permission to process her step from her link on, where
	 * the licence allows it (here the licence refuses it); with the permission granted, her
	 * signature page answers and its own checks send her to her OTP.
	 */
	@Test
	void externalSignerWithThePermissionIsAskedForHerOtp() throws Exception {
		LoginStepBaseTest.createUser("oda", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String link = addMailOtpSigner(SignaturePortalJobTest.storePortfolio("Loan", PortfolioState.PORTFOLIO_STARTED.getStateId(), "oda"), "asksecret");
		String base = "/rest/signatureportal/v1/ExternalSignature/";
		HttpURLConnection page = get(base + "ExternSecret/" + link, null);
		assertRefusedByLicence(page);
		String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
		grantProcessPortfolio(cookie);
		String again = answer(get(base + "ExternSecret/" + link, cookie));
		assertTrue(again.contains("\"sendredirect\":\"" + base + link + "\""), again);
		HttpURLConnection signer = get(base + link, cookie);
		String steps = answer(signer);
		assertEquals(200, signer.getResponseCode(), steps);
		assertTrue(steps.contains("\"OtpForAccessRequired\":true"), steps);
		assertTrue(answer(get(base + "Sign/ExternSecret/" + link, cookie)).contains("\"sendredirect\":\"" + base + "OtpAccess/ExternSecret/" + link + "\""));
		HttpURLConnection download = get("/rest/signatureportal/v1/SignatureDownload/ExternSecret/" + link, cookie);
		assertTrue(answer(download).contains("\"OtpForAccessRequired\":true"));
	}

	/** The signer of a step without access protection is authenticated by her link and reaches her signing step, which the licence refuses. */
	@Test
	void externalSignerOfUnprotectedStepNeedsNoOtp() throws Exception {
		LoginStepBaseTest.createUser("una", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String link = addExternalSigner(SignaturePortalJobTest.storePortfolio("Open offer", PortfolioState.PORTFOLIO_STARTED.getStateId(), "una"), "opensecret", 1L);
		HttpURLConnection page = get("/rest/signatureportal/v1/ExternalSignature/ExternSecret/" + link, null);
		assertRefusedByLicence(page);
		String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(200, get("/rest/signatureportal/v1/SignatureCollection", cookie).getResponseCode());
		assertRefusedByLicence(get("/rest/signatureportal/v1/SignatureEditor", cookie));
	}

	/**
	 * An external signer's signature collection page carries her session's secret and the
	 * collection's ids; its OTP form, sent as it stands, mails her the OTP that approves her
	 * signature.
	 */
	@Test
	void collectionPageFormSendsTheSignersApprovalOtp() throws Exception {
		LoginStepBaseTest.createUser("cleo", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = SignaturePortalJobTest.storePortfolio("Collected", PortfolioState.PORTFOLIO_STARTED.getStateId(), "cleo");
		String link = addExternalSigner(id, "collsecret", 1L, 2L);
		ship(EMailPatternKind.SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_OTP);
		String cookie = get("/rest/signatureportal/v1/ExternalSignature/ExternSecret/" + link, null).getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection page = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SignatureCollection/Contracts?pid=" + id + "&sid=7", "text/html", cookie);
		String html = answer(page);
		assertEquals(200, page.getResponseCode(), html);
		assertTrue(html.contains("data-collectionid=\"Contracts\" data-collectionportfolioid=\"" + id + "\" data-collectionstepid=\"7\""), html);
		Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">\\s*<input type=\"hidden\" name=\"secret\" value=\"([^\"]*)\">").matcher(html);
		assertTrue(form.find(), html);
		assertEquals(link, form.group(2));
		CompletableFuture<String> mail = nextMail();
		HttpURLConnection send = LoginStepBaseTest.post(form.group(1), "secret=" + form.group(2) + "&Send=1", cookie);
		assertEquals(200, send.getResponseCode(), answer(send));
		assertTrue(Pattern.compile("One-time password: \\d+").matcher(mail.get(10, TimeUnit.SECONDS)).find());
	}

	/**
	 * A visitor without session opening an active permalink gets a permalink session, with
	 * which her signature page answers with the fields of the permalink's form (each stored item
	 * with its field name), also as HTML, her secret in its path; she goes on to its OTP steps, her
	 * code's mail naming her; her form data maps to her contact.
	 */
	@Test
	void visitorWithoutSessionOpensPermalink() throws Exception {
		LoginStepBaseTest.createUser("pia", "pw", "Permalink owners");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		long confId;
		try {
			permalinksOn(con);
			PermalinkConf permalink = new PermalinkConf();
			permalink.setOrgId(LoginStepBaseTest.org.getId());
			permalink.setValue("offer");
			SignaturePortalJobTest.dao(PermalinkConf::new).insert(permalink, con);
			confId = permalink.getId();
			for (String field : new String[] { "email", "firstname" }) {
				PermalinkConfItem item = new PermalinkConfItem();
				item.setWorkflowTemplateId(confId);
				item.setFieldName(field);
				item.setMandatory(Boolean.TRUE);
				SignaturePortalJobTest.dao(PermalinkConfItem::new).insert(item, con);
			}
			WorkflowTemplate template = new WorkflowTemplate();
			template.setOrgId(LoginStepBaseTest.org.getId());
			template.setPermalinkConfId(confId);
			SignaturePortalJobTest.dao(WorkflowTemplate::new).insert(template, con);
			SignaturePortalJobTest.dao(WorkflowStep::new).insert(AbstractDao.populate(Map.of("workflowTemplateId", template.getId()), new WorkflowStep()), con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		HttpURLConnection open = get("/rest/signatureportal/v1/SPPermalink/offer", null);
		assertEquals(303, open.getResponseCode(), answer(open));
		String cookie = open.getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection page = get(open.getHeaderField("Location"), cookie);
		String fields = answer(page);
		assertEquals(200, page.getResponseCode(), fields);
		assertTrue(fields.contains("\"permalink\":\"offer\"") && fields.contains("\\\"fieldname\\\":\\\"email\\\"")
				&& fields.contains("\\\"fieldname\\\":\\\"firstname\\\""), fields);
		// each visitor's secret stands in the path of her page, which opens as HTML
		for (int i = 0; i < 10; i++) {
			HttpURLConnection next = get("/rest/signatureportal/v1/SPPermalink/offer", null);
			String location = next.getHeaderField("Location");
			HttpURLConnection html = LoginStepBaseTest.get(LoginStepBaseTest.idPort, location, "text/html", next.getHeaderField("Set-Cookie").split(";")[0]);
			assertEquals(200, html.getResponseCode(), location + " " + answer(html));
		}
		String verified = answer(LoginStepBaseTest.post("/rest/signatureportal/v1/SPPermalink/offer", "VerifyOtp=1&emailaddress=vera@example.org&otp=1", cookie));
		assertTrue(verified.contains("\"valid\":false"), verified);
		// her code's mail names her by her address
		ship(EMailPatternKind.OTP_EMAIL);
		CompletableFuture<String> mail = nextMail();
		assertEquals(200, LoginStepBaseTest.post("/rest/signatureportal/v1/SPPermalink/offer", "CreateOtp=1&emailaddress=vera@example.org", cookie).getResponseCode());
		String text = mail.get(10, TimeUnit.SECONDS);
		String address = "<a href=\"mailto:vera@example.org\">vera@example.org</a>";
		assertTrue(text.contains("SecSign ID: " + address) && text.contains("User name: " + address), text);

		con = ctx.openConnection();
		try {
			SignaturePortalJobTest.enterRequest(ctx, con, "pia");
			ContactRecord contact = ServiceLocator.getInstance().getPermalinkService()
					.mapPermalinkFormData(Map.of("email", "vera@example.org", "firstname", "Vera"), true, confId);
			assertEquals("vera@example.org", contact.getEmail());
			assertEquals("Vera", contact.getFirstName());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** Permalinks (the flag getAllowDelegates reads) and external signers are on in the org's workflow settings. */
	static void permalinksOn(Connection con) throws Exception {
		WorkflowConf on = new WorkflowConf();
		on.setAllowDelegates(Boolean.TRUE);
		on.setAllowExternalUser(Boolean.TRUE);
		WorkflowConf org = new WorkflowConf();
		org.setOrgId(LoginStepBaseTest.org.getId());
		if (SignaturePortalJobTest.dao(WorkflowConf::new).update(on, org, con) == 0) {
			SignaturePortalJobTest.dao(WorkflowConf::new).insert(AbstractDao.copyFields(on, Defaults.withOptionsOff(org), true), con);
		}
	}

	/**
	 * The org's permalink of the value, with the form items email*, firstName*, lastName, to a
	 * template "Lease" of the owner: step 1 the workflow starter's placeholder, step 2 the user; one
	 * document both steps see. The org mails the shipped OTP text.
	 */
	static void storeLease(String permalink, String owner, String signer) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			permalinksOn(con);
			for (EMailPattern shipped : DefaultEMailProvider.getEMailPatterns(EMailPatternKind.OTP_EMAIL, EmailAddressUtil.getLanguageId("en"), null,
					LoginStepBaseTest.org.getId(), con)) {
				shipped.setActive(true);
				new EMailPatternDao(ctx, null).insert(shipped, con);
			}
			PermalinkConf conf = new PermalinkConf();
			conf.setOrgId(LoginStepBaseTest.org.getId());
			conf.setValue(permalink);
			SignaturePortalJobTest.dao(PermalinkConf::new).insert(conf, con);
			for (String field : new String[] { "email*", "firstName*", "lastName" }) {
				PermalinkConfItem item = new PermalinkConfItem();
				item.setWorkflowTemplateId(conf.getId());
				item.setFieldName(field.replace("*", ""));
				item.setMandatory(field.endsWith("*"));
				SignaturePortalJobTest.dao(PermalinkConfItem::new).insert(item, con);
			}
			WorkflowTemplate template = new WorkflowTemplate();
			template.setOrgId(LoginStepBaseTest.org.getId());
			template.setName("Lease");
			template.setPermalinkConfId(conf.getId());
			AbstractDao.populate(Map.of("ownerId", secSignId(owner).getUserIdId()), template);
			SignaturePortalJobTest.dao(WorkflowTemplate::new).insert(template, con);
			WorkflDocTmplt document = new WorkflDocTmplt();
			document.setWorkflowTemplateId(template.getId());
			document.setFilePath("lease.pdf");
			document.setContent(PdfDocumentTest.smallPdf("BT (Lease) Tj ET"));
			new TemplateDao(ctx, null).insert(document, con);
			for (int i = 0; i < 2; i++) {
				WorkflowStep step = new WorkflowStep();
				step.setWorkflowTemplateId(template.getId());
				step.setWorkflowActionId(new ActionDao(ctx, null).insert(2L, 1L, con));
				new WorkflowStepDao(ctx, null).insert(step, con);
				WorkflStepSigner stepSigner = new WorkflStepSigner();
				stepSigner.setWorkflowStepId(step.getId());
				stepSigner.setSignerTypeId(i == 0 ? 5L : 1L);
				stepSigner.setSecSignIdName(i == 0 ? null : signer);
				new WorkflStepSignerDao(ctx, null).insert(stepSigner, con);
				WorkflDocAccess access = new WorkflDocAccess();
				access.setWorkflowStepId(step.getId());
				access.setWorkflDocTmpltId(document.getId());
				access.setWorkflowDocAccess(Boolean.TRUE);
				access.setWorkflowDocSign(Boolean.TRUE);
				new DocRestrictionDao(ctx, null).insert(access, con);
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** A permalink visitor's session cookie and page: she opens the permalink. */
	static String[] openPermalink(String permalink) throws Exception {
		HttpURLConnection open = get("/rest/signatureportal/v1/SPPermalink/" + permalink, null);
		assertEquals(303, open.getResponseCode(), answer(open));
		return new String[] { open.getHeaderField("Set-Cookie").split(";")[0], open.getHeaderField("Location") };
	}

	/** The code mailed to the address at the visitor's CreateOtp. */
	static String mailedCode(String permalink, String cookie, String email) throws Exception {
		CompletableFuture<String> mail = nextMail();
		HttpURLConnection create = LoginStepBaseTest.post("/rest/signatureportal/v1/SPPermalink/" + permalink, "CreateOtp=1&emailaddress=" + email, cookie);
		assertEquals(200, create.getResponseCode(), answer(create));
		Matcher code = Pattern.compile("\\b\\d{6}\\b").matcher(mail.get(10, TimeUnit.SECONDS));
		assertTrue(code.find());
		return code.group();
	}

	/** The visitor's answer to the action (StartWorkflow, CreateExternalUser) with her form. */
	static String permalinkAction(String permalink, String cookie, String action, String email, String code, String names, int status) throws Exception {
		HttpURLConnection c = get("/rest/signatureportal/v1/SPPermalink/" + permalink, cookie);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		String body = "{\"" + action + "\":true,\"permalinkform\":{\"email\":\"" + email + "\",\"code\":\"" + code + "\"," + names + "}}";
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		String answer = answer(c);
		assertEquals(status, c.getResponseCode(), answer);
		return answer;
	}

	/**
	 * A permalink's visitor without account verifies her mailed code, which holds for her
	 * StartWorkflow: it answers the data of a portfolio of the template, created by the template's
	 * owner and started at its first step, with the template's steps in order, each with its own
	 * action, her starter placeholder an external signer with her e-mail address, her names and her
	 * session's secret without its prefix, the user of step 2, the document both steps see, and
	 * history entry 50, written by her, by which the protocol names her, by the user made for her
	 * address with her names, as creator and starter; she is one external user, with her address. CreateExternalUser with the same code loads her signer, once: her
	 * step meets the licence's refusal of processing it.
	 */
	@Test
	void permalinkVisitorStartsTheTemplate() throws Exception {
		LoginStepBaseTest.createUser("lena", "pw", "Lessors");
		LoginStepBaseTest.createUser("bert", "pw", "Lessors");
		storeLease("lease", "lena", "bert");
		String[] visitor = openPermalink("lease");
		String code = mailedCode("lease", visitor[0], "vera@example.org");
		String verified = answer(LoginStepBaseTest.post("/rest/signatureportal/v1/SPPermalink/lease", "VerifyOtp=1&emailaddress=vera@example.org&otp=" + code, visitor[0]));
		assertTrue(verified.contains("\"valid\":true"), verified);
		String started = permalinkAction("lease", visitor[0], "StartWorkflow", "vera@example.org", code, "\"firstName\":\"Vera\",\"lastName\":\"Voss\"", 200);
		assertFalse(started.contains("\"errormsg\""), started);

		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflPortfolio filter = new WorkflPortfolio();
			filter.setCreatedBy(secSignId("lena").getUserIdId());
			WorkflPortfolio portfolio = SignaturePortalJobTest.portfolios().findByExample(filter, con).get(0);
			assertTrue(started.contains("\"" + portfolio.getId() + "\":{\"id\":" + portfolio.getId()) && started.contains("\"workflowtemplateid\":" + portfolio.getWorkflowTemplateId()), started);
			assertEquals(PortfolioState.PORTFOLIO_STARTED.getStateId(), portfolio.getWorkflPfStatusId());
			List<WorkflPfStep> steps = new WorkflPfStepDao(ctx, null).findByPortfolioId(portfolio.getId(), con);
			steps.sort(Comparator.comparing(WorkflPfStep::getWorkflowIndex));
			assertEquals(2, steps.size());
			assertEquals(steps.get(0).getId(), portfolio.getWorkflPfStepId());
			WorkflowStep templateStep = new WorkflowStepDao(ctx, null).getFirstStep(portfolio.getWorkflowTemplateId(), con);
			ActionTypeDao actions = new ActionTypeDao(ctx, null);
			assertFalse(steps.get(0).getWorkflowActionId().equals(templateStep.getWorkflowActionId())
					|| steps.get(0).getWorkflowActionId().equals(steps.get(1).getWorkflowActionId()), "each step has its own action");
			assertEquals(actions.getActionTypeId(templateStep.getWorkflowActionId(), con), actions.getActionTypeId(steps.get(0).getWorkflowActionId(), con));
			WflPfStepSigner her = new StepSignerDao(ctx, null).findByPortfolioAndStep(portfolio.getId(), steps.get(0).getId(), con).get(0);
			assertEquals(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeId()), her.getSignerTypeId());
			assertEquals("vera@example.org vera@example.org Vera Voss", her.getEmailAddress() + " " + her.getAuthEmailAddress() + " " + her.getFirstName() + " " + her.getLastName());
			assertEquals(visitor[1].substring(visitor[1].lastIndexOf("/V5_") + 4), her.getExternalSecret());
			assertEquals("bert", new StepSignerDao(ctx, null).findByPortfolioAndStep(portfolio.getId(), steps.get(1).getId(), con).get(0).getSecSignIdName());
			List<WorkflDocument> documents = new DocumentDao(ctx, null).findByPortfolio(portfolio.getId(), false, con);
			assertEquals("lease.pdf", documents.get(0).getFileName());
			for (WorkflPfStep step : steps) {
				assertEquals(List.of(documents.get(0).getId()), ArchiveDownloader.filterVisibleDocumentIds(portfolio, step.getId(),
						List.of(documents.get(0).getId()), false, false, null, ctx, con));
			}
			WorkflowHistory history = new WorkflowHistory();
			history.setWorkflPortfolioId(portfolio.getId());
			assertTrue(SignaturePortalJobTest.dao(WorkflowHistory::new).findByExample(history, con).stream()
					.anyMatch(entry -> Long.valueOf(50).equals(entry.getStatusId()) && "vera@example.org".equals(AbstractDao.toMap(entry).get("loginname"))));
			// the protocol names her as its creator and starter
			SignaturePortalJobTest.enterRequest(ctx, con, "bert");
			String protocol = PortfolioScheduleTest.pageText(WorkflowProtocolBuilder.createCompleteProtocol(portfolio, false, false, ctx, con).getContent());
			assertTrue(protocol.matches("(?s).*\nPortfolio ID\n.*\nCreated by\nVera Voss / \\d+\n.*\nStarted by\nVera Voss / \\d+\n.*"), protocol);
			// she is one external user of the org, with her address
			ExternalUser external = new ExternalUser();
			external.setOrgId(LoginStepBaseTest.org.getId());
			external.setUserName("vera@example.org");
			List<ExternalUser> externals = new ExternalUserCounter(ctx, null).findByExample(external, con);
			assertEquals(1, externals.size());
			assertEquals("vera@example.org", externals.get(0).getEmailAddress());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
		permalinkAction("lease", visitor[0], "CreateExternalUser", "vera@example.org", code, "\"firstName\":\"Vera\"", 200);
		assertRefusedByLicence(get(visitor[1], visitor[0]));
		// her session holds her signer: a further CreateExternalUser loads none
		permalinkAction("lease", visitor[0], "CreateExternalUser", "vera@example.org", code, "\"firstName\":\"Vera\"", 200);
	}

	/**
	 * A permalink's visitors. CreateExternalUser before StartWorkflow, and a start with a
	 * former code, which a newly mailed one replaced, store nothing; each visitor gets her own
	 * portfolio, signing step 1 with her session's secret; a visitor whose address is that of an
	 * account in the org signs it as that account, not as the template's owner.
	 */
	@Test
	void permalinkVisitorsGetTheirOwnPortfolios() throws Exception {
		LoginStepBaseTest.createUser("otto", "pw", "Landlords");
		LoginStepBaseTest.createUser("karl", "pw", "Tenants");
		storeLease("flat", "otto", "otto");
		String names = "\"firstName\":\"Ina\"";
		String[] ina = openPermalink("flat");
		String former = mailedCode("flat", ina[0], "ina@example.org");
		permalinkAction("flat", ina[0], "CreateExternalUser", "ina@example.org", former, names, 200);
		String code = mailedCode("flat", ina[0], "ina@example.org");
		assertTrue(permalinkAction("flat", ina[0], "StartWorkflow", "ina@example.org", former, names, 200).contains("The Mail OTP code is not valid or expired"));
		WorkflPortfolio filter = new WorkflPortfolio();
		filter.setCreatedBy(secSignId("otto").getUserIdId());
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			assertEquals(0, SignaturePortalJobTest.portfolios().count(filter, con));
		} finally {
			ctx.closeConnection(con);
		}
		permalinkAction("flat", ina[0], "StartWorkflow", "ina@example.org", code, names, 200);
		String[] jo = openPermalink("flat");
		permalinkAction("flat", jo[0], "StartWorkflow", "jo@example.org", mailedCode("flat", jo[0], "jo@example.org"), names, 200);
		String[] karl = openPermalink("flat");
		permalinkAction("flat", karl[0], "StartWorkflow", "karl@example.org", mailedCode("flat", karl[0], "karl@example.org"), names, 200);

		con = ctx.openConnection();
		try {
			List<String> firstSigners = new ArrayList<>();
			for (WorkflPortfolio portfolio : SignaturePortalJobTest.portfolios().findByExample(filter, con)) {
				WflPfStepSigner signer = new StepSignerDao(ctx, null).findByPortfolioAndStep(portfolio.getId(), portfolio.getWorkflPfStepId(), con).get(0);
				firstSigners.add(signer.getEmailAddress() + " " + signer.getSecSignIdName() + " " + signer.getExternalSecret());
			}
			Collections.sort(firstSigners);
			assertEquals(List.of("ina@example.org null " + ina[1].substring(ina[1].lastIndexOf("/V5_") + 4),
					"jo@example.org null " + jo[1].substring(jo[1].lastIndexOf("/V5_") + 4), "karl@example.org karl null"), firstSigners);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/**
	 * A group grants its role, as its endpoints, only with its licence: without it, a logged-in
	 * member of the permalink starters and the template users starting a permalink's template is
	 * refused the template, and no portfolio is made.
	 */
	@Test
	void permalinkStarterWithoutLicenceIsRefusedTheStart() throws Exception {
		LoginStepBaseTest.createUser("olga", "pw", "Lessors");
		LoginStepBaseTest.createUser("pete", "pw", DefaultUserGroupName.SIGNATURE_GROUP_PERMALINK_STARTER.getGroupName());
		storeLease("shop", "olga", "olga");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// he is a template user as well
			UserGroup templateUsers = new UserGroup();
			templateUsers.setName(DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_USER.getGroupName());
			templateUsers.setOrgId(LoginStepBaseTest.org.getId());
			new UserGroupDao(ctx, null).insert(templateUsers, con);
			UserRole member = new UserRole();
			member.setUserIdId(secSignId("pete").getUserIdId());
			member.setUserGroupId(templateUsers.getId());
			new UserGroupMemberDao(ctx, null).insert(member, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String refused = permalinkAction("shop", LoginStepBaseTest.login("pete", "pw"), "StartWorkflow", "pete@example.org", "", "\"firstName\":\"Pete\"", 403);
		assertTrue(refused.contains("has not the data permissions to access the template"), refused);
		WorkflPortfolio filter = new WorkflPortfolio();
		filter.setCreatedBy(secSignId("pete").getUserIdId());
		con = ctx.openConnection();
		try {
			assertEquals(0, SignaturePortalJobTest.portfolios().count(filter, con));
		} finally {
			ctx.closeConnection(con);
		}
	}

	/**
	 * The contingent schedule reminds the user of a demo month ending within the week with the
	 * shipped text, which names her and the service.
	 */
	@Test
	void demoReminderNamesUserAndService() throws Exception {
		LoginStepBaseTest.createUser("dora", "pw", "Users");
		ship(EMailPatternKind.USER_CONTINGENT_DEMO_EXPIRES_SOON);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long orgId = LoginStepBaseTest.org.getId();
			DataJobTest.storeDemoTemplate(ctx, con);
			UserContingentManager manager = DataJobTest.resolve(UserContingentManager.class, con);
			UsrCntngntPckg demo = manager.startDemo(secSignId("dora"), orgId);
			UsrCntngntPckg ending = new UsrCntngntPckg();
			ending.setNotValidAfter(new Date(System.currentTimeMillis() + 2 * 24 * 3600 * 1000L));
			ending.setDemoReminderSent(false);
			UsrCntngntPckg filter = new UsrCntngntPckg();
			filter.setId(demo.getId());
			new UserContingentPackageDao(ctx, null).update(ending, filter, con);
			CompletableFuture<String> mail = nextMail();
			manager.deactivateUserContingentPackages(orgId);
			String text = mail.get(10, TimeUnit.SECONDS);
			assertTrue(text.contains("User name: dora<br>") && text.contains("Service: SecSign ID<br>"), text);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/** The manager of a contingent invites by e-mail from its page; the mail links the page with the contingent's code. */
	@Test
	void managerInvitesByMail() throws Exception {
		LoginStepBaseTest.createUser("ivan", "pw", "Users");
		ship(EMailPatternKind.INVITATION_TO_SIGNATURE_CONTINGENT);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			UserContingent contingent = new UserContingent();
			contingent.setOrgId(LoginStepBaseTest.org.getId());
			contingent.setAdmin(secSignId("ivan").getUserIdId());
			contingent.setInvitecode("inv-ivan");
			contingent.setConfirmRequired(Boolean.FALSE);
			new UserContingentBl(ctx, null).insert(contingent, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		CompletableFuture<String> mail = nextMail();
		HttpURLConnection invite = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/v2/UserContingent?emailaddresstoinvite=guest%40example.org", "text/html",
				LoginStepBaseTest.login("ivan", "pw"));
		assertEquals(200, invite.getResponseCode(), answer(invite));
		String text = mail.get(10, TimeUnit.SECONDS);
		assertTrue(text.contains("/rest/v2/UserContingent?invitecode=inv-ivan"), text);
	}

	/**
	 * FIDO conformance test, past its licensed permission, granted in the test JVM: the device list
	 * shows the credentials registered for the conformance test, not the users' own.
	 */
	@Test
	void conformanceDeviceListShowsTheTestCredentials() throws Exception {
		LoginStepBaseTest.createUser("fion", "pw", "Conformance testers");
		setUp("fion", LoginMethod.FIDO);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			FidoCredential credential = new FidoCredential();
			credential.setSecSignIdId(secSignId("fion").getId());
			credential.setRpId("127.0.0.1");
			credential.setCredentialId("Y29uZm9ybWFuY2U=");
			credential.setNickname("Test authenticator");
			credential.setConformanceTest(Boolean.TRUE);
			new FidoCredentialDao(ctx, null).insert(credential, con);
			ctx.commit(con);
			FidoConformanceTestService devices = LoginStepBaseTest.browserRequest(FidoConformanceTestService::new, "/rest/v2/FIDOConformanceTest/DeviceList",
					"{}", secSignId("fion"), "welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest");
			devices.doGet(ctx, con);
			String html = devices.render().toString();
			assertEquals(1, html.split("<tr><td>", -1).length - 1, html);
			assertTrue(html.contains("<tr><td>" + credential.getId() + "</td><td>Test authenticator</td>"), html);
		} finally {
			ctx.closeConnection(con);
		}
	}
}
