/*
 * Runs HttpRequest against a local JDK HttpServer whose /echo handler answers with the request
 * method, the X-HTTP-Method-Override and Authorization headers and the body, joined by spaces. The
 * tests read from that echo how a POST, a tunneled DELETE and an error status arrive.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpRequestTest {

	private HttpServer server;
	private String base;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system choose a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") + " "
					+ ex.getRequestHeaders().getFirst("Authorization") + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
			// Any query string turns the answer into status 402, which errorStatusKeepsAnswer uses
			// to provoke an error.
			ex.sendResponseHeaders(ex.getRequestURI().getQuery() == null ? 200 : 402, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void postReturnsBodyTypeAndCharset() throws Exception {
		UploadedFile r = HttpRequest.send(base, "POST", Map.of("Accept", "text/plain"), "a=1".getBytes(StandardCharsets.UTF_8),
				"application/x-www-form-urlencoded", false, true, null, 0, null, "tok", false);
		// A header the client does not send echoes as null, and the token argument arrives as a
		// Bearer Authorization header.
		assertEquals("POST null Bearer tok a=1", new String(r.getContent(), StandardCharsets.UTF_8));
		assertEquals("text/plain; charset=ISO-8859-1", r.getContentType());
		assertEquals("ISO-8859-1", r.getCharset());
	}

	@Test
	void tunneledDeleteGoesAsPost() throws Exception {
		UploadedFile r = HttpRequest.send(base, "DELETE", null, null, null, true, false, null, 0, null, null, false);
		// With tunnelling on, the DELETE arrives as a POST carrying the override header; no token
		// leaves null and no body leaves the last field empty.
		assertEquals("POST DELETE null ", new String(r.getContent(), StandardCharsets.UTF_8));
	}

	@Test
	void errorStatusKeepsAnswer() {
		HttpStatusException e = assertThrows(HttpStatusException.class, () -> HttpRequest.fetch(base + "?x", true, null, 0, null, false));
		assertEquals(402, e.getStatusCode());
		assertTrue(new String(e.getResponse().getContent(), StandardCharsets.UTF_8).startsWith("GET"));
	}
}
