package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.DirectoryJobTest.body;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * The pages in their frame (dashboard, terms of service, confirm-email, error, theme CSS,
 * component catalogue, Swagger, JDBC driver info, user settings, contact directories), and the login methods offered, on a server
 * whose settings switch FIDO and TOTP off.
 */
@ExtendWith(LoginStepBaseTest.Server.class)
class AdminPagesTest {

	static HttpURLConnection page(String path, String cookie) throws Exception {
		return LoginStepBaseTest.get(LoginStepBaseTest.idPort, path, "text/html", cookie);
	}

	/** Methods the settings switch off are not offered: with FIDO and TOTP off, only the password is left. */
	@Test
	void loginOffersOnlyTheMethodsTheSettingsSwitchOn() throws Exception {
		LoginStepBaseTest.createUser("gus", "pw", "Many methods");
		LoginStepBaseTest.allow("Many methods", LoginMethod.FIDO);
		LoginStepBaseTest.allow("Many methods", LoginMethod.TOTP_WITH_PW);
		String start = body(LoginStepBaseTest.post("/rest/login/v1/Start", "username=gus", null));
		assertTrue(start.contains("rest/login/v1/Password"), start);
		assertFalse(start.contains(SessionPages.LOGIN_METHOD_SELECTION), start);
		String cookie = LoginStepBaseTest.login("gus", "pw");
		assertFalse(cookie.isEmpty());
	}

	/** The dashboard: the frame with menu and footer around its main content, filled for the user. */
	@Test
	void dashboardIsFramedAndFilled() throws Exception {
		LoginStepBaseTest.createUser("dan", "pw", "Dashboard users");
		String cookie = LoginStepBaseTest.login("dan", "pw");
		String dashboard = body(page(DefaultRedirect.getUrl(), cookie));
		assertTrue(dashboard.contains("<main><dialog id=\"dialog-searchuser\"") && dashboard.contains("<section id=\"dashboard\""), dashboard);
		assertTrue(dashboard.contains("class=\"menu-header\"") && dashboard.contains("dan (example)"), dashboard);
		assertTrue(dashboard.contains("id=\"dialog-create-secsignid\"") && dashboard.contains("<footer>"), dashboard);
		assertFalse(dashboard.contains("%dashboard_template%") || dashboard.contains("%menu_template%") || dashboard.contains("%csrf-token%"), dashboard);
		// a resource's own page goes into the same frame, and a JSON client still gets JSON
		String catalogue = body(page("/rest/v1/ComponentCatalog", cookie));
		assertTrue(catalogue.contains("class=\"menu-header\"") && catalogue.contains("id=\"componentcatalog\"")
				&& catalogue.contains("id=\"catalog-datetimepicker\"") && catalogue.contains("id=\"spconfig\""), catalogue);
		assertEquals("{}", body(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/v1/ComponentCatalog", "application/json", cookie)));
	}

	/** Whether the page has the element (e.g. "li") right before the text and the element is not hidden, as a removed marker leaves it. */
	static boolean shown(String page, String element, String text) {
		Matcher m = Pattern.compile("<" + element + "([^>]*)>" + Pattern.quote(text)).matcher(page);
		return m.find() && !Pattern.compile("\\bhidden(?![^\\s=>])").matcher(m.group(1)).find();
	}

	/**
	 * The dashboard's tiles and user menu stand as BasePage's rules keep their markers: the own details, contact
	 * requests and settings for every user; soft keys, the dialogs' openers and the contingent tiles by permission and
	 * configuration; the signature portal only with its licence; the administration pages by their list permissions (and
	 * licence).
	 */
	@Test
	void dashboardTilesAndMenuFollowTheRules() throws Exception {
		LoginStepBaseTest.createUser("tia", "pw", "Tile users");
		String cookie = LoginStepBaseTest.login("tia", "pw");
		String page = body(page("/rest/v1/Dashboard", cookie));
		String ownDetails = "<a href=\"/rest/v1/SecSignId/tia\">";
		assertTrue(shown(page.substring(page.indexOf("class=\"menu\"")), "li", ownDetails) && shown(page.substring(page.indexOf("id=\"dashboard\"")), "li", ownDetails), page);
		assertTrue(shown(page, "li", "<a href=\"/rest/v1/ContactRequest?filter=pending\">") && shown(page, "li", "<a href=\"/rest/v1/UserSettings\">"), page);
		assertFalse(shown(page, "li", "<a href=\"/rest/v1/SoftSignUnit\">") || shown(page, "li", "<button type=\"button\" onclick=\"document.getElementById('dialog-create-secsignid')"), page);
		assertFalse(shown(page, "section id=\"dashboard-signatureportal\"", "") || shown(page, "li", "<a href=\"/rest/v2/UserContingent\">"), page);
		assertFalse(shown(page, "li", "<a href=\"/rest/v1/CertProfile\">") || shown(page, "li", "<a href=\"/rest/v1/DataItem\">"), page);

		// with the user contingents on and permissions the test JVM grants, their tiles and the dialogs' openers stand
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			UserConfig users = new UserConfig();
			users.setOrgId(LoginStepBaseTest.org.getId());
			users.setEnableUserContngnt(Boolean.TRUE);
			SignaturePortalJobTest.dao(UserConfig::new).insert(users, con);
			ctx.commit(con);
			String v1 = "welroren.secsignid.rest.v1.";
			UserSearchEndpoint dashboard = LoginStepBaseTest.browserRequest(UserSearchEndpoint::new, "/rest/v1/Dashboard", null, LoginFlowsTest.secSignId("tia"),
					v1 + "SoftSignUnit.getSoftSignUnitList", v1 + "SecSignId.getUserList", v1 + "SecSignId.createSecSignId",
					"welroren.secsignid.rest.v2.UserContingent.getUserContingent", v1 + "CertProfile.getCertProfileList", v1 + "DataItem.getDataItemList",
					v1 + "RemoteSignatureProvider.getRemoteSignatureProviderList");
			page = new BasePage(dashboard, con).render().toString();
			SignaturePortalJobTest.dao(UserConfig::new).delete(users, con);
			ctx.commit(con);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
		assertTrue(shown(page, "li", "<a href=\"/rest/v1/SoftSignUnit\">") && shown(page, "li", "<a href=\"/rest/v1/SecSignId\">Assign contingents"), page);
		for (String dialog : new String[] { "dialog-searchuser", "dialog-create-secsignid" }) {
			assertTrue(shown(page, "li", "<button type=\"button\" onclick=\"document.getElementById('" + dialog + "').showModal()\">")
					&& page.contains("<dialog id=\"" + dialog + "\""), page);
		}
		assertFalse(shown(page, "li", "<button type=\"button\" onclick=\"document.getElementById('dialog-create-admin-secsignid')") || shown(page, "li", "<a href=\"/rest/v2/UserContingent\">")
				|| shown(page, "li", "<a href=\"/rest/v2/UserContingentPayment\">"), page);
		// the administration entries of the granted list permissions, not those of others nor those the licence lacks
		assertTrue(shown(page, "li", "<a href=\"/rest/v1/CertProfile\">Certificate profiles") && shown(page, "li", "<a href=\"/rest/v1/DataItem\">Data items"), page);
		assertFalse(shown(page, "li", "<a href=\"/rest/v1/RegistrationAuthority\">") || shown(page, "li", "<a href=\"/rest/v1/RemoteSignatureProvider\">"), page);
	}

	/** Terms of service and e-mail confirmation: pages for users without a session, framed without a menu. */
	@Test
	void termsOfServiceAndConfirmEmailPages() throws Exception {
		String tos = body(page("/rest/login/v1/TosConfirmation?redirect=/rest/v1/Dashboard", null));
		assertTrue(tos.contains("<title>") && tos.contains("id=\"tos-confirmation\"") && tos.contains("<footer>"), tos);
		assertTrue(tos.contains("name=\"redirect\" value=\"/rest/v1/Dashboard\"") && !tos.contains("%tos_url%") && !tos.contains("menu-header"), tos);
		String confirm = body(page("/rest/login/v1/Ticket/EmailConfirmation", null));
		assertTrue(confirm.contains("<meta name=\"viewport\"") && confirm.contains("<footer>") && !confirm.contains("%template_metatags_admin%"), confirm);
	}

	/** Errors for browsers: the plain error page without a session, the dashboard with the error for a logged-in user. */
	@Test
	void errorPages() throws Exception {
		HttpURLConnection plain = page("/rest/onboarding/v1/Signup?secret=none", null);
		String error = body(plain);
		assertEquals(404, plain.getResponseCode());
		assertTrue(error.contains("<title>") && error.contains("no open sign-up invite") && error.contains("Not found") && !error.contains("%errormsg%") && !error.contains("menu-header"), error);
		LoginStepBaseTest.createUser("eve", "pw", "Error users");
		String cookie = LoginStepBaseTest.login("eve", "pw");
		HttpURLConnection framed = page("/rest/v1/SignUp", cookie);
		String dashboardError = body(framed);
		assertEquals(404, framed.getResponseCode());
		assertTrue(dashboardError.contains("class=\"menu-header\"") && dashboardError.contains("id=\"error\"")
				&& dashboardError.contains("Unknown endpoint /rest/v1/SignUp"), dashboardError);
	}

	/**
	 * A refused or failed page shows its error in the dashboard's frame, its menu as the dashboard's,
	 * without the resource's own page and its placeholders; a refusal names its whole permission; the portal's error page
	 * fills its placeholders.
	 */
	@Test
	void refusedPagesShowTheirError() throws Exception {
		LoginStepBaseTest.createUser("rex", "pw", "Refused users");
		String cookie = LoginStepBaseTest.login("rex", "pw");
		// the session's first page is an error page, so its menu's rules are not taken from an earlier page
		String sealConfig = body(page("/rest/v1/SealConfig", cookie));
		String dashboard = body(page("/rest/v1/Dashboard", cookie));
		String menu = dashboard.substring(dashboard.indexOf("<nav>"), dashboard.indexOf("</nav>"));
		for (String path : List.of("/rest/v1/SealConfig", "/rest/signatureportal/v1/SPAutoSigPos", "/rest/v1/SignatureHistory", "/rest/v2/StripeConfiguration")) {
			HttpURLConnection refused = page(path, cookie);
			String html = body(refused);
			assertTrue(refused.getResponseCode() >= 400, path);
			assertTrue(html.contains("class=\"menu-header\"") && html.contains("id=\"error\""), html);
			// the menu follows the dashboard's rules
			assertTrue(html.contains(menu) && sealConfig.contains(menu), html);
			// the entries the rules hide are not shown
			assertFalse(Pattern.compile(">[^<]*%\\w+%").matcher(html.replaceAll("<li hidden>.*</li>", "")).find(), html);
		}
		assertTrue(sealConfig.contains("Permission denied: welroren.secsignid.rest.v1.SealConfig.getSealConfigList<"), sealConfig);
		String portalError = body(page("/rest/signatureportal/v1/Error", cookie));
		assertFalse(portalError.contains("%error"), portalError);
	}

	/** The user settings page, the directory list, a directory's contacts and a contact's details show their content. */
	@Test
	void userSettingsAndContactDirectoryPages() throws Exception {
		LoginStepBaseTest.createUser("cleo", "pw", "Directory users");
		String cookie = LoginStepBaseTest.login("cleo", "pw");
		String settings = body(page("/rest/v1/UserSettings", cookie));
		assertTrue(settings.contains("action=\"/rest/v1/UserSettings\"") && settings.contains("name=\"absence_from_date\""), settings);
		// reopened, the form shows the stored settings
		assertEquals(200, LoginStepBaseTest.post("/rest/v1/UserSettings",
				"suggest_contacts_from_contact_directories=true&absence_from_date=2027-03-01&absence_to_date=2027-03-15", cookie).getResponseCode());
		settings = body(page("/rest/v1/UserSettings", cookie));
		assertTrue(settings.contains("<option value=\"true\" selected hidden>") && settings.contains("name=\"absence_from_date\" value=\"2027-03-01\"")
				&& settings.contains("name=\"absence_to_date\" value=\"2027-03-15\""), settings);
		// sent empty, as a browser sends cleared fields, the dates are gone
		assertEquals(200, LoginStepBaseTest.post("/rest/v1/UserSettings", "absence_from_date=&absence_to_date=", cookie).getResponseCode());
		settings = body(page("/rest/v1/UserSettings", cookie));
		assertTrue(settings.contains("name=\"absence_from_date\" value=\"\"") && settings.contains("name=\"absence_to_date\" value=\"\""), settings);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflowConf conf = new WorkflowConf();
			conf.setOrgId(LoginStepBaseTest.org.getId());
			conf.setUsersearchaddressb(Boolean.TRUE);
			new WorkflowConfDao(ctx, null).insert(conf, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		assertEquals(200, LoginStepBaseTest.post("/rest/v1/ContactDirectory", "name=Clients", cookie).getResponseCode());
		String list = body(page("/rest/v1/ContactDirectory", cookie));
		Matcher m = Pattern.compile("href=\"(/rest/v1/ContactDirEntry/ContactDirectory/\\d+)\">Clients</a>").matcher(list);
		assertTrue(m.find() && list.contains("data-list=\"contactdirectory\""), list);
		assertEquals(200, LoginStepBaseTest.post(m.group(1), "emailaddress=ida@example.org&firstname=Ida&lastname=Berg", cookie).getResponseCode());
		HttpURLConnection contacts = page(m.group(1), cookie);
		String html = body(contacts);
		assertEquals(200, contacts.getResponseCode(), html);
		Matcher entry = Pattern.compile("<a href=\"(/rest/v1/ContactDirEntry/\\d+)\">Ida Berg</a>").matcher(html);
		assertTrue(entry.find() && html.contains("<h3>Share Clients</h3>") && html.contains("name=\"csv_file\""), html);
		String details = body(page(entry.group(1), cookie));
		assertTrue(details.contains("<h2>Ida Berg</h2>") && details.contains("value=\"ida@example.org\""), details);
	}

	/** The theme style sheet is built from the theme: its variables, logo positions and font faces. */
	@Test
	void themeCssIsBuiltFromTheTheme() throws Exception {
		HttpURLConnection css = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/secsignid_variables.css", "text/css", null);
		String text = body(css);
		assertTrue(css.getContentType().startsWith("text/css"), css.getContentType());
		assertTrue(text.contains("--logo-position: center;") && text.contains("--logo-login-position: left;") && text.contains("--primary: #2A70E9;"), text);
		assertFalse(text.contains("--orgthemecssstyles") || text.contains("@orgthemefontfaces"), text);
		// a colour saved on the theme's page is the style sheet's from then on, until the colours are reset
		LoginStepBaseTest.createUser("tom", "pw", "Theme admins");
		String cookie = LoginStepBaseTest.login("tom", "pw");
		AdministrationJobTest.session(cookie).setPermissions(Set.of("welroren.secsignid.rest.custom.v1.Color.updateThemeColors"));
		assertEquals(200, LoginStepBaseTest.post("/rest/custom/v1/Color", "--menu-background=%23123456", cookie).getResponseCode());
		// the theme's page shows the stored colours its GET answers, in the form that saves them
		String colors = AdministrationJobTest.page(cookie, "/rest/custom/v1/Color", "welroren.secsignid.rest.custom.v1.Color.getThemeColors");
		assertTrue(colors.contains("name=\"--menu-background\" value=\"#123456\"") && !colors.contains("name=\"--primary\""), colors);
		AdministrationJobTest.session(cookie).setPermissions(Set.of("welroren.secsignid.rest.custom.v1.Color.updateThemeColors"));
		assertTrue(body(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/secsignid_variables.css", "text/css", cookie)).contains("--menu-background: #123456;"));
		HttpURLConnection reset = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/custom/v1/Color", "application/json", cookie);
		reset.setRequestMethod("DELETE");
		assertEquals(200, reset.getResponseCode());
		assertTrue(body(LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/secsignid_variables.css", "text/css", cookie)).contains("--menu-background: #FFFFFF;"));
	}

	/** The support e-mail and links saved on the e-mail settings page come back on the page and in the group's mail theme. */
	@Test
	void emailSettingsSupportValuesAreStored() throws Exception {
		LoginStepBaseTest.createUser("mia", "pw", "Mail admins");
		String cookie = LoginStepBaseTest.login("mia", "pw");
		Long orgId = LoginStepBaseTest.org.getId();
		Long groupId = DefaultEMailProvider.getDefaultEMailGroupId(EMailPatternKind.LOCK_SECSIGNID, orgId);
		AdministrationJobTest.session(cookie).setPermissions(Set.of("welroren.secsignid.rest.custom.v1.EMailSettings.updateEmailSettings"));
		assertTrue(LoginStepBaseTest.post("/rest/custom/v1/EMailSettings", "emailgroupid=" + groupId
				+ "&emaillanguage=en&supportemail=help%40example.org&supportlink=https%3A%2F%2Fhelp.example.org&emaildownloadlink=https%3A%2F%2Fdl.example.org",
				cookie).getResponseCode() < 400);
		String page = AdministrationJobTest.page(cookie, "/rest/custom/v1/EMailSettings", "welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings");
		assertTrue(page.contains("help@example.org") && page.contains("https://help.example.org") && page.contains("https://dl.example.org"), page);
		SupportInfo theme = OrgThemeService.loadTheme(new OrgThemeService().getEMailGroup(groupId, orgId), "en", null);
		assertEquals("help@example.org", theme.getSupportEmail());
		assertEquals("https://help.example.org", theme.getSupportLinkUrl());
	}

	/** A logo and a font sent as the page's upload forms send them are taken. */
	@Test
	void themeLogoAndFontUploadedFromTheirPage() throws Exception {
		LoginStepBaseTest.createUser("lou", "pw", "Theme designers");
		String cookie = LoginStepBaseTest.login("lou", "pw");
		String c = "welroren.secsignid.rest.custom.v1.Color.";
		String[] keys = { c + "getThemeLogos", c + "getThemeFonts", c + "updateThemeLogos", c + "updateThemeFonts" };
		AdministrationJobTest.page(cookie, "/rest/custom/v1/LogoAndFont", keys);
		for (String part : new String[] { "name=\"type\"\r\n\r\nloginlogo\r\n--b\r\nContent-Disposition: form-data; name=\"logo_file\"; filename=\"brand.png\"\r\n\r\n\u0089PNG\r\n\u001a\n",
				"name=\"fontValue\"\r\n\r\nitalic\r\n--b\r\nContent-Disposition: form-data; name=\"font_file\"; filename=\"brand.woff2\"\r\n\r\nwOF2" }) {
			byte[] form = ("--b\r\nContent-Disposition: form-data; " + part + "\r\n--b--\r\n").getBytes(StandardCharsets.ISO_8859_1);
			HttpURLConnection upload = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/custom/v1/LogoAndFont", "application/json", cookie);
			upload.setRequestMethod("POST");
			upload.setDoOutput(true);
			upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
			upload.getOutputStream().write(form);
			assertEquals(200, upload.getResponseCode(), body(upload));
		}
	}

	/** The Swagger page of the REST API and the JDBC driver page show their content to a logged-in user. */
	@Test
	void swaggerAndJdbcDriverPages() throws Exception {
		LoginStepBaseTest.createUser("sam", "pw", "API readers");
		String cookie = LoginStepBaseTest.login("sam", "pw");
		String swagger = body(page("/rest/v1/IdServerInfo", cookie));
		assertTrue(swagger.contains("REST API") && swagger.contains("SecSign ID REST Api") && !swagger.contains("%swagger-json%"), swagger);
		String jdbc = body(page("/rest/v1/JdbcDriverInfo", cookie));
		assertTrue(jdbc.contains("jdbc:derby") && jdbc.contains("oracle: {\"jars\":[") && !jdbc.contains("%"), jdbc);
		assertEquals(303, page("/rest/v1/JdbcDriverInfo", null).getResponseCode());
	}
}
