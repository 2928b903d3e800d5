package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5: a resource that needs a session, reached over HTTP without one. */
class LoginStepBaseTest {

	@TempDir
	static Path dir;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			Properties props = new Properties();
			props.setProperty("port", "" + port);
			props.setProperty("secSignIdServerPort", "" + b.getLocalPort());
			props.setProperty("bindAddress", "127.0.0.1");
			props.setProperty("dataFolder", dir.resolve("data").toString());
			props.setProperty("main.jdbcPassword", "secret");
			try (var out = Files.newOutputStream(dir.resolve("server.properties"))) {
				props.store(out, null);
			}
		}
		ServerMain.start(dir.resolve("server.properties"));
	}

	static HttpURLConnection get(String path, String accept, String cookie) throws IOException {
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
	}

	@Test
	void unknownSessionCookieCountsAsNoSession() throws Exception {
		HttpURLConnection c = get("/rest/v1/ComponentCatalog", "application/json", "secsign-server-session-id=7.forged");
		assertEquals(401, c.getResponseCode());
		assertTrue(new String(c.getErrorStream().readAllBytes()).contains("\"status\":401"));
	}
}
