/*
 * Tests account checks against the embedded database from PersistenceTest.database: SecSign ID
 * lookup by name and org, password validation with its error counter, login methods taken from
 * group membership, group assignment per org, and dashboard settings with their defaults.
 * @BeforeAll inserts one SecSign ID, admin, in org 1 for user 7 with a salted password hash, plus
 * a status row for user 7 with zero errors. All tests share that connection and its rows, so data
 * one test inserts, such as the membership in group 40, remains for the others.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;

/** The login's account checks on the embedded database: user lookup, password, setup login methods. */
class LoginAccountTest {

	@TempDir
	static Path dir;
	static Connection con;
	static RequestContext ctx;
	static SecSignID admin;

	@BeforeAll
	static void open() throws Exception {
		ctx = PersistenceTest.database(dir);
		con = ctx.openConnection();
		admin = new SecSignID();
		admin.setSecSignId("admin");
		admin.setOrgId(1L);
		admin.setUserIdId(7L);
		admin.setSalt(new byte[] { 1, 2, 3 });
		// The stored hash is the Base64 of hashPassword over the password and salt;
		// validatePassword has to reproduce it from the same salt bytes.
		admin.setPasswordHash(Base64Codec.encode(SecSignIdLookup.hashPassword("s3cret", new byte[] { 1, 2, 3 })));
		new SecSignIdLookup(ctx, null).insert(admin, con);
		UserStatus status = new UserStatus();
		status.setUserIdId(7L);
		status.setUserStatusTypeId(1L);
		status.setPinErrorCount(0);
		// This is the row pinErrors reads; its status type 1 is what getUserStatus later returns.
		new UserStatusDao2(ctx, null).insert(status, con);
	}

	@AfterAll
	static void close() {
		ctx.closeConnection(con);
	}

	/**
	 * Reads user 7's current status afresh on each call, so counts changed by validatePassword are
	 * seen.
	 */
	static int pinErrors() throws Exception {
		return new UserStatusDao2(ctx, null).findCurrentStatus(con, 7L).getPinErrorCount();
	}

	@Test
	void findsUserOnlyInItsOrg() throws Exception {
		SecSignIdLookup lookup = new SecSignIdLookup(ctx, null);
		// In org 1 admin is found. In org 2, with both flags false, the lookup gives null; with
		// the last flag true it returns the org 1 entry. An unknown name with the first flag true
		// throws.
		assertEquals(7L, lookup.findSecSignId("admin", 1L, true, false, con).getUserIdId());
		assertNull(lookup.findSecSignId("admin", 2L, false, false, con));
		assertEquals(1L, lookup.findSecSignId("admin", 2L, false, true, con).getOrgId());
		assertThrows(WorkflowException.class, () -> lookup.findSecSignId("nobody", 1L, true, false, con));
	}

	@Test
	void wrongPasswordCountsAndRightOneResets() throws Exception {
		EmailValidator accounts = new EmailValidator(ctx);
		SecSignID sid = new SecSignIdLookup(ctx, null).findByName("admin", 1L, con);
		// A wrong password and a null password each count one error, making two; the correct
		// password then resets the count to 0.
		assertFalse(accounts.validatePassword(sid, "wrong", null, null, true, true, false, false, null, con));
		assertFalse(accounts.validatePassword(sid, null, null, null, true, true, false, false, null, con));
		assertEquals(2, pinErrors());
		assertTrue(accounts.validatePassword(sid, "s3cret", null, null, true, true, false, true, "/", con));
		assertEquals(0, pinErrors());
		assertEquals(1, accounts.getUserStatus(sid, con));
	}

	@Test
	void loginMethodsComeFromTheUsersGroups() throws Exception {
		SecSignID sid = new SecSignIdLookup(ctx, null).findByName("admin", 1L, con);
		// Before any group membership the password method is accepted and no mail OTP is set.
		assertTrue(new EmailValidator(ctx).checkLoginMethod(sid, LoginMethod.PASSWORD.getCode(), con));
		assertFalse(new EmailValidator(ctx).hasMailOtp(sid, con));
		UserRole role = new UserRole();
		role.setUserIdId(7L);
		role.setUserGroupId(40L);
		// Membership in group 40, whose only login method has type 2, makes that the one method
		// getLoginMethods returns for DASHBOARD; an unknown name gets an empty list.
		new UserGroupMemberDao(ctx, null).insert(role, con);
		GrpLoginMethod method = new GrpLoginMethod();
		method.setUserGroupId(40L);
		method.setLoginTypeId(2L);
		new EntityTypeDao<GrpLoginMethod>(GrpLoginMethod::new).insert(method, con);
		List<GrpLoginMethod> methods = LoginMethodService.getLoginMethods("DASHBOARD", "admin", null, null, 1L, con);
		assertEquals(1, methods.size());
		assertEquals(2L, methods.get(0).getLoginTypeId());
		assertTrue(LoginMethodService.getLoginMethods("DASHBOARD", "nobody", null, null, 1L, con).isEmpty());
	}

	@Test
	void assigningTheGroupsOfOneOrgKeepsThoseOfAnother() throws Exception {
		UserGroupMemberDao members = new UserGroupMemberDao(ctx, null);
		// Two groups, G0 in org 1 and G1 in org 2; their ids are assigned by insert.
		long[] ids = new long[2];
		for (int i = 0; i < 2; i++) {
			UserGroup group = new UserGroup();
			group.setName("G" + i);
			group.setOrgId(i + 1L);
			new UserGroupDao(ctx, null).insert(group, con);
			ids[i] = group.getId();
		}
		members.addMember(8L, ids[1], 2L, con);
		UserGroupAssignment assignment = new UserGroupAssignment();
		assignment.setUserIdId(8L);
		assignment.setOrgId(1L);
		assignment.setGroupNames(new String[] { "G0" });
		// The assignment for org 1 names only G0, which adds user 8 there while the membership in
		// org 2's G1 stays.
		members.assignGroups(con, assignment);
		assertEquals(List.of(8L), members.findMemberIds(ids[0], con));
		assertEquals(List.of(8L), members.findMemberIds(ids[1], con));
	}

	@Test
	void dashboardSettingsOfTheOrgWithDefaults() throws Exception {
		DashboardSettings stored = new DashboardSettings();
		stored.setOrgId(3L);
		stored.setSetting("login_trusted_device", true);
		stored.setSetting("sp_session_timeout", 5);
		new EntityTypeDao<DashboardSettings>(DashboardSettings::new).insert(stored, con);
		// Committed so the settings are visible to Localizer, which is given only the org id and
		// not this connection.
		ctx.commit(con);
		DashboardSettings read = new Localizer(3L).getDashboardSettings();
		assertTrue(read.isTrustedDevice());
		assertEquals(5, read.getSessionTimeoutMinutes());
		// The stored row does not set this flag, so the value is the default, true.
		assertTrue(read.isPasswordHidden());
		// Org 4 has no stored settings, so the default applies and the trusted device is off.
		assertFalse(new Localizer(4L).getDashboardSettings().isTrustedDevice());
		// A null org also falls back to the defaults, including a 30-minute session timeout.
		assertEquals(30, new Localizer(null).getDashboardSettings().getSessionTimeoutMinutes());
	}
}
