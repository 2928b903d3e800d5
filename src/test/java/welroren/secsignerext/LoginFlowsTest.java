package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.EMailPattern;
import welroren.bo.OrgConfig;
import welroren.mobile.bo.SecSignID;

/** J6: the further login flows, over HTTP to the SecSign ID server, which mails through a local SMTP catcher. */
class LoginFlowsTest {

	@TempDir
	static Path dir;
	static ServerSocket smtp;

	@BeforeAll
	static void start() throws Exception {
		smtp = new ServerSocket(0);
		Properties props = new Properties();
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			LoginStepBaseTest.port = a.getLocalPort();
			LoginStepBaseTest.idPort = b.getLocalPort();
		}
		props.setProperty("port", "" + LoginStepBaseTest.port);
		props.setProperty("secSignIdServerPort", "" + LoginStepBaseTest.idPort);
		props.setProperty("bindAddress", "127.0.0.1");
		props.setProperty("dataFolder", dir.resolve("data").toString());
		props.setProperty("main.jdbcPassword", "secret");
		props.setProperty("mailServer", "127.0.0.1:" + smtp.getLocalPort());
		props.setProperty("mailSender", "server@example.org");
		try (var out = Files.newOutputStream(dir.resolve("server.properties"))) {
			props.store(out, null);
		}
		ServerMain.start(dir.resolve("server.properties"));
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
			new EMailPatternDao(ctx, null).insert(pattern, con);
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

	/** A TOTP (likewise FIDO, app) user with no factor set up goes to enrollment, which first needs the identity confirmed by mail OTP. */
	@Test
	void totpUserWithoutFactorIsSentToEnrollment() throws Exception {
		LoginStepBaseTest.createUser("tom", "pw", "TOTP users", LoginMethod.TOTP_WITH_PW);
		String start = answer(LoginStepBaseTest.post("/rest/login/v1/Start", "username=tom", null));
		assertTrue(start.contains("\"enrollment\":true") && start.contains("rest/login/v1/MailOTP"), start);
		// no mail OTP login allowed to confirm the identity: refused
		assertTrue(start.contains("errormsg"), start);
	}

	/** Forgotten password: the OTP mailed to the stored address, once right, starts the password onboarding. */
	@Test
	void passwordResetOtpStartsPasswordOnboarding() throws Exception {
		LoginStepBaseTest.createUser("rey", "pw", "Reset users");
		pattern(EMailPatternKind.PASSWORD_FORGOTTEN, "OTP_URLENCODED");
		String cookie = startLogin("rey");
		CompletableFuture<String> mail = nextMail();
		HttpURLConnection reset = LoginStepBaseTest.post("/rest/login/v1/PasswordReset", "email=rey@example.org", cookie);
		assertEquals(200, reset.getResponseCode(), answer(reset));
		String otp = mail.get(10, TimeUnit.SECONDS).trim();
		HttpURLConnection wrong = get("/rest/login/v1/PasswordReset?resetRequest&user=rey&otp=x" + otp, cookie);
		assertEquals(500, wrong.getResponseCode());
		String answer = answer(get("/rest/login/v1/PasswordReset?resetRequest&user=rey&otp=" + otp, cookie));
		assertTrue(answer.contains("rest/onboarding/v1/Password"), answer);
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
		HttpURLConnection check = get(link.substring(link.indexOf("/rest/")), null);
		assertEquals(200, check.getResponseCode(), answer(check));
		String answer = answer(put("/rest/login/v1/Ticket/Lock", "SecSignId=lou&V=" + ticket));
		assertTrue(answer.contains("\"locked\":true"), answer);
		// a locked SecSign ID cannot log in
		String start = answer(LoginStepBaseTest.post("/rest/login/v1/Start", "username=lou", null));
		assertTrue(start.contains("errormsg") && !start.contains("sendredirect"), start);
	}

	/** J15: the address confirmation, mailed with the shipped default pattern, carries a link that confirms the address once. */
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
			OrgConfig config = new OrgConfig();
			config.setOrgId(orgId);
			config.setBaseUrl("http://127.0.0.1:" + LoginStepBaseTest.idPort);
			DaoFactory.getDao(UrlUtils.class).insert(config, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = LoginStepBaseTest.login("ella", "pw");
		CompletableFuture<String> mail = nextMail();
		HttpURLConnection send = LoginStepBaseTest.post("/rest/v1/SecSignId/ella", "update=sendconfirmmail", cookie);
		assertEquals(200, send.getResponseCode(), answer(send));
		String text = mail.get(10, TimeUnit.SECONDS);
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
}
