/*
 * Checks the registry's lookup, which matches both the session key and the organization, and its
 * expiry path driven by the monitor calls.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserId;

/** Sessions are found by ID within their organization and expire through the session monitor's calls. */
class SessionRegistryTest {

	@Test
	void expiredSessionIsClosedAndRemoved() {
		SessionRegistry registry = new SessionRegistry();
		BaseSession session = new HttpAuthSession(new UserId(), 1L);
		registry.addSession(session);
		assertSame(session, registry.getSession(session.getSessionKey(), 1L));
		// The same key under another org finds nothing.
		assertNull(registry.getSession(session.getSessionKey(), 2L));
		assertEquals("secsign-server-session-id", session.getCookie().getName());

		session.sessionTimeout = -1;
		// A negative timeout already hides the session from lookup before the monitor runs.
		assertNull(registry.getSession(session.getSessionKey(), 1L));
		registry.expireSessions();
		// Expire runs before remove; after both calls the session is closed and its org lists
		// none.
		registry.removeExpiredSessions();
		assertTrue(session.isClosed());
		assertEquals(0, registry.getSessionsOfOrg(1L).size());
	}
}
