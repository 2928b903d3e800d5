package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.DirectoryJobTest.body;
import static welroren.secsignerext.DirectoryJobTest.json;
import static welroren.secsignerext.LoginStepBaseTest.createUser;
import static welroren.secsignerext.LoginStepBaseTest.login;
import static welroren.secsignerext.LoginStepBaseTest.post;

import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.Org;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.user.bo.UserGroup;

/** J12, J14, J18: organisations, users and e-mail templates administered over HTTP and through the org services, without a licence. */
class AdministrationJobTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		LoginStepBaseTest.dir = dir;
		LoginStepBaseTest.start();
	}

	/** Grants the user group of the test org the data processes (permission keys). */
	static void grant(String groupName, String... permissionKeys) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			UserGroup group = new UserGroupDao(ctx, null).getByName(groupName, LoginStepBaseTest.org.getId(), con);
			for (String key : permissionKeys) {
				DataProcess process = new DataProcess();
				process.setName(key);
				new DataProcessDao(ctx, null).insert(process, con);
				ProcessAccess access = new ProcessAccess();
				access.setDataProcessId(process.getId());
				access.setUserGroupId(group.getId());
				access.setGranted(Boolean.TRUE);
				new ProcessAccessDao(ctx, null).insert(access, con);
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	static void assertRefused(HttpURLConnection c, String permissionKey) throws Exception {
		String answer = body(c);
		assertEquals(403, c.getResponseCode(), answer);
		assertTrue(answer.contains("Permission denied: " + permissionKey), answer);
	}

	/** Item 1: each operation checks its permission key, which a group's grant gives only with the licence. */
	@Test
	void organisationsTemplatesAndAdminAccountsAreRefusedWithoutTheLicence() throws Exception {
		createUser("olga", "pw", "Org admins");
		String v1 = "welroren.secsignid.rest.v1.";
		grant("Org admins", v1 + "Organization.getOrganizationList", v1 + "Organization.createOrganization", v1 + "Organization.getOrganizationDetails",
				v1 + "EMailPattern.getEMailTemplateList", v1 + "EMailPattern.deleteEMailTemplate", v1 + "SecSignId.createSecSignIdAsAdmin");
		String cookie = login("olga", "pw");
		assertRefused(json("/rest/v1/Organization", cookie), v1 + "Organization.getOrganizationList");
		assertRefused(json("/rest/v1/Organization/" + LoginStepBaseTest.org.getId(), cookie), v1 + "Organization.getOrganizationDetails");
		assertRefused(post("/rest/v1/Organization", "shortname=acme&name=Acme&baseurl=https://acme.example.org&secsignid=boss"
				+ "&email=boss@example.org&firstname=B&lastname=Oss", cookie), v1 + "Organization.createOrganization");
		assertRefused(json("/rest/v1/EMailPattern?EMailPatternType=1", cookie), v1 + "EMailPattern.getEMailTemplateList");
		HttpURLConnection delete = json("/rest/v1/EMailPattern/1", cookie);
		delete.setRequestMethod("DELETE");
		assertRefused(delete, v1 + "EMailPattern.deleteEMailTemplate");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		Long groupId;
		try {
			groupId = new UserGroupDao(ctx, null).getByName("Org admins", LoginStepBaseTest.org.getId(), con).getId();
		} finally {
			ctx.closeConnection(con);
		}
		assertRefused(post("/rest/v1/SecSignId/usergroup", "usergroup=" + groupId + "&secsignid=otto", cookie), v1 + "SecSignId.createSecSignIdAsAdmin");
	}

	/** Item 2: without a licence only the organisation the server is set up with is permitted. */
	@Test
	void licenceOrganisationLimitRefusesAnotherOrg() throws Exception {
		createUser("lena", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			OrgManager orgs = new OrgManager(ctx, null);
			long before = orgs.countOrgs(con);
			Org org = new Org();
			org.setShortName("another");
			ServiceException refused = assertThrows(ServiceException.class, () -> orgs.createOrg(org, null, con));
			assertTrue(refused.getMessage().contains("The licence file permits 1."), refused.getMessage());
			assertEquals(before, orgs.countOrgs(con));
		} finally {
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/** J14: a user reads the own details (not another user's) and changes the own password, which then logs in. */
	@Test
	void userReadsOwnDetailsAndChangesPassword() throws Exception {
		createUser("uwe", "pw", "Users");
		createUser("vik", "pw", "Users");
		String cookie = login("uwe", "pw");
		HttpURLConnection details = json("/rest/v1/SecSignId/uwe", cookie);
		String answer = body(details);
		assertEquals(200, details.getResponseCode(), answer);
		assertTrue(answer.startsWith("{\"uwe\":{") && answer.contains("\"history\":{"), answer);
		HttpURLConnection other = json("/rest/v1/SecSignId/vik", cookie);
		assertEquals(403, other.getResponseCode(), body(other));

		HttpURLConnection wrong = post("/rest/v1/SecSignId/uwe/password", "oldpwd=wrong&newpwd=Secret123", cookie);
		answer = body(wrong);
		assertEquals(400, wrong.getResponseCode(), answer);
		assertTrue(answer.contains("old password for 'uwe' is not correct"), answer);
		HttpURLConnection changed = post("/rest/v1/SecSignId/uwe/password", "oldpwd=pw&newpwd=Secret123", cookie);
		assertEquals(200, changed.getResponseCode(), body(changed));
		login("uwe", "Secret123");
	}
}
