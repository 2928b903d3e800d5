/*
 * Runs one server for the class through ServerMain.start on free local ports and checks its HTTP
 * behaviour over real connections. It covers pages, the root redirect, 404s, maintenance mode,
 * blocked addresses and denied paths, the connection limit, the routing table and the OCSP
 * endpoint. The static start writes the settings into a properties file in a temporary folder.
 * setting swaps the running server's settings through ServerContext.create, and resetSettings
 * restores the start settings after each test so that changes don't carry over. handlerFor and
 * routeKeys inspect HttpExchangeFactory's routing without a socket, and ScheduleThreadTest reuses
 * start and freePort.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start through ServerMain, the HTTP serving rules and the routing's 404 over real HTTP. */
class ServerMainTest {

	/**
	 * Static, so one temporary folder serves the whole class and holds both the data folder and
	 * the properties file.
	 */
	@TempDir
	static Path dir;
	/**
	 * The start settings, which resetSettings and setting build on.
	 */
	static Properties props = new Properties();
	static int port;
	/**
	 * Kept for handlerFor, whose connections need a server.
	 */
	static WebServer server;

	/** Ports below the system's ephemeral range, a block per test JVM, so that parallel test JVMs and client sockets don't take them first. */
	private static final java.util.concurrent.atomic.AtomicInteger nextPort = new java.util.concurrent.atomic.AtomicInteger(
			20000 + (int) (ProcessHandle.current().pid() % 100) * 120);

	/**
	 * Takes the next number from this JVM's block and tries to bind it; try-with-resources closes
	 * the test socket at once. For a JVM with pid 12345 the block starts at 20000 + 45 * 120 =
	 * 25400. A taken port raises BindException and the loop moves on, while other I/O errors reach
	 * the caller.
	 */
	static int freePort() throws IOException {
		while (true) {
			int candidate = nextPort.getAndIncrement();
			try (ServerSocket s = new ServerSocket(candidate)) {
				return candidate;
			} catch (java.net.BindException taken) {
				// next one
			}
		}
	}

	/** Starts the server on the ports with its data below the folder and the further settings, given as keys and values. */
	static WebServer start(Path dir, int port, int idPort, String... settings) throws Exception {
		Properties p = new Properties();
		p.setProperty("port", "" + port);
		p.setProperty("secSignIdServerPort", "" + idPort);
		p.setProperty("bindAddress", "127.0.0.1");
		p.setProperty("dataFolder", dir.resolve("data").toString());
		p.setProperty("main.jdbcPassword", "secret");
		// Settings come as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		Path file = dir.resolve("server.properties");
		try (var out = Files.newOutputStream(file)) {
			p.store(out, null);
		}
		// ServerMain.start reads the file, not a Properties object, so the file is written and
		// closed first.
		return ServerMain.start(file);
	}

	@BeforeAll
	static void start() throws Exception {
		// Both ports come from freePort, so they differ from each other and from ports taken
		// earlier.
		port = freePort();
		props.setProperty("port", "" + port);
		props.setProperty("secSignIdServerPort", "" + freePort());
		props.setProperty("bindAddress", "127.0.0.1");
		props.setProperty("dataFolder", dir.resolve("data").toString());
		props.setProperty("main.jdbcPassword", "secret");
		Path file = dir.resolve("server.properties");
		try (var out = Files.newOutputStream(file)) {
			props.store(out, null);
		}
		server = ServerMain.start(file);
	}

	/**
	 * Runs after each test so that settings changed by setting don't reach the next test; the
	 * server itself keeps running.
	 */
	@AfterEach
	void resetSettings() {
		ServerContext.create(new ServerSettings(props));
	}

	/**
	 * Returns only the status code. HttpURLConnection follows redirects here, so a 303 shows up as
	 * the target page's code.
	 */
	static int get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		return c.getResponseCode();
	}

	/** Replaces the running server's settings by the start settings plus key/value pairs. */
	static Properties setting(String... keyValues) {
		// Copies the start settings first, so each call begins from them rather than from an
		// earlier call's changes.
		Properties p = new Properties();
		p.putAll(props);
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		ServerContext.create(new ServerSettings(p));
		return p;
	}

	@Test
	void servesPageAndUnknownPath404() throws Exception {
		// The start is expected to have created data/main below the data folder.
		assertTrue(Files.isDirectory(dir.resolve("data/main")));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/login.html").openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(new String(c.getInputStream().readAllBytes()).contains("<html"));
		// the root leads on to the dashboard
		HttpURLConnection root = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		// Redirects are turned off so the test sees the 303 and its Location instead of the
		// dashboard page.
		root.setInstanceFollowRedirects(false);
		assertEquals(303, root.getResponseCode());
		assertEquals(DefaultRedirect.getUrl(), root.getHeaderField("Location"));
		assertEquals(404, get("/no/such/page.html"));
		assertEquals(404, get("/rest/v1/NoSuchResource/1"));
	}

	@Test
	void maintenanceModeAnswers403() throws Exception {
		setting("maintenanceMode", "true");
		assertEquals(403, get("/"));
		setting("maintenanceMode", "true", "maintenanceClients", "127.0.0.1");
		assertEquals(200, get("/"));
	}

	@Test
	void blockedAddressAndDeniedPathAreRefused() throws Exception {
		setting("blockedAddresses", "127.0.0.1");
		// A raw socket is used because the blocked address gets no HTTP answer at all: the
		// connection is closed, and read returns -1 at the end of the stream.
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
			assertEquals(-1, s.getInputStream().read());
		}
		setting("deniedPaths", "/secret");
		// A path below the denied /secret is expected to get 403.
		assertEquals(403, get("/secret/x.html"));
	}

	@Test
	void connectionLimitClosesExcessConnections() throws Exception {
		int limited = freePort();
		// Starts a second server on its own port with a limit of one connection, leaving the
		// shared server on the class port alone.
		setting("maxConnections", "1", "port", "" + limited);
		new WebServer(false).start();
		try (Socket a = new Socket("127.0.0.1", limited); Socket b = new Socket("127.0.0.1", limited);
				Socket c = new Socket("127.0.0.1", limited)) {
			// With a limit of 1, connection c is over it and is expected to be closed. The
			// 3-second timeout makes the test fail instead of hang if c stays open.
			c.setSoTimeout(3000);
			InputStream in = c.getInputStream();
			assertEquals(-1, in.read());
		}
	}

	/** A handler that answers 200 with the given text. */
	static HttpExchangeFactory.Route answer(String text) {
		// Each request builds a new anonymous exchange from the incoming one's connection, request
		// and target, and that exchange answers with the fixed text.
		return ex -> new HttpExchange(ex.getConnection(), ex.getRequest(), ex.getTarget(), null) {
			@Override
			public void buildResponseBody() {
				setResponseBody(text);
			}
		};
	}

	@Test
	void routesRestResourcesAndPrefixes() throws Exception {
		// A resource key keeps the path segments between rest and the id, drops ui, and joins the
		// rest with dots.
		assertEquals("signatureportal.v1.Workflow", HttpExchangeFactory.resourceKey("/rest/signatureportal/v1/ui/Workflow/7"));
		HttpExchangeFactory.addResource("v1.Echo", answer("echo"));
		// A prefix matches the start of the login segment, so OpenIDIdentityBroker routes the
		// OpenIDIdentityBrokerLogin path below.
		HttpExchangeFactory.addPrefix("OpenIDIdentityBroker", answer("broker"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/v1/Echo/1").openConnection();
		assertEquals("echo", new String(c.getInputStream().readAllBytes()));
		c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/login/v1/OpenIDIdentityBrokerLogin/idp").openConnection();
		assertEquals("broker", new String(c.getInputStream().readAllBytes()));
		// The version is part of the key; v2.Echo isn't registered, so the path gives 404.
		assertEquals(404, get("/rest/v2/Echo/1"));
	}

	/** The handler the routing table builds for a GET of the path, or the exchange itself if none. */
	static HttpExchange handlerFor(String path) throws Exception {
		// The connection's socket is left unconnected. The request is parsed from bytes, and
		// create picks the handler by its path.
		HttpExchange exchange = new HttpExchange(new WebServerConnection(server, new Socket()));
		exchange.readRequest(new ByteArrayInputStream(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)));
		return HttpExchangeFactory.create(exchange);
	}

	/** The keys of one of the routing table's maps. */
	@SuppressWarnings("unchecked")
	static Set<String> routeKeys(String table) throws Exception {
		// Reads a private static map of HttpExchangeFactory by reflection and copies its keys into
		// a sorted set, which leaves the map itself untouched.
		Field field = HttpExchangeFactory.class.getDeclaredField(table);
		field.setAccessible(true);
		return new TreeSet<>(((Map<String, ?>) field.get(null)).keySet());
	}

	/**
	 * Every handler class (concrete subclass of HttpExchange in the package) is what a route of
	 * the table builds, and the paths that first-commit code names reach their handler.
	 */
	@Test
	void everyHandlerClassIsReachedByARoute() throws Exception {
		Set<Class<?>> reached = new HashSet<>();
		// A key a.b.C becomes the path /rest/a/b/C/1, which resourceKey reduces back to a.b.C.
		for (String key : routeKeys("RESOURCES")) {
			String[] parts = key.split("\\.");
			reached.add(handlerFor("/rest/" + String.join("/", parts) + "/1").getClass());
		}
		for (String prefix : routeKeys("PREFIXES")) {
			// Prefixes starting with / are used as full paths, and the others as login names under
			// /rest/login/v1/. A prefix ending in / gets x appended so the path reaches beyond it.
			reached.add(handlerFor((prefix.startsWith("/") ? prefix : "/rest/login/v1/" + prefix) + (prefix.endsWith("/") ? "x" : "")).getClass());
		}
		// the bases themselves (WorkflowPortfolioChangePreparer is ExternalSignWorkflow's, with no hook of
		// its own); a helper that a routed handler resolves; handlers that no path or caller names
		Set<Class<?>> unrouted = Set.of(HttpExchange.class, BaseRequestHandler.class, WorkflowPortfolioChangePreparer.class,
				SecSignIdRestPage.class, DisabledStep.class, EnabledStep.class);
		assertTrue(reached.contains(SecSignIdUserService.class), "SecSignIdRestPage is resolved by the user service");
		Set<String> missing = new TreeSet<>();
		// Finds the compiled classes from HttpExchange's code source; Files.list only works if
		// that location is a directory, not a jar.
		Path classes = Path.of(HttpExchange.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (Stream<Path> files = Files.list(classes.resolve("welroren/secsignerext"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = file.getFileName().toString();
				// Inner and anonymous classes, whose file names contain $, are left out.
				if (!name.endsWith(".class") || name.contains("$")) {
					continue;
				}
				// Loads the class without initializing it, so no static initializer runs; 6 is the
				// length of ".class".
				Class<?> type = Class.forName("welroren.secsignerext." + name.substring(0, name.length() - 6), false, getClass().getClassLoader());
				// A concrete HttpExchange subclass that no route reached and that isn't on the
				// unrouted list counts as missing.
				if (HttpExchange.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()) && !reached.contains(type)
						&& !unrouted.contains(type)) {
					missing.add(type.getSimpleName());
				}
			}
		}
		assertEquals(Set.of(), missing, "handler classes without a route");
		// Paths with extra segments, a code or a query string must still reach their handler, and
		// an unknown resource falls back to the plain exchange.
		assertEquals(SamlAttrFormatService.class, handlerFor("/rest/v1/SAMLServiceProvider").getClass());
		assertEquals(RevisionDocumentRequest.class, handlerFor("/rest/signatureportal/v1/SPWorkflowDocument/3").getClass());
		assertEquals(SecSignIdRestApi.class, handlerFor("/rest/v1/IdServerInfo").getClass());
		assertEquals(SwisscomCallbackHandler.class, handlerFor("/rest/signatureportal/v1/RemoteSignature/Callback/swisscom").getClass());
		assertEquals(MailOtpStep.class, handlerFor("/rest/v2/OTP/Verify/123456").getClass());
		assertEquals(PageHandler.class, handlerFor("/rest/login/v1/DashboardLogin?tenantredirect&id=1").getClass());
		assertEquals(EMailTemplateResource.class, handlerFor("/rest/v1/EMailTemplate/EMailPatternType/1/EMailGroup/2").getClass());
		assertEquals(OidcIdentityProviderResource.class, handlerFor("/rest/v1/OIDCIdentityProvider/1").getClass());
		assertEquals(HttpExchange.class, handlerFor("/rest/v1/NoSuchResource").getClass());
	}

	/** The OCSP responder answers a request it can't parse with an OCSP malformedRequest status. */
	@Test
	void ocspResponderAnswersMalformedRequest() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ocsp").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/ocsp-request");
		// The body is a DER SEQUENCE holding only one INTEGER, which does not have the shape of an
		// OCSP request.
		c.getOutputStream().write(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x05 });
		assertEquals(200, c.getResponseCode());
		assertEquals("application/ocsp-response", c.getContentType());
		// OCSPResponse ::= SEQUENCE { responseStatus ENUMERATED malformedRequest(1) }
		assertArrayEquals(new byte[] { 0x30, 0x03, 0x0A, 0x01, 0x01 }, c.getInputStream().readAllBytes());
		// A GET without a request body is expected to get 500 rather than an OCSP reply.
		assertEquals(500, get("/ocsp"));
	}
}
