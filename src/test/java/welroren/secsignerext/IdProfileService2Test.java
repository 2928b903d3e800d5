package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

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

	static IdProfileService2 service() throws Exception {
		DependencyRegistry reg = new DependencyRegistry();
		reg.registerInstance(Connection.class, PersistenceTest.con);
		return (IdProfileService2) new DependencyResolver("test", List.of(reg)).resolve(IdProfileService2.class);
	}

	@Test
	void missingProfileIsCreatedOnceAndDescribed() throws Exception {
		IdProfileService2 svc = service();
		UserId user = new UserId();
		user.setOrgId(4L);
		user.setUserIdTypeId(9L);
		DaoFactory.getDao(UserIdDao.class).insert(user, PersistenceTest.con);
		SecSignID id = new SecSignID();
		id.setSecSignId("ada");
		id.setUserIdId(user.getId());

		IdProfile created = svc.getIdProfile(id);
		assertNotNull(created.getId());
		assertEquals(Boolean.FALSE, created.getEmailAddressVerifd());
		assertEquals(created.getId(), svc.getIdProfile(id).getId());

		IdProfileTO to = svc.getIdProfileTo(user.getId());
		to.setFirstName("Ada");
		to.setLastName("Lovelace");
		to.setCompanyName("Engines");
		svc.updateIdProfile(user.getId(), to);
		assertEquals("Ada Lovelace (Engines) / ada", svc.buildFullName(svc.getIdProfileTo(user.getId()), "ada"));
		assertEquals("(userIdId " + (user.getId() + 100) + " not found)", svc.describeUserId(user.getId() + 100, 4L));
		assertEquals("(userIdId is 0)", svc.describeUserId(0L, 4L));
	}
}
