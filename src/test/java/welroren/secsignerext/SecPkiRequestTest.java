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
}
