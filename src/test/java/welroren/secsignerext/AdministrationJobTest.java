package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.DirectoryJobTest.body;
import static welroren.secsignerext.DirectoryJobTest.json;
import static welroren.secsignerext.LoginStepBaseTest.createUser;
import static welroren.secsignerext.LoginStepBaseTest.login;
import static welroren.secsignerext.LoginStepBaseTest.post;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.bo.EMailPattern;
import welroren.bo.Org;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeConfig;
import welroren.secpki.bo.SmsHistory;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.user.bo.UserGroup;

/** Organisations, users and e-mail templates administered over HTTP and through the org services, without a licence. */
@ExtendWith(LoginStepBaseTest.Server.class)
class AdministrationJobTest {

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
				v1 + "EMailPattern.getEMailTemplateList", v1 + "EMailPattern.getEMailTemplateDetails", v1 + "EMailPattern.deleteEMailTemplate",
				v1 + "SecSignId.createSecSignIdAsAdmin");
		String cookie = login("olga", "pw");
		assertRefused(json("/rest/v1/Organization", cookie), v1 + "Organization.getOrganizationList");
		assertRefused(json("/rest/v1/Organization/" + LoginStepBaseTest.org.getId(), cookie), v1 + "Organization.getOrganizationDetails");
		assertRefused(post("/rest/v1/Organization", "shortname=acme&name=Acme&baseurl=https://acme.example.org&secsignid=boss"
				+ "&email=boss@example.org&firstname=B&lastname=Oss", cookie), v1 + "Organization.createOrganization");
		assertRefused(json("/rest/v1/EMailPattern?EMailPatternType=1", cookie), v1 + "EMailPattern.getEMailTemplateList");
		// the details of a template in a language given by its code
		assertRefused(json("/rest/v1/EMailPattern/EMailPatternType/1/EMailGroup/1/Language/en", cookie), v1 + "EMailPattern.getEMailTemplateDetails");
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

	/** A user reads the own details (not another user's), also as page, with the devices by name and a section asked alone filled, and changes the own password, which then logs in. */
	@Test
	void userReadsOwnDetailsAndChangesPassword() throws Exception {
		createUser("uwe", "pw", "Users");
		createUser("vik", "pw", "Users");
		String cookie = login("uwe", "pw");
		HttpURLConnection details = json("/rest/v1/SecSignId/uwe", cookie);
		String answer = body(details);
		assertEquals(200, details.getResponseCode(), answer);
		assertTrue(answer.startsWith("{\"uwe\":{") && answer.contains("\"history\":{"), answer);
		// the profile's identification state is a text, not its message number
		assertTrue(answer.contains("\"validident\":\"The user is not identified.\""), answer);
		HttpURLConnection page = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/v1/SecSignId/uwe", "text/html", cookie);
		answer = body(page);
		assertEquals(200, page.getResponseCode(), answer);
		assertTrue(answer.contains("<h3>Profile</h3>") && answer.contains("uwe@example.org") && !answer.contains("%emailaddress%"), answer);
		// the profile form opens from the own page; the devices show their names, also to a user allowed to see them, with the devices
		// alone under the shown ID; the history alone fills all its rows
		assertTrue(AdminPagesTest.shown(answer, "p", "<button type=\"button\" onclick=\"document.getElementById('dialog-idprofile').showModal()\">"), answer);
		LoginFlowsTest.setUp("uwe", LoginMethod.TWO_FACTOR);
		for (String[] section : new String[][] {{"devices", "<tr><td>phone</td>"}, {"statistics", "<h3>History</h3>\n<table>\n<tr><td>Last login</td>"}}) {
			RequestContext ctx = RequestContext.getCurrent();
			Connection con = ctx.openConnection();
			try {
				ServiceLocator.getInstance().resetRequestScope();
				ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
				SecSignIdUserService sections = LoginStepBaseTest.browserRequest(SecSignIdUserService::new, "/rest/v1/SecSignId/uwe?type=" + section[0], null,
						LoginFlowsTest.secSignId("vik"), "welroren.secsignid.rest.v1.SecSignId.getUserDetails");
				sections.doGet(ctx, con);
				answer = new BasePage(sections, con).render().toString();
			} finally {
				ServiceLocator.getInstance().resetRequestScope();
				ctx.closeConnection(con);
			}
			assertTrue(answer.contains("<h2>uwe</h2>") && answer.contains(section[1]) && !answer.substring(answer.indexOf("<main>")).contains("%"), answer);
		}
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

	/** A new password against the password policy is refused, and the old one still logs in. */
	@Test
	void passwordAgainstThePolicyIsRefused() throws Exception {
		createUser("wim", "pw", "Users");
		HttpURLConnection weak = post("/rest/v1/SecSignId/wim/password", "oldpwd=pw&newpwd=short", login("wim", "pw"));
		assertEquals(400, weak.getResponseCode(), body(weak));
		login("wim", "pw");
	}

	/** A user with a TOTP secret may log in with TOTP. */
	@Test
	void userWithTotpSecretIsTotpAllowed() throws Exception {
		createUser("tobi", "pw", "Users");
		String cookie = login("tobi", "pw");
		LoginFlowsTest.setUp("tobi", LoginMethod.TOTP_WITH_PW);
		String answer = body(json("/rest/v1/SecSignId/tobi?totpallowed=1", cookie));
		assertTrue(answer.contains("\"totpallowed\":true"), answer);
	}

	/** A user is found and updated by the Shibboleth EPPN and by the external person ID of the external person data; an unknown EPPN is not found. */
	@Test
	void userFoundByEppnAndExternalPersonId() throws Exception {
		createUser("eda", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			SecSignID eda = new SecSignIdLookup(ctx, null).findByName("eda", LoginStepBaseTest.org.getId(), con);
			new ExtPersonDataDao(ctx, null).store(eda.getPersonId(), 16L, new String[] { "eda@idp.example.org" }, con);
			new ExtPersonDataDao(ctx, null).store(eda.getPersonId(), 14L, new String[] { "P-4711" }, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = login("eda", "pw");
		HttpURLConnection found = json("/rest/v1/SecSignId/eppn/eda@idp.example.org", cookie);
		String answer = body(found);
		assertEquals(200, found.getResponseCode(), answer);
		assertTrue(answer.contains("\"eda\""), answer);
		HttpURLConnection byPersonId = json("/rest/v1/SecSignId/extpersonid/P-4711", cookie);
		answer = body(byPersonId);
		assertEquals(200, byPersonId.getResponseCode(), answer);
		assertTrue(answer.contains("\"eda\""), answer);
		// the SecSign ID found by its external person ID is the one updated
		HttpURLConnection update = post("/rest/v1/SecSignId/extpersonid/P-4711", "update=idprofile&FirstName=Eda", cookie);
		assertEquals(200, update.getResponseCode(), body(update));
		assertTrue(body(json("/rest/v1/SecSignId/eda", cookie)).contains("\"firstname\":\"Eda\""));
		HttpURLConnection unknown = json("/rest/v1/SecSignId/eppn/nobody@idp.example.org", cookie);
		assertEquals(404, unknown.getResponseCode(), body(unknown));
	}

	/**
	 * A tenant of the test org, as a server whose licence permits more orgs has it: the row and its
	 * SysAdmin group, since without a licence the org limit refuses to create one (see the test above).
	 */
	static Org storeTenant(String shortName) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Org tenant = new Org();
			tenant.setShortName(shortName);
			tenant.setName(shortName);
			tenant.setParentOrgId(LoginStepBaseTest.org.getId());
			new EntityTypeDao<Org>(Org::new).insert(tenant, con);
			new UserGroupDao(ctx, null).getOrCreate("SysAdmin", tenant.getId(), con, true);
			ctx.commit(con);
			ctx.refresh();
			return tenant;
		} finally {
			ctx.closeConnection(con);
		}
	}

	/**
	 * Item 9: every kind ships its default pattern in English and German; an org stored after the
	 * start gets the default groups, and the start checks give an org stored before them its default
	 * groups and a generic user group for its group; the patterns of each kind need the licence.
	 */
	@Test
	void defaultEMailPatternsShipAndNewOrgGetsDefaultGroups() throws Exception {
		createUser("ines", "pw", "Users");
		List<EMailPattern> shipped = DefaultEMailProvider.getDefaultEMailPatterns(LoginStepBaseTest.org.getId());
		assertEquals(2 * (EMailPatternKind.values().length - 1), shipped.size());
		EMailPattern german = shipped.stream().filter(p -> p.getPatternKind() == EMailPatternKind.ADDRESS_CONFIRMATION
				&& p.getLanguageId() == EmailAddressUtil.getLanguageId("de")).findFirst().orElseThrow();
		assertEquals("Bestätigen Sie Ihre E-Mail-Adresse", german.getSubject());
		assertTrue(new String(german.getMessage(), StandardCharsets.UTF_8).contains("CONFIRMATION_LINK"));
		OrgThemeService mail = ServiceLocator.getInstance().getOrgThemeService();
		assertEquals(2, mail.getEMailGroups(LoginStepBaseTest.org.getId(), null).size());

		Org tenant = storeTenant("mailorg");
		assertEquals(0, mail.getEMailGroups(tenant.getId(), null).size());
		RequestContext ctx = RequestContext.getCurrent();
		ServerMain.checkOrgs(ctx);
		Connection con = ctx.openConnection();
		try {
			UserGroup sysAdmin = new UserGroupDao(ctx, null).getByName("SysAdmin", tenant.getId(), con);
			assertNotNull(new GenericUserGroupDao(ctx, null).getByUserGroup(GenericUserGroupDao.TYPE_LOCAL, sysAdmin.getId(), tenant.getId(), con));
		} finally {
			ctx.closeConnection(con);
		}
		assertEquals(2, mail.getEMailGroups(tenant.getId(), null).size());
		assertTrue(Arrays.stream(EMailPatternKind.values()).noneMatch(EMailPatternKind::isAvailable));
		assertTrue(mail.getEMailPatternsByOrg(EMailPatternKind.ADDRESS_CONFIRMATION, tenant.getId()).isEmpty());
	}

	/** Past the permission check: a tenant's inherited-config view lists every config type with its flags. */
	@Test
	void tenantInheritedConfigView() throws Exception {
		createUser("tia", "pw", "Users");
		Org tenant = storeTenant("viewtenant");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		DependencyRegistry request = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, con));
		try {
			OrgInheritedConfigTO view = ServiceLocator.getInstance().getOrgInheritConfigService().getOrgConfigView(tenant.getId());
			assertTrue(TransferObject.toMap(view).toString().contains("configname=RemoteSignatureProvider"), TransferObject.toMap(view).toString());
		} finally {
			ServiceLocator.getInstance().unregisterNested(request);
			ctx.closeConnection(con);
		}
	}

	/** The first admin of a new org joins its SysAdmin group; a main-org user migrates to a tenant. */
	@Test
	void firstAdminOfNewOrgAndTenantMigration() throws Exception {
		createUser("adam", "pw", "Users");
		createUser("mia", "pw", "Users");
		Org tenant = storeTenant("tenantorg");
		Long mainOrgId = LoginStepBaseTest.org.getId();
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		DependencyRegistry request = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, con));
		try {
			SecSignID adam = new SecSignIdLookup(ctx, null).findByName("adam", mainOrgId, con);
			SecSignID nina = ServiceLocator.getInstance().getOrgService().createFirstAdminUser(mainOrgId, tenant.getId(), "nina", "nina@example.org",
					"Nina", "Admin", adam.getUserIdId(), new AuditEntry(10, "First user of a newly created org"), false, false, false);
			assertEquals(tenant.getId(), nina.getOrgId());
			assertTrue(Arrays.asList(new UserGroupDao(ctx, null).getGroupNames(nina.getUserIdId(), tenant.getId(), false, con)).contains("SysAdmin"));

			TenantMigration migration = ServiceLocator.getInstance().getTenantMigration();
			SecSignID mia = migration.checkUserMigratable("mia", mainOrgId, adam.getUserIdId());
			assertEquals(400, assertThrows(WorkflowException.class, () -> migration.checkUserMigratable("nobody", mainOrgId, adam.getUserIdId())).getHttpStatus());
			SecSignID miaOnTenant = ServiceLocator.getInstance().getOrgService().createFirstAdminUser(mainOrgId, tenant.getId(), "mia", "mia@example.org",
					"Mia", "Main", adam.getUserIdId(), new AuditEntry(8, "First user of a newly created tenant migrated from parent org"), false, false, false);
			migration.migrateUserToTenant(mia, miaOnTenant, tenant.getId(), adam.getUserIdId());
			assertNotNull(new SecSignIdLookup(ctx, null).findByName("mia", tenant.getId(), con));
		} finally {
			ServiceLocator.getInstance().unregisterNested(request);
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/** The resource for the request of a dashboard session of the test org with the given permissions. */
	static <T extends LoginStepBase> T handler(Supplier<T> type, String requestLine, String... permissions) throws Exception {
		String request = requestLine + " HTTP/1.1\r\nHost: localhost\r\n\r\n";
		HttpRequest3 http = new HttpRequest3(new ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)));
		T resource = BaseRequestHandler.create(type, new HttpExchange(null, http, new EntityKind(http.getPath(), null), null));
		resource.session = new ExternalUserSession("k2", "admin", null, null, LoginStepBaseTest.org.getId());
		resource.session.setPermissions(Set.of(permissions));
		resource.session.markAuthenticated();
		return resource;
	}

	/** The organisation resource for the request of a dashboard session of the test org with the given permissions. */
	static OrganizationResource organizations(String requestLine, String... permissions) throws Exception {
		return handler(OrganizationResource::new, requestLine, permissions);
	}

	/** The SecSign ID server of the test server (the one started last), which keeps the sessions. */
	static SecSignIdServer idServer() {
		return (SecSignIdServer) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SecSignIdServer)
				.max(Comparator.comparingLong(Thread::getId)).orElseThrow();
	}

	/** The session of the login cookie, as the server keeps it. */
	static BaseSession session(String cookie) {
		return idServer().getSession(cookie.substring(cookie.indexOf('=') + 1), LoginStepBaseTest.org.getId());
	}

	/**
	 * The page at the path for the browser of the login cookie, whose session is granted the
	 * permission keys inside this JVM (a group's grant gives them only with the licence).
	 */
	static String page(String cookie, String path, String... permissionKeys) throws Exception {
		session(cookie).setPermissions(Set.of(permissionKeys));
		HttpURLConnection c = LoginStepBaseTest.get(LoginStepBaseTest.idPort, path, "text/html", cookie);
		String answer = body(c);
		assertEquals(200, c.getResponseCode(), answer);
		return answer;
	}

	/** How often the text occurs in the page. */
	static int count(String page, String text) {
		return page.split(Pattern.quote(text), -1).length - 1;
	}

	/**
	 * Over HTTP: a tenant's inheritance is set with the flags left out counting as not set;
	 * deleting the tenant takes its own Stripe config with it, though its inheritance lets the
	 * tenant not edit that config, and leaves the parent's.
	 */
	@Test
	void tenantInheritanceSetAndTenantDeletedWithItsOwnConfig() throws Exception {
		createUser("dora", "pw", "Users");
		Org tenant = storeTenant("deletedtenant");
		RequestContext ctx = RequestContext.getCurrent();
		AbstractDao<StripeConfig> configs = new EntityTypeDao<>(StripeConfig::new);
		StripeConfig parent = new StripeConfig();
		parent.setOrgId(LoginStepBaseTest.org.getId());
		StripeConfig own = new StripeConfig();
		own.setOrgId(tenant.getId());
		Connection con = ctx.openConnection();
		long parentConfigs;
		try {
			configs.insert(own, con);
			ctx.commit(con);
			parentConfigs = configs.count(parent, con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = login("dora", "pw");
		String v1 = "welroren.secsignid.rest.v1.";
		session(cookie).setPermissions(Set.of(v1 + "TenantConfiguration.getTenantConfiguration", v1 + "TenantConfiguration.updateTenantConfiguration",
				"welroren.secsignid.rest.custom.v1.DashboardSettings.updateDashboardSettings", v1 + "Organization.deleteOrganization"));
		HttpURLConnection inherit = post("/rest/v1/TenantConfiguration/" + tenant.getId(), "Stripe.inheritancetype=1", cookie);
		assertEquals(200, inherit.getResponseCode(), body(inherit));
		String view = body(json("/rest/v1/TenantConfiguration/" + tenant.getId(), cookie));
		Matcher stripe = Pattern.compile("\"Stripe\":\\{[^}]*\\}").matcher(view);
		assertTrue(stripe.find() && stripe.group().contains("\"visible\":false") && stripe.group().contains("\"editable\":false"), view);
		HttpURLConnection delete = json("/rest/v1/Organization/" + tenant.getId(), cookie);
		delete.setRequestMethod("DELETE");
		assertEquals(200, delete.getResponseCode(), body(delete));
		con = ctx.openConnection();
		try {
			assertEquals(0, configs.count(own, con));
			assertEquals(parentConfigs, configs.count(parent, con));
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** The configuration exchange and the deletion settings refuse a user without their permission with an error carrying the code 80010030, not with a 403. */
	@Test
	void exchangeAndDeletionSettingsRefuseWithTheCode() throws Exception {
		createUser("rudi", "pw", "Users");
		String cookie = login("rudi", "pw");
		for (HttpURLConnection refused : List.of(json("/rest/v1/ConfigExchange", cookie), post("/rest/v1/DeletionSettings", "", cookie))) {
			String answer = body(refused);
			assertEquals(500, refused.getResponseCode(), answer);
			assertTrue(answer.contains("request: 80010030"), answer);
		}
	}

	/** Past the permission check: the details of an org without a base URL; deleting an org that does not exist. */
	@Test
	void organisationDetailsWithoutBaseUrlAndDeleteOfUnknownOrg() throws Exception {
		createUser("ossi", "pw", "Users");
		String v1 = "welroren.secsignid.rest.v1.";
		Long orgId = LoginStepBaseTest.org.getId();
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			OrganizationResource details = organizations("GET /rest/v1/Organization/" + orgId, v1 + "Organization.getOrganizationDetails");
			details.doGet(ctx, con);
			assertEquals(orgId, details.responseData.get("orgid"));
			OrganizationResource delete = organizations("DELETE /rest/v1/Organization/" + (orgId + 999), v1 + "Organization.deleteOrganization");
			assertEquals(404, assertThrows(WorkflowException.class, () -> delete.doDelete(ctx, con)).getHttpStatus());
		} finally {
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/**
	 * Past the permission checks: the org list has a row per org, linking to its details; the
	 * details link to the tenant's users, whose list has a row per user linking to the user's
	 * details there.
	 */
	@Test
	void organisationAndTenantUserPagesListTheirRows() throws Exception {
		createUser("odo", "pw", "Users");
		Org tenant = storeTenant("pagetenant");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		DependencyRegistry request = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, con));
		long orgs;
		try {
			SecSignID odo = new SecSignIdLookup(ctx, null).findByName("odo", LoginStepBaseTest.org.getId(), con);
			ServiceLocator.getInstance().getOrgService().createFirstAdminUser(LoginStepBaseTest.org.getId(), tenant.getId(), "tina", "tina@example.org",
					"Tina", "Admin", odo.getUserIdId(), new AuditEntry(10, "First user of a newly created org"), false, false, false);
			ctx.commit(con);
			orgs = new OrgManager(ctx, null).countOrgs(con);
		} finally {
			ServiceLocator.getInstance().unregisterNested(request);
			ctx.closeConnection(con);
		}
		String cookie = login("odo", "pw");
		String v1 = "welroren.secsignid.rest.v1.";
		String list = page(cookie, "/rest/v1/Organization", v1 + "Organization.getOrganizationList");
		assertEquals(orgs, count(list, "<a href=\"/rest/v1/Organization/"), list);
		assertTrue(list.contains("<a href=\"/rest/v1/Organization/" + tenant.getId() + "\">") && list.contains("<td>pagetenant</td>"), list);
		String details = page(cookie, "/rest/v1/Organization/" + tenant.getId(), v1 + "Organization.getOrganizationDetails");
		String users = "/rest/v1/TenantUsers/" + tenant.getId() + "?userName=userName";
		assertTrue(details.contains("<h2>Organisation pagetenant</h2>") && details.contains("<a href=\"" + users + "\">"), details);
		// the main org's details hide what only a tenant has (its users, its onboarding mail)
		String main = page(cookie, "/rest/v1/Organization/" + LoginStepBaseTest.org.getId(), v1 + "Organization.getOrganizationDetails");
		assertEquals(2, count(main, "data-tenantonly=\"false\">"), main);
		String tenantUsers = page(cookie, users, v1 + "TenantUsers.getTenantUsers");
		assertEquals(1, count(tenantUsers, "<a href=\"/rest/v1/TenantUsers/"), tenantUsers);
		assertTrue(tenantUsers.contains("<a href=\"/rest/v1/TenantUsers/" + tenant.getId() + "/SecSignId/tina\">tina</a>"), tenantUsers);
		// the row names the user's status
		assertTrue(Pattern.compile("<td>tina@example.org</td><td>[a-z][a-z ]+</td></tr>").matcher(tenantUsers).find(), tenantUsers);
		String user = page(cookie, "/rest/v1/TenantUsers/" + tenant.getId() + "/SecSignId/tina", v1 + "TenantUsers.getTenantUsers", v1 + "TenantUsers.getTenantUserDetails");
		assertTrue(user.contains("<h2>tina</h2>") && user.contains("<a href=\"" + users + "\">"), user);
	}

	/** Past the permission check: the org list is sorted by short name and marks each tenant, and only the tenants, as a tenant. */
	@Test
	void organisationListSortedByShortNameMarksTenants() throws Exception {
		createUser("orla", "pw", "Users");
		storeTenant("zetatenant");
		storeTenant("alphatenant");
		String list = page(login("orla", "pw"), "/rest/v1/Organization", "welroren.secsignid.rest.v1.Organization.getOrganizationList");
		Matcher row = Pattern.compile("<tr data-tenant=\"(\\w+)\"[^>]*><td><a href=\"/rest/v1/Organization/(\\d+)\">\\d+</a></td><td>([^<]*)</td>").matcher(list);
		List<String> names = new ArrayList<>();
		while (row.find()) {
			names.add(row.group(3));
			assertEquals(String.valueOf(!row.group(2).equals(String.valueOf(LoginStepBaseTest.org.getId()))), row.group(1), list);
		}
		List<String> sorted = new ArrayList<>(names);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertTrue(names.contains("alphatenant") && names.contains("zetatenant") && names.contains("example"), list);
		assertEquals(sorted, names, list);
	}

	/**
	 * Past the permission checks: the server sessions, their authentication sessions and the
	 * running tasks each list a row per entry; a session's row links to its details.
	 */
	@Test
	void sessionAndTaskPagesListTheirRows() throws Exception {
		createUser("sina", "pw", "Users");
		String cookie = login("sina", "pw");
		BaseSession session = session(cookie);
		session.authSession = new AuthenticationSession(4711, session.getSessionId(), "sina", 1, false, 1);
		String v1 = "welroren.secsignid.rest.v1.";
		String sessions = page(cookie, "/rest/v1/ServerSession", v1 + "ServerSession.getServerSessionList");
		String link = "<a href=\"/rest/v1/ServerSession/" + session.getSessionId() + "\">";
		assertEquals(1, count(sessions, link), sessions);
		String details = page(cookie, "/rest/v1/ServerSession/" + session.getSessionId(), v1 + "ServerSession.getServerSessionDetails");
		assertTrue(details.contains("<h2>Server session</h2>") && details.contains("<dd>sina</dd>"), details);
		String authSessions = page(cookie, "/rest/v1/ServerSession/AuthSession/SecSignId/sina", v1 + "ServerSession.getServerAuthSessionList");
		assertEquals(1, count(authSessions, "<a href=\"/rest/v1/ServerSession/AuthSession/"), authSessions);
		assertTrue(authSessions.contains("<a href=\"/rest/v1/ServerSession/AuthSession/4711\">4711</a></td><td>sina</td>"), authSessions);
		String tasks = page(cookie, "/rest/v1/Task", v1 + "Task.getTaskList");
		// the request of the page itself is a task in process, its row filled from the task
		assertTrue(Pattern.compile("<tr><td>\\w+-\\d+</td><td>").matcher(tasks).find() && !tasks.contains("%taskid%"), tasks);
	}

	/** The SMS history page names the user and lists the SMS sent to that user only. */
	@Test
	void smsHistoryPageListsTheSms() throws Exception {
		createUser("hugo", "pw", "Users");
		createUser("vera", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			for (String[] user : new String[][] {{"hugo", "+491701111"}, {"vera", "+491702222"}}) {
				SecSignID id = new SecSignIdLookup(ctx, null).findByName(user[0], LoginStepBaseTest.org.getId(), con);
				SmsHistory sms = new SmsHistory();
				sms.setSecSignIdKey(id.getKey());
				sms.setUserIdId(id.getUserIdId());
				sms.setOrgId(LoginStepBaseTest.org.getId());
				sms.setMobilePhoneNr(user[1]);
				sms.setDateCreated(new Date());
				sms.setStatus("OK");
				new SmsHistoryRepository(ctx, null).insert(sms, con);
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String history = page(login("hugo", "pw"), "/rest/v2/SmsHistory");
		assertTrue(history.contains("<td>+491701111</td><td>OK</td>") && !history.contains("+491702222"), history);
	}

	/** The template list has one row per kind, in the user's language or else English, linking to the template's details. */
	@Test
	void emailTemplateListHasOneRowPerKind() throws Exception {
		EMailTemplateResource templates = handler(EMailTemplateResource::new, "GET /rest/v1/EMailTemplate");
		templates.responseData.put("1", template(1, "en", "Confirm your address"));
		templates.responseData.put("2", template(1, "de", "Adresse bestätigen"));
		templates.responseData.put("3", template(2, "fr", "Bienvenue"));
		String list = templates.render().toString();
		assertEquals(2, count(list, "<tr><td><a href="), list);
		assertTrue(list.contains("<a href=\"/rest/v1/EMailTemplate/EMailPatternType/1/EMailGroup/5/Language/en\">") && list.contains("Confirm your address")
				&& !list.contains("Adresse bestätigen") && list.contains("/EMailPatternType/2/EMailGroup/5/Language/fr"), list);
	}

	/**
	 * Past the permission checks, with patterns the licence keeps the start checks from storing:
	 * an org's e-mail group page lists the group's templates, whose links open a template's page
	 * with its text; the page's form changes the template, its create form adds a language version
	 * in a language the template has none in, linked from the group's page, and its delete form
	 * removes it; a kind without a template shows an empty list.
	 */
	@Test
	void emailTemplatesAreReachedFromTheirGroupAndChanged() throws Exception {
		createUser("emma", "pw", "Users");
		Long orgId = LoginStepBaseTest.org.getId();
		Long groupId = DefaultEMailProvider.getDefaultEMailGroupId(EMailPatternKind.LOCK_SECSIGNID, orgId);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			for (EMailPattern pattern : DefaultEMailProvider.getEMailPatterns(EMailPatternKind.LOCK_SECSIGNID, EmailAddressUtil.getLanguageId("en"), groupId, orgId, con)) {
				pattern.setActive(true);
				new EMailPatternDao(ctx, null).insert(pattern, con);
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String p = "welroren.secsignid.rest.v1.EMailPattern.";
		String[] keys = {p + "getEMailTemplateList", p + "getEMailTemplateDetails", p + "updateEMailTemplate", p + "createEMailTemplate", p + "deleteEMailTemplate",
				"welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails"};
		String cookie = login("emma", "pw");
		String link = "/rest/v1/EMailTemplate/EMailPatternType/2/EMailGroup/" + groupId + "/Language/en";
		String groupPage = page(cookie, EMailGroupResource.PATH + "/" + groupId, keys);
		assertTrue(groupPage.contains("<a href=\"" + link + "\">LOCK_SECSIGNID</a>") && groupPage.contains("Lock your SecSign ID"), groupPage);
		String template = page(cookie, link, keys);
		assertTrue(template.contains("value=\"Lock your SecSign ID\"") && template.contains("You asked to lock your SecSign ID")
				&& template.contains("href=\"/rest/v1/EMailTemplateGroup/" + groupId + "\"") && !template.contains("%message%") && !template.contains("%description%"), template);
		String id = template.replaceAll("(?s).*action=\"/rest/v1/EMailTemplate/(\\d+)\".*", "$1");
		HttpURLConnection save = LoginStepBaseTest.browserPost("/rest/v1/EMailTemplate/" + id, "subject=Lock+it&body=Open+LOCK_TICKET_LINK&description=Lock+mail", cookie);
		assertEquals(303, save.getResponseCode(), body(save));
		template = page(cookie, link, keys);
		assertTrue(template.contains("value=\"Lock it\"") && template.contains(">Open LOCK_TICKET_LINK</textarea>") && template.contains("value=\"Lock mail\""), template);
		String create = template.substring(template.indexOf("<form hidden%create-emailpattern% method=\"post\" action=\"/rest/v1/EMailTemplate\">"));
		HttpURLConnection created = LoginStepBaseTest.browserPost("/rest/v1/EMailTemplate",
				PkiJobTest.browserForm(create.substring(0, create.indexOf("</form>")), Map.of("subject", "Sperren"), Set.of()) + "&languagecode=de&body=Sperre", cookie);
		assertEquals(EMailGroupResource.PATH + "/" + groupId, created.getHeaderField("Location"), body(created));
		String german = page(cookie, page(cookie, EMailGroupResource.PATH + "/" + groupId, keys).replaceAll("(?s).*<a href=\"([^\"]*/Language/de)\">.*", "$1"), keys);
		assertTrue(german.contains("value=\"Sperren\"") && german.contains("value=\"Lock mail\""), german);
		HttpURLConnection delete = json(german.replaceAll("(?s).*<form hidden%delete-emailpattern% action=\"([^\"]*)\".*", "$1"), cookie);
		delete.setRequestMethod("DELETE");
		assertEquals(200, delete.getResponseCode(), body(delete));
		assertTrue(!page(cookie, EMailGroupResource.PATH + "/" + groupId, keys).contains("German"));

		String none = page(cookie, "/rest/v1/EMailTemplate/EMailPatternType/3", keys);
		assertTrue(none.contains("<h2>E-mail templates</h2>") && !none.contains("<tr><td><a href="), none);
	}

	/** A template of the list as the template resource maps it. */
	private static Map<String, Object> template(int type, String languageCode, String subject) {
		Map<String, Object> template = new HashMap<>();
		template.put("emailpttrntypeid", type);
		template.put("emailgroupid", 5);
		template.put("languagecode", languageCode);
		template.put("subject", subject);
		template.put("type", "kind " + type);
		return template;
	}

	/**
	 * Past the permission checks: the configuration exchange page offers a checkbox for each config
	 * type the exchange reads; its form's export answers the exchange file, which the import takes, a data client's export JSON; the enrollment page holds the import result and posts the CSV import
	 * to its handler; the import answers its outcome and log, or its error.
	 */
	@Test
	void exchangeAndEnrollmentPagesPostWhatTheirHandlersRead() throws Exception {
		createUser("elke", "pw", "Users");
		String cookie = login("elke", "pw");
		String v1 = "welroren.secsignid.rest.v1.";
		String exchange = page(cookie, "/rest/v1/ConfigExchange", v1 + "ConfigExchange.exchangeConfigurations");
		for (CheckboxTopic topic : CheckboxTopic.values()) {
			assertTrue(exchange.contains("name=\"" + topic.getCheckboxKey() + "\" value=\"true\""), topic.getCheckboxKey());
		}
		assertTrue(exchange.contains("<form method=\"post\" action=\"/rest/v1/ConfigExchange\"") && exchange.contains("name=\"Export\""), exchange);
		HttpURLConnection export = LoginStepBaseTest.browserPost("/rest/v1/ConfigExchange", "CustomTheme=true&password=pw&Export=true", cookie);
		assertEquals("attachment; filename=\"configuration-exchange.txt\"", export.getHeaderField("Content-Disposition"));
		String contents = URLEncoder.encode(body(export), StandardCharsets.UTF_8);
		// a data client's export gets the JSON answer
		String exported = body(post("/rest/v1/ConfigExchange", "CustomTheme=true&password=pw&Export=true", cookie));
		assertTrue(exported.contains("\"contents\":") && exported.contains("\"status\":\"success\""), exported);
		String imported = body(post("/rest/v1/ConfigExchange", "CustomTheme=true&password=pw&Import=true&contents=" + contents, cookie));
		assertTrue(imported.contains("\"status\":\"success\"") && imported.contains("\"logOutput\":\"Import of the configuration"), imported);
		// the page's import script shows the error of a failed import
		HttpURLConnection failed = post("/rest/v1/ConfigExchange", "CustomTheme=true&password=wrong&Import=true&contents=" + contents, cookie);
		assertEquals(400, failed.getResponseCode());
		assertTrue(body(failed).contains("\"error\":\"Cannot import"));
		String enrollment = page(cookie, "/rest/v1/Enrollment", v1 + "Enrollment.importUserFromCSVFile");
		Matcher result = Pattern.compile("<script type=\"application/json\" id=\"importresult\">(\\{\"allowedmethods\":\\{.*\\}\\})</script>").matcher(enrollment);
		assertTrue(result.find(), enrollment);
		assertTrue(enrollment.contains("action=\"/rest/v1/Enrollment/CSVImport\" enctype=\"multipart/form-data\"") && enrollment.contains("name=\"csv_file\""), enrollment);
	}

	/**
	 * Past the permission checks: the dashboard settings page shows each setting named as the
	 * handler reads it, with its default where the org stores none; its form saves to the org the page
	 * shows; a base URL left empty leaves the org without one.
	 */
	@Test
	void dashboardSettingsPageShowsTheDefaultsAndSavesToItsOrg() throws Exception {
		createUser("dina", "pw", "Users");
		String cookie = login("dina", "pw");
		String custom = "welroren.secsignid.rest.custom.v1.DashboardSettings.";
		String path = "/rest/custom/v1/DashboardSettings";
		String own = path + "/" + LoginStepBaseTest.org.getId();
		String tenant = path + "/" + storeTenant("settingstenant").getId();
		String settings = page(cookie, path, custom + "getDashboardSettings", custom + "updateDashboardSettings");
		assertTrue(settings.contains("action=\"" + own + "\"") && settings.contains("name=\"baseurl\" value=\"\"")
				&& settings.contains("name=\"sp_session_timeout\" value=\"30\""), settings);
		assertTrue(page(cookie, tenant, custom + "getDashboardSettings", custom + "updateDashboardSettings").contains("action=\"" + tenant + "\""));
		assertEquals(303, LoginStepBaseTest.browserPost(tenant, "sp_session_timeout=45", cookie).getResponseCode());
		assertEquals(303, LoginStepBaseTest.browserPost(own, "baseurl=&onboarding_minutes=90", cookie).getResponseCode());
		assertTrue(page(cookie, tenant, custom + "getDashboardSettings").contains("name=\"sp_session_timeout\" value=\"45\""));
		settings = page(cookie, path, custom + "getDashboardSettings");
		assertTrue(settings.contains("name=\"sp_session_timeout\" value=\"30\"") && settings.contains("name=\"onboarding_minutes\" value=\"90\""), settings);
		assertNull(UrlUtils.getBaseUrl(LoginStepBaseTest.org.getId()));
	}

	/**
	 * Past the permission checks: the details page's form of an OIDC provider carries the
	 * provider's fields; saving it stores the change, keeps the URL after login it sends, and the
	 * details read afterwards show the stored values.
	 */
	@Test
	void oidcProviderDetailsFormSavesItsChanges() throws Exception {
		createUser("oidca", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		OidcIdentityProv idp = new OidcIdentityProv();
		try {
			idp.setOrgId(LoginStepBaseTest.org.getId());
			idp.setName("corp");
			idp.setAuthorizationUrl("https://idp.example.org/auth");
			idp.setTokenUrl("https://idp.example.org/token");
			idp.setClientId("c1");
			idp.setClientSecret("s1");
			idp.setAttrForEmail("mail");
			idp.setActive(Boolean.TRUE);
			new OidcIdentityProvDao(ctx, null).insert(idp, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = login("oidca", "pw");
		String v1 = "welroren.secsignid.rest.v1.OidcIdentityProvider.";
		String path = "/rest/v1/OidcIdentityProvider/" + idp.getId();
		String details = page(cookie, path, v1 + "getOidcIdentityProviderDetails", v1 + "updateOidcIdentityProvider");
		assertTrue(details.contains("name=\"authorizationUrl\" value=\"https://idp.example.org/auth\"") && details.contains("name=\"urlafterlogin\"")
				&& details.contains("name=\"attrForEmail\" value=\"mail\""), details);
		HttpURLConnection save = post(path, "name=corp&authorizationUrl=https://idp.example.org/auth2&tokenUrl=https://idp.example.org/token&clientId=c1"
				+ "&urlafterlogin=https://app.example.org/home&attrForEmail=mail", cookie);
		assertEquals(200, save.getResponseCode(), body(save));
		@SuppressWarnings("unchecked")
		Map<String, Object> stored = (Map<String, Object>) JsonUtil.parse(body(json(path, cookie)));
		assertEquals("https://idp.example.org/auth2", stored.get("authorizationurl"), String.valueOf(stored));
		assertEquals("https://app.example.org/home", stored.get("urlafterlogin"), String.valueOf(stored));
		assertEquals("s1", stored.get("clientsecret"), String.valueOf(stored));
		assertEquals("mail", stored.get("attrforemail"), String.valueOf(stored));
	}

	/** Updating a smartcard profile's mapping to a certificate profile without key and certificate label clears both. */
	@Test
	void smartcardMappingUpdateWithoutLabelsClearsThem() throws Exception {
		createUser("sami", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			SmartCrdCertProfManager mappings = new SmartCrdCertProfManager(ctx, null);
			SmartCrdCertProf mapping = new SmartCrdCertProf();
			mapping.setSmartcardProfileId(41L);
			mapping.setCertProfileId(42L);
			mapping.setKeyLabel("Key");
			mapping.setCertLabel("Cert");
			mappings.insert(mapping, con);
			String v1 = "welroren.secsignid.rest.v1.SmartcardProfile.";
			SmartcardCertProfileMappingHandler update = handler(SmartcardCertProfileMappingHandler::new,
					"POST /rest/v1/SmartcardProfile/41/42?smartcardprofileid=41&certprofileid=42", v1 + "updateSmartcardProfile",
					v1 + "getSmartcardProfileDetails");
			update.doPost(ctx, con);
			SmartCrdCertProf stored = mappings.findById(mapping.getId(), con);
			assertNull(stored.getKeyLabel());
			assertNull(stored.getCertLabel());
		} finally {
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/** A user asking for their own profile from the SecSign ID source gets it although the server's settings enable CAS. */
	@Test
	void profileFromAnAskedSourceIsNotTakenFromCas() throws Exception {
		createUser("cara", "pw", "Users");
		String cookie = login("cara", "pw");
		ServerSettings settings = ServerContext.getInstance().getSettings();
		Properties casEnabled = new Properties();
		try (var in = Files.newInputStream(LoginStepBaseTest.dir.resolve("server.properties"))) {
			casEnabled.load(in);
		}
		casEnabled.setProperty("profileSources", "cas,secsignid");
		ServerContext.create(new ServerSettings(casEnabled));
		try {
			HttpURLConnection profile = json("/rest/v1/UserProfile/cara/SecSignId", cookie);
			assertEquals(200, profile.getResponseCode(), body(profile));
		} finally {
			ServerContext.create(settings);
		}
	}
}
