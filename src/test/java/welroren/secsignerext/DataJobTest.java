/*
 * Runs against the server that LoginStepBaseTest.Server starts. Tests create users, log in for a
 * session cookie and call REST endpoints over HTTP, or open a connection from RequestContext and
 * call repositories and services directly, getting services through resolve with request-scoped
 * registrations. Rows the server must see are committed first; rows used only on the test's own
 * connection are rolled back in finally. Payment tests talk to the Stripe API server that
 * LoginStepBaseTest.stripe listens on, and the webhook test to a receiver of its own.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.DirectoryJobTest.body;
import static welroren.secsignerext.LoginStepBaseTest.createUser;
import static welroren.secsignerext.LoginStepBaseTest.get;
import static welroren.secsignerext.LoginStepBaseTest.login;
import static welroren.secsignerext.LoginStepBaseTest.post;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.bo.Org;
import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserType;
import welroren.mobile.bo.ContactDirConfig;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.StripeConfig;
import welroren.mobile.bo.StripeSub;
import welroren.mobile.bo.StripeTA;
import welroren.mobile.bo.StripeTACntngnt;
import welroren.mobile.bo.UcPayLog;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UsrCntngntPckg;
import welroren.webhook.bo.WHook;
import welroren.webhook.bo.WHookDelivery;
import welroren.webhook.bo.WHookSub;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Jobs over the data layer reached over HTTP by logged-in
 * users, and the repositories, columns and seed rows they rest on.
 */
@ExtendWith(LoginStepBaseTest.Server.class)
class DataJobTest {

	/**
	 * Asks the login server's port for JSON, sending the session cookie.
	 */
	static HttpURLConnection json(String path, String cookie) throws Exception {
		return get(LoginStepBaseTest.idPort, path, "application/json", cookie);
	}

	/** The service as a request on the connection gets it, with the request-scoped defaults a request registers. */
	static <T> T resolve(Class<T> type, Connection con) throws Exception {
		ServiceLocator locator = ServiceLocator.getInstance();
		// The scope is reset first so registrations left by an earlier resolve or request do not
		// reach this one.
		locator.resetRequestScope();
		locator.registerRequestScoped(RequestContext.class, RequestContext.getCurrent());
		locator.registerRequestScoped(Connection.class, con);
		// Fixed server values: the name "test", port 0, the local address, type 0 and no lifetime.
		locator.registerRequestScoped(ServerConfig.class, new ServerConfig() {
			@Override
			public String getServerName() {
				return "test";
			}

			@Override
			public Long getPort() {
				return 0L;
			}

			@Override
			public Long getLifetime() {
				return null;
			}

			@Override
			public String getSecSignId() {
				return null;
			}

			@Override
			public String getHostName() {
				return "127.0.0.1";
			}

			@Override
			public int getType() {
				return 0;
			}
		});
		// a request without a session: no user
		locator.registerRequestScoped(SessionContext.class, new SessionContext() {
			@Override
			public Long getLifetime() {
				return null;
			}

			@Override
			public Long getPort() {
				return 0L;
			}

			@Override
			public int getType() {
				return 0;
			}

			@Override
			public String getHostName() {
				return "127.0.0.1";
			}

			@Override
			public Long getHashKey() {
				return 0L;
			}
		});
		// These anonymous classes have empty bodies, which compiles only because each interface
		// declares no abstract methods; the service gets their default behaviour.
		locator.registerRequestScoped(EmailNotificationListener.class, new EmailNotificationListener() {
		});
		locator.registerRequestScoped(ExtLdapDirProvider.class, new ExtLdapDirProvider() {
		});
		locator.registerRequestScoped(IdProfileSourceFlags.class, new IdProfileSourceFlags() {
		});
		locator.registerRequestScoped(SignerAuthLookup.class, new SignerAuthLookup() {
		});
		locator.registerRequestScoped(SecSignIdUseProvider.class, new SecSignIdUseProvider() {
		});
		// The registrations stay in place after return, so several tests reset the scope in their
		// finally blocks.
		return locator.resolve(type);
	}

	/**
	 * An account the program creates is found by its name, with its person, its user type
	 * and its unique id (its details over HTTP: AdministrationJobTest).
	 */
	@Test
	void createdAccountIsFoundByItsNameWithItsPerson() throws Exception {
		createUser("ann", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// Looked up by name in the test org, the account's unique id equals its id and its
			// user id equals the id of its user-ID row.
			SecSignID ann = resolve(SecSignIdService2.class, con).findSecSignId("ann", LoginStepBaseTest.org.getId(), true);
			assertEquals("ann", ann.getName());
			assertEquals(ann.getId(), ann.getUniqueId());
			assertEquals(ann.getUserIdId(), ann.getUserId());
			// That user-ID row must have the type USER_ID_TYPE, and the account's person row must
			// exist.
			assertEquals(Long.valueOf(SecSignIdLookup.USER_ID_TYPE), new UserIdDao(ctx, null).findById(ann.getUserIdId(), con).getUserIdTypeId());
			assertNotNull(new PersonDao(ctx, null).findById(ann.getPersonId(), con));
		} finally {
			// The connection is closed in finally even when an assertion fails.
			ctx.closeConnection(con);
		}
	}

	/** The SecSign ID of a user is the one in the org asked for: none in a tenant where the user has none. */
	@Test
	void secSignIdOfAUserIsLookedUpInTheOrgAskedFor() throws Exception {
		createUser("ivy", "pw", "Users");
		// A fresh tenant in which the user was never created.
		Org tenant = AdministrationJobTest.storeTenant("ivy-tenant");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			SecSignIdService service = resolve(SecSignIdService.class, con);
			// The user-ID id found by name is the key getSecSignId takes together with an org.
			Long ivy = new SecSignIdLookup(ctx, null).findByName("ivy", LoginStepBaseTest.org.getId(), con).getUserIdId();
			assertEquals("ivy", service.getSecSignId(ivy, LoginStepBaseTest.org.getId()).getName());
			// The same user in the new tenant has no entry, so the answer is null rather than the
			// home org's entry.
			assertNull(service.getSecSignId(ivy, tenant.getId()));
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** A contact request to a user found by e-mail is accepted, a directory is shared with a user by name and listed for him, and the user lookup finds him by his entry. */
	@Test
	void contactRequestIsAcceptedAndDirectorySharedWithAUser() throws Exception {
		createUser("dora", "pw", "Users");
		createUser("bert", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// User search in address books and sharing within the org are switched on for the test
			// org and committed, so the server's requests see them.
			WorkflowConf conf = new WorkflowConf();
			conf.setOrgId(LoginStepBaseTest.org.getId());
			conf.setUsersearchaddressb(Boolean.TRUE);
			new WorkflowConfDao(ctx, null).insert(conf, con);
			ContactDirConfig share = new ContactDirConfig();
			share.accept(LoginStepBaseTest.org.getId());
			share.setName(OrgSettingService.SettingKey.ALLOW_ORG_SHARE.name());
			share.accept("true");
			DaoFactory.getDao(ContactDirConfigDao.class).insert(share, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String dora = login("dora", "pw");
		String bert = login("bert", "pw");
		assertEquals(200, post("/rest/v1/ContactDirectory", "name=Friends", dora).getResponseCode());
		String directories = body(json("/rest/v1/ContactDirectory", dora));
		// The directory's id is taken from the JSON listing by regex; the pattern relies on
		// stateid directly preceding statename.
		Matcher m = Pattern.compile("\"stateid\":(\\d+),\"statename\":\"Friends\"").matcher(directories);
		assertTrue(m.find(), directories);
		String id = m.group(1);
		// Adding an entry with the second user's address to the directory leads to a contact
		// request to that user, which the next query finds as pending.
		assertEquals(200, post("/rest/v1/ContactDirEntry/ContactDirectory/" + id, "emailaddress=bert@example.org&firstname=Bert&lastname=Brown&companyname=Acme&title=Dr.", dora).getResponseCode());

		String pending = body(json("/rest/v1/ContactRequest?filter=pending", bert));
		m = Pattern.compile("\"contactrequestid\":(\\d+)").matcher(pending);
		assertTrue(m.find(), pending);
		// setRequestMethod must come before anything connects; getResponseCode then sends the PUT.
		HttpURLConnection accept = json("/rest/v1/ContactRequest/" + m.group(1) + "?status=accept", bert);
		accept.setRequestMethod("PUT");
		assertEquals(200, accept.getResponseCode(), body(accept));

		// The directory id appears in the path and again as a query parameter; the JSON body names
		// the user to share with under name3.
		HttpURLConnection shareWithBert = json("/rest/v1/ContactDirShare/ContactDirectory/" + id + "?ContactDirectory=" + id, dora);
		shareWithBert.setRequestMethod("POST");
		shareWithBert.setDoOutput(true);
		shareWithBert.setRequestProperty("Content-Type", "application/json");
		shareWithBert.getOutputStream().write("[{\"name3\":\"bert\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, shareWithBert.getResponseCode(), body(shareWithBert));
		String shared = body(json("/rest/v1/ContactDirectory", bert));
		assertTrue(shared.contains("\"statename\":\"Friends\""), shared);
		// A name with no account is answered with an error text instead of a share.
		HttpURLConnection shareWithNobody = json("/rest/v1/ContactDirShare/ContactDirectory/" + id + "?ContactDirectory=" + id, dora);
		shareWithNobody.setRequestMethod("POST");
		shareWithNobody.setDoOutput(true);
		shareWithNobody.setRequestProperty("Content-Type", "application/json");
		shareWithNobody.getOutputStream().write("[{\"name3\":\"nobody\"}]".getBytes(StandardCharsets.UTF_8));
		assertTrue(body(shareWithNobody).contains("nobody is not a valid SecSignId"));
		// the share dialog's user lookup names a user of her directory by his entry's names, title and company
		String found = body(json("/rest/v1/ContactDirShare/userlookup?name=Bert", dora));
		assertTrue(found.contains("\"firstname\":\"Bert\"") && found.contains("\"lastname\":\"Brown\"") && found.contains("\"cn\":\"Bert Brown\"")
				&& found.contains("\"title\":\"Dr.\"") && found.contains("\"company\":\"Acme\""), found);
	}

	/** A user's profile is found by his e-mail address, which no name lookup knows. */
	@Test
	void profileIsFoundByEmailAddress() throws Exception {
		createUser("emil", "pw", "Users");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// The profile is found by the user's address, and its user-ID id must be that of the
			// account found by name.
			SignaturePortalJobTest.enterRequest(ctx, con, "emil");
			IdProfile profile = ServiceLocator.getInstance().getIdProfileService().getIdProfileForUser("emil@example.org", LoginStepBaseTest.org.getId());
			assertEquals(new SecSignIdLookup(ctx, null).findByName("emil", LoginStepBaseTest.org.getId(), con).getUserIdId(), profile.getUserIdId());
		} finally {
			// The scope is also reset because the service lookups may have left request-scoped
			// entries.
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** A demo package template of the test org: a month of 10 of each quota for the user type "Basic". */
	static void storeDemoTemplate(RequestContext ctx, Connection con) throws Exception {
		Long orgId = LoginStepBaseTest.org.getId();
		CntngntUserType userType = new CntngntUserType();
		userType.setOrgId(orgId);
		userType.setName("Basic");
		// The user type is inserted first so its generated id can go into the template.
		new EntityTypeDao<CntngntUserType>(CntngntUserType::new).insert(userType, con);
		CntngntTemplate template = new CntngntTemplate();
		template.setOrgId(orgId);
		template.setName("demo");
		template.setCntngntUserTypeId(userType.getId());
		template.setCntngntPayTypeId(PayType.DEMO);
		template.setRuntime(RuntimeType.MONTHLY);
		Map<String, Object> quotas = new HashMap<>();
		// All fifteen quota names map to 10, and populate sets them on the template before it is
		// inserted.
		for (String quota : new String[] { "simpleSig", "advancedSig", "advancedSealUi", "advancedSealApi", "qualifiedSealIdUi", "qualifiedSealIdApi",
				"qualifiedSig", "qualifiedSealUi", "qualifiedSealApi", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal",
				"identification", "sms" }) {
			quotas.put(quota, 10L);
		}
		AbstractDao.populate(quotas, template);
		new EntityTypeDao<CntngntTemplate>(CntngntTemplate::new).insert(template, con);
	}

	/**
	 * Past the permission checks: the payment configuration's user type form offers the org's
	 * groups as the fields named after their IDs; a user type saved with one checked has that group,
	 * and the configuration's JSON export is a file holding it, which its import takes back: the user
	 * type's templates are stored anew, the child under its parent's new copy.
	 */
	@Test
	void userTypeFormOffersTheOrgsGroupsAndTheExportImportsBack() throws Exception {
		createUser("uma", "pw", "Contingent admins");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		Long groupId;
		try {
			// The group's id is read on a short-lived connection; it names the checkbox on the
			// form and the field of the save request.
			groupId = new UserGroupDao(ctx, null).getByName("Contingent admins", LoginStepBaseTest.org.getId(), con).getId();
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = login("uma", "pw");
		String config = "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.";
		String page = AdministrationJobTest.page(cookie, "/rest/v2/UserContingentPaymentConfiguration", config + "getSettings", config + "changeSettings");
		assertTrue(page.contains("<input type=\"checkbox\" name=\"" + groupId + "\" value=\"true\"> Contingent admins</label>"), page);
		// The group is checked by sending its id as a form field with value true, as the checkbox
		// would.
		HttpURLConnection save = post("/rest/v2/UserContingentPaymentConfiguration/usertype", "name=Clerk&titlegerman=Sachbearbeiter&titleenglish=Clerk&orderby=1&"
				+ groupId + "=true", cookie);
		assertEquals(200, save.getResponseCode(), body(save));
		String saved = body(json("/rest/v2/UserContingentPaymentConfiguration/usertype/Clerk", cookie));
		// The saved user type lists that group's id in usergroupids.
		assertTrue(saved.contains("\"usergroupids\":\"" + groupId + "\""), saved);
		AbstractDao<CntngntTemplate> templates = SignaturePortalJobTest.dao(CntngntTemplate::new);
		con = ctx.openConnection();
		try {
			CntngntUserType clerk = new CntngntUserType();
			clerk.setName("Clerk");
			Long parentId = null;
			// The first template gets no parent, and each later one gets the previous one's id
			// through parentId, so "Clerk extra" becomes the child of "Clerk monthly".
			for (String name : new String[] { "Clerk monthly", "Clerk extra" }) {
				CntngntTemplate template = new CntngntTemplate();
				template.setOrgId(LoginStepBaseTest.org.getId());
				template.setName(name);
				// The user type is found by name to get its id.
				template.setCntngntUserTypeId(SignaturePortalJobTest.dao(CntngntUserType::new).findByExample(clerk, con).get(0).getId());
				template.setCntngntPayTypeId(PayType.STRIPE_SUBSCRIPTION);
				template.setParentTemplate(parentId);
				templates.insert(template, con);
				parentId = template.getId();
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		HttpURLConnection export = get(LoginStepBaseTest.idPort, "/rest/v2/UserContingentPaymentConfiguration/getjson", "text/html", cookie);
		// The export arrives as an attachment named paymentconfig.json whose body is the
		// configuration JSON.
		assertEquals("attachment; filename=\"paymentconfig.json\"", export.getHeaderField("Content-Disposition"));
		String file = body(export);
		assertTrue(file.contains("\"name\":\"Clerk\""));
		// The exported file is sent back URL-encoded as the jsonconfig form field.
		HttpURLConnection imported = post("/rest/v2/UserContingentPaymentConfiguration/importjson", "jsonconfig=" + URLEncoder.encode(file, StandardCharsets.UTF_8), cookie);
		assertEquals(200, imported.getResponseCode(), body(imported));
		con = ctx.openConnection();
		try {
			CntngntTemplate copies = new CntngntTemplate();
			copies.setName("Clerk monthly");
			// After the import each name has two rows, the original and the copy; the child rows'
			// parent ids must equal the parent rows' ids as a set, so each child points to its own
			// parent: parents {5, 9} need child parents {5, 9}, not {5, 5}.
			Set<Long> parents = templates.findByExample(copies, con).stream().map(CntngntTemplate::getId).collect(Collectors.toSet());
			copies.setName("Clerk extra");
			assertEquals(parents, templates.findByExample(copies, con).stream().map(CntngntTemplate::getParentTemplate).collect(Collectors.toSet()));
			assertEquals(2, parents.size());
		} finally {
			ctx.closeConnection(con);
		}
	}

	/**
	 * The demo month is refused without the payment licence; started by the contingent
	 * manager it gives one demo package, found again, and only once.
	 */
	@Test
	void demoMonthStartsOnceBehindThePaymentLicence() throws Exception {
		createUser("dina", "pw", "Users");
		String cookie = login("dina", "pw");
		// Over HTTP the demo is refused with 400 and the licence message, before any template
		// exists.
		HttpURLConnection demo = post("/rest/v2/UserContingentPayment/Demo", "", cookie);
		assertEquals(400, demo.getResponseCode());
		assertTrue(body(demo).contains("Payment is disabled in the licence"));

		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long orgId = LoginStepBaseTest.org.getId();
			// The template and whatever startDemo writes stay on this connection and are rolled
			// back in finally.
			storeDemoTemplate(ctx, con);

			UserContingentManager manager = resolve(UserContingentManager.class, con);
			SecSignID dina = new SecSignIdLookup(ctx, null).findByName("dina", orgId, con);
			// Called directly on the manager, the start succeeds and the package ends after now.
			UsrCntngntPckg started = manager.startDemo(dina, orgId);
			assertTrue(started.getNotValidAfter().after(new Date()));
			assertEquals(started.getId(), manager.getActiveDemoPackage(dina, orgId).getId());
			// A second start for the same user and org fails with a message containing "already
			// used".
			WorkflowException again = assertThrows(WorkflowException.class, () -> manager.startDemo(dina, orgId));
			assertTrue(again.getMessage().contains("already used"));
		} finally {
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/** The own transaction list shows the completed transactions of the user only. */
	@Test
	void ownStripeTransactionsAreTheCompletedOnes() throws Exception {
		createUser("olga", "pw", "Users");
		String cookie = login("olga", "pw");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long orgId = LoginStepBaseTest.org.getId();
			SecSignID olga = new SecSignIdLookup(ctx, null).findByName("olga", orgId, con);
			StripeTaDao transactions = resolve(StripeTaDao.class, con);
			// The user gets one complete and paid and one open and unpaid transaction, committed
			// so the server sees them.
			transactions.createStripeTa(orgId, "cs_done", olga.getUserIdId(), "olga", 1, Boolean.FALSE, "paid", "complete");
			transactions.createStripeTa(orgId, "cs_open", olga.getUserIdId(), "olga", 1, Boolean.FALSE, "unpaid", "open");
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		HttpURLConnection list = json("/rest/v2/StripeTransaction/owntransactions", cookie);
		String answer = body(list);
		assertEquals(200, list.getResponseCode(), answer);
		assertTrue(answer.contains("cs_done"), answer);
		assertFalse(answer.contains("cs_open"), answer);
		// as page: one row, the paid one, whose payment counts as succeeded
		String page = body(get(LoginStepBaseTest.idPort, "/rest/v2/StripeTransaction", "text/html", cookie));
		// Splitting on "<tr><td>" with limit -1 and subtracting one counts the rows even when the
		// marker ends the text; exactly one row, the paid one, is expected.
		assertEquals(1, page.split("<tr><td>", -1).length - 1, page);
		assertTrue(page.contains("<td>paid</td><td>succeeded</td></tr>"), page);
	}

	/**
	 * Past the licensed permission, granted in the test JVM: the lists of the org's Stripe
	 * transactions, subscriptions and payment log entries, filtered by a user, show that user's row
	 * linked to its details; the details show the row, a transaction's with its ordered package and price.
	 */
	@Test
	void stripeAdminListsShowTheRowsOfTheUser() throws Exception {
		createUser("tom", "pw", "Users");
		createUser("tim", "pw", "Users");
		// This permission name is given to every endpoint built below.
		String getTransactions = "welroren.secsignid.rest.v2.StripeTransaction.getTransactions";
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long orgId = LoginStepBaseTest.org.getId();
			SecSignID tom = new SecSignIdLookup(ctx, null).findByName("tom", orgId, con);
			SecSignID tim = new SecSignIdLookup(ctx, null).findByName("tim", orgId, con);
			StripeTaDao transactions = resolve(StripeTaDao.class, con);
			// Both users get a completed transaction, so the userName filter has a row to drop;
			// only the first user's transaction gets an ordered item.
			Long taId = transactions.createStripeTa(orgId, "cs_tom", tom.getUserIdId(), "tom", 1, Boolean.FALSE, "paid", "complete");
			transactions.createStripeTa(orgId, "cs_tim", tim.getUserIdId(), "tim", 1, Boolean.FALSE, "paid", "complete");
			StripeTACntngnt item = new StripeTACntngnt();
			item.setStripeTaId(taId);
			item.setOrgId(orgId);
			item.setTitleEnglish("Basic package");
			// The amount 1500 is shown as 15,00 EUR in the details below.
			item.setPriceAmount(1500L);
			item.setPriceCurrency("eur");
			insert(item, StripeTACntngnt::new, con);
			Long subId = null;
			Long logId = null;
			for (SecSignID user : new SecSignID[] { tom, tim }) {
				StripeSub sub = new StripeSub();
				sub.setOrgId(orgId);
				sub.setUserIdId(user.getUserIdId());
				sub.setUserName(user.getName());
				sub.setSubscriptionId("sub_" + user.getName());
				sub.setAmountTotal(990L);
				sub.setCurrency("eur");
				sub.setDateCreated(new Date());
				insert(sub, StripeSub::new, con);
				UcPayLog log = new UcPayLog();
				log.setOrgId(orgId);
				log.setLoginName(user.getName());
				log.setCart("{\"basic\":1}");
				log.setDateCreated(new Date());
				insert(log, UcPayLog::new, con);
				// The null checks keep the ids of the first user's subscription and log entry, the
				// ones the filtered lists must link to.
				subId = subId == null ? sub.getId() : subId;
				logId = logId == null ? log.getId() : logId;
			}
			ctx.commit(con);

			// Each endpoint is built with its path, the user and the permission, run by doGet on
			// this connection, and render gives its HTML.
			StripeTransactionResource taList = LoginStepBaseTest.browserRequest(StripeTransactionResource::new, "/rest/v2/StripeTransaction?userName=tom",
					null, tom, getTransactions);
			taList.doGet(ctx, con);
			// Filtered by userName=tom, each list must show exactly one row, linking to the first
			// user's entry.
			assertListOf(taList.render().toString(), "/rest/v2/StripeTransaction/" + taId, "cs_tom");
			StripeSubscriptionEndpoint subList = LoginStepBaseTest.browserRequest(StripeSubscriptionEndpoint::new, "/rest/v2/StripeSubscription?userName=tom",
					null, tom, getTransactions);
			subList.doGet(ctx, con);
			assertListOf(subList.render().toString(), "/rest/v2/StripeSubscription/" + subId, "sub_tom");
			UserContingentPaymentLogResource logList = LoginStepBaseTest.browserRequest(UserContingentPaymentLogResource::new,
					"/rest/v2/UserContingentPaymentLog?userName=tom", null, tom, getTransactions);
			logList.doGet(ctx, con);
			assertListOf(logList.render().toString(), "/rest/v2/UserContingentPaymentLog/" + logId, "<td>tom</td>");

			StripeTransactionResource details = LoginStepBaseTest.browserRequest(StripeTransactionResource::new, "/rest/v2/StripeTransaction/" + taId,
					null, tom, getTransactions);
			details.doGet(ctx, con);
			String html = details.render().toString();
			// The item's 1500 appears as 15,00 EUR, next to the transaction's session id.
			assertTrue(html.contains("<h3>Basic package</h3>") && html.contains("<td>15,00 EUR</td>") && html.contains("cs_tom"), html);
			StripeSubscriptionEndpoint sub = LoginStepBaseTest.browserRequest(StripeSubscriptionEndpoint::new, "/rest/v2/StripeSubscription/" + subId,
					null, tom, getTransactions);
			sub.doGet(ctx, con);
			html = sub.render().toString();
			// The subscription's 990 appears as 9,90 EUR.
			assertTrue(html.contains("<h2>Stripe subscription sub_tom</h2>") && html.contains("<td>9,90 EUR</td>"), html);
			// an unknown subscription and an unreadable date filter are answered 400
			for (String path : List.of("/rest/v2/StripeSubscription/" + Long.MAX_VALUE, "/rest/v2/StripeSubscription?dateCreatedBegin=x")) {
				StripeSubscriptionEndpoint bad = LoginStepBaseTest.browserRequest(StripeSubscriptionEndpoint::new, path, null, tom, getTransactions);
				// doGet reports the bad request by throwing a WorkflowException whose HTTP status
				// is 400.
				assertEquals(400, assertThrows(WorkflowException.class, () -> bad.doGet(ctx, con)).getHttpStatus(), path);
			}
			UserContingentPaymentLogResource log = LoginStepBaseTest.browserRequest(UserContingentPaymentLogResource::new,
					"/rest/v2/UserContingentPaymentLog/" + logId, null, tom, getTransactions);
			log.doGet(ctx, con);
			html = log.render().toString();
			assertTrue(html.contains("<tr><td>User</td><td>tom (") && html.contains("{\"basic\":1}"), html);
		} finally {
			// The scope is reset because resolve registered this connection.
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** Asserts that the list page has one row, with the link and the text. */
	private static void assertListOf(String html, String link, String text) {
		// With limit -1, "x<tr><td>a<tr><td>b" splits into three parts, which counts as two rows.
		assertEquals(1, html.split("<tr><td>", -1).length - 1, html);
		assertTrue(html.contains("<a href=\"" + link + "\">") && html.contains(text), html);
	}

	/** Inserts the entity into the table of its class. */
	private static <E extends Entity> void insert(E entity, Supplier<E> type, Connection con) throws Exception {
		new EntityTypeDao<E>(type).insert(entity, con);
	}

	/**
	 * A signed checkout event queues the checkout; once the webhook's transaction commits the
	 * running fulfilment queue asks the Stripe API (the stand-in, at stripeApiUrl) with the key of the
	 * configuration stored as the configuration endpoint stores it, and the transaction row takes
	 * Stripe's answer: unpaid, so nothing is fulfilled. The customer portal is opened there too.
	 */
	@Test
	void checkoutEventIsProcessedByTheQueueAgainstStripe() throws Exception {
		createUser("pia", "pw", "Users");
		Long orgId = LoginStepBaseTest.org.getId();
		// the user's customer and checkout session as Stripe holds them: open and unpaid
		String customerId = stripeObject("/v1/customers", "email=pia%40example.org");
		// Stripe holds the session open and unpaid, unlike the local row created below.
		String sessionId = stripeObject("/v1/checkout/sessions", "mode=payment&customer=" + customerId);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			StripeTaDao transactions = resolve(StripeTaDao.class, con);
			StripeConfig config = new StripeConfig();
			config.setOrgId(orgId);
			// Only test keys are stored and liveEnv is false, so the test keys are the ones used;
			// the webhook secret signs the event below.
			config.setApiKeyTest("sk_test_pia");
			config.setWebHookKeyTest("whsec_pia");
			config.setLiveEnv(false);
			ServiceLocator.getInstance().getStripeConfigService().updateStripeConfig(config);
			SecSignID pia = new SecSignIdLookup(ctx, null).findByName("pia", orgId, con);
			// The local row starts paid and complete, so reading unpaid later shows it was
			// overwritten from Stripe's answer.
			transactions.createStripeTa(orgId, sessionId, pia.getUserIdId(), "pia", 1, Boolean.FALSE, "paid", "complete");
			// The customer id is stored for the user; the customer portal call below needs it.
			ServiceLocator.getInstance().getPaymentUserInfoService().setStripeCustomerId(customerId, pia.getUserIdId(), orgId);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		// The event carries only the session's id, so the queue has to fetch the session from the
		// Stripe API to learn its status.
		String event = "{\"id\":\"evt_pia\",\"type\":\"checkout.session.completed\",\"data\":{\"object\":{\"id\":\"" + sessionId + "\"}}}";
		long time = System.currentTimeMillis() / 1000;
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("whsec_pia".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// HMAC-SHA256 keyed with the webhook secret over the timestamp, a dot and the body,
		// hex-encoded and sent as t=...,v1=... in the header.
		String hmac = HexFormat.of().formatHex(mac.doFinal((time + "." + event).getBytes(StandardCharsets.UTF_8)));
		HttpURLConnection webhook = LoginStepBaseTest.stripeEvent(event, "t=" + time + ",v1=" + hmac);
		assertEquals(200, webhook.getResponseCode(), body(webhook));

		StripeTA row = null;
		// Processing is asynchronous: the row is polled every 100 ms, up to 100 times or about ten
		// seconds, each time on a fresh connection so committed changes are seen.
		for (int i = 0; i < 100 && (row == null || !"unpaid".equals(row.getPaymentStatus())); i++) {
			Thread.sleep(100);
			con = ctx.openConnection();
			try {
				row = resolve(StripeTaDao.class, con).findByStripeObjectId(sessionId);
			} finally {
				ctx.closeConnection(con);
			}
		}
		assertEquals("unpaid", row.getPaymentStatus());
		assertFalse(row.isFulfilled());
		// the queue reads the checkout's kind (1 one-time, 2 subscription) and a fulfilment it recorded
		assertEquals(1L, row.getType());
		con = ctx.openConnection();
		try {
			StripeTaDao transactions = resolve(StripeTaDao.class, con);
			// Setting the fulfilled flag by hand shows updateFromStripeObject records it; the
			// change is rolled back afterwards.
			transactions.updateFromStripeObject(JsonParser.parse("{\"id\":\"" + sessionId + "\"}"), Boolean.TRUE, new Date());
			assertTrue(transactions.findByStripeObjectId(sessionId).isFulfilled());
		} finally {
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}

		// The portal is opened with a fresh login, and its URL must point at the Stripe server's
		// port.
		HttpURLConnection portal = post("/rest/v2/UserContingentPayment/customerportal", "", login("pia", "pw"));
		String answer = body(portal);
		assertEquals(200, portal.getResponseCode(), answer);
		assertTrue(answer.contains("\"customerportalurl\":\"http://127.0.0.1:" + LoginStepBaseTest.stripe.getAddress().getPort() + "/portal/bps_"), answer);
		// the org has no base URL: the portal sends the user back to this server
		HttpURLConnection back = (HttpURLConnection) new URL(answer.replaceFirst(".*\"customerportalurl\":\"([^\"]+)\".*", "$1")).openConnection();
		back.setInstanceFollowRedirects(false);
		assertEquals(303, back.getResponseCode());
		assertEquals("http://127.0.0.1:" + LoginStepBaseTest.port + "/rest/v2/UserContingentPayment", back.getHeaderField("Location"));
	}

	/**
	 * A checkout's return addresses name this server when the org has no base URL; Stripe (the
	 * stand-in) refuses to set a checkout or invoice paid, and the invoice export lists the invoices
	 * it holds, none of them paid.
	 */
	@Test
	void checkoutAddressesAndInvoicesAtStripe() throws Exception {
		createUser("quin", "pw", "Users");
		Long orgId = LoginStepBaseTest.org.getId();
		String customerId = stripeObject("/v1/customers", "email=quin%40example.org");
		String invoiceId = stripeObject("/v1/invoices", "customer=" + customerId);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// resolve is called for its request-scoped registrations; its result is not used.
			resolve(StripeTaDao.class, con);
			StripeConfig config = new StripeConfig();
			config.setOrgId(orgId);
			config.setApiKeyTest("sk_test_pia");
			config.setLiveEnv(false);
			ServiceLocator.getInstance().getStripeConfigService().updateStripeConfig(config);
			ctx.commit(con);
			// The return paths are passed relative; success_url shows them made absolute with this
			// server's host and port.
			JsonObject checkout = StripeApi.createCheckoutSession(false, customerId, List.of(), "/rest/v2/UserContingentPayment?done", "/rest/v2/UserContingentPayment", orgId);
			assertEquals("http://127.0.0.1:" + LoginStepBaseTest.port + "/rest/v2/UserContingentPayment?done", checkout.getString("success_url"));

			// Trying to set the session paid at Stripe is refused with parameter_unknown, and the
			// session read back through StripeApi is still unpaid.
			HttpURLConnection paid = stripePost("/v1/checkout/sessions/" + checkout.getString("id"), "status=complete&payment_status=paid");
			String refusal = body(paid);
			assertEquals(400, paid.getResponseCode(), refusal);
			assertTrue(refusal.contains("\"code\":\"parameter_unknown\""), refusal);
			assertEquals("unpaid", StripeApi.getCheckoutSession(checkout.getString("id"), orgId).getString("payment_status"));
			// Setting an invoice paid is refused the same way.
			assertEquals(400, stripePost("/v1/invoices/" + invoiceId, "paid=true").getResponseCode());

			// A window of one minute on either side of now covers the invoice just created.
			Date begin = new Date(System.currentTimeMillis() - 60000);
			Date end = new Date(System.currentTimeMillis() + 60000);
			String invoices = new String(InvoiceExporter.exportInvoices(begin, end, false, orgId).getContent(), StandardCharsets.UTF_8);
			// With false the export lists the draft invoice; with true it is a single line, so no
			// paid invoice is listed.
			assertTrue(invoices.contains(";draft\r\n"), invoices);
			assertEquals(1, new String(InvoiceExporter.exportInvoices(begin, end, true, orgId).getContent(), StandardCharsets.UTF_8).split("\r\n").length);
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** Makes an object at the Stripe stand-in with the test key, as StripeApi does; its id. */
	private static String stripeObject(String path, String form) throws Exception {
		// The object's id is the first "id" field in the JSON answer.
		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(body(stripePost(path, form)));
		assertTrue(id.find());
		return id.group(1);
	}

	/** A POST to the Stripe stand-in with the test key, as StripeApi sends it. */
	private static HttpURLConnection stripePost(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + LoginStepBaseTest.stripe.getAddress().getPort() + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Basic authentication with the API key as user name and an empty password; the key is the
		// test key stored in the configurations.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("sk_test_pia:".getBytes(StandardCharsets.UTF_8)));
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return c;
	}

	/**
	 * The identification process status and the signer's remote signature settings
	 * answer; the signature history and web-form templates stop at their licensed permissions.
	 */
	@Test
	void identificationHistoryAndWebformsReachTheirChecks() throws Exception {
		createUser("ivan", "pw", "Users");
		String cookie = login("ivan", "pw");
		// The status endpoint echoes the id from the path, as a string.
		HttpURLConnection process = json("/rest/signatureportal/v1/IdentificationProcess/77", cookie);
		String answer = body(process);
		assertEquals(200, process.getResponseCode(), answer);
		assertTrue(answer.contains("\"identprocessid\":\"77\""), answer);
		// the signer's remote signature settings: the providers stay empty without the licence
		HttpURLConnection identity = json("/rest/signatureportal/v1/RemoteIdentity?workflowAction=1", cookie);
		answer = body(identity);
		assertEquals(200, identity.getResponseCode(), answer);
		assertTrue(answer.contains("\"userremsigprovlist\":[]"), answer);
		HttpURLConnection history = json("/rest/v1/SignatureHistory", cookie);
		// Without the licensed permissions these answers are 403 with their permission texts.
		assertEquals(403, history.getResponseCode());
		assertTrue(body(history).contains("is not allowed to view SignatureHistory"));
		HttpURLConnection template = post("/rest/v1/WebformTemplate", "name=Order", cookie);
		assertEquals(403, template.getResponseCode());
		assertTrue(body(template).contains("not allowed to create a webform template"));
		// Copying and renaming a web form are refused the same way.
		for (String change : new String[] { "copy", "rename" }) {
			HttpURLConnection form = post("/rest/v1/Webform/f-1/" + change, "name=Orders", cookie);
			assertEquals(403, form.getResponseCode(), change);
		}
	}

	/** Pruning deletes the remote signature and identification history older than the org keeps it. */
	@Test
	void expiredHistoryIsPruned() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			long orgId = 4711L;
			RemSigHstryConf conf = new RemSigHstryConf();
			conf.setOrgId(orgId);
			conf.setEnabled(Boolean.TRUE);
			// Entries are kept 30 days; one pair of rows is 40 days old and one is new, so only
			// the new pair should remain.
			conf.setDeleteAfterDays(30);
			new EntityTypeDao<RemSigHstryConf>(RemSigHstryConf::new).insert(conf, con);
			for (Date created : new Date[] { DateUtils.addDays(-40), new Date() }) {
				RemoteSigHstry signature = new RemoteSigHstry();
				signature.setOrgId(orgId);
				signature.setDateCreated(created);
				new RemoteSigHstryRepository(ctx, null).insert(signature, con);
				IdentVerifyHstry identification = new IdentVerifyHstry();
				identification.setOrgId(orgId);
				identification.setDateCreated(created);
				new IdentVerifyHstryDao(ctx, null).insert(identification, con);
			}
			welroren.bo.OrgSchedule schedule = new welroren.bo.OrgSchedule();
			schedule.setOrgId(orgId);
			resolve(SignatureHistoryService2.class, con).deleteExpiredEntries(schedule, con);
			RemoteSigHstry signatures = new RemoteSigHstry();
			signatures.setOrgId(orgId);
			// One row of each kind remains, the new one: the 40-day-old rows are past the 30 days.
			assertEquals(1, new RemoteSigHstryRepository(ctx, null).count(signatures, con));
			IdentVerifyHstry identifications = new IdentVerifyHstry();
			identifications.setOrgId(orgId);
			assertEquals(1, new IdentVerifyHstryDao(ctx, null).count(identifications, con));
		} finally {
			// Rolled back so none of the configuration or history rows stay.
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/** An event of a started portfolio is posted, signed, to its subscribed webhook, and the delivery is recorded. */
	@Test
	void webhookDeliveryIsPostedAndRecorded() throws Exception {
		createUser("wes", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long portfolioId = SignaturePortalJobTest.storePortfolio("Lease", PortfolioState.PORTFOLIO_STARTED.getStateId(), "wes");
		// The handler runs on the HTTP server's thread, so a thread-safe list collects the body
		// and then the signature header.
		List<String> received = new CopyOnWriteArrayList<>();
		// Port 0 lets the system pick a free port; the hook URL is built from the port actually
		// bound.
		HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/hook", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			received.add(exchange.getRequestHeaders().getFirst("X-WelroRen-Signature"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflPortfolio portfolio = new WorkflowPortfolioService2(ctx, null).findById(portfolioId, con);
			WorkflPfStep step = new WorkflPfStep();
			step.setWorkflPortfolioId(portfolioId);
			// A step is stored and set as the portfolio's current step before the dispatch.
			new WorkflPfStepDao(ctx, null).insert(step, con);
			portfolio.setWorkflPfStepId(step.getId());
			// The hook subscribes to portfolio.expired; the HMAC check below uses "s" as its
			// secret.
			WHook hook = PersistenceTest.hook(portfolio.getOrgId(), "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook", "portfolio.expired");
			new WebhookDao(ctx, null).insert(hook, con);
			WHookSub subscription = new WHookSub();
			subscription.setWHookId(hook.getId());
			subscription.setWorkflPortfolioId(portfolioId);
			subscription.setSubscribedAt(new Date());
			subscription.setActive(Boolean.TRUE);
			new WebhookSubscriptionDao(ctx, null).insert(subscription, con);

			// received is checked right after dispatchExpired returns, so by then the POST has
			// been answered.
			resolve(WebhookDispatcher.class, con).dispatchExpired(portfolio, "deadline");
			assertEquals(2, received.size());
			assertTrue(received.get(0).contains("portfolio.expired"), received.get(0));
			// the signature header: HMAC-SHA256 with the hook's secret over "<timestamp>.<body>"
			String time = received.get(1).replaceAll("^t=(\\d+),v1=.*$", "$1");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec("s".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			assertEquals("t=" + time + ",v1=" + HexFormat.of().formatHex(mac.doFinal((time + "." + received.get(0)).getBytes(StandardCharsets.UTF_8))),
					received.get(1));
			// One delivery row is recorded for the hook; 50 is the list limit.
			List<WHookDelivery> deliveries = new WebhookDeliveryDao(ctx, null).listDeliveries(hook.getId(), 50, con);
			assertEquals(1, deliveries.size());
			assertNotNull(deliveries.get(0).getId());
		} finally {
			// The receiver is stopped and the rows rolled back even when an assertion fails.
			receiver.stop(0);
			ctx.rollback(con, null);
			ctx.closeConnection(con);
		}
	}

	/** The details of a certification request name its hash algorithm's row. */
	@Test
	void csrDetailsNameTheHashAlgorithm() throws Exception {
		createUser("carl", "pw", "Users");
		String cookie = login("carl", "pw");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair pair = generator.generateKeyPair();
		// The request is signed with SHA384withECDSA, so its hash algorithm is SHA-384.
		byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Carl"), pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA384withECDSA").build(pair.getPrivate())).getEncoded();
		// The DER is wrapped as PEM, with the MIME encoder breaking the Base64 into 76-character
		// lines.
		String pem = "-----BEGIN CERTIFICATE REQUEST-----\n" + Base64.getMimeEncoder().encodeToString(csr) + "\n-----END CERTIFICATE REQUEST-----\n";
		HttpURLConnection details = post("/rest/v1/SoftSignUnit/CsrDetails", "csr_pem=" + URLEncoder.encode(pem, "UTF-8"), cookie);
		String answer = body(details);
		assertEquals(200, details.getResponseCode(), answer);
		// 4 is the hashalgid the response must give for this SHA-384 request.
		assertTrue(answer.contains("\"hashalgid\":4"), answer);
		assertTrue(answer.contains("\"commonname\":\"Carl\""), answer);
	}
}
