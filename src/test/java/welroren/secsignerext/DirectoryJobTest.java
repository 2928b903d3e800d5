/*
 * Drives the server started by the LoginStepBaseTest.Server extension through real HTTP calls made
 * as logged-in users, and seeds database rows directly through RequestContext connections where a
 * scenario needs configuration first. The helpers body, json and upload build and read
 * HttpURLConnection requests against LoginStepBaseTest.idPort. The tests chain them with regex
 * matches on the JSON and HTML answers to capture generated ids, which then go into later URLs.
 * Each setup step that writes rows commits before it closes its connection, so later requests find
 * the rows. All tests share one org, so the test that turns an org setting off restores it before
 * it ends.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.LoginStepBaseTest.createUser;
import static welroren.secsignerext.LoginStepBaseTest.get;
import static welroren.secsignerext.LoginStepBaseTest.login;
import static welroren.secsignerext.LoginStepBaseTest.post;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.ContactDirConfig;
import welroren.secpki.bo.ContactDirEntry;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;
import welroren.user.bo.UsrCntngntPckg;
import welroren.workflow.bo.WorkflowConf;

/** Sign-up, contact directories, data items and user contingents reached over HTTP by logged-in users, without a licence. */
@ExtendWith(LoginStepBaseTest.Server.class)
class DirectoryJobTest {

	@BeforeAll
	static void start() throws Exception {
		// users are described by id from a JVM-wide cache: those of other test classes' databases go
		CacheManager.getInstance().clearCaches(null, IdProfileService2.class);
	}

	/**
	 * Reads the whole answer as UTF-8 text whatever its status. Below 400 it reads the input
	 * stream; otherwise it reads the error stream, because HttpURLConnection's getInputStream
	 * throws on error codes. When getErrorStream gives null the result is "", so a later contains
	 * check fails with the message instead of throwing. Calling getResponseCode first also sends
	 * any request not sent yet.
	 */
	static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * A GET to the test server asking for JSON, with the session cookie;
	 * tenantAdminReadsSignUpConfiguration passes null here and expects 401. Callers switch the
	 * method to POST, PUT or DELETE before they write or read, which works because nothing is sent
	 * until then.
	 */
	static HttpURLConnection json(String path, String cookie) throws IOException {
		return get(LoginStepBaseTest.idPort, path, "application/json", cookie);
	}

	/** A multipart POST of the CSV file as "csv_file", with the form fields given as name, value, name, value, ... */
	static HttpURLConnection upload(String path, String csv, String cookie, String... fields) throws IOException {
		// Starts from a JSON GET so the media type and cookie are already set, then turns it into
		// a POST that carries a body.
		HttpURLConnection c = json(path, cookie);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The boundary named here must match every delimiter written below.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		StringBuilder form = new StringBuilder();
		// Fields come as name/value pairs, so an odd count makes fields[i + 1] throw
		// ArrayIndexOutOfBoundsException. With no fields only the file part is sent, which the CSV
		// import answers with a suggested mapping; with "mapping","1",... each pair becomes one
		// form part ahead of the file.
		for (int i = 0; i < fields.length; i += 2) {
			form.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The file part comes last, and the trailing "--" after the boundary closes the body;
		// multipart/form-data requires the CRLF line ends.
		form.append("--b0undary\r\nContent-Disposition: form-data; name=\"csv_file\"; filename=\"contacts.csv\"\r\nContent-Type: text/csv\r\n\r\n")
				.append(csv).append("\r\n--b0undary--\r\n");
		// getOutputStream connects; the caller then reads the status and the body of the answer.
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		return c;
	}

	/**
	 * Once the org turns its address book search on, a user creates a directory, adds entries (one by CSV import), lists
	 * them, shares the directory and deletes a contact.
	 */
	@Test
	void userCreatesDirectoryAddsEntryAndListsThem() throws Exception {
		// A plain member of the Users group is refused first, because the configuration rows below
		// are not yet stored.
		createUser("dora", "pw", "Users");
		String cookie = login("dora", "pw");
		HttpURLConnection refused = post("/rest/v1/ContactDirectory", "name=Friends", cookie);
		assertEquals(403, refused.getResponseCode());
		assertTrue(body(refused).contains("Creating contact directories is not allowed"));

		// Seeds a WorkflowConf with usersearchaddressb on for the org, and a ContactDirConfig row
		// named after the ALLOW_ORG_SHARE key with "true". The commit comes before the close so
		// both rows are stored when the next request runs.
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflowConf conf = new WorkflowConf();
			conf.setOrgId(LoginStepBaseTest.org.getId());
			conf.setUsersearchaddressb(Boolean.TRUE);
			new WorkflowConfDao(ctx, null).insert(conf, con);
			ContactDirConfig share = new ContactDirConfig();
			share.accept(LoginStepBaseTest.org.getId());
			share.setName(OrgSettingService.SettingKey.ALLOW_ORG_SHARE.name());
			share.accept("true");
			new ContactDirConfigDao(ctx, null).insert(share, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		assertEquals(200, post("/rest/v1/ContactDirectory", "name=Friends", cookie).getResponseCode());
		String directories = body(json("/rest/v1/ContactDirectory", cookie));
		// Captures the new directory's id from the list, relying on stateid coming directly before
		// statename. For example ..."stateid":42,"statename":"Friends"... gives group(1) = "42",
		// which builds the entries URL used for the rest of the test.
		Matcher m = Pattern.compile("\"stateid\":(\\d+),\"statename\":\"Friends\"").matcher(directories);
		assertTrue(m.find(), directories);
		String entries = "/rest/v1/ContactDirEntry/ContactDirectory/" + m.group(1);

		// An entry posted by e-mail and names only; the list must then show it together with the
		// directory's name.
		HttpURLConnection entry = post(entries, "emailaddress=eve@example.org&firstname=Eve&lastname=Smith", cookie);
		assertEquals(200, entry.getResponseCode(), body(entry));
		HttpURLConnection list = json(entries, cookie);
		String answer = body(list);
		assertEquals(200, list.getResponseCode(), answer);
		assertTrue(answer.contains("\"emailaddress\":\"eve@example.org\""), answer);
		assertTrue(answer.contains("\"contactdirectoryname\":\"Friends\""), answer);
		assertTrue(answer.contains("\"firstname\":\"Eve\"") && answer.contains("\"lastname\":\"Smith\""), answer);
		// the e-mail address is the login only where the org's one user-name sign-up item is the e-mail
		for (String item : new String[] {"email", "lastname"}) {
			// Each round deletes the org's sign-up configurations first, so exactly one stays, and
			// then stores a default whose user-name item is the given one. The expected flag is
			// the boolean item.equals("email") joined into the string: round "email" expects
			// "%mailissecsignid%":true and round "lastname" expects false. The second round's
			// configuration stays in place afterwards.
			con = ctx.openConnection();
			try {
				SignUpConfigRepository.deleteAll(LoginStepBaseTest.org.getId(), con);
				SignUpConf signUp = SignUpConfigRepository.createDefault(LoginStepBaseTest.org.getId());
				signUp.setValueNamesOfSignUpItemsForUsername(item);
				new SignUpConfigDto(ctx, null).insert(signUp, con);
				ctx.commit(con);
			} finally {
				ctx.closeConnection(con);
			}
			answer = body(json(entries, cookie));
			assertTrue(answer.contains("\"%mailissecsignid%\":" + item.equals("email")), answer);
		}
		// the list page names the contact's type in words, not as a message number
		String page = body(get(LoginStepBaseTest.idPort, entries, "text/html", cookie));
		assertTrue(page.contains("External user") && !page.contains("[96001"), page);
		// the contact's details are changed at its own address
		Matcher eve = Pattern.compile("\"(\\d+)\":\\{[^{}]*\"emailaddress\":\"eve@example.org\"").matcher(answer);
		assertTrue(eve.find(), answer);
		// Posting to the entry's own id updates it in place. The old last name must be gone from
		// the list, so the change did not add a second entry.
		HttpURLConnection changed = post("/rest/v1/ContactDirEntry/" + eve.group(1), "emailaddress=eve@example.org&firstname=Eve&lastname=Jones", cookie);
		assertEquals(200, changed.getResponseCode(), body(changed));
		answer = body(json(entries, cookie));
		assertTrue(answer.contains("\"lastname\":\"Jones\"") && !answer.contains("\"lastname\":\"Smith\""), answer);
		// an entry without e-mail and SecSign ID is refused on the dashboard's page
		HttpURLConnection empty = LoginStepBaseTest.browserPost(entries, "emailaddress=&firstname=Nobody", cookie);
		page = body(empty);
		assertTrue(page.contains("No email address or secsignid provided") && page.contains("Logout"), page);

		// a user's entry, found by her e-mail, names her SecSign ID and the state of the request it sent her, as she answers it
		createUser("dena", "pw", "Users");
		// An e-mail that matches a registered user makes the entry an internal-user entry with a
		// pending contact request; requestState reads both from the HTML list.
		assertEquals(200, post(entries, "emailaddress=dena@example.org&firstname=Dena", cookie).getResponseCode());
		assertEquals("Internal user|Pending", requestState(cookie, entries, "dena"));
		String dena = login("dena", "pw");
		// Finds the pending request on the invitee's own page by the requester's row and captures
		// the request id from the form action after it; the lazy .*? stops at the first such
		// action.
		Matcher request = Pattern.compile("<tr><td>dora<.*?action=\"/rest/v1/ContactRequest/(\\d+)\"")
				.matcher(AdministrationJobTest.page(dena, "/rest/v1/ContactRequest?filter=pending"));
		assertTrue(request.find());
		// Accepting is a PUT with the form body status=accept at the request's address; the
		// owner's list then shows Accepted.
		HttpURLConnection accept = json("/rest/v1/ContactRequest/" + request.group(1), dena);
		accept.setRequestMethod("PUT");
		accept.setDoOutput(true);
		accept.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		accept.getOutputStream().write("status=accept".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, accept.getResponseCode(), body(accept));
		assertEquals("Internal user|Accepted", requestState(cookie, entries, "dena"));
		// the user lookup sorts the directory's contacts by a field they leave empty
		answer = body(json("/rest/v1/ContactDirShare/userlookup?name=example.org&sortByColumn=title", cookie));
		assertTrue(answer.contains("\"dena\""), answer);
		// the request to an entry's user is removed; her entry then offers no control
		Matcher denaEntry = Pattern.compile("\"(\\d+)\":\\{[^{}]*\"emailaddress\":\"dena@example.org\"").matcher(body(json(entries, cookie)));
		assertTrue(denaEntry.find());
		// Posting the entry id to the request collection removes the request for that entry. The
		// request cell is then empty, so requestState gives the type with nothing after the bar.
		assertEquals(200, post("/rest/v1/ContactRequest", "contactdirentryid=" + denaEntry.group(1), cookie).getResponseCode());
		assertEquals("Internal user|", requestState(cookie, entries, "dena"));

		// CSV import: the first step suggests a column mapping, the second imports with the mapping sent as form fields
		String csv = "Email,First Name,Last Name\r\nfred@example.org,Fred,Miller\r\n";
		// With no form fields the import only suggests a mapping; the answer lists the target
		// fields, starting with the e-mail field.
		HttpURLConnection suggest = upload(entries + "/CSVImport", csv, cookie);
		answer = body(suggest);
		assertEquals(200, suggest.getResponseCode(), answer);
		assertTrue(answer.contains("\"mappings\":[\"ContactTO.emailAddress\""), answer);
		assertTrue(answer.contains("External contact ID") && !answer.contains("[96000"), answer);
		// The same file is sent again with mapping=1 and one field per target, each naming the CSV
		// header that fills it. One entry is imported, matching the single data row under the
		// header.
		HttpURLConnection imported = upload(entries + "/CSVImport", csv, cookie, "mapping", "1", "ContactTO.emailAddress", "Email",
				"ContactTO.firstName", "First Name", "ContactTO.lastName", "Last Name");
		answer = body(imported);
		assertEquals(200, imported.getResponseCode(), answer);
		assertTrue(answer.contains("\"numOfImportedEntries\":1"), answer);
		answer = body(json(entries, cookie));
		assertTrue(answer.contains("\"emailaddress\":\"fred@example.org\"") && answer.contains("\"lastname\":\"Miller\""), answer);
		// Creates a group in the first directory; m still holds that directory's id here.
		HttpURLConnection group = post("/rest/v1/ContactDirGroup", "contactdirectoryid=" + m.group(1) + "&name=Family", cookie);
		assertEquals(200, group.getResponseCode(), body(group));
		String groups = body(json("/rest/v1/ContactDirGroup/ContactDirectory/" + m.group(1), cookie));
		assertTrue(groups.contains("\"itemname\":\"Family\""), groups);
		// the groups page has a row per group, linking to the group's entries
		Matcher family = Pattern.compile("\"(\\d+)\":\\{[^{}]*\"itemname\":\"Family\"").matcher(groups);
		assertTrue(family.find(), groups);
		String groupsPage = AdministrationJobTest.page(cookie, "/rest/v1/ContactDirGroup/ContactDirectory/" + m.group(1));
		// Exactly one linked row, and its count cell shows 0, since the new group has no members
		// yet.
		assertEquals(1, AdministrationJobTest.count(groupsPage, "<tr><td><a href="), groupsPage);
		assertTrue(groupsPage.contains("<a href=\"/rest/v1/ContactDirGrpEnt/ContactDirGroup/" + family.group(1) + "\">Family</a></td><td>0</td>"), groupsPage);
		// the group's page offers the directory's contacts not in the group yet, and adds the one chosen
		String groupPage = "/rest/v1/ContactDirGrpEnt/ContactDirGroup/" + family.group(1);
		// answer still holds the entry list read after the import, so the imported contact's id is
		// taken from there.
		Matcher fredId = Pattern.compile("\"(\\d+)\":\\{[^{}]*\"emailaddress\":\"fred@example.org\"").matcher(answer);
		assertTrue(fredId.find(), answer);
		// The option shows first name, last name and e-mail, with the entry id as its value.
		String fred = "<option value=\"" + fredId.group(1) + "\">Fred Miller fred@example.org</option>";
		assertTrue(AdministrationJobTest.page(cookie, groupPage).contains(fred));
		// After adding, that contact's option must be gone and a link with the name must appear;
		// other options remain for the contacts still outside the group.
		assertEquals(200, post(groupPage, "contactDirEntryIds=" + fredId.group(1), cookie).getResponseCode());
		page = AdministrationJobTest.page(cookie, groupPage);
		assertTrue(!page.contains(fred) && page.contains(">Fred Miller</a>") && page.contains("<option value="), page);
		// the group's page renames it through its "Change group" form
		Matcher rename = Pattern.compile("<h3>Change group</h3>\\s*<form method=\"post\" action=\"([^\"]*)\">\\s*<input type=\"hidden\" name=\"(\\w+)\" value=\"(\\d+)\">").matcher(page);
		assertTrue(rename.find(), page);
		assertEquals(200, post(rename.group(1), rename.group(2) + "=" + rename.group(3) + "&name=Relatives", cookie).getResponseCode());
		assertTrue(AdministrationJobTest.page(cookie, groupPage).contains("<h3>Group Relatives</h3>"));
		assertEquals(200, json("/rest/v1/ContactRequest?filter=pending", cookie).getResponseCode());

		// shared with a user who may add contacts but not change them: the user reads and adds, the owner's list names the user
		createUser("dino", "pw", "Users");
		// The share body is a JSON array with one object per user share; the stored share is then
		// read back as a single entry with a userid and no groupid.
		HttpURLConnection share = json("/rest/v1/ContactDirShare/ContactDirectory/" + m.group(1), cookie);
		share.setRequestMethod("POST");
		share.setDoOutput(true);
		share.setRequestProperty("Content-Type", "application/json");
		share.getOutputStream().write("[{\"name3\":\"dino\",\"enabled\":true,\"visible\":false}]".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, share.getResponseCode(), body(share));
		// matches covers the whole body, so exactly one share exists.
		assertTrue(body(json("/rest/v1/ContactDirShare/ContactDirectory/" + m.group(1), cookie)).matches("\\{\"\\d+\":\\{\"groupid\":null,\"userid\":\\d+}}"));
		assertTrue(AdministrationJobTest.page(cookie, "/rest/v1/ContactDirShare/ContactDirectory/" + m.group(1)).contains("<tr><td>dino</td></tr>"));
		String dino = login("dino", "pw");
		answer = body(json(entries, dino));
		// The shared user reads the owner's entries with create allowed and edit not allowed,
		// matching the share sent above.
		assertTrue(answer.contains("\"emailaddress\":\"eve@example.org\"") && answer.contains("\"%createallowed%\":true") && answer.contains("\"%editallowed%\":false"), answer);
		HttpURLConnection added = post(entries, "emailaddress=gil@example.org&firstname=Gil&lastname=Hart", dino);
		assertEquals(200, added.getResponseCode(), body(added));
		// Without edit rights the shared user's page offers no delete form.
		assertTrue(!AdministrationJobTest.page(dino, entries).contains("<form id=\"contactdirentry-delete\""));

		// a contact is deleted from a directory other than the first, on its page: the delete form with the box of its row
		assertEquals(200, post("/rest/v1/ContactDirectory", "name=Work", cookie).getResponseCode());
		// m is reused for the second directory, so from here on m.group(1) is that directory's id,
		// while entries still points at the first one.
		m = Pattern.compile("\"stateid\":(\\d+),\"statename\":\"Work\"").matcher(body(json("/rest/v1/ContactDirectory", cookie)));
		assertTrue(m.find());
		String work = "/rest/v1/ContactDirEntry/ContactDirectory/" + m.group(1);
		assertEquals(200, post(work, "emailaddress=hal@example.org&firstname=Hal&lastname=Lee", cookie).getResponseCode());
		Matcher hal = Pattern.compile("\"(\\d+)\":\\{[^{}]*\"emailaddress\":\"hal@example.org\"").matcher(body(json(work, cookie)));
		assertTrue(hal.find());
		String workPage = AdministrationJobTest.page(cookie, work);
		// The delete form's action and the row's checkbox (value = entry id, bound by its form
		// attribute) are both checked, and the DELETE is then sent to the action plus that id.
		Matcher deleteForm = Pattern.compile("<form id=\"contactdirentry-delete\" action=\"([^\"]*)\"").matcher(workPage);
		assertTrue(deleteForm.find() && workPage.contains("<input type=\"checkbox\" form=\"contactdirentry-delete\" value=\"" + hal.group(1) + "\""), workPage);
		HttpURLConnection delete = json(deleteForm.group(1) + "/" + hal.group(1), cookie);
		delete.setRequestMethod("DELETE");
		assertEquals(200, delete.getResponseCode(), body(delete));
		answer = body(json(work, cookie));
		assertTrue(!answer.contains("hal@example.org"), answer);
		// the request to a user's entry is withdrawn at the entry's address; her entry then offers no control
		createUser("dela", "pw", "Users");
		// An entry for another registered user, made only to test withdrawing its pending request.
		assertEquals(200, post(work, "emailaddress=dela@example.org&firstname=Dela", cookie).getResponseCode());
		assertEquals("Internal user|Pending", requestState(cookie, work, "dela"));
		Matcher dela = Pattern.compile("\"(\\d+)\":\\{[^{}]*\"emailaddress\":\"dela@example.org\"").matcher(body(json(work, cookie)));
		assertTrue(dela.find());
		// The withdrawal is a DELETE at /ContactRequest/ followed by the entry id, not the id of a
		// request.
		HttpURLConnection withdraw = json("/rest/v1/ContactRequest/" + dela.group(1), cookie);
		withdraw.setRequestMethod("DELETE");
		assertEquals(200, withdraw.getResponseCode(), body(withdraw));
		assertEquals("Internal user|", requestState(cookie, work, "dela"));

		// a deleted directory takes its contacts along; the other directory keeps its own
		assertEquals(200, post(work, "emailaddress=ivy@example.org&firstname=Ivy&lastname=Lee", cookie).getResponseCode());
		delete = json("/rest/v1/ContactDirectory/" + m.group(1), cookie);
		delete.setRequestMethod("DELETE");
		assertEquals(200, delete.getResponseCode(), body(delete));
		// Counted straight from the database, since the deleted directory has no list left to
		// read.
		assertEquals(0, countEntries(Long.valueOf(m.group(1))));
		// The first directory keeps 4 entries: the one added by hand, the internal user's, the
		// imported one and the one the shared user added; the entry without e-mail was refused.
		// Its id is the text after the last '/' of the entries URL.
		assertEquals(4, countEntries(Long.valueOf(entries.substring(entries.lastIndexOf('/') + 1))));
	}

	/** The type of the user's entry in the directory's page and the words of its contact request cell, as "type|words". */
	private static String requestState(String cookie, String entries, String secSignId) throws Exception {
		// Group 1 is the text of the first cell that has a class attribute (the entry type). The
		// tempered (?:(?!<tr>).)*? stops the match from crossing into another row, so the type
		// comes from the row whose ID cell equals secSignId. Group 2 is the cell after that ID
		// cell. Without DOTALL, '.' does not match line breaks, so the row must sit on one line.
		String page = AdministrationJobTest.page(cookie, entries);
		Matcher row = Pattern.compile("<tr><td class=\"[^\"]*\">([^<]*)</td>(?:(?!<tr>).)*?<td>" + secSignId + "</td><td>(.*?)</td></tr>").matcher(page);
		assertTrue(row.find(), page);
		// Strips HTML comments and tags from the request cell and keeps its words; an empty cell
		// gives "type|".
		return row.group(1) + "|" + row.group(2).replaceAll("<!--.*?-->|<[^>]*>", "");
	}

	/**
	 * Counts the entries of one directory with a filter object that sets only the directory id. It
	 * only reads, so there is no commit, and the connection is closed in finally whether the count
	 * returns or throws.
	 */
	private static long countEntries(Long directoryId) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			ContactDirEntry filter = new ContactDirEntry();
			filter.setContactDirectoryId(directoryId);
			return new ContactDirEntryDao(ctx, null).count(filter, con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** With sharing with the whole organisation off, the owner shares a directory with a user and removes the shares again. */
	@Test
	void ownerSharesWithUserWhileOrgShareIsOff() throws Exception {
		createUser("olga", "pw", "Users");
		createUser("otto", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		Long orgId = LoginStepBaseTest.org.getId();
		// Stays null until the current setting value has been read; the finally block uses this to
		// choose between restoring the value and deleting the row.
		String stored = null;
		try {
			SignaturePortalJobTest.enterRequest(ctx, con, "olga");
			OrgSettingService settings = ServiceLocator.getInstance().getOrgSettingService();
			stored = settings.getSetting(orgId, OrgSettingService.SettingKey.ALLOW_ORG_SHARE).getValue();
			// Turns sharing with the whole organisation off for this test only.
			settings.saveSetting(orgId, OrgSettingService.SettingKey.ALLOW_ORG_SHARE.name(), "false", 1L);
			Long olga = new SecSignIdLookup(ctx, null).findByName("olga", orgId, con).getUserIdId();
			// Creates the directory directly through the service for the user, so the HTTP part
			// tests only the sharing.
			Long id = ServiceLocator.getInstance().resolve(ContactDirectorySessionlessService.class).createContactDirectory(orgId, olga, "Colleagues").getStateId();
			ctx.commit(con);
			String cookie = login("olga", "pw");
			// Two POSTs to the same address: the first shares with one user, the second sends an
			// empty array, which replaces the shares with none. Both must answer 200 while
			// org-wide sharing is off.
			for (String shares : new String[] { "[{\"name3\":\"otto\",\"enabled\":true}]", "[]" }) {
				HttpURLConnection share = json("/rest/v1/ContactDirShare/ContactDirectory/" + id, cookie);
				share.setRequestMethod("POST");
				share.setDoOutput(true);
				share.setRequestProperty("Content-Type", "application/json");
				share.getOutputStream().write(shares.getBytes(StandardCharsets.UTF_8));
				assertEquals(200, share.getResponseCode(), body(share));
			}
		} finally {
			// the other cases share with the whole organisation as the setting was
			SignaturePortalJobTest.enterRequest(ctx, con, "olga");
			// A value that was read is written back. Otherwise the ALLOW_ORG_SHARE row for the org
			// is deleted through a filter on org and name, so no "false" stays behind for the
			// other tests.
			if (stored != null) {
				ServiceLocator.getInstance().getOrgSettingService().saveSetting(orgId, OrgSettingService.SettingKey.ALLOW_ORG_SHARE.name(), stored, 1L);
			} else {
				ContactDirConfig filter = new ContactDirConfig();
				filter.accept(orgId);
				filter.setName(OrgSettingService.SettingKey.ALLOW_ORG_SHARE.name());
				new ContactDirConfigDao(ctx, null).delete(filter, con);
			}
			// Commits the restore, then resets the request scope before the connection closes.
			ctx.commit(con);
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** Without a paid contingent a user has no contingent to show, manage or review, and API packages need the tenant admin. */
	@Test
	void userWithoutPaidContingentIsRefused() throws Exception {
		createUser("cora", "pw", "Users");
		String cookie = login("cora", "pw");
		// Listing packages is open to any user; the answer must include the tenant-contingent
		// flag.
		HttpURLConnection packages = json("/rest/v2/UserContingent/packages", cookie);
		String answer = body(packages);
		assertEquals(200, packages.getResponseCode(), answer);
		assertTrue(answer.contains("\"istenantcontingent\""), answer);
		HttpURLConnection managed = json("/rest/v2/UserContingent/managedcontingent", cookie);
		assertEquals(403, managed.getResponseCode());
		assertTrue(body(managed).contains("got no user contingent to manage"));
		HttpURLConnection history = json("/rest/v2/UserContingentHistory/Manage", cookie);
		assertEquals(403, history.getResponseCode());
		assertTrue(body(history).contains("UC Manage is not allowed for user"));
		// An id under which the user has no contingent is refused, just like the manage view.
		HttpURLConnection unknown = json("/rest/v2/UserContingentHistory/999", cookie);
		assertEquals(403, unknown.getResponseCode());
		assertTrue(body(unknown).contains("UC ID is not allowed for user"));
		HttpURLConnection api = json("/rest/v2/UserContingentApiPackage/packages", cookie);
		assertEquals(403, api.getResponseCode());
		assertTrue(body(api).contains("Only TenantAdmin"));
	}

	/**
	 * Signatures drawn on a demo month of a package made from the payment configuration page's
	 * form as a browser sends it (no unchecked box) lower its quota; one beyond what is left is
	 * refused and draws nothing.
	 */
	@Test
	void quotaOfAPackageFromThePageIsUsedUntilExhausted() throws Exception {
		createUser("quin", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		Long orgId = LoginStepBaseTest.org.getId();
		try {
			// Enables user contingents for the org and adds a user type, whose id the package form
			// needs below.
			UserConfig users = new UserConfig();
			users.setOrgId(orgId);
			users.setEnableUserContngnt(Boolean.TRUE);
			SignaturePortalJobTest.dao(UserConfig::new).insert(users, con);
			CntngntUserType type = new CntngntUserType();
			type.setOrgId(orgId);
			type.setName("Basic");
			SignaturePortalJobTest.dao(CntngntUserType::new).insert(type, con);
			ctx.commit(con);
			String cookie = login("quin", "pw");
			// The extra arguments to page have the same form as the permission strings that
			// tenantAdminReadsSignUpConfiguration sets on the session.
			String config = "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.";
			String page = AdministrationJobTest.page(cookie, "/rest/v2/UserContingentPaymentConfiguration", config + "getSettings", config + "changeSettings");
			// Cuts the page down to the package form, from its action attribute to the next
			// </form>, so browserForm reads only that form's fields.
			page = page.substring(page.indexOf("UserContingentPaymentConfiguration/package\""));
			// browserForm fills the given fields and treats no box as checked, as a browser omits
			// unchecked boxes. Values the form leaves to the user (type id from the row above, pay
			// type, runtime, visibility, currency) are appended by hand.
			String form = PkiJobTest.browserForm(page.substring(0, page.indexOf("</form>")), Map.of("name", "demo", "priceamount", "0", "qualifiedsig", "10"), Set.of())
					+ "&cntngntusertypeid=" + type.getId() + "&cntngntpaytypeid=7&runtime=1&visibility=1&pricecurrency=eur";
			HttpURLConnection save = post("/rest/v2/UserContingentPaymentConfiguration/package", form, cookie);
			assertEquals(200, save.getResponseCode(), body(save));
			SecSignID quin = new SecSignIdLookup(ctx, null).findByName("quin", orgId, con);
			// Starts a demo of the saved package for the user; the returned package gives the
			// contingent id used to check the remaining quota.
			UsrCntngntPckg demo = DataJobTest.resolve(UserContingentManager.class, con).startDemo(quin, orgId);
			ctx.commit(con);
			// as a request that signs: its scope holds its connection
			ContingentUpdate use = new ContingentUpdate();
			use.setUserIdId(quin.getUserIdId());
			// Each call draws 4 qualified signatures from the quota of 10: 10 → 6 → 2. The third
			// call would go to -2, so it throws ContingencyException and draws nothing, which the
			// final read of 2 from the first valid package confirms.
			use.setQualifiedSig(-4L);
			UserContingentUpdater.updateContingent(use, orgId, null);
			UserContingentUpdater.updateContingent(use, orgId, null);
			assertThrows(ContingencyException.class, () -> UserContingentUpdater.updateContingent(use, orgId, null));
			assertEquals(2L, new UserContingentPackageDao(ctx, null).findValidPackages(demo.getUserContingentId(), con).get(0).getQualifiedSig());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/**
	 * The manager of a contingent reads its history as text and as page, sees its members with
	 * the link that confirms them, switches the confirmation of new members by the path alone, and
	 * gets the pages' views.
	 */
	@Test
	void managerReadsHistoryAndSwitchesConfirmation() throws Exception {
		createUser("mona", "pw", "Users");
		createUser("nils", "pw", "Users");
		String cookie = login("mona", "pw");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long orgId = LoginStepBaseTest.org.getId();
			SecSignID mona = new SecSignIdLookup(ctx, null).findByName("mona", orgId, con);
			// A contingent managed by the first user, with confirmation of new members off at the
			// start.
			UserContingent contingent = new UserContingent();
			contingent.setOrgId(orgId);
			contingent.setAdmin(mona.getUserIdId());
			contingent.setInvitecode("inv-mona");
			contingent.setConfirmRequired(Boolean.FALSE);
			new UserContingentBl(ctx, null).insert(contingent, con);
			UsrCntngntHistry entry = new UsrCntngntHistry();
			Map<String, Object> counts = new HashMap<>();
			// Every quota count starts at 0 so the history row has no missing values. Then
			// qualifiedSig is set to -2 and sms to -1, and populate copies the map into the entry
			// by name. The expected text names only these two counts, as positive numbers.
			for (String quota : new String[] { "simpleSig", "advancedSig", "advancedSealUi", "advancedSealApi", "qualifiedSealIdUi", "qualifiedSealIdApi",
					"qualifiedSig", "qualifiedSealUi", "qualifiedSealApi", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal",
					"identification", "sms" }) {
				counts.put(quota, 0L);
			}
			counts.put("qualifiedSig", -2L);
			counts.put("sms", -1L);
			AbstractDao.populate(counts, entry);
			entry.setUserContingentId(contingent.getId());
			entry.setUsername("mona");
			entry.setDateCreated(new Date());
			new UserContingentHistoryBl(ctx, null).insert(entry, con);
			// The second user joins unconfirmed, so the member page must show false and a confirm
			// link for that user.
			UsrCntngntAssign invited = new UsrCntngntAssign();
			invited.setUserContingentId(contingent.getId());
			invited.setUserIdID(new SecSignIdLookup(ctx, null).findByName("nils", orgId, con).getUserIdId());
			invited.setConfirmed(Boolean.FALSE);
			new UsrCntngntAssignBl(ctx, null).insert(invited, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String history = body(json("/rest/v2/UserContingentHistory", cookie));
		assertTrue(history.contains("\"content\":\"mona used 2 qualified signatures and 1 SMS.\""), history);
		String historyPage = body(get(LoginStepBaseTest.idPort, "/rest/v2/UserContingentHistory", "text/html", cookie));
		assertTrue(historyPage.contains("<td>mona used 2 qualified signatures and 1 SMS.</td></tr>"), historyPage);
		String members = body(get(LoginStepBaseTest.idPort, "/rest/v2/UserContingentUsers", "text/html", cookie));
		assertTrue(members.contains("<tr><td>nils</td><td>false</td>") && members.contains("action=\"/rest/v2/UserContingentUsers/Confirm/nils\""), members);

		// An empty POST to the switch path turns confirmation on, from false to true; the managed
		// contingent then reports it as the string "true".
		HttpURLConnection confirmswitch = post("/rest/v2/UserContingent/Manage/Confirmswitch", "", cookie);
		assertEquals(200, confirmswitch.getResponseCode(), body(confirmswitch));
		String managed = body(json("/rest/v2/UserContingent/managedcontingent", cookie));
		assertTrue(managed.contains("\"confirmrequired\":\"true\""), managed);
		assertTrue(body(get(LoginStepBaseTest.idPort, "/rest/v2/UserContingent/Manage", "text/html", cookie)).contains("/rest/v2/UserContingent/managedcontingent"));
		assertTrue(body(get(LoginStepBaseTest.idPort, "/rest/v2/UserContingent", "text/html", cookie)).contains("/rest/v2/UserContingent/packages"));
	}

	/** A member who posts the invite code of her contingent again stays one member, and can leave it. */
	@Test
	void memberJoiningAgainCanLeave() throws Exception {
		createUser("ulla", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			UserContingent contingent = new UserContingent();
			contingent.setOrgId(LoginStepBaseTest.org.getId());
			// A contingent with -1 as admin, so the joining user is only a member.
			contingent.setAdmin(-1L);
			contingent.setInvitecode("inv-ulla");
			contingent.setConfirmRequired(Boolean.FALSE);
			new UserContingentBl(ctx, null).insert(contingent, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = login("ulla", "pw");
		// Posting the same invite code twice must both answer 200, and the third post leaves the
		// contingent.
		for (String form : new String[] { "invitecode=inv-ulla", "invitecode=inv-ulla", "leave=true" }) {
			HttpURLConnection answer = post("/rest/v2/UserContingent", form, cookie);
			assertEquals(200, answer.getResponseCode(), body(answer));
		}
	}

	/** A tenant administrator reads the org's stored sign-up configuration; invites and changes need licensed permissions. */
	@Test
	void tenantAdminReadsSignUpConfiguration() throws Exception {
		createUser("tara", "pw", DefaultUserGroupName.GROUP_TENANT_ADMIN.getGroupName());
		String cookie = login("tara", "pw");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// Stores a default configuration renamed to Employees, which the admin must read back.
			SignUpConf conf = SignUpConfigRepository.createDefault(LoginStepBaseTest.org.getId());
			conf.setUsecase(0L);
			conf.setName("Employees");
			new SignUpConfigDto(ctx, null).insert(conf, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		// Without a cookie the configuration is refused with 401, before any permission check.
		assertEquals(401, json("/rest/v1/SignUp/config", null).getResponseCode());
		HttpURLConnection config = json("/rest/v1/SignUp/config", cookie);
		String answer = body(config);
		assertEquals(200, config.getResponseCode(), answer);
		assertTrue(answer.contains("\"name\":\"Employees\""), answer);
		assertTrue(answer.contains("\"registration\":{"), answer);
		assertEquals(403, json("/rest/v1/SignUp/invites", cookie).getResponseCode());
		HttpURLConnection update = post("/rest/v1/SignUp/config", "name=Staff", cookie);
		assertEquals(403, update.getResponseCode());
		assertTrue(body(update).contains("is not allowed to update signup configuration"));
		// with the permission, the Enrollment page's form (no form items) saves a configuration
		AdministrationJobTest.session(cookie).setPermissions(Set.of("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", "welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration"));
		// Field names as the Enrollment page sends them; configid=new asks for a new
		// configuration, and the read-back finds it under the name Staff.
		assertEquals(200, post("/rest/v1/SignUp/config", "configid=new&configname=Staff&usecase=standard&usergroupIDs=&inviteduration=7&pubsignuppath=0", cookie)
				.getResponseCode());
		answer = body(json("/rest/v1/SignUp/config", cookie));
		assertTrue(answer.contains("\"name\":\"Staff\""), answer);
	}

	/** Data items and data processes are licensed permissions, refused without a licence. */
	@Test
	void dataItemsAndProcessesNeedLicensedPermissions() throws Exception {
		createUser("dirk", "pw", "Users");
		String cookie = login("dirk", "pw");
		// A plain user reading, creating and listing data items and processes gets 403 each time,
		// with the matching message.
		HttpURLConnection items = json("/rest/v1/DataItem", cookie);
		assertEquals(403, items.getResponseCode());
		assertTrue(body(items).contains("is not allowed to get list of data items"));
		HttpURLConnection create = post("/rest/v1/DataItem", "name=Contracts", cookie);
		assertEquals(403, create.getResponseCode());
		assertTrue(body(create).contains("is not allowed to create data item"));
		HttpURLConnection processes = json("/rest/v1/DataProcess", cookie);
		assertEquals(403, processes.getResponseCode());
		assertTrue(body(processes).contains("is not allowed to get list of dataprocesses"));
	}

	/** Each contact request page lists the requests of its state to the user, named by the requester: pending until rejected, then rejected. */
	@Test
	void contactRequestPagesListTheRequestsOfTheirState() throws Exception {
		createUser("rita", "pw", "Users");
		createUser("rolf", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		// Registers the test's connection in the request scope so the service below uses it; it is
		// unregistered in finally before the connection closes.
		DependencyRegistry request = ServiceLocator.getInstance().registerRequestScopedAll(DependencyRegistration.create(Connection.class, con));
		try {
			Long rolf = new SecSignIdLookup(ctx, null).findByName("rolf", LoginStepBaseTest.org.getId(), con).getUserIdId();
			Long rita = new SecSignIdLookup(ctx, null).findByName("rita", LoginStepBaseTest.org.getId(), con).getUserIdId();
			// Sends a visible request from the second user to the first, who then finds it on her
			// pending page.
			ServiceLocator.getInstance().getContactRequestService().sendVisibleContactRequest(LoginStepBaseTest.org.getId(), rolf, rita);
			ctx.commit(con);
		} finally {
			ServiceLocator.getInstance().unregisterNested(request);
			ctx.closeConnection(con);
		}
		String cookie = login("rita", "pw");
		String pending = AdministrationJobTest.page(cookie, "/rest/v1/ContactRequest?filter=pending");
		// the row names the requester and answers the request at its own address
		Matcher row = Pattern.compile("<tr><td>rolf<.*?<form action=\"/rest/v1/ContactRequest/(\\d+)\"").matcher(pending);
		assertTrue(row.find(), pending);
		// Exactly one row, the one request sent above.
		assertEquals(1, AdministrationJobTest.count(pending, "<tr><td>"), pending);
		assertEquals(0, AdministrationJobTest.count(AdministrationJobTest.page(cookie, "/rest/v1/ContactRequest?filter=approved"), "<tr><td>"));
		// Rejecting is a PUT with status=reject at the request's address.
		HttpURLConnection reject = json("/rest/v1/ContactRequest/" + row.group(1), cookie);
		reject.setRequestMethod("PUT");
		reject.setDoOutput(true);
		reject.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		reject.getOutputStream().write("status=reject".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, reject.getResponseCode(), body(reject));
		String rejected = AdministrationJobTest.page(cookie, "/rest/v1/ContactRequest?filter=rejected");
		// The rejected row names the requester first and ends with the addressee's cell.
		assertTrue(Pattern.compile("<tr><td>rolf<.*</td><td>rita</td></tr>").matcher(rejected).find(), rejected);
		// After rejection the request is neither approved nor pending.
		assertEquals(0, AdministrationJobTest.count(AdministrationJobTest.page(cookie, "/rest/v1/ContactRequest?filter=approved"), "<tr><td>"));
		assertEquals(0, AdministrationJobTest.count(AdministrationJobTest.page(cookie, "/rest/v1/ContactRequest?filter=pending"), "<tr><td>"));
	}

	/**
	 * Past the permission checks: the data item page shows each item under its parent, linking
	 * to the item's details; the data process page of a group has a row per process the group is
	 * granted.
	 */
	@Test
	void dataItemTreeAndProcessListShowTheirEntries() throws Exception {
		// Puts the user in a group and grants it one process, so the process page has exactly one
		// row.
		createUser("dana", "pw", "Data clerks");
		AdministrationJobTest.grant("Data clerks", "Invoicing");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		Long parent;
		Long child;
		try {
			// The parent has a null parent id and the child points at the parent; both are
			// committed before logging in.
			parent = new DataItemDao(ctx, null).createItem("Customers", "All customers", null, LoginStepBaseTest.org.getId(), con);
			child = new DataItemDao(ctx, null).createItem("Addresses", "Their addresses", parent, LoginStepBaseTest.org.getId(), con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = login("dana", "pw");
		String v1 = "welroren.secsignid.rest.v1.";
		String items = AdministrationJobTest.page(cookie, "/rest/v1/DataItem", v1 + "DataItem.getDataItemList");
		String parentItem = "<a href=\"/rest/v1/DataItem/" + parent + "\">Customers</a>";
		String childItem = "<a href=\"/rest/v1/DataItem/" + child + "\">Addresses</a>";
		assertTrue(items.contains(parentItem) && items.contains(childItem), items);
		// the child's block opens inside the parent's block
		String between = items.substring(items.indexOf(parentItem), items.indexOf(childItem));
		assertTrue(between.contains("<div class='ul'>") && !between.contains("</div>"), items);
		String details = AdministrationJobTest.page(cookie, "/rest/v1/DataItem/" + child, v1 + "DataItem.getDataItemDetails");
		assertTrue(details.contains("\"parentid\":" + parent), details);
		// the details page creates an item below the shown one and deletes the shown one
		String parentDetails = AdministrationJobTest.page(cookie, "/rest/v1/DataItem/" + parent, v1 + "DataItem.getDataItemDetails",
				v1 + "DataItem.getDataItemList", v1 + "DataItem.createDataItem", v1 + "DataItem.deleteDataItem");
		// The parent's details page carries its id as the parent of a new item and a delete form
		// that sends DELETE through fetch.
		assertTrue(parentDetails.contains("<input type=\"hidden\" name=\"parentid\" value=\"" + parent + "\">")
				&& parentDetails.contains("<form action=\"/rest/v1/DataItem/" + parent + "\" onsubmit=\"fetch(this.action, {method: 'DELETE'"), parentDetails);
		// Creates an item under the parent as the details form would, then finds its id through
		// its link on the list page.
		assertEquals(200, post("/rest/v1/DataItem", "dataitem=Phones&description=Their+phones&parentid=" + parent, cookie).getResponseCode());
		String withChild = AdministrationJobTest.page(cookie, "/rest/v1/DataItem", v1 + "DataItem.getDataItemList", v1 + "DataItem.deleteDataItem");
		Matcher phones = Pattern.compile("<a href=\"/rest/v1/DataItem/(\\d+)\">Phones</a>").matcher(withChild);
		assertTrue(phones.find(), withChild);
		// A GET connection switched to DELETE before it is sent; the list then no longer shows the
		// item.
		HttpURLConnection delete = get(LoginStepBaseTest.idPort, "/rest/v1/DataItem/" + phones.group(1), "application/json", cookie);
		delete.setRequestMethod("DELETE");
		assertEquals(200, delete.getResponseCode());
		assertTrue(!AdministrationJobTest.page(cookie, "/rest/v1/DataItem", v1 + "DataItem.getDataItemList").contains("Phones"));
		// The group name is URL-encoded, with %20 for the space.
		String processes = AdministrationJobTest.page(cookie, "/rest/v1/DataProcess?usergroup=Data%20clerks", v1 + "DataProcess.getDataProcessList");
		assertEquals(1, AdministrationJobTest.count(processes, "<a href=\"/rest/v1/DataProcess/"), processes);
		assertTrue(Pattern.compile("<a href=\"/rest/v1/DataProcess/\\d+\">Invoicing</a>").matcher(processes).find(), processes);
	}
}
