/*
 * Tests of the signature portal against a server started by LoginStepBaseTest.Server, under a
 * licence that refuses the portal's data processes. HTTP tests create a user in a group and log in
 * for a session cookie. They then check each request's status and body, often proving that a 403
 * came from the licence and not the group. Other tests store portfolios, steps and signers
 * directly through DAOs, enter a request scope with enterRequest and call the services the
 * handlers use. These open a connection from the current RequestContext and, in finally, reset the
 * request scope and close the connection.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.bo.EMailPattern;
import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.UserSetting;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/** The signature portal's resources reached over HTTP by logged-in portal users, without a licence. */
@ExtendWith(LoginStepBaseTest.Server.class)
class SignaturePortalJobTest {

	/**
	 * getResponseCode sends the request, so any setRequestMethod on the connection must come
	 * first. Statuses below 400 are read from the input stream and others from the error stream;
	 * when that stream is null, because the server sent no body, the result is "".
	 */
	static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Templates' settings (contexts, metadata types, signer patterns, procurations) stay behind the portal licence; permalinks are off. */
	@Test
	void templateSettingsAreRefusedWithoutPortalLicence() throws Exception {
		createUser("tina", "pw", DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_USER.getGroupName());
		String cookie = login("tina", "pw");
		// Each resource name is the assertion message, so a failure names the resource that
		// answered otherwise.
		for (String resource : new String[] {"SPWorkflowContext", "SPMetaDataType", "SPWorkflowStepSignerPattern", "SPProcuration"}) {
			HttpURLConnection list = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/" + resource, "application/json", cookie);
			assertEquals(404, list.getResponseCode(), resource);
			assertTrue(body(list).contains("not found"), resource);
		}
		// Creating a metadata type is refused the same way as listing.
		HttpURLConnection create = post("/rest/signatureportal/v1/SPMetaDataType", "shortname=contract&name=Contract&inputlocationtype=1", cookie);
		assertEquals(404, create.getResponseCode());
		// The permalink page of an org without stored workflow settings has the feature off
		HttpURLConnection permalink = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPPermalink/abc", "application/json", cookie);
		// 403 here, not 404: this handler answers and refuses on the org's missing feature
		// setting.
		assertEquals(403, permalink.getResponseCode());
		assertTrue(body(permalink).contains("Permalink feature needs to be active"));
	}

	/** The permission group stored under the user group name. */
	static ApiBindingBase group(DefaultUserGroupName name) {
		// Matches the group's name exactly; orElseThrow fails the test when no such group is
		// stored.
		return ApiBindingBase.getAll().stream().filter(g -> g.getName().equals(name.getGroupName())).findFirst().orElseThrow();
	}

	/**
	 * Asserts that the request was refused for the permission, and that the refusal is the
	 * licence's: the user's group grants the permission, the licence refuses its data process.
	 */
	static void assertRefusedByLicence(HttpURLConnection c, DefaultUserGroupName group, String permission) throws IOException {
		// The body is read first so that every assertion can print it on failure.
		String answer = body(c);
		assertEquals(403, c.getResponseCode(), answer);
		assertTrue(answer.contains("Permission denied: " + permission), answer);
		// These two checks separate the causes: the group grants the permission, and the licence
		// refuses its data process.
		assertTrue(group(group).allows(permission), permission);
		assertFalse(RequestContext.getCurrent().getLicence().isDataProcessAllowed(permission, false, false), permission);
	}

	/**
	 * Starting and creating an ad-hoc portfolio, starting a bulk signature, listing
	 * workflows by status and reading a workflow step are refused by the portal licence, though the users' groups grant them; no
	 * portfolio is made.
	 */
	@Test
	void startCreateAndListingAreRefusedByThePortalLicence() throws Exception {
		createUser("sam", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String cookie = login("sam", "pw");
		// Starting, creating and the bulk start are each checked for the permission named after
		// the handler class and method, under the PORTAL prefix.
		assertRefusedByLicence(post("/rest/signatureportal/v1/SPWorkflow/Start", "name=Contract", cookie),
				DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP, PORTAL + "SPWorkflow.startWorkflow");
		assertRefusedByLicence(post("/rest/signatureportal/v1/SPWorkflow", "name=Contract", cookie),
				DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP, PORTAL + "SPWorkflow.createWorkflow");
		assertRefusedByLicence(post("/rest/signatureportal/v1/BulkSignature/Signers", "E-Mail=signer@example.org", cookie),
				DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP, PORTAL + "BulkSignature.ApiStart");
		// Only the name is set, so findByExample matches any portfolio of that name; an empty
		// result shows that none of the refused requests stored one.
		WorkflPortfolio named = new WorkflPortfolio();
		named.setName("Contract");
		// The test's own connection is closed in finally, even when the assertion fails.
		Connection con = RequestContext.getCurrent().openConnection();
		try {
			assertTrue(portfolios().findByExample(named, con).isEmpty());
		} finally {
			RequestContext.getCurrent().closeConnection(con);
		}

		createUser("rita", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_REVIEWER.getGroupName());
		// The reviewer and the API user below are separate users in other groups, and each request
		// uses the cookie from its own login.
		HttpURLConnection list = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflow?portfoliostatus=2", "application/json", login("rita", "pw"));
		assertRefusedByLicence(list, DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_REVIEWER, PORTAL + "SPWorkflow.getReviewerWorkflowList");

		createUser("stan", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_GROUP.getGroupName());
		HttpURLConnection step = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflowStep/1", "application/json", login("stan", "pw"));
		assertRefusedByLicence(step, DefaultUserGroupName.SIGNATURE_PORTAL_API_GROUP, PORTAL + "SPWorkflowStep.getPortfolioWorkflowStepDetails");
	}

	/**
	 * Permission names are this package prefix followed by Class.method, for example PORTAL +
	 * "SPWorkflow.startWorkflow".
	 */
	static final String PORTAL = "welroren.secsignid.rest.signatureportal.v1.";

	/** The data access of the entity type. */
	static <T extends Entity> AbstractDao<T> dao(java.util.function.Supplier<T> entities) {
		// Builds a data access object for any entity type from its constructor, as the settings
		// rows below use it.
		return new EntityTypeDao<>(entities);
	}

	static AbstractDao<WorkflPortfolio> portfolios() {
		return new EntityTypeDao<>(WorkflPortfolio::new);
	}

	/**
	 * A portfolio of the test org in the status, created and started by the user: stored directly,
	 * since no request starts one without the portal licence.
	 */
	static long storePortfolio(String name, int status, String creator) throws Exception {
		// Uses its own connection and commits before closing it, so the row is visible to the
		// server's requests and to later connections. The creator must already exist in the test
		// org, since the lookup by name supplies the user id.
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflPortfolio pf = new WorkflPortfolio();
			pf.setOrgId(LoginStepBaseTest.org.getId());
			pf.setName(name);
			// Example: a portfolio named Offer gets the transaction id t-Offer.
			pf.setTransactionId("t-" + name);
			// The same value goes into both the status id and the portfolio state.
			pf.setWorkflPfStatusId(status);
			pf.setPortfolioState(status);
			pf.setDateCreated(new java.util.Date());
			pf.setDateChanged(new java.util.Date());
			SecSignID id = new SecSignIdLookup(ctx, null).findByName(creator, LoginStepBaseTest.org.getId(), con);
			pf.setCreatedBy(id.getUserIdId());
			pf.setStartedBy(id.getUserIdId());
			portfolios().insert(pf, con);
			ctx.commit(con);
			// The id read after the insert is the one the tests then put into request paths.
			return pf.getId();
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** Adding documents and signers to a started portfolio, its details and status stay behind the portal licence. */
	@Test
	void portfolioDocumentsSignersAndDetailsNeedThePortalLicence() throws Exception {
		createUser("paula", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String cookie = login("paula", "pw");
		long id = storePortfolio("Offer", PortfolioState.PORTFOLIO_STARTED.getStateId(), "paula");
		String portfolio = "/rest/signatureportal/v1/SPPortfolio/" + id;
		// Adding a signer answers 404, and so does each other portfolio request below.
		assertEquals(404, post(portfolio + "/Signer", "email=signer@example.org&name=Signer", cookie).getResponseCode());
		HttpURLConnection document = post(portfolio, "documentname=offer.pdf", cookie);
		assertEquals(404, document.getResponseCode());
		assertTrue(body(document).contains("not found"));
		// Neither the stored portfolio's details nor the portfolio list is served.
		assertEquals(404, get(LoginStepBaseTest.idPort, portfolio, "application/json", cookie).getResponseCode());
		assertEquals(404, get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPPortfolio", "application/json", cookie).getResponseCode());
	}

	/**
	 * Locking and unlocking a portfolio need its data permissions, then the lock permissions,
	 * which the reviewers' group grants and the licence refuses; the portfolio stays pending.
	 */
	@Test
	void portfolioLockAndUnlockAreRefusedWithoutRights() throws Exception {
		// This user's group is not a default group and he did not create the portfolio, so he
		// fails the data check.
		createUser("lars", "pw", "Lock users");
		createUser("lena", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_REVIEWER.getGroupName());
		// The reviewer creates the portfolio and so passes the data check.
		long id = storePortfolio("Locked offer", PortfolioState.PORTFOLIO_PENDING.getStateId(), "lena");
		String lars = login("lars", "pw");
		String lena = login("lena", "pw");
		// Each pair holds the HTTP method and the permission method it maps to; both use the same
		// path.
		for (String[] op : new String[][] {{"POST", "lockPortfolio"}, {"DELETE", "unlockPortfolio"}}) {
			HttpURLConnection stranger = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPPortfolioLock/Portfolio/" + id, "application/json", lars);
			// Must be set before body() or getResponseCode sends the request.
			stranger.setRequestMethod(op[0]);
			assertEquals(403, stranger.getResponseCode(), op[0]);
			// The stranger is stopped at the data permissions, before any permission check.
			assertTrue(body(stranger).contains("has not the data permissions"), op[0]);
			HttpURLConnection starter = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPPortfolioLock/Portfolio/" + id, "application/json", lena);
			starter.setRequestMethod(op[0]);
			String answer = body(starter);
			assertEquals(403, starter.getResponseCode(), answer);
			// The reviewer gets past the data check and is stopped at the operation's permission,
			// which the group grants and the licence refuses.
			assertTrue(answer.contains(PORTAL + "SPPortfolio." + op[1] + " is granted"), answer);
			assertTrue(group(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_REVIEWER).allows(PORTAL + "SPPortfolio." + op[1]));
			assertFalse(RequestContext.getCurrent().getLicence().isDataProcessAllowed(PORTAL + "SPPortfolio." + op[1], false, false));
		}
		Connection con = RequestContext.getCurrent().openConnection();
		try {
			// Neither the refused lock nor the refused unlock changed the stored status.
			assertEquals(PortfolioState.PORTFOLIO_PENDING.getStateId(), portfolios().findById(id, con).getWorkflPfStatusId());
		} finally {
			RequestContext.getCurrent().closeConnection(con);
		}
	}

	/** The signature editor and single signing on a preset, opened without portfolio, reach the editor's access check. */
	@Test
	void editorWithoutPortfolioReachesItsAccessCheck() throws Exception {
		createUser("eddy", "pw", "Editor users");
		String cookie = login("eddy", "pw");
		// The second page is single signing with preset 1; neither page carries a portfolio.
		for (String page : new String[] {"SignatureEditor", "SingleSignature/1"}) {
			HttpURLConnection c = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/" + page, "application/json", cookie);
			String answer = body(c);
			assertEquals(403, c.getResponseCode(), answer);
			// Both pages reach the editor's own check for the process permission.
			assertTrue(answer.contains("Permission '" + PORTAL + "SPPortfolio.processPortfolio' is missing."), answer);
		}
	}

	/** Listing actions, cancelling, deleting and resubmitting a clone are refused by the portal licence. */
	@Test
	void workflowActionsAndResubmissionNeedThePortalLicence() throws Exception {
		createUser("walt", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String cookie = login("walt", "pw");
		long id = storePortfolio("Lease", PortfolioState.PORTFOLIO_STARTED.getStateId(), "walt");
		// Listing actions is refused with a 403 whose body names the list permission.
		HttpURLConnection actions = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflowAction", "application/json", cookie);
		assertEquals(403, actions.getResponseCode());
		assertTrue(body(actions).contains("SPWorkflowAction.getWorkflowActionsList"));
		// Cancelling answers 404.
		assertEquals(404, post("/rest/signatureportal/v1/SPPortfolio/" + id + "/Cancel", "reason=obsolete", cookie).getResponseCode());
		HttpURLConnection delete = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPPortfolio/" + id + "/Delete", "application/json", cookie);
		// Deletion is a DELETE request on the Delete path.
		delete.setRequestMethod("DELETE");
		assertEquals(403, delete.getResponseCode());
		assertTrue(body(delete).contains("SPPortfolio.deletePortfolio"));
		createUser("wanda", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR.getGroupName());
		// The clone to resubmit is stored in created state by the workflow administrator.
		long clone = storePortfolio("Lease clone", PortfolioState.PORTFOLIO_CREATED.getStateId(), "wanda");
		assertRefusedByLicence(post("/rest/signatureportal/v1/SPWorkflow/" + clone + "/Resubmission", "name=Lease", login("wanda", "pw")),
				DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR, PORTAL + "SPWorkflow.resubmitWorkflow");
	}

	/**
	 * A signer has no workflow collections before the portal's signer lists fill them, may not
	 * filter processed and pending at once, and signing a step she is no signer of is refused.
	 */
	@Test
	void workflowCollectionsOfASigner() throws Exception {
		createUser("cora", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_SIGNER.getGroupName());
		String cookie = login("cora", "pw");
		HttpURLConnection list = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflowCollection", "application/json", cookie);
		// Before any signer list has filled them, the collections are an empty JSON object.
		assertEquals(200, list.getResponseCode());
		assertEquals("{}", body(list));
		// Asking for processed and pending together is a bad request.
		assertEquals(400, get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflowCollection?processed=true&pending=true",
				"application/json", cookie).getResponseCode());
		long id = storePortfolio("Loan", PortfolioState.PORTFOLIO_STARTED.getStateId(), "cora");
		// The signer added here is not the logged-in user, so she is no signer of the step.
		LoginFlowsTest.addMailOtpSigner(id, "collectionsecret");
		Connection con = RequestContext.getCurrent().openConnection();
		long step;
		try {
			// The portfolio's first step is the one added just above.
			step = new WorkflPfStepDao(RequestContext.getCurrent(), null).findByPortfolioId(id, con).get(0).getId();
		} finally {
			RequestContext.getCurrent().closeConnection(con);
		}
		// The body is a JSON array of portfolio and step id pairs; its one pair names the step
		// above.
		HttpURLConnection sign = post("/rest/signatureportal/v1/SPWorkflowCollection", "[{\"pid\":" + id + ",\"sid\":" + step + "}]", cookie);
		assertEquals(403, sign.getResponseCode());
		assertTrue(body(sign).contains("The user is not signer of the workflow portfolio and step."));
	}

	/** An external signer's secret link and its OTP access page refuse a secret that names no signer, the page and the download refuse a request without one. */
	@Test
	void externalSecretLinkRefusesUnknownSecret() throws Exception {
		// The empty page is the secret link itself, and both forms are tried with a secret that
		// matches no signer.
		for (String page : new String[] {"", "/OtpAccess"}) {
			HttpURLConnection c = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/ExternalSignature" + page + "/ExternSecret/V4_unknown", "application/json", null);
			String answer = body(c);
			// An unknown secret yields 500 with the signer message.
			assertEquals(500, c.getResponseCode(), answer);
			assertTrue(answer.contains("Could not load the information about the signer."), answer);
		}
		// No cookie is passed, so these requests carry no session.
		HttpURLConnection noSecret = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/ExternalSignature", "application/json", null);
		assertEquals(403, noSecret.getResponseCode());
		assertTrue(body(noSecret).contains("Access denied."));
		HttpURLConnection download = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SignatureDownload", "application/json", null);
		// Without a session the download answers 400 and names the session type.
		assertEquals(400, download.getResponseCode());
		assertTrue(body(download).contains("Session is of wrong type."));
	}

	/** A user creates her own remote signature account; one for another user needs the create permission. */
	@Test
	void ownRemoteSignatureAccountNeedsNoCreatePermission() throws Exception {
		createUser("rosa", "pw", "Users");
		String cookie = login("rosa", "pw");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		Long userId;
		try {
			// The user's own id, looked up through her SecSignID in the test org.
			userId = new SecSignIdLookup(ctx, null).findByName("rosa", LoginStepBaseTest.org.getId(), con).getUserIdId();
		} finally {
			ctx.closeConnection(con);
		}
		// The account is for her own user id, so it is stored without the create permission.
		HttpURLConnection own = post("/rest/v1/RemoteSignatureAccount", "useridid=" + userId + "&remsigprovtypeid=1&remsigprovusername=rosa", cookie);
		assertEquals(200, own.getResponseCode(), body(own));
		// Adding 1000 gives an id that is not hers, and that needs the create permission she
		// lacks.
		HttpURLConnection other = post("/rest/v1/RemoteSignatureAccount", "useridid=" + (userId + 1000) + "&remsigprovtypeid=1&remsigprovusername=rosa", cookie);
		assertEquals(403, other.getResponseCode());
		assertTrue(body(other).contains("not allowed to create remote signature account"));
	}

	/**
	 * Enters the request scope of a request of the org's logged-in user, as the request handler
	 * registers it: its context, connection, session settings and session.
	 */
	static void enterRequest(RequestContext ctx, Connection con, String userName) throws Exception {
		ServiceLocator locator = ServiceLocator.getInstance();
		welroren.user.bo.UserId user = new welroren.user.bo.UserId();
		// The SecSignID of the named user in the test org gives the user id used in the session
		// settings and in the session.
		user.setId(new SecSignIdLookup(ctx, null).findByName(userName, LoginStepBaseTest.org.getId(), con).getUserIdId());
		// Resetting first drops whatever an earlier test or call registered, so lookups see only
		// what follows.
		locator.resetRequestScope();
		locator.registerRequestScoped(RequestContext.class, ctx);
		locator.registerRequestScoped(Connection.class, con);
		// the request's session settings: the org and the user, as a logged-in request has them
		locator.registerRequestScoped(ServerConfig.class, new ServerConfig() {
			public String getServerName() { return "test"; }
			public Long getPort() { return LoginStepBaseTest.org.getId(); }
			public Long getLifetime() { return user.getId(); }
			public String getSecSignId() { return null; }
			public String getHostName() { return null; }
			public int getType() { return 0; }
		});
		// These collaborators are registered with nothing overridden.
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
		// The session belongs to the user and the test org. Callers must call resetRequestScope
		// when they are done, as each test here does in finally.
		locator.registerRequestScoped(BaseSession.class, new HttpAuthSession(user, LoginStepBaseTest.org.getId()));
	}

	/**
	 * A step event (a signer viewed her step) writes a history row with the step's action
	 * and its signer, which the portfolio's history list and its protocol show, by the request's user.
	 */
	@Test
	void stepEventWritesHistoryShownInListAndProtocol() throws Exception {
		createUser("hilde", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = storePortfolio("Deed", PortfolioState.PORTFOLIO_STARTED.getStateId(), "hilde");
		// Adds a signer step to the portfolio; the DAO returns it as the first step below.
		LoginFlowsTest.addMailOtpSigner(id, "historysecret");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		ServiceLocator locator = ServiceLocator.getInstance();
		try {
			enterRequest(ctx, con, "hilde");
			WorkflowPortfolioService2 portfolios = new WorkflowPortfolioService2(ctx, null);
			WorkflPortfolio portfolio = portfolios.findById(id, con);
			WorkflPfStep step = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0);
			// The portfolio's current step is set to that step and saved before the transitions.
			portfolio.setWorkflPfStepId(step.getId());
			portfolios.save(portfolio, con);
			// The portfolio passes through created and then started, in that order, on the test's
			// connection.
			new PortfolioStateTransitioner(ctx, null).transition(portfolio, PortfolioState.PORTFOLIO_CREATED.getStateId(), con);
			new PortfolioStateTransitioner(ctx, null).transition(portfolio, PortfolioState.PORTFOLIO_STARTED.getStateId(), con);
			// Records the viewed-pending event for the step; the last two arguments are null.
			locator.resolve(WorkflowHistoryUpdater.class).updateHistory(portfolio, step, HistoryEntry.forCode(PortfolioState.VIEWED_PENDING.getStateId()), null, null);
			// Committed so that the history rows can be read back below.
			ctx.commit(con);

			// Among all history rows, the first one with the viewed-pending status is the event
			// written above.
			WorkflowHistory row = new PortfolioStateTransitioner(ctx, null).loadByPortfolio(id, con).stream()
					.filter(h -> h.getStatusId() == PortfolioState.VIEWED_PENDING.getStateId()).findFirst().orElseThrow();
			assertEquals(step.getId(), row.getWorkflPfStepId());
			// The expected action type and a signer index of 0, the step's first signer;
			// signerindex is read from the row's column map.
			assertEquals(2L, row.getActionTypeId());
			assertEquals(0, AbstractDao.toMap(row).get("signerindex"));
			String text = PortfolioScheduleTest.pageText(WorkflowProtocolBuilder.createCompleteProtocol(portfolio, false, false, ctx, con).getContent());
			// (?s) lets .* span lines, and the protocol text must list the step, the acting user
			// and the download line in this order.
			assertTrue(text.matches("(?s).*Workflow history\n.*Step 1\nAction by\nhilde\nDownloaded on\n.*"), text);
		} finally {
			locator.resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** A new portfolio's transaction ID, shown in its protocol, is text: random letters and digits, the org, the creator and the time. */
	@Test
	void newPortfolioHasATransactionIdOfText() throws Exception {
		// The two ids appear in reverse: 7L and 5L give the suffix -5-7- followed by the time
		// digits, after 32 letters and digits.
		String transactionId = WorkflowPortfolioService2.createPortfolio("Lease", 7L, 5L).getTransactionId();
		assertTrue(transactionId.matches("[A-Za-z0-9]{32}-5-7-\\d+"), transactionId);
	}

	/**
	 * A portfolio started by the program (the start ExternalSignWorkflow runs) records its
	 * start at its first step: its protocol shows the step's history; the program's archiver
	 * archives it once finished (once only). The archive page refuses its list without the licensed
	 * permission; with it, the list links the archived portfolio to its details, which show the step
	 * with its history and the document, and to its download, a ZIP of its documents.
	 */
	@Test
	void startedPortfolioShowsItsStepInProtocolAndArchive() throws Exception {
		createUser("stella", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		// Stored in created state so that the handler can start it.
		long id = storePortfolio("Charter", PortfolioState.PORTFOLIO_CREATED.getStateId(), "stella");
		LoginFlowsTest.addMailOtpSigner(id, "startsecret");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			enterRequest(ctx, con, "stella");
			// A raw request for the start path is parsed, so the handler is built with that path
			// as its entity kind.
			String request = "POST /rest/signatureportal/v1/SPPortfolio/" + id + "/Signer/Start HTTP/1.1\r\nHost: localhost\r\n\r\n";
			HttpRequest3 http = new HttpRequest3(new java.io.ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1)));
			BaseRequestHandler.create(ExternalSignWorkflow::new, new HttpExchange(null, http, new EntityKind(http.getPath(), null), null))
					.startPortfolio(id, null, ctx, con);
			ctx.commit(con);
			WorkflPortfolio portfolio = new WorkflowPortfolioService2(ctx, null).findById(id, con);
			String text = PortfolioScheduleTest.pageText(WorkflowProtocolBuilder.createCompleteProtocol(portfolio, false, false, ctx, con).getContent());
			// The protocol must begin with the workflow line and list the start in its history.
			assertTrue(text.matches("(?s)Workflow : \n.*Portfolio ID\n.*Workflow history\nStarted by\n.*"), text);

			// The finished state is set on the loaded object only, and the archiver receives that
			// object.
			portfolio.setPortfolioState(PortfolioState.PORTFOLIO_FINISHED.getStateId());
			welroren.workflow.bo.WorkflDocument document = new welroren.workflow.bo.WorkflDocument();
			document.setWorkflPortfolioId(id);
			document.setFileName("charter.txt");
			document.setContent("The charter".getBytes(StandardCharsets.UTF_8));
			DaoFactory.getDao(DocumentDao.class).insert(document, con);
			// Archived twice; the single archive row checked below shows that the second call adds
			// none.
			for (int i = 0; i < 2; i++) {
				ServiceLocator.getInstance().getPortfolioArchiver().archivePortfolio(portfolio, "qr-charter", portfolio.getCreatedBy(),
						LoginStepBaseTest.org.getId(), null);
			}
			ctx.commit(con);
			welroren.archive.bo.ArchPortfolio filter = new welroren.archive.bo.ArchPortfolio();
			filter.setWorkflPortfolioId(id);
			java.util.List<welroren.archive.bo.ArchPortfolio> archives = new ArchPortfolioTable(ctx, null).findByExample(filter, con);
			assertEquals(1, archives.size());
			welroren.archive.bo.ArchPortfolio archived = archives.get(0);
			assertEquals("Charter", archived.getName());

			String cookie = login("stella", "pw");
			String archive = "/rest/signatureportal/v2/ui/SPArchivePortfolio/";
			// The date range spans any creation date the test can produce, and the list is sorted
			// newest first.
			String list = archive + "List?workflows=&startDate=2000-01-01&endDate=2100-01-01&sortField=dateCreated&sortAsc=false";
			HttpURLConnection refused = get(LoginStepBaseTest.idPort, list, "text/html", cookie);
			assertEquals(403, refused.getResponseCode());
			assertTrue(body(refused).contains("Permission denied: " + PORTAL + "SPArchive.Portfolio.viewPortfolioArchive"));
			assertFalse(ctx.getLicence().isDataProcessAllowed(PORTAL + "SPArchive.Portfolio.viewPortfolioArchive", false, false));
			// The cookie reads name=value, and its value is the session key; that session is given
			// the archive permission directly, so the next list request passes the check.
			RequestContext.getCurrent().getSessionStore().getSession(cookie.substring(cookie.indexOf('=') + 1), LoginStepBaseTest.org.getId())
					.setPermissions(java.util.Set.of(PORTAL + "SPArchive.Portfolio.viewPortfolioArchive"));
			String rows = body(get(LoginStepBaseTest.idPort, list, "text/html", cookie));
			// The list page escapes the ampersand in its links as &amp;, and the request below
			// turns it back.
			String details = archive + "List?steps&amp;workflows=" + archived.getId();
			assertTrue(rows.contains("<a href=\"" + details + "\">Charter</a>") && rows.contains("<td>charter.txt</td><td><a href=\"/rest/signatureportal/v2/SPArchivePortfolio/Download/"
					+ archived.getId() + "\">Download</a>"), rows);
			String steps = body(get(LoginStepBaseTest.idPort, details.replace("&amp;", "&"), "text/html", cookie));
			// The details show the start entry by the external actor and the document's row.
			assertTrue(steps.contains("<td>external</td><td>Workflow started</td>") && steps.contains("<tr><td>charter.txt</td>"), steps);
			HttpURLConnection download = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v2/SPArchivePortfolio/Download/" + archived.getId(), "text/html", cookie);
			// The download is a ZIP whose first entry is the stored document with its content.
			assertEquals("application/zip", download.getContentType());
			try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(download.getInputStream())) {
				assertEquals("charter.txt", zip.getNextEntry().getName());
				assertEquals("The charter", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** A portfolio's details give each document the id of the document pattern it was made from. */
	@Test
	void portfolioDetailsNameTheDocumentsPattern() throws Exception {
		createUser("pattie", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = storePortfolio("Patterned", PortfolioState.PORTFOLIO_STARTED.getStateId(), "pattie");
		LoginFlowsTest.addExternalSigner(id, "patternsecret", 1L);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			welroren.workflow.bo.WorkflDocument document = new welroren.workflow.bo.WorkflDocument();
			document.setWorkflPortfolioId(id);
			// Pattern id 7 is the value the details must report as docpatternid.
			document.setPatternId(7L);
			document.setFileName("patterned.txt");
			document.setContent("Patterned".getBytes(StandardCharsets.UTF_8));
			DaoFactory.getDao(DocumentDao.class).insert(document, con);
			// The access row ties the document to the portfolio's first step.
			welroren.workflow.bo.WorkflPfDocAccess access = new welroren.workflow.bo.WorkflPfDocAccess();
			access.setWorkflPortfolioId(id);
			Long step = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0).getId();
			access.setWorkflPfStepId(step);
			access.setWorkflDocumentId(document.getId());
			DaoFactory.getDao(DocAccessDeleter.class).insert(access, con);
			// the step places no signature positions by signer, the signers sign in any order
			WorkflPfStep positions = new WorkflPfStep();
			// populate sets the named column on an otherwise empty step, and update writes it to
			// the row whose id the filter holds.
			AbstractDao.populate(java.util.Map.of("sigposbysigner", Boolean.FALSE), positions);
			WorkflPfStep which = new WorkflPfStep();
			which.setId(step);
			new WorkflPfStepDao(ctx, null).update(positions, which, con);
			WorkflPortfolio unordered = new WorkflPortfolio();
			// The portfolio's signers are likewise stored as unordered, through a filter by id.
			unordered.setSignerAreOrdered(Boolean.FALSE);
			WorkflPortfolio filter = new WorkflPortfolio();
			filter.setId(id);
			portfolios().update(unordered, filter, con);
			// Committed before the request scope is entered.
			ctx.commit(con);
			enterRequest(ctx, con, "pattie");
			java.util.Map<String, Object> details = ServiceLocator.getInstance().getPortfolioService().getPortfolioSignerInfo(id, step);
			// The details hold a "docs" list, and its first entry is the document inserted above.
			java.util.Map<?, ?> doc = (java.util.Map<?, ?>) ((java.util.List<?>) details.get("docs")).get(0);
			assertEquals(7L, doc.get("docpatternid"));
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/**
	 * The absence delegation, run as a schedule runs its task, hands the step of an absent user
	 * to the delegate set in her profile, a user named in his profile by first and last name, who
	 * becomes the signer of the step in her place.
	 */
	@Test
	void absentUsersStepIsDelegated() throws Exception {
		createUser("anna", "pw", "Absent users");
		createUser("bert", "pw", "Delegates");
		// The absent user creates the portfolio, which is left pending.
		long id = storePortfolio("Absence", PortfolioState.PORTFOLIO_PENDING.getStateId(), "anna");
		LoginFlowsTest.addExternalSigner(id, "delegationsecret", 1L);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			Long orgId = LoginStepBaseTest.org.getId();
			Long anna = new SecSignIdLookup(ctx, null).findByName("anna", orgId, con).getUserIdId();
			WorkflPfStep step = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0);
			WorkflowPortfolioService2 portfolios = new WorkflowPortfolioService2(ctx, null);
			WorkflPortfolio portfolio = portfolios.findById(id, con);
			// The portfolio's current step becomes the first step, and note editing is switched
			// on.
			portfolio.setWorkflPfStepId(step.getId());
			portfolio.setNoteEdit(Boolean.TRUE);
			portfolios.save(portfolio, con);
			WflPfStepSigner signer = new WflPfStepSigner();
			signer.setUserIdId(anna);
			signer.setSignerTypeId((long) SignerType.USER.getTypeId());
			signer.setActive(Boolean.TRUE);
			// The first step signer is rewritten as an active user signer for the absent user.
			new StepSignerDao(ctx, null).updateById(signer, new StepSignerDao(ctx, null).findByPortfolioId(id, con).get(0).getId(), con);
			// Starts from a workflow configuration with its options off, then allows delegation
			// for the org.
			WorkflowConf conf = Defaults.withOptionsOff(new WorkflowConf());
			conf.setOrgId(orgId);
			// signers may be delegated
			AbstractDao.populate(java.util.Map.of("allowsignerdelegat", Boolean.TRUE), conf);
			dao(WorkflowConf::new).insert(conf, con);
			// For both mail kinds, the default German patterns for the org are stored as active.
			for (EMailPatternKind kind : new EMailPatternKind[] { EMailPatternKind.SIGNATURE_PORTAL_ON_DELEGATION_INFORM_SIGNER,
					EMailPatternKind.SIGNATURE_PORTAL_ON_ACTION_NO_LONGER_NECESSARY_INFORM_SIGNER }) {
				for (EMailPattern shipped : DefaultEMailProvider.getEMailPatterns(kind, EmailAddressUtil.getLanguageId("de"), null, orgId, con)) {
					shipped.setActive(true);
					new EMailPatternDao(ctx, null).insert(shipped, con);
				}
			}
			// users may name a delegate and an absence; anna is absent since yesterday, bert her delegate
			UserConfig users = new UserConfig();
			users.setOrgId(orgId);
			users.setAlwAbsenceDelegate(Boolean.TRUE);
			users.setAlwAbsenceDate(Boolean.TRUE);
			dao(UserConfig::new).insert(users, con);
			UserSetting delegate = new UserSetting();
			delegate.setUserIdId(anna);
			delegate.setName(SettingKeys.StringKey.delegate_secsignid.name());
			delegate.setValue("bert");
			dao(UserSetting::new).insert(delegate, con);
			UserSetting absent = new UserSetting();
			absent.setUserIdId(anna);
			absent.setName(SettingKeys.DateKey.absence_from_date.name());
			// 86,400,000 ms is one day, so the absence began a day before the run.
			absent.setDateValue(new java.util.Date(System.currentTimeMillis() - 86_400_000L));
			dao(UserSetting::new).insert(absent, con);
			// The scope is reset and only the connection is registered before the org setting is
			// stored through the config service.
			ServiceLocator.getInstance().resetRequestScope();
			ServiceLocator.getInstance().registerRequestScoped(Connection.class, con);
			// Turns on the delegation of absent users for the org.
			ServiceLocator.getInstance().resolve(WorkflowConfigService2.class).setSetting("delegate_absent_user", "true", orgId);
			Long bert = new SecSignIdLookup(ctx, null).findByName("bert", orgId, con).getUserIdId();
			IdProfileService2 profiles = ServiceLocator.getInstance().resolve(IdProfileService2.class);
			// The delegate's profile gets a first and a last name.
			IdProfileTO profile = profiles.getIdProfileTo(bert);
			profile.setFirstName("Bert");
			profile.setLastName("Berger");
			profiles.updateIdProfile(bert, profile);
			ctx.commit(con);

			OrgSchedule schedule = new OrgSchedule();
			schedule.setOrgId(orgId);
			// The process names the delegation service method that the schedule runs.
			schedule.setProcess("welroren.secsignid.service.signatureportal.SignaturePortalPortfolioDelegationService.delegateForInactiveUsers");
			// Runs the task the way a schedule would; the commit after it keeps its changes.
			new ScheduledTask(ctx, null).run(schedule, con);
			ctx.commit(con);
			java.util.List<WflPfStepSigner> signers = new StepSignerDao(ctx, null).findByPortfolioId(id, con);
			// The original signer stays but is inactive, and a second, active row for the delegate
			// replaces it, pointing back through replacedsignerid.
			assertEquals(2, signers.size());
			assertEquals(Boolean.FALSE, signers.get(0).getActive());
			assertEquals("bert", signers.get(1).getSecSignIdName());
			assertEquals(signers.get(0).getId(), AbstractDao.toMap(signers.get(1)).get("replacedsignerid"));
			assertEquals(Boolean.TRUE, signers.get(1).getActive());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/**
	 * A portfolio step's details list the access types of its own action: a step whose signer
	 * gets a mailed access code asks for it, the unprotected step of the same portfolio asks for none.
	 */
	@Test
	void stepDetailsListTheAccessTypesOfItsAction() throws Exception {
		createUser("petra", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = storePortfolio("Tenancy", PortfolioState.PORTFOLIO_STARTED.getStateId(), "petra");
		LoginFlowsTest.addMailOtpSigner(id, "tenancysecret");
		// Two steps are added: the first signer gets a mailed access code, the second is
		// unprotected.
		LoginFlowsTest.addExternalSigner(id, "tenancyopensecret", 1L);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			enterRequest(ctx, con, "petra");
			WorkflPortfolio portfolio = new WorkflowPortfolioService2(ctx, null).findById(id, con);
			java.util.List<WorkflPfStep> steps = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con);
			PortfolioStepService service = ServiceLocator.getInstance().getPortfolioStepService();
			// Attributes of the first step, the one that carries the access code.
			java.util.Map<String, Object> protectedStep = service.getStepAttributes(steps.get(0), portfolio);
			java.util.Map<?, ?> auth = (java.util.Map<?, ?>) protectedStep.get("auth");
			// The access type and the action both read 2, and no alternatives are listed.
			assertEquals(2L, auth.get("accesstype"), protectedStep.toString());
			assertFalse(auth.containsKey("methodaccessalternatives"), auth.toString());
			assertEquals(2L, protectedStep.get("action"));
			java.util.Map<String, Object> openStep = service.getStepAttributes(steps.get(1), portfolio);
			// The second step has neither an auth entry nor a signature approval entry.
			assertEquals(null, openStep.get("auth"), openStep.toString());
			assertEquals(null, openStep.get("sigapproval"), openStep.toString());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/**
	 * A step's signer named by her SecSign ID is found for her user, and a signer stored by
	 * user id is named by her SecSign ID in the step's details.
	 */
	@Test
	void stepSignerIsFoundAndNamedByHerSecSignId() throws Exception {
		createUser("sara", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = storePortfolio("Lease", PortfolioState.PORTFOLIO_STARTED.getStateId(), "sara");
		LoginFlowsTest.addExternalSigner(id, "leasesecret", 1L);
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// The user's id, looked up by her SecSignID.
			Long sara = new SecSignIdLookup(ctx, null).findByName("sara", LoginStepBaseTest.org.getId(), con).getUserIdId();
			WorkflPfStep step = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0);
			StepSignerDao signers = new StepSignerDao(ctx, null);
			WflPfStepSigner byName = signers.findByPortfolioId(id, con).get(0);
			// The existing signer row becomes a user signer named only by her SecSignID, written
			// in upper case.
			byName.setSecSignIdName("SARA");
			byName.setSignerTypeId((long) SignerType.USER.getTypeId());
			signers.updateById(byName, byName.getId(), con);
			// A second signer row on the same step names her by user id.
			WflPfStepSigner byUser = new WflPfStepSigner();
			byUser.setWorkflPfStepId(step.getId());
			byUser.setWorkflPortfolioId(id);
			byUser.setUserIdId(sara);
			byUser.setSignerTypeId((long) SignerType.USER.getTypeId());
			signers.insert(byUser, con);
			ctx.commit(con);
			enterRequest(ctx, con, "sara");
			WorkflPortfolio portfolio = new WorkflowPortfolioService2(ctx, null).findById(id, con);
			PortfolioStepService service = ServiceLocator.getInstance().getPortfolioStepService();
			// The row named "SARA" is the one found for her user id, so the name matches
			// regardless of case.
			assertEquals(byName.getId(), service.findStepSigner(portfolio, step, sara).getId());
			// The row stored by user id, second in the details, is shown with her SecSignID in
			// lower case.
			assertEquals("sara", service.listStepDetails(step, portfolio).get(1).get("name"));
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/**
	 * Cloning a portfolio's actions shares the action of one of the owner's signer patterns, which
	 * maps to itself, and copies the other step's action under a new id; deleting the pattern
	 * deletes its action.
	 */
	@Test
	void clonedActionsShareTheSignerPatternsAction() throws Exception {
		createUser("clemens", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = storePortfolio("Cloned lease", PortfolioState.PORTFOLIO_STARTED.getStateId(), "clemens");
		// An external signer first, then a mail one-time code signer; the steps come back in that
		// order below.
		LoginFlowsTest.addExternalSigner(id, "cloneothersecret", 1L);
		LoginFlowsTest.addMailOtpSigner(id, "clonepatternsecret");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			java.util.List<WorkflPfStep> steps = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con);
			Long otherAction = steps.get(0).getWorkflowActionId();
			Long patternAction = steps.get(1).getWorkflowActionId();
			// A signer pattern of the org uses the second step's action.
			welroren.workflow.bo.WrkflSgnrPattern pattern = new welroren.workflow.bo.WrkflSgnrPattern();
			pattern.setOrgId(LoginStepBaseTest.org.getId());
			pattern.setWorkflowActionId(patternAction);
			SignerPatternDao patterns = new SignerPatternDao(ctx, null);
			patterns.insert(pattern, con);
			ctx.commit(con);
			enterRequest(ctx, con, "clemens");
			WorkflPortfolio portfolio = new WorkflowPortfolioService2(ctx, null).findById(id, con);
			// Maps each old action id to the id the clone uses.
			java.util.Map<Long, Long> actions = ServiceLocator.getInstance().getPortfolioCloner().cloneActions(portfolio);
			assertEquals(patternAction, actions.get(patternAction), actions.toString());
			// The other step's action gets a new id that differs from both original ids.
			assertTrue(actions.get(otherAction) != null && !actions.get(otherAction).equals(otherAction)
					&& !actions.get(otherAction).equals(patternAction), actions.toString());
			// deleting the pattern deletes its action
			patterns.deleteWithReferences(pattern.getId(), con);
			WflActionOption option = new WflActionOption();
			option.setWorkflowActionId(patternAction);
			// No action options remain for the pattern's action once the pattern is deleted.
			assertEquals(0, new ActionDao(ctx, null).count(option, con));
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/**
	 * A portfolio manager given as a user group is stored once: the same group sent again matches
	 * the stored manager, so no second change is recorded.
	 */
	@Test
	void unchangedGroupManagerRecordsNoChange() throws Exception {
		createUser("greta", "pw", "Pledge managers");
		long id = storePortfolio("Pledge", PortfolioState.PORTFOLIO_STARTED.getStateId(), "greta");
		LoginFlowsTest.addMailOtpSigner(id, "pledgesecret");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			enterRequest(ctx, con, "greta");
			// One manager, given as the user group she belongs to.
			String json = "{\"portfoliomanagers\":[{\"name\":\"Pledge managers\",\"user_type\":\"group\"}]}";
			// Content-Length is json.length(): the JSON is ASCII, so its character count equals
			// its ISO-8859-1 byte count.
			String request = "PUT /rest/signatureportal/v1/SPPortfolio/" + id + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/json\r\nContent-Length: "
					+ json.length() + "\r\n\r\n" + json;
			java.io.InputStream in = new java.io.ByteArrayInputStream(request.getBytes(StandardCharsets.ISO_8859_1));
			HttpRequest3 http = new HttpRequest3(in);
			// The same stream is passed on, so the body is read after the parsed headers.
			http.readBody(in);
			ExternalSignWorkflow handler = BaseRequestHandler.create(ExternalSignWorkflow::new, new HttpExchange(null, http, new EntityKind(http.getPath(), null), null));
			WorkflPortfolio portfolio = new WorkflowPortfolioService2(ctx, null).findById(id, con);
			WorkflPfStep step = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0);
			java.util.List<DocumentHistoryEntry> events = new java.util.ArrayList<>();
			// The first call stores the group manager and records one change event.
			handler.updateManagersAndObservers(step, java.util.Map.of("name", "step"), events, portfolio, ctx, con);
			assertEquals(1, events.size(), events.toString());
			// The same group sent again matches the stored manager: no new event, and still one
			// manager row.
			handler.updateManagersAndObservers(step, java.util.Map.of("name", "step"), events, portfolio, ctx, con);
			assertEquals(1, events.size(), events.toString());
			assertEquals(1, new ManagerDeleter(ctx, null).findByPortfolioId(id, con).size());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** The seal configurations stop at the licence; the automatic signature positions at the portal licence. */
	@Test
	void sealConfigAndAutoSigPosAreRefusedWithoutLicence() throws Exception {
		DefaultUserGroupName admins = DefaultUserGroupName.SIGNATURE_GROUP_SEAL_CONFIG_ADMIN;
		createUser("sela", "pw", admins.getGroupName());
		String cookie = login("sela", "pw");
		// Listing and creating seal configurations pass the group check and stop at the licence.
		assertRefusedByLicence(get(LoginStepBaseTest.idPort, "/rest/v1/SealConfig", "application/json", cookie), admins,
				"welroren.secsignid.rest.v1.SealConfig.getSealConfigList");
		assertRefusedByLicence(post("/rest/v1/SealConfig", "name=Seal", cookie), admins, "welroren.secsignid.rest.v1.SealConfig.createSealConfig");
		HttpURLConnection positions = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPAutoSigPos", "application/json", cookie);
		// The automatic signature positions answer 404 and name the handler.
		assertEquals(404, positions.getResponseCode());
		assertTrue(body(positions).contains("AutoSigPosHandler not found."));
	}

	/** A bulk signature's signer list read from a CSV file whose quoted names hold the separator. */
	@Test
	void bulkSignatureCsvKeepsQuotedNamesInOneColumn() throws Exception {
		// A header row, then one signer whose first name is quoted because it holds the comma
		// separator.
		byte[] csv = "SecSignId,E-Mail,Vorname,Nachname\njdoe,jdoe@example.org,\"John, Jr.\",Doe\n".getBytes(StandardCharsets.UTF_8);
		// The result maps each header to its column's values.
		java.util.Map<String, java.util.List<String>> signers = BulkSignUtil.readSigners(new UploadedFile(csv, "signers.csv"));
		// The quotes are removed and the comma stays inside the value.
		assertEquals(java.util.List.of("John, Jr."), signers.get("Vorname"));
		assertEquals(java.util.List.of("Doe"), signers.get("Nachname"));
	}

	/** A first placed signer with neither SecSignID nor e-mail address is refused, as it is once the session holds signers; one with an e-mail address is stored. */
	@Test
	void firstPlacedSignerNeedsSecSignIdOrEmail() throws Exception {
		createUser("bea", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			enterRequest(ctx, con, "bea");
			BulkSignService service = ServiceLocator.getInstance().getBulkSignService();
			// Both columns hold one empty value, in a HashMap and not the immutable Map.of.
			java.util.Map<String, java.util.List<String>> signers = new java.util.HashMap<>(java.util.Map.of("SecSignId", java.util.List.of(""), "E-Mail", java.util.List.of("")));
			WorkflowException refused = org.junit.jupiter.api.Assertions.assertThrows(WorkflowException.class,
					() -> service.placeSignatures(signers, PlacementOptions.PlacementMode.DIRECT, null, null, null, false));
			assertEquals(400, refused.getHttpStatus());
			// The refusal leaves the session's summary empty.
			assertTrue(service.buildSummary().isEmpty(), service.buildSummary().toString());
			// the first signer with an e-mail address opens the session's summary
			service.placeSignatures(new java.util.HashMap<>(java.util.Map.of("E-Mail", java.util.List.of("eve@example.org"))),
					PlacementOptions.PlacementMode.DIRECT, null, "user", null, false);
			// One signer is counted after the first accepted placement.
			assertEquals(1, service.buildSummary().get("totalSignerCount"), service.buildSummary().toString());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** A signature position of an external signer on a document whose pattern is not restricted does not stop the start. */
	@Test
	void externalSignersPositionOnUnrestrictedDocumentPassesTheStartCheck() throws Exception {
		createUser("olga", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = storePortfolio("Terms", PortfolioState.PORTFOLIO_CREATED.getStateId(), "olga");
		LoginFlowsTest.addMailOtpSigner(id, "positionsecret");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			enterRequest(ctx, con, "olga");
			// populate fills a document pattern named Terms whose restricted flag is false.
			welroren.workflow.bo.WorkflDocPattern pattern = AbstractDao.populate(java.util.Map.of("patternName", "Terms", "restricted", false),
					new welroren.workflow.bo.WorkflDocPattern());
			new EntityTypeDao<>(welroren.workflow.bo.WorkflDocPattern::new).insert(pattern, con);
			welroren.workflow.bo.WorkflDocument document = new welroren.workflow.bo.WorkflDocument();
			document.setWorkflPortfolioId(id);
			document.setFileName("terms.txt");
			document.setPatternId(pattern.getId());
			DaoFactory.getDao(DocumentDao.class).insert(document, con);
			WorkflPfStep step = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0);
			// The access row ties the document to the step.
			new EntityTypeDao<>(welroren.workflow.bo.WorkflPfDocAccess::new).insert(AbstractDao.populate(java.util.Map.of("workflPortfolioId", id,
					"workflPfStepId", step.getId(), "workflDocumentId", document.getId()), new welroren.workflow.bo.WorkflPfDocAccess()), con);
			welroren.workflow.bo.WflPfDocSigAnnot position = new welroren.workflow.bo.WflPfDocSigAnnot();
			position.setStepId(step.getId());
			position.setDocumentId(document.getId());
			// The position is a comma-separated string stored for the step and the document.
			position.setSigAnnotation("1,10,10,100,50");
			new SigAnnotDeleter(ctx, null).insert(position, con);
			// The test passes when saving the steps throws nothing, so the position does not stop
			// the start check.
			ServiceLocator.getInstance().getPortfolioService().savePortfolioSteps(id, java.util.List.of(step), java.util.List.of(document));
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}
}
