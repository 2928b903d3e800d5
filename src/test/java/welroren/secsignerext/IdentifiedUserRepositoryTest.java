/*
 * Checks the identified-user repository on the shared test database, with org 3 rows linked either
 * to a user ID or to an external user ID. It also checks the static match of an external user's
 * data against a contact.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secpki.bo.IdentifiedUser;

/** The identified-user repository's queries on the embedded database. */
class IdentifiedUserRepositoryTest {

	@TempDir
	static Path dir;
	static Connection con;

	@BeforeAll
	static void open() throws Exception {
		PersistenceTest.dir = dir;
		PersistenceTest.open();
		con = PersistenceTest.con;
	}

	@AfterAll
	static void close() {
		PersistenceTest.close();
	}

	static IdentifiedUser user(Long userIdId, Long externalUserId) {
		IdentifiedUser u = new IdentifiedUser();
		u.setOrgId(3L);
		u.setUserIdId(userIdId);
		u.setExternalUserId(externalUserId);
		u.setFirstName("Ada");
		return u;
	}

	@Test
	void findUpdateDelete() throws Exception {
		// The anonymous subclass makes every repository call run on the connection PersistenceTest
		// opened.
		IdentifiedUserRepository repo = new IdentifiedUserDao2() {
			@Override
			protected Connection getConnection() {
				return con;
			}
		};
		repo.insert(user(10L, null));
		repo.insert(user(null, 20L));

		// Of IDs 10 and 11 only 10 is stored, so one row; the same user ID asked under org 4 finds
		// nothing.
		assertEquals(1, repo.findByUserIdIds(Set.of(10L, 11L)).size());
		assertEquals(20L, repo.findExternalUsers(3L).get(0).getExternalUserId());
		assertNull(repo.findByUserIdId(4L, 10L));

		// Deleting the data of user 10 counts one row but keeps the row, now without a first name.
		assertEquals(1, repo.deleteDataByUserIdIds(3L, Set.of(10L)));
		assertNull(repo.findByUserIdId(3L, 10L).getFirstName());

		// The external user is removed first, so the org-wide delete counts only the remaining
		// row.
		assertEquals(1, repo.deleteExternalByOrgId(3L));
		assertEquals(1, repo.deleteByOrgId(3L));
	}

	@Test
	void externalUserMatchesContactOfSamePerson() {
		IdentifiedUser identified = user(null, 30L);
		identified.setFirstName("Grace");
		identified.setLastName("Hopper");
		identified.setEmailAddress("grace.hopper@example.org");
		ContactResult contact = new ContactResult();
		contact.setFirstName("Grace");
		contact.setLastName("Hopper");
		contact.setEmailAddress("grace.hopper@example.org");
		contact.setOrganization("Navy");

		// Equal names and address match even though the contact carries an organization the
		// identified user lacks.
		assertTrue(IdentifiedUserService.isExternalIdentDataMatchingContact(identified, contact));
	}
}
