/*
 * Checks that each request type names its server method and turns an error code and message into a
 * reply of its own response type, including a TR-ESOR archive request parsed from XML.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIResponse;

/** SecPKI requests name their server method and answer a failure with their own reply type. */
class SecPkiRequestTest {

	@Test
	void lockRequestErrorReply() {
		LockSecSignIdRequest request = new LockSecSignIdRequest();
		assertEquals("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignID", request.getRequestName());
		// The code and message given here are expected back unchanged on the returned reply.
		SecPKIResponse reply = request.getErrorResponse(23, "ID locked");
		assertInstanceOf(LockSecSignIdErrorResponse.class, reply);
		assertEquals(23, reply.getStatusCode());
		assertEquals("ID locked", reply.getStatusMsg());
	}

	@Test
	void requestAuthSessionErrorReply() {
		SecPKIResponse reply = new welroren.secsignersigg.RequestAuthSessionRequest().getErrorResponse(-1, "no device");
		assertInstanceOf(welroren.secsignersigg.RequestAuthSessionResponse.class, reply);
		assertEquals(-1, reply.getStatusCode());
	}

	@Test
	void archiveRequestErrorReplyAsTrEsorXml() throws Exception {
		XmlElement node = XmlParser.parseText("<tr:ArchiveRetrievalRequest xmlns:tr=\"http://www.bsi.bund.de/tr-esor/api/1.2\" RequestID=\"r1\">"
				+ "<tr:AOID>aoid-1</tr:AOID></tr:ArchiveRetrievalRequest>", null, null, false);
		ArchiveRetrievalRequest request = new ArchiveRetrievalRequest(true, node);
		ArchiveResponse reply = (ArchiveResponse) request.getErrorResponse(99, "archive down");
		// Unlike the other replies, the archive reply is expected to report -1 whatever code is
		// given. The failure is carried in its XML as an error result-major URI and an
		// internal-error minor URI.
		assertEquals(-1, reply.getStatusCode());
		String xml = reply.toXml().toXmlString();
		// The request's RequestID is expected to be copied into the XML reply.
		assertTrue(xml.contains("RequestID=\"r1\""), xml);
		assertTrue(xml.contains("/resultmajor#error") && xml.contains("#internalError"), xml);
		// This request has no AOID element and uses another namespace URI; building an
		// ArchiveRetrievalRequest from it must throw.
		XmlElement empty = XmlParser.parseText("<tr:ArchiveRetrievalRequest xmlns:tr=\"urn:x\"><tr:VersionID>1</tr:VersionID></tr:ArchiveRetrievalRequest>", null, null, false);
		assertThrows(ArchiveRequestException.class, () -> new ArchiveRetrievalRequest(true, empty));
	}
}
