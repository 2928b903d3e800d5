/*
 * Drives ContactRequestRepository directly against a database opened in a temporary directory.
 * User 10 is the requester and user 20 the recipient of one request, which is created, found,
 * accepted and finally deleted.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.mobile.bo.CntReqStatusType;

/** Contact requests are stored between two users, accepted by the recipient and deleted per user. */
class ContactRequestRepositoryTest {

	@TempDir
	static Path dir;

	@Test
	void requestIsFoundBothWaysAcceptedAndDeleted() throws Exception {
		Connection con = PersistenceTest.database(dir).openConnection();
		ContactRequestRepository repo = new ContactRequestRepository();
		// The test connection is put into the private field named connection by reflection before
		// any repository call is made.
		Field f = ContactRequestRepository.class.getDeclaredField("connection");
		f.setAccessible(true);
		f.set(repo, con);

		repo.create(1L, 10L, 20L, CntReqStatusType.PENDING, ContactRequestVisibility.HIDDEN_FROM_REQUESTER);
		// findBetween answers with the users in either order: the row stored as 10 to 20 is also
		// found when asked as 20, 10.
		assertEquals(1, repo.findBetween(20L, 10L).size());
		assertEquals(1, repo.findPendingForRecipient(20L).size());
		assertTrue(repo.findPendingForRecipient(10L).isEmpty());

		Long id = repo.findBetween(10L, 20L).get(0).getId();
		// Accepting as the requester changes nothing; the same id accepted by user 20 then appears
		// among user 10's accepted requests.
		repo.accept(10L, List.of(id));
		assertTrue(repo.findAccepted(10L).isEmpty(), "only the recipient can accept");
		repo.accept(20L, List.of(id));
		assertEquals(1, repo.findAccepted(10L).size());
		assertTrue(repo.findBetween(10L, 20L).get(0).getHideFromRequester());

		// Deleting user 20's requests reports one row and leaves user 10 with none, so the one row
		// is gone for both parties.
		assertEquals(1L, repo.deleteAllOfUser(20L));
		assertTrue(repo.findAllByUser(10L).isEmpty());
	}
}
