/*
 * Runs entities and DAOs against an embedded Derby database, opened in a temporary folder the way
 * the server opens it. open and close share one connection across all cases, so rows one case
 * writes stay visible to the others, and most cases filter on org or parent ids of their own. The
 * cases cover query by example with operators, OR alternatives and subqueries, composite keys,
 * validation, repository injection, seed rows and the users' view.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.BoErrorType;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.CertSrvMgrType;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ArchMailKeyword;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.webhook.bo.WHook;
import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.WorkflDocument;

/** Entities and DAOs on the embedded Derby database as the server opens it, with its schema. */
class PersistenceTest {

	@TempDir
	static Path dir;
	/**
	 * Shared by every case and closed once in close.
	 */
	static Connection con;

	@BeforeAll
	static void open() throws Exception {
		con = database(dir).openConnection();
	}

	/** Opens the embedded database in the folder as the server does, with the further settings given as keys and values. */
	static RequestContext database(Path dir, String... settings) throws Exception {
		Properties p = new Properties();
		p.setProperty("dataFolder", dir.toString());
		p.setProperty("main.jdbcPassword", "secret");
		// settings must alternate key and value; an odd count throws
		// ArrayIndexOutOfBoundsException at its last key.
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		ServerSettings serverSettings = new ServerSettings(p);
		// Each call creates the server context from these settings, which
		// statementsRunUnderTheQueryTimeoutSetting uses to go back to the plain ones.
		ServerContext.create(serverSettings);
		// Derby places its databases under derby.system.home, so this is set before the database
		// object is built.
		System.setProperty("derby.system.home", dir.toString());
		// The database is bound to the current request context, which is returned so callers can
		// open connections.
		RequestContext.setDatabase(new DerbyDatabase(serverSettings, RequestContext.getCurrent(), "main", "main"));
		return RequestContext.getCurrent();
	}

	@AfterAll
	static void close() {
		RequestContext.getCurrent().closeConnection(con);
	}

	/**
	 * An active hook with all fields set and no failures; validationError starts from it and
	 * clears or lengthens the secret.
	 */
	static WHook hook(long orgId, String url, String event) {
		WHook h = new WHook();
		h.setOrgId(orgId);
		h.setUrl(url);
		h.setSecret("s");
		h.setEventType(event);
		h.setActive(true);
		h.setFailureCount(0);
		return h;
	}

	@Test
	void webhookRoundTrip() throws Exception {
		WebhookDao dao = new WebhookDao(RequestContext.getCurrent(), null);
		WHook h = hook(7, "https://a.example/hook", "signed");
		dao.insert(h, con);
		// insert fills in the generated id.
		assertNotNull(h.getId());

		WHook filter = new WHook();
		filter.setOrgId(7L);
		// The pattern sets orgId only, and the one hook of org 7 is found.
		List<WHook> found = dao.findByExample(filter, con);
		assertEquals(1, found.size());
		assertEquals("https://a.example/hook", found.get(0).getUrl());
		assertEquals(Boolean.TRUE, found.get(0).getActive());

		// The increment is scoped by id and org and raises the count from 0 to 1.
		dao.incrementFailureCount(h.getId(), 7L, con);
		assertEquals(1, dao.findById(h.getId(), con).getFailureCount());

		WHook values = new WHook();
		values.setEventType("rejected");
		// update applies values to the rows matching filter and returns how many it changed, 1
		// here.
		assertEquals(1, dao.update(values, filter, con));
		assertEquals("rejected", dao.findById(h.getId(), con).getEventType());

		assertEquals(1, dao.delete(filter, con));
		assertNull(dao.findById(h.getId(), con));
	}

	@Test
	void queryByExampleOperators() throws Exception {
		WebhookDao dao = new WebhookDao(RequestContext.getCurrent(), null);
		// Three hooks of org 8; the third host differs from the first only in case.
		for (String u : new String[] { "https://x.example/1", "https://y.example/2", "https://X.example/3" }) {
			dao.insert(hook(8, u, "e"), con);
		}
		WHook like = new WHook();
		like.setOrgId(8L);
		// LOWER compares the lower-cased url, so the pattern matches both the lower-case and the
		// upper-case host, 2 rows.
		like.setOperator("url", Entity.LOWER);
		like.addCondition("url", Entity.LIKE, "%x.example%");
		like.setOrderBy("url DESC");
		List<WHook> xs = dao.findByExample(like, con);
		assertEquals(2, xs.size());

		WHook in = new WHook();
		// IN takes a list of ids; failureCount of at most 0 still holds for both.
		in.addCondition("id", Entity.IN, List.of(xs.get(0).getId(), xs.get(1).getId()));
		in.addCondition("failureCount", Entity.LESS_EQUAL, 0);
		assertEquals(2, dao.count(in, con));

		// a pattern's own conditions or one of its alternatives, as the history and directory filters mean
		WHook or = new WHook();
		or.setOrgId(8L);
		or.setUrl("https://x.example/1");
		WHook a = new WHook();
		a.setUrl("https://y.example/2");
		WHook b = new WHook();
		b.addCondition("url", Entity.NOT_EQUAL, "https://y.example/2");
		b.setNullColumns("secret");
		or.addOrCondition(a);
		or.addOrCondition(b);
		// The own conditions match the first url; a matches the second; b excludes the second but
		// needs a null secret, which no hook has, so 2 rows.
		assertEquals(2, dao.findByExample(or, con).size());
		WHook onlyAlternatives = new WHook();
		onlyAlternatives.addOrCondition(a);
		assertEquals(1, dao.findByExample(onlyAlternatives, con).size());

		WHook sub = new WHook();
		sub.setEventType("e");
		WHook bySub = new WHook();
		// An entity as IN operand makes a subquery: all three hooks of org 8 have event e, and
		// setLimit cuts the result to 2.
		bySub.addCondition("orgId", Entity.IN, sub);
		bySub.setLimit(2L);
		assertEquals(2, dao.findByExample(bySub, con).size());
		// The highest orgId among the rows matching like is 8.
		assertEquals(8L, dao.selectMax(like, "orgId", con));
	}

	/** Deleting a document's shares removes the states of each of its shares, whatever their ids. */
	@Test
	void documentSharesAreDeletedWithTheirStates() throws Exception {
		SharedAccessDao shares = new SharedAccessDao(RequestContext.getCurrent(), null);
		SharedAccessStateDao states = new SharedAccessStateDao(RequestContext.getCurrent(), null);
		// Document 5 gets two shares and document 4 one, each with one state.
		for (long document : new long[] { 4, 5, 5 }) {
			SharedAccess share = new SharedAccess();
			share.setOrgId(3L);
			share.setDocumentId(document);
			shares.insert(share, con);
			SharedAccessState state = new SharedAccessState();
			state.setSharedAccessId(share.getId());
			states.insert(state, con);
		}
		shares.deleteSharedAccessOnDocument(5L, 3L, con);
		// Only the state of document 4's share is left, so both shares of document 5 lost their
		// states.
		assertEquals(1, states.count(new SharedAccessState(), con));
	}

	@Test
	void compositeKey() throws Exception {
		AbstractDao<ArchMailKeyword> dao = new EntityTypeDao<>(ArchMailKeyword::new);
		for (String k : new String[] { "invoice", "urgent" }) {
			ArchMailKeyword kw = new ArchMailKeyword();
			kw.setArchMailThreadId(5L);
			kw.setKeyword(k);
			dao.insert(kw, con);
		}
		// Thread id and keyword form the key, so a second urgent for thread 5 is a duplicate.
		ArchMailKeyword dup = new ArchMailKeyword();
		dup.setArchMailThreadId(5L);
		dup.setKeyword("urgent");
		assertThrows(SQLException.class, () -> dao.insert(dup, con));
		// The repeated insert fails again, and the database classifies that SQLException as a
		// unique violation.
		assertTrue(RequestContext.getCurrent().getDatabase().isUniqueViolation(
				assertThrows(SQLException.class, () -> dao.insert(dup, con))));
		ArchMailKeyword filter = new ArchMailKeyword();
		filter.setArchMailThreadId(5L);
		assertEquals(2, dao.count(filter, con));
	}

	/** The statements of a pooled connection run under the database's query timeout setting. */
	@Test
	void statementsRunUnderTheQueryTimeoutSetting() throws Exception {
		// A second connection opened with a 30-second query timeout, which its statements must
		// take on.
		Connection timed = database(dir, "main.queryTimeoutSeconds", "30").openConnection();
		try (java.sql.PreparedStatement ps = timed.prepareStatement("VALUES 1"); java.sql.Statement st = timed.createStatement()) {
			assertEquals(30, ps.getQueryTimeout());
			assertEquals(30, st.getQueryTimeout());
		} finally {
			RequestContext.getCurrent().closeConnection(timed);
			// the other cases open the database without the setting
			database(dir);
		}
	}

	@Test
	void validationError() {
		WHook h = hook(9, "https://v.example", "e");
		// A null secret fails as REQUIRED; 513 characters fail as TOO_LONG.
		h.setSecret(null);
		ValidationException e = assertThrows(ValidationException.class, h::validate);
		assertEquals(BoErrorType.REQUIRED, e.getErrorCode());
		h.setSecret("x".repeat(513));
		assertEquals(BoErrorType.TOO_LONG, assertThrows(ValidationException.class, h::validate).getErrorCode());
		// Even a DAO built with a null context refuses the invalid hook with ValidationException.
		assertThrows(ValidationException.class, () -> new WebhookDao(null, null).insert(h, con));
	}

	@Test
	void repositoryResolvedWithInjectedConnection() throws Exception {
		DependencyRegistry request = new DependencyRegistry();
		request.registerInstance(Connection.class, con);
		// The second registry supplies the shared connection to repositories that need one.
		DependencyResolver resolver = new DependencyResolver("test", List.of(new DependencyRegistry(), request));
		ContactDirEntryRepository repo = (ContactDirEntryRepository) resolver.resolve(ContactDirEntryRepository.class);
		assertTrue(repo instanceof ContactDirEntryDBRepository);
		assertSame(repo, resolver.resolve(ContactDirEntryRepository.class));
		ContactDirEntry entry = new ContactDirEntry();
		entry.setContactDirectoryId(3L);
		repo.insert(entry);
		assertEquals(entry.getId(), repo.findAllByDirectoryIds(List.of(3L, 4L)).get(0).getId());

		assertTrue(resolver.resolve(WFormTemplateRepository.class) instanceof WFormTemplateRepositoryImpl);
		PermalinkConf conf = new PermalinkConf();
		conf.setValue("contract");
		new PermalinkConfDao(null, null).insert(conf, con);
		PermalinkConfRepository permalinks = (PermalinkConfRepository) resolver.resolve(PermalinkConfRepository.class);
		assertEquals("contract", permalinks.getPermalinkValue(conf.getId()));
		// The id after the inserted one finds no permalink and throws WorkflowException.
		assertThrows(WorkflowException.class, () -> permalinks.getPermalinkValue(conf.getId() + 1));
	}

	@Test
	void documentsOfPortfolioInOrderWithoutContent() throws Exception {
		DocumentDao dao = new DocumentDao(RequestContext.getCurrent(), null);
		// Inserted with index 2 first, so a first result with content 1 shows the reading side
		// sorts by index.
		for (int i : new int[] { 2, 1 }) {
			WorkflDocument d = new WorkflDocument();
			d.setWorkflPortfolioId(42L);
			d.setDocumentIndex(i);
			d.setContent(new byte[] { (byte) i });
			dao.insert(d, con);
		}
		List<WorkflDocument> docs = dao.findByPortfolio(42L, false, con);
		assertEquals(2, docs.size());
		// false leaves the content out of the loaded rows.
		assertNull(docs.get(0).getContent());
		assertEquals(1, dao.findByPortfolio(42L, true, con).get(0).getContent()[0]);
		// The count returned is the number of rows deleted, both documents.
		assertEquals(2, dao.deleteByPortfolioId(42L, con));
	}

	/** The first org, as the database setup creates it, has its configuration, which the sign-up's name check reads. */
	@Test
	void firstOrgOfTheSetupHasItsConfiguration() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		// createFirstAdmin creates the org, and looking it up by name gives the id the name check
		// needs.
		ctx.getDatabase().createFirstAdmin("Ada Admin", "Setup org", con);
		assertTrue(OrgTenantHelper.isUsernameUnused("bert", ctx.lookUpOrganizationId("Setup org", con), true, con));
	}

	@Test
	void genericGroupFoundOrCreatedOnce() throws Exception {
		GenericUserGroupDao dao = new GenericUserGroupDao(RequestContext.getCurrent(), null);
		// The second call with the same arguments finds the group the first call created.
		Long id = dao.findOrCreate(2L, 77L, "ext", 5L, con).getId();
		assertEquals(id, dao.findOrCreate(2L, 77L, "ext", 5L, con).getId());
		assertEquals("ext", dao.getGroupName(id, con));
	}

	@Test
	void pinAccountByExactName() throws Exception {
		PinDao dao = new PinDao(RequestContext.getCurrent(), null);
		Pin pin = new Pin();
		pin.setOrgId(9L);
		pin.setExtAccountName("api-a");
		pin.setUserIdId(3L);
		dao.insert(pin, con);
		assertEquals(pin.getId(), dao.findByAccountName(con, 9L, "api-a").getId());
		// Account names must match exactly; a prefix finds nothing.
		assertNull(dao.findByAccountName(con, 9L, "api"));
		assertNull(dao.findPinAccount(3L, 8L, con));
	}

	/** The date a soft sign unit's status changed is the one column the CRL's query of revoked units reads. */
	@Test
	void revokedSoftSignUnitKeepsItsStatusChangeDate() throws Exception {
		SoftSignUnitDao dao = new SoftSignUnitDao(RequestContext.getCurrent(), null);
		SoftSignUnit revoked = new SoftSignUnit();
		revoked.setOrgId(12L);
		revoked.setActive(false);
		// 86,400,000 ms is one day after the epoch, a value that can be compared exactly after
		// reading back.
		revoked.setStatusChangeDate(new Date(86_400_000L));
		dao.insert(revoked, con);
		SoftSignUnit active = new SoftSignUnit();
		// This unit is inactive too but has no status change date, so only the not-null condition
		// tells the two apart.
		active.setOrgId(12L);
		active.setActive(false);
		dao.insert(active, con);
		SoftSignUnit filter = new SoftSignUnit();
		filter.setOrgId(12L);
		filter.setActive(false);
		// The not-null condition names the column as the database does.
		filter.setNotNullColumns("LastStatChangeDate");
		List<SoftSignUnit> found = dao.findByExample(filter, con);
		assertEquals(1, found.size());
		assertEquals(86_400_000L, found.get(0).getStatusChangeDate().getTime());
	}

	/** The seed rows of the certificate service manager types, as the code knows them by id. */
	@Test
	void seedRowsAreTheOnesTheCodeKnows() throws Exception {
		List<CertSrvMgrType> types = new CertSrvMgrTypeLoader(RequestContext.getCurrent(), null).loadAll(con);
		// Two seed rows, each named as getTypeName gives for its id.
		assertEquals(2, types.size());
		for (CertSrvMgrType type : types) {
			assertEquals(CertSrvMgrTypeLoader.getTypeName(type.getId()), type.getName());
		}
	}

	/** The users' view joins each SecSign ID with its profile and current status; the user search reads it. */
	@Test
	void userSearchFindsAccountsWithProfileAndStatus() throws Exception {
		IdProfile profile = new IdProfile();
		profile.setFirstName("Zoe");
		profile.setLastName("Zimmer");
		new EmailValidator(RequestContext.getCurrent()).createSecSignId("zoe", "Zoe Zimmer", 21L, profile, true, null, true, "zoe@example.org", null,
				new AuditEntry(1, "test"), con);
		// zim matches the profile's last name in the search fields; the trailing 21 selects the
		// org the account was created in, and 22 finds nothing.
		List<AllSecSignIDUse> found = new SecSignIdDao().findMatchingUsers("zim", true, UserSearchService.USER_SEARCH_FIELDS, "userName", true,
				10L, 21L, con);
		assertEquals(1, found.size());
		assertEquals("zoe", found.get(0).getUserName());
		assertEquals("zoe@example.org", found.get(0).getEmailAddress());
		assertEquals(Long.valueOf(EmailValidator.STATUS_ACTIVE), found.get(0).getUserStatusTypeId());
		assertTrue(new SecSignIdDao().findMatchingUsers("zim", true, UserSearchService.USER_SEARCH_FIELDS, "userName", true, 10L, 22L, con).isEmpty());
	}
}
