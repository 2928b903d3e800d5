package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.EMailPattern;

/** J6: further login flows. */
class LoginFlowsTest {

	@TempDir
	static Path dir;
	static ServerSocket smtp;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("derby.locks.waitTimeout", "5");
		System.setProperty("derby.locks.deadlockTrace", "true");
		System.setProperty("derby.locks.monitor", "true");
		System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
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
	static void dump() throws Exception {
		Path log = dir.resolve("derby.log");
		if (Files.exists(log)) {
			System.out.println("DERBYLOG\n" + Files.readString(log));
		}
	}

	static void pattern(EMailPatternKind kind, String message) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			EMailPattern pattern = new EMailPattern();
			pattern.setType(String.valueOf(kind.getId()));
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

	static CompletableFuture<String> mail() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return EmailDeliveryTest.receive(smtp);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static String body(HttpURLConnection c) throws Exception {
		int code = c.getResponseCode();
		var in = code < 400 ? c.getInputStream() : c.getErrorStream();
		return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	static HttpURLConnection send(String method, String path, String form, String cookie) throws Exception {
		HttpURLConnection c = LoginStepBaseTest.get(LoginStepBaseTest.idPort, path, "application/json", cookie);
		c.setRequestMethod(method);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	static HttpURLConnection get(String path, String cookie) throws Exception {
		return LoginStepBaseTest.get(LoginStepBaseTest.idPort, path, "application/json", cookie);
	}

	static String startLogin(String name) throws Exception {
		HttpURLConnection start = LoginStepBaseTest.post("/rest/login/v1/Start", "username=" + name, null);
		String cookie = start.getHeaderField("Set-Cookie").split(";")[0];
		System.out.println("START " + name + " " + body(start));
		return cookie;
	}

	@Test
	void explore() throws Exception {
		LoginStepBaseTest.createUser("tom", "pw", "Totp users", LoginMethod.TOTP_WITH_PW);
		String c = startLogin("tom");
		System.out.println("TOTP mailotp " + body(get("/rest/login/v1/MailOTP", c)));

		System.out.println("TWOSTEPAUTH post " + body(LoginStepBaseTest.post("/rest/v2/TwoStepAuth", "secsignid=tom&password=pw", null)));

		LoginStepBaseTest.createUser("rey", "pw", "Reset users", LoginMethod.PASSWORD);
		pattern(EMailPatternKind.PASSWORD_FORGOTTEN, "Your code: OTP_URLENCODED");
		pattern(EMailPatternKind.LOCK_SECSIGNID, "Lock: LOCK_TICKET_LINK");
		c = startLogin("rey");
		CompletableFuture<String> m = mail();
		System.out.println("RESET post " + body(LoginStepBaseTest.post("/rest/login/v1/PasswordReset", "email=rey@example.org", c)));
		String text = m.get(10, TimeUnit.SECONDS);
		System.out.println("RESET mail " + text);
		System.out.println("RESET wrong " + body(get("/rest/login/v1/PasswordReset?resetRequest&user=rey&otp=000000", c)));

		String cookie = LoginStepBaseTest.login("rey", "pw");
		System.out.println("TOS post " + body(LoginStepBaseTest.post("/rest/login/v1/TosConfirmation/confirmtos", "", cookie)));

		m = mail();
		System.out.println("LOCK put " + body(send("PUT", "/rest/login/v1/Ticket/Lock", "SecSignId=rey", null)));
		System.out.println("LOCK mail " + m.get(10, TimeUnit.SECONDS));
		System.out.println("LOCK get " + body(get("/rest/login/v1/Ticket/Lock?SecSignId=rey&V=wrong", null)));
		System.out.println("CONFIRM get " + body(get("/rest/login/v1/Ticket/EmailConfirmation?V=wrong", null)));
	}
}
