/*
 * Drives IdProfileService2 on a shared test database: a user ID of org 4 with a SecSignID on it
 * gets a profile on first lookup, which is then updated and rendered as a full name.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/** The ID profiles of users, as the injected service reads, creates and describes them. */
class IdProfileService2Test {

	@TempDir
	static Path dir;

	@BeforeAll
	static void open() throws Exception {
		PersistenceTest.dir = dir;
		PersistenceTest.open();
	}

	@AfterAll
	static void close() {
		PersistenceTest.close();
	}

	@Test
	void missingProfileIsCreatedOnceAndDescribed() throws Exception {
		IdProfileService2 svc = LlmServiceTest.service(IdProfileService2.class);
		UserId user = new UserId();
		user.setOrgId(4L);
		user.setUserIdTypeId(9L);
		DaoFactory.getDao(UserIdDao.class).insert(user, PersistenceTest.con);
		SecSignID id = new SecSignID();
		id.setSecSignId("ada");
		id.setUserIdId(user.getId());

		// The first call creates the profile with the e-mail address unverified; the repeated call
		// must return the same ID rather than a second profile.
		IdProfile created = svc.getIdProfile(id);
		assertNotNull(created.getId());
		assertEquals(Boolean.FALSE, created.getEmailAddressVerifd());
		assertEquals(created.getId(), svc.getIdProfile(id).getId());

		IdProfileTO to = svc.getIdProfileTo(user.getId());
		to.setFirstName("Ada");
		to.setLastName("Lovelace");
		to.setCompanyName("Engines");
		svc.updateIdProfile(user.getId(), to);
		// First and last name, the company in brackets and the SecSign ID after a slash give "Ada
		// Lovelace (Engines) / ada".
		assertEquals("Ada Lovelace (Engines) / ada", svc.buildFullName(svc.getIdProfileTo(user.getId()), "ada"));
		// An ID 100 above the stored one, and 0, are each answered with descriptive text rather
		// than an error.
		assertEquals("(userIdId " + (user.getId() + 100) + " not found)", svc.describeUserId(user.getId() + 100, 4L));
		assertEquals("(userIdId is 0)", svc.describeUserId(0L, 4L));
	}
}
