/*
 * Tests the SOAP endpoint while no licence is loaded: the shared server context is rebuilt from
 * empty settings before any test, and every request is a SOAP envelope built by one helper. One
 * test starts the full server and talks HTTP to /soap, while the others call the endpoint's static
 * parsing, lookup and encoding methods directly. Archive (TR-ESOR) requests are refused as an
 * archive response with HTTP 200, and SecPKI requests are refused as a SOAP fault with HTTP 500.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SOAP endpoint without a licence: /soap WSDL lists nothing, requests are refused. */
class SoapEndpointTest {

	@BeforeAll
	static void noLicence() {
		// A server context from empty properties carries no licence, which is what every test here
		// relies on for its refusals.
		ServerContext.create(new ServerSettings(new Properties()));
	}

	/**
	 * Wraps the body in a SOAP 1.1 envelope and binds the prefix "a" to the given namespace, so
	 * the namespace selects the request family, for example the TR-ESOR 1.2 archive API versus
	 * "urn:x" for SecPKI requests.
	 */
	static byte[] envelope(String ns, String body) {
		return ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:a=\"" + ns
				+ "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void soapThroughServerStart(@TempDir Path dir) throws Exception {
		// The second free port is the one the server start takes after the HTTP port, as the other
		// server tests pass it.
		int port = ServerMainTest.freePort();
		ServerMainTest.start(dir, port, ServerMainTest.freePort());
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/soap?wsdl").openConnection();
		assertEquals(200, c.getResponseCode());
		String wsdl = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The binding is still published, but with nothing licensed it has no operations.
		assertTrue(wsdl.contains("SecPKISoapBinding") && !wsdl.contains("wsdl:operation"));
		c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/soap").openConnection();
		c.setDoOutput(true);
		// as SOAP clients often send it: the body in chunks (Transfer-Encoding: chunked)
		c.setChunkedStreamingMode(16);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.getOutputStream().write(envelope("http://www.bsi.bund.de/tr-esor/api/1.2",
				"<a:ArchiveDeletionRequest><a:AOID>x1</a:AOID></a:ArchiveDeletionRequest>"));
		// An archive request refused by the licence still answers 200, with the archive response
		// type inside.
		assertEquals(200, c.getResponseCode());
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("ArchiveDeletionResponse"));
		// the database setup request, which DatabaseSetupHandler processes, is refused by the licence check first
		c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/soap").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.getOutputStream().write(envelope("urn:x", "<a:reqCreateDbUser><welroren.secsignerext.CreateDbUserRequest><connectionId>main</connectionId>"
				+ "</welroren.secsignerext.CreateDbUserRequest></a:reqCreateDbUser>"));
		// A SecPKI request is refused as a SOAP fault with HTTP 500 and fault code 15, naming the
		// request in the message.
		assertEquals(500, c.getResponseCode());
		String fault = new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(fault.contains("<faultcode>15</faultcode>") && fault.contains("reqCreateDbUser is not enabled in your licence"), fault);
	}

	/** A data process of the licence table finds its request and response classes for the WSDL, by class name or by the request's name. */
	@Test
	void dataProcessesFindTheirRequestClasses() throws Exception {
		// Found through the process's own name, which maps onto the request and response classes.
		ProcessDescriptor byName = SoapEndpoint.findProcessDescriptor("welroren.secappserver.pintan.PINTANSecAppServer.changePin");
		assertEquals(welroren.pintan.bo.ReqChangePin.class, byName.getRequestClass());
		assertEquals(welroren.pintan.bo.ResChangePin.class, byName.getResponseClass());
		// No class matches this process by name, so the lookup goes through the request's name,
		// which also becomes the WSDL operation name.
		ProcessDescriptor byRequestName = SoapEndpoint.findProcessDescriptor("welroren.secappserver.pki.PKIUserSecAppServer.getPKILogLevel");
		assertEquals(PKILogLevelRequest.class, byRequestName.getRequestClass());
		assertEquals(GetPKILogLevelResponse.class, byRequestName.getResponseClass());
		assertEquals("getPKILogLevel", byRequestName.getOperationName());
		assertEquals(welroren.secsignersigg.RequestAuthSessionRequest.class,
				SoapEndpoint.findProcessDescriptor("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.requestAuthSession").getRequestClass());
		// A process with no matching request class ends in a ServiceException rather than a null
		// descriptor.
		assertThrows(ServiceException.class, () -> SoapEndpoint.findProcessDescriptor("welroren.secappserver.pki.PKIUserSecAppServer.reqNoSuchProcess"));
	}

	/** Licence-table processes whose candidate names repeat (GetAcc/ReadAcc) or grow (Stop/Stopp) end the search. */
	@Test
	void candidateNamesEnd() {
		for (String name : new String[] { "getAccountList", "stopScheduler" }) {
			// The timeout runs the lookup on another thread and fails the test if it takes longer
			// than ten seconds, so a name search that never ends shows up as a failure instead of
			// a hang.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(ServiceException.class,
					() -> SoapEndpoint.findProcessDescriptor("welroren.secappserver.pki.PKIUserSecAppServer." + name)));
		}
	}

	@Test
	void archiveRequestRefusedWithoutLicence() throws Exception {
		byte[] req = envelope("http://www.bsi.bund.de/tr-esor/api/1.2",
				"<a:ArchiveRetrievalRequest RequestID=\"r1\"><a:AOID>x1</a:AOID></a:ArchiveRetrievalRequest>");
		ArchiveResponseException e = assertThrows(ArchiveResponseException.class,
				() -> SoapEndpoint.parseSoapRequest(req, req.length, "UTF-8", null, null, null));
		assertTrue(e.getMessage().contains("not enabled in your licence"));
		// The exception carries a complete archive response, which is encoded as a 200 answer.
		String answer = new String(SoapEndpoint.encodeHttpResponse(e.getResponse(), true), StandardCharsets.UTF_8);
		assertTrue(answer.startsWith("HTTP/1.1 200 OK") && answer.contains("ArchiveRetrievalResponse"));
	}

	@Test
	void secPkiRequestParsedAndRefusedAsFault() throws Exception {
		byte[] req = envelope("urn:x", "<a:getPKILogLevel><welroren.secsignerext.PKILogLevelRequest><level>3</level>"
				+ "</welroren.secsignerext.PKILogLevelRequest></a:getPKILogLevel>");
		// Parsing succeeds regardless of the licence, because the check is made by the caller on
		// the request's name, as the next line shows.
		welroren.secpki.api.SecPKIRequest r = SoapEndpoint.parseSoapRequest(req, req.length, "UTF-8", "org:user", "pw", null);
		assertTrue(r instanceof PKILogLevelRequest);
		assertFalse(RequestContext.getCurrent().getLicence().isDataProcessAllowed(r.getRequestName(), true, false));
		String fault = new String(SoapEndpoint.encodeHttpResponse(r.getErrorResponse(15, "not licensed"), true), StandardCharsets.UTF_8);
		assertTrue(fault.startsWith("HTTP/1.1 500") && fault.contains("<faultcode>15</faultcode>") && fault.contains("<StatusMsg>not licensed</StatusMsg>"));
	}

	@Test
	void unsupportedArchiveVersionAndUnknownClassAreRejected() {
		// Its namespace matches neither supported archive API version, so it is rejected before
		// any licence check.
		byte[] old = envelope("urn:other", "<a:ArchiveDeletionRequest><a:AOID>x1</a:AOID></a:ArchiveDeletionRequest>");
		ArchiveResponseException e = assertThrows(ArchiveResponseException.class,
				() -> SoapEndpoint.parseSoapRequest(old, old.length, null, null, null, null));
		assertTrue(e.getMessage().contains("neither version 1.1 nor 1.2"));
		// A body element naming no loadable request class fails with a ServiceException, not an
		// archive error.
		byte[] unknown = envelope("urn:x", "<a:reqX><a:no.such.Request/></a:reqX>");
		assertThrows(ServiceException.class, () -> SoapEndpoint.parseSoapRequest(unknown, unknown.length, null, null, null, null));
	}
}
