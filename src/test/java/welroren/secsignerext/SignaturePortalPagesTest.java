package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowStep;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * The signature portal's pages as a browser gets them: an external signer's steps from
 * her link, a visitor's permalink, the dashboard and the workflow page. The organisation shows its
 * external signers the info page and has permalinks on.
 */
@ExtendWith(LoginStepBaseTest.Server.class)
class SignaturePortalPagesTest {

	static final String PAGE = "/rest/signatureportal/v1/ui/ExternalSignature/";

	@BeforeAll
	static void start() throws Exception {
		LoginStepBaseTest.createUser("stella", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflowConf conf = Defaults.withOptionsOff(new WorkflowConf());
			conf.setOrgId(LoginStepBaseTest.org.getId());
			conf.setMaxSizeMailAttach(1);
			// the flag that getAllowDelegates reads: permalinks are on
			conf.setAllowDelegates(Boolean.TRUE);
			SignaturePortalJobTest.dao(WorkflowConf::new).insert(conf, con);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO WorkflConfSetting (OrgId, Name, Value) VALUES (?, 'showexterninfopage', 'true')")) {
				ps.setLong(1, LoginStepBaseTest.org.getId());
				ps.executeUpdate();
			}
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
	}

	static HttpURLConnection page(String path, String cookie) throws Exception {
		return LoginStepBaseTest.get(LoginStepBaseTest.idPort, path, "text/html", cookie);
	}

	static String show(String path, String cookie) throws Exception {
		HttpURLConnection c = page(path, cookie);
		String body = SignaturePortalJobTest.body(c);
		assertEquals(200, c.getResponseCode(), body);
		return body;
	}

	/**
	 * An open step of the portfolio with the note, its action with the access type (1: none, 2:
	 * mailed access code), and its external signer with the secret; @return her link's secret.
	 */
	static String addSigner(long portfolioId, String note, long accessType, String secret) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflPfStep step = new WorkflPfStep();
			step.setWorkflPortfolioId(portfolioId);
			step.setWorkflowIndex(0L);
			step.setWorkflowActionId(new ActionDao(ctx, null).create(List.of(accessType), List.of(2L), List.of(1L), con));
			step.setActive(Boolean.TRUE);
			step.setFinished(Boolean.FALSE);
			step.setNote(note);
			new WorkflPfStepDao(ctx, null).insert(step, con);
			WflPfStepSigner signer = new WflPfStepSigner();
			signer.setWorkflPfStepId(step.getId());
			signer.setWorkflPortfolioId(portfolioId);
			signer.setEmailAddress("erin@example.org");
			signer.setExternalSecret(secret);
			signer.setSignerTypeId((long) SignerType.EXTERNAL_SIGNER.getTypeId());
			new StepSignerDao(ctx, null).insert(signer, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		return "V4_" + secret;
	}

	/**
	 * Opens the signer's link, which the licence refuses; her session, kept in this JVM, is granted
	 * the permission to process her step. @return her session cookie
	 */
	static String openLink(String link) throws Exception {
		HttpURLConnection c = page(PAGE + "ExternSecret/" + link, null);
		assertEquals(403, c.getResponseCode());
		assertTrue(SignaturePortalJobTest.body(c).contains(LoginFlowsTest.PROCESS_PORTFOLIO));
		assertFalse(RequestContext.getCurrent().getLicence().isDataProcessAllowed(LoginFlowsTest.PROCESS_PORTFOLIO, false, false));
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		grant(cookie, LoginFlowsTest.PROCESS_PORTFOLIO);
		return cookie;
	}

	static void grant(String cookie, String... permissions) {
		RequestContext.getCurrent().getSessionStore().getSession(cookie.substring(cookie.indexOf('=') + 1), LoginStepBaseTest.org.getId())
				.setPermissions(Set.of(permissions));
	}

	static String processList(String... steps) {
		StringBuilder json = new StringBuilder();
		for (String step : steps) {
			json.append(json.length() == 0 ? "[" : ",\n").append("{\"name\":\"").append(step).append("\"}");
		}
		return json.append("]").toString();
	}

	/**
	 * The signer's link leads to her first step, the info page with the sender and the step's
	 * note; the process list names her steps; the signing and status steps come without the support
	 * box; asking to delegate adds that step with its form.
	 */
	@Test
	void signerFollowsHerStepsFromHerLink() throws Exception {
		long id = SignaturePortalJobTest.storePortfolio("Lease", PortfolioState.PORTFOLIO_STARTED.getStateId(), "stella");
		String cookie = openLink(addSigner(id, "Please sign the lease", 1L, "leasesecret"));

		HttpURLConnection link = page(PAGE + "ExternSecret/V4_leasesecret", cookie);
		assertEquals(303, link.getResponseCode());
		String info = show(link.getHeaderField("Location"), cookie);
		assertTrue(info.contains("data-currentpage=\"Info\""), info);
		assertTrue(info.contains(processList("Info", "Sign", "Done")), info);
		assertTrue(info.contains("From stella"), info);
		assertTrue(info.contains("<p>Please sign the lease</p>"), info);
		assertTrue(info.contains("id=\"supportinfo\""), info);

		String sign = show(PAGE + "Sign", cookie);
		assertTrue(sign.contains("data-currentpage=\"Sign\""), sign);
		assertTrue(sign.contains("id=\"signatureportal-signature\" data-portfolioid=\"" + id + "\""), sign);
		assertFalse(sign.contains("id=\"supportinfo\""), sign);
		assertTrue(show(PAGE + "Done", cookie).contains("id=\"signatureportal-signaturestatus\""));

		String delegate = show(PAGE + "Delegate", cookie);
		assertTrue(delegate.contains(processList("Info", "Delegate", "Sign", "Done")), delegate);
		assertTrue(delegate.contains("<form method=\"post\" action=\"/rest/signatureportal/v1/SPPortfolio/" + id + "/Delegate\">"), delegate);
		assertTrue(delegate.contains("name=\"useremail\""), delegate);
	}

	/**
	 * Each signer's signing page, for a step whose action has one option, comes in the
	 * editor's frame; no form stands above her step, and the page carries her portfolio and step.
	 */
	@Test
	void signersPageIsFramedForHerStep() throws Exception {
		for (String name : List.of("Sublease", "Parking")) {
			long id = SignaturePortalJobTest.storePortfolio(name, PortfolioState.PORTFOLIO_STARTED.getStateId(), "stella");
			String cookie = openLink(addSigner(id, "Please sign", 1L, name + "secret"));
			long step;
			RequestContext ctx = RequestContext.getCurrent();
			Connection con = ctx.openConnection();
			try {
				step = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0).getId();
			} finally {
				ctx.closeConnection(con);
			}
			String sign = show(PAGE + "Sign", cookie);
			assertTrue(sign.contains("<nav></nav>"), sign);
			assertFalse(sign.contains("Signature configuration"), sign);
			assertTrue(sign.contains("<div id=\"spconfig\" hidden data-portfolioid=\"" + id + "\" data-workflowstepid=\"" + step + "\""), sign);
		}
	}

	/**
	 * A signer's editor reads her step: its deadline's warning names the step, and the state
	 * she saves, keyed by her portfolio and her step, is restored when her editor opens again.
	 */
	@Test
	void signersEditorReadsHerStep() throws Exception {
		long id = SignaturePortalJobTest.storePortfolio("Garage", PortfolioState.PORTFOLIO_STARTED.getStateId(), "stella");
		String link = addSigner(id, "Please sign", 1L, "garagesecret");
		long step;
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			step = new WorkflPfStepDao(ctx, null).findByPortfolioId(id, con).get(0).getId();
			WorkflPfStep values = new WorkflPfStep();
			values.setName("Tenant");
			values.setStepExpirationDate(new java.util.Date(System.currentTimeMillis() + 86_400_000L));
			WorkflPfStep filter = new WorkflPfStep();
			filter.setId(step);
			new WorkflPfStepDao(ctx, null).update(values, filter, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		String cookie = openLink(link);
		String editor = "/rest/signatureportal/v1/SignatureEditor";
		String first = SignaturePortalJobTest.body(LoginStepBaseTest.get(LoginStepBaseTest.idPort, editor, "application/json", cookie));
		assertTrue(first.contains("\"stepexpirationwarningtitle\":\"Deadline of the step Tenant\""), first);
		assertTrue(first.contains("\"skiprestorestate\":true"), first);
		HttpURLConnection save = LoginStepBaseTest.get(LoginStepBaseTest.idPort, editor, "application/json", cookie);
		save.setRequestMethod("POST");
		save.setDoOutput(true);
		save.setRequestProperty("Content-Type", "application/json");
		save.getOutputStream().write(("{\"SaveState\":1,\"state\":{\"sigpos\":[],\"sigmethod\":{}},\"key\":{\"module\":\"SignatureEditor\",\"workflportfolioid\":"
				+ id + ",\"workflpfstepid\":" + step + "}}").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		assertEquals(200, save.getResponseCode());
		String again = SignaturePortalJobTest.body(LoginStepBaseTest.get(LoginStepBaseTest.idPort, editor, "application/json", cookie));
		assertTrue(again.contains("\"skiprestorestate\":false"), again);
	}

	/**
	 * A signer's editor of a step whose deadline has passed is the portal's error page naming
	 * that; her portfolio is expired (state 54), which its history records, and no longer open.
	 */
	@Test
	void signersEditorOfExpiredStepShowsItExpired() throws Exception {
		long id = SignaturePortalJobTest.storePortfolio("Barn", PortfolioState.PORTFOLIO_STARTED.getStateId(), "stella");
		String link = addSigner(id, "Please sign", 1L, "barnsecret");
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflPfStep values = new WorkflPfStep();
			values.setStepExpirationDate(new java.util.Date(System.currentTimeMillis() - 86_400_000L));
			WorkflPfStep filter = new WorkflPfStep();
			filter.setWorkflPortfolioId(id);
			new WorkflPfStepDao(ctx, null).update(values, filter, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		assertTrue(show("/rest/signatureportal/v1/ui/SignatureEditor", openLink(link)).contains(Messages.getMessage("en", 80002484)));
		con = ctx.openConnection();
		try {
			int state = SignaturePortalJobTest.portfolios().findById(id, con).getPortfolioState();
			assertEquals(PortfolioState.EXPIRED, PortfolioState.fromStateId(state));
			assertFalse(PortfolioStateUtil.isOpen(state));
			welroren.workflow.bo.WorkflowHistory history = new welroren.workflow.bo.WorkflowHistory();
			history.setWorkflPortfolioId(id);
			history.setStatusId(54L);
			assertEquals(1, SignaturePortalJobTest.dao(welroren.workflow.bo.WorkflowHistory::new).findByExample(history, con).size());
		} finally {
			ctx.closeConnection(con);
		}
	}

	/** The editor of a finished portfolio, which has no step to do, is the portal's error page naming that. */
	@Test
	void editorOfFinishedPortfolioShowsItHasNoStep() throws Exception {
		long id = SignaturePortalJobTest.storePortfolio("Shed", PortfolioState.PORTFOLIO_FINISHED.getStateId(), "stella");
		String cookie = LoginStepBaseTest.login("stella", "pw");
		grant(cookie, LoginFlowsTest.PROCESS_PORTFOLIO);
		String page = show("/rest/signatureportal/v1/SignatureEditor?pid=" + id, cookie);
		assertTrue(page.contains(Messages.getMessage("en", 80002489)) && page.contains(Messages.getMessage("en", 80002490)), page);
	}

	/**
	 * The signer of a step protected by a mailed access code is sent from any later step to
	 * her access code, which is mailed to her address and confirmed with her secret; her download
	 * page asks for it too.
	 */
	@Test
	void signerOfProtectedStepIsAskedForHerAccessCode() throws Exception {
		long id = SignaturePortalJobTest.storePortfolio("Rent", PortfolioState.PORTFOLIO_STARTED.getStateId(), "stella");
		String cookie = openLink(addSigner(id, "Please sign the rent", 2L, "rentsecret"));

		HttpURLConnection sign = page(PAGE + "Sign", cookie);
		assertEquals(303, sign.getResponseCode());
		assertEquals(PAGE + "OtpAccess/ExternSecret/V4_rentsecret", sign.getHeaderField("Location"));
		String access = show(sign.getHeaderField("Location"), cookie);
		assertTrue(access.contains(processList("Info", "OtpAccess", "Sign", "Done")), access);
		assertTrue(access.contains("erin@example.org"), access);
		assertTrue(access.contains("<form method=\"post\" action=\"/rest/signatureportal/v1/OTP/WorkflowStepAccess\">\n"
				+ "<input type=\"hidden\" name=\"secret\" value=\"V4_rentsecret\">"), access);
		assertTrue(access.contains("name=\"Verify\""), access);

		String download = show("/rest/signatureportal/v1/ui/SignatureDownload/OtpAccess", cookie);
		assertTrue(download.contains(processList("OtpAccess", "Download")), download);
		assertTrue(download.contains("id=\"signatureportal-external-otpaccess\""), download);
	}

	/**
	 * A visitor opening a permalink is sent with her new session to her steps, which start
	 * with the info page; the sign-up step, headed by the template's name, carries the permalink's
	 * form items as fields (mandatory ones required and marked), her code, the calls in order and
	 * her link to the next step: the form is sent as JSON. A logged-in user's page of the permalink
	 * has no such link and no sign-up, and no placeholder left.
	 */
	@Test
	void visitorOfPermalinkSignsUp() throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			PermalinkConf permalink = new PermalinkConf();
			permalink.setOrgId(LoginStepBaseTest.org.getId());
			permalink.setValue("lease-offer");
			SignaturePortalJobTest.dao(PermalinkConf::new).insert(permalink, con);
			WorkflowTemplate template = AbstractDao.populate(java.util.Map.of("orgId", LoginStepBaseTest.org.getId(), "name", "Lease offer",
					"permalinkConfId", permalink.getId()), new WorkflowTemplate());
			SignaturePortalJobTest.dao(WorkflowTemplate::new).insert(template, con);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO PermalinkConfItem (workflowTemplateId, columnName, fieldName, mandatory) VALUES (?, ?, ?, ?)")) {
				for (String[] item : new String[][] { { "emailAddress", "email", "true" }, { "lastName", "lastName", "false" } }) {
					ps.setLong(1, permalink.getId());
					ps.setString(2, item[0]);
					ps.setString(3, item[1]);
					ps.setBoolean(4, Boolean.parseBoolean(item[2]));
					ps.executeUpdate();
				}
			}
			WorkflowStep step = new WorkflowStep();
			step.setWorkflowTemplateId(template.getId());
			step.setWorkflowActionId(new ActionDao(ctx, null).create(List.of(1L), List.of(2L), List.of(1L), con));
			SignaturePortalJobTest.dao(WorkflowStep::new).insert(step, con);
			WorkflStepSigner starter = new WorkflStepSigner();
			starter.setWorkflowStepId(step.getId());
			starter.setSignerTypeId((long) SignerType.WORKFLOW_STARTER_PLACEHOLDER.getTypeId());
			SignaturePortalJobTest.dao(WorkflStepSigner::new).insert(starter, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}

		HttpURLConnection open = page("/rest/signatureportal/v1/SPPermalink/lease-offer", null);
		assertEquals(303, open.getResponseCode(), SignaturePortalJobTest.body(open));
		assertTrue(open.getHeaderField("Location").startsWith(PAGE + "V5_"), open.getHeaderField("Location"));
		String cookie = open.getHeaderField("Set-Cookie").split(";")[0];
		String first = show(open.getHeaderField("Location"), cookie);
		assertTrue(first.contains(processList("Info", "PermalinkSignUp", "Sign", "Done")), first);
		assertTrue(first.contains("data-currentpage=\"Info\"") && !first.matches("(?s).*%[a-z]+%.*"), first);

		String signUp = show(PAGE + "PermalinkSignUp", cookie);
		assertTrue(signUp.contains("<h1>Lease offer</h1>"), signUp);
		assertTrue(signUp.contains("<form action=\"/rest/signatureportal/v1/SPPermalink/lease-offer\""), signUp);
		assertTrue(signUp.contains("<label>email * <input name=\"email\" required></label>\n<label>lastName <input name=\"lastName\"></label>"), signUp);
		assertTrue(signUp.matches("(?s).*name=\"CreateOtp\".*name=\"code\".*name=\"VerifyOtp\".*name=\"StartWorkflow\".*name=\"CreateExternalUser\".*<output>.*"), signUp);
		// the sign-up step's own view is filled; the support box is filled in editor context only
		assertFalse(signUp.substring(signUp.indexOf("<section id=\"signatureportal-external-permalink\"")).matches("(?s).*%[a-z]+%.*"), signUp);
		// her link to the next step carries her session's secret
		assertTrue(signUp.contains("<a href=\"" + open.getHeaderField("Location") + "\">"), signUp);
		// the calls' answer, as the page's script sends them
		HttpURLConnection verify = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPPermalink/lease-offer", "application/json", cookie);
		verify.setRequestMethod("POST");
		verify.setDoOutput(true);
		verify.setRequestProperty("Content-Type", "application/json");
		verify.getOutputStream().write("{\"VerifyOtp\":true,\"emailaddress\":\"vera@example.org\",\"otp\":\"1\",\"permalinkform\":{\"email\":\"vera@example.org\",\"code\":\"1\"}}"
				.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		String answer = SignaturePortalJobTest.body(verify);
		assertTrue(answer.contains("\"valid\":false"), answer);
		// a logged-in user's page of the permalink has no secret, so no link to a next step
		String own = show("/rest/signatureportal/v1/SPPermalink/lease-offer", LoginStepBaseTest.login("stella", "pw"));
		assertTrue(own.contains("<form action=\"/rest/signatureportal/v1/SPPermalink/lease-offer\""), own);
		assertFalse(own.contains(PAGE) || own.contains("%externalsessionsecret%"), own);
		// she starts as herself, without the visitor's sign-up, and her page has every placeholder filled
		assertTrue(own.contains("name=\"StartWorkflow\"") && !own.contains("name=\"CreateOtp\""), own);
		assertFalse(own.matches("(?s).*%[a-z_]+%.*"), own);
	}

	/**
	 * An external signer's session is refused the portal's dashboard; her refusal page has its
	 * reload setting filled.
	 */
	@Test
	void externalSignerGetsNoPortalDashboard() throws Exception {
		long id = SignaturePortalJobTest.storePortfolio("Deed", PortfolioState.PORTFOLIO_STARTED.getStateId(), "stella");
		String cookie = openLink(addSigner(id, "Please sign the deed", 1L, "deedsecret"));
		HttpURLConnection dashboard = page("/rest/signatureportal/v1/ui/Dashboard", cookie);
		String html = SignaturePortalJobTest.body(dashboard);
		assertEquals(403, dashboard.getResponseCode(), html);
		assertFalse(html.contains("id=\"signatureportal-dashboard\""), html);
		HttpURLConnection wrongLink = page(PAGE + "ExternSecret/V4_nosuchsecret", null);
		html = SignaturePortalJobTest.body(wrongLink);
		assertTrue(wrongLink.getResponseCode() >= 400, html);
		assertFalse(html.contains("%automaticreload%"), html);
	}

	/**
	 * The portal's dashboard links its lists and shows the one asked for; the workflow page
	 * keeps the blocks of its mode only (a new workflow is started; asked to edit, it is edited).
	 */
	@Test
	void dashboardAndWorkflowPageShowWhatIsAskedFor() throws Exception {
		String cookie = LoginStepBaseTest.login("stella", "pw");
		String dashboard = show("/rest/signatureportal/v1/ui/Dashboard", cookie);
		for (String list : List.of("Signer", "Creator", "Templates", "ReviewWorkflows", "AllOpenWorkflows", "Trash")) {
			assertTrue(dashboard.contains("<a href=\"/rest/signatureportal/v1/ui/Dashboard?" + list + "\">"), dashboard);
		}
		String trash = show("/rest/signatureportal/v1/ui/Dashboard?Trash", cookie);
		assertTrue(trash.contains("id=\"signatureportal-dashboard-trash\""), trash);
		assertFalse(trash.contains("id=\"signatureportal-dashboard\""), trash);

		grant(cookie, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate");
		String start = show("/rest/signatureportal/v1/ui/SignatureWorkflowEditor", cookie);
		assertTrue(start.contains("id=\"workflow-start-mode\""), start);
		assertFalse(start.contains("id=\"workflow-edit-mode\""), start);
		String edit = show("/rest/signatureportal/v1/ui/SignatureWorkflowEditor?Edit", cookie);
		assertTrue(edit.contains("id=\"workflow-edit-mode\""), edit);
		for (String page : List.of(start, edit)) {
			assertFalse(page.contains("id=\"workflow-clone-mode\""), page);
			assertFalse(page.contains("id=\"workflow-resubmission-mode\""), page);
		}
	}

	/** The template page opens for a Context id that names none of the organisation's contexts. */
	@Test
	void templatePageOpensForUnknownContext() throws Exception {
		String cookie = LoginStepBaseTest.login("stella", "pw");
		grant(cookie, "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate");
		String page = show("/rest/signatureportal/v1/ui/SPTemplate?Context=999999", cookie);
		assertTrue(page.contains("id=\"signatureportal-template\""), page);
	}

	/**
	 * The workflow page's start form sends the name and document to the workflow resource,
	 * then the step with its signer to the portfolio's start; the step sees the document, so the
	 * portfolio starts, and the answer lists its steps as objects.
	 */
	@Test
	void workflowStartedFromTheWorkflowPage() throws Exception {
		String cookie = LoginStepBaseTest.login("stella", "pw");
		String sp = "welroren.secsignid.rest.signatureportal.v1.";
		grant(cookie, sp + "SPTemplate.useWorkflowTemplate", sp + "SPWorkflow.createWorkflow", sp + "SPWorkflow.startWorkflow");
		String page = show("/rest/signatureportal/v1/ui/SignatureWorkflowEditor", cookie);
		assertTrue(page.contains("<form action=\"/rest/signatureportal/v1/SPWorkflow\""), page);
		String boundary = "pageboundary";
		HttpURLConnection create = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflow", "application/json", cookie);
		create.setRequestMethod("POST");
		create.setDoOutput(true);
		create.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		create.getOutputStream().write(ByteArrays.concat(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nOffer\r\n--" + boundary
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"offer.pdf\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1),
				PdfDocumentTest.smallPdf("0 g"), ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1)));
		String created = SignaturePortalJobTest.body(create);
		assertEquals(200, create.getResponseCode(), created);
		String id = created.substring(2, created.indexOf('"', 2));

		HttpURLConnection start = LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflow/Start", "application/json", cookie);
		start.setRequestMethod("POST");
		start.setDoOutput(true);
		start.setRequestProperty("Content-Type", "application/json");
		start.getOutputStream().write(("{\"portfolioid\":\"" + id + "\",\"steps\":[{\"actiontypeid\":\"2\",\"signers\":[{\"signer_type\":\"user\",\"name\":\"stella\"}]}]}")
				.getBytes(StandardCharsets.UTF_8));
		String started = SignaturePortalJobTest.body(start);
		assertEquals(200, start.getResponseCode(), started);
		assertTrue(started.matches("(?s).*\"steps\":\\[\\{\"id\":\\d+,.*"), started);

		// The signer, a user of her SecSign ID, opens the editor of her step, whose Sign form reaches the licence's refusal
		java.util.regex.Matcher step = java.util.regex.Pattern.compile("\"workflpfstepid\":(\\d+)").matcher(started);
		assertTrue(step.find(), started);
		grant(cookie, sp + "SPPortfolio.processPortfolio");
		String editor = show("/rest/signatureportal/v1/ui/SignatureEditor?pid=" + id + "&sid=" + step.group(1), cookie);
		String sign = "/rest/signatureportal/v1/SPPortfolio/" + id + "/WorkflowStep/" + step.group(1) + "/Sign";
		assertTrue(editor.contains("<form method=\"post\" action=\"" + sign + "\">"), editor);
		// a step id the server does not know is not found
		assertEquals(404, LoginStepBaseTest.get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/ui/SignatureEditor?pid=" + id + "&sid=999999", "text/html", cookie).getResponseCode());
		HttpURLConnection signed = LoginStepBaseTest.browserPost(sign, "", cookie);
		signed.getOutputStream().close();
		assertEquals(404, signed.getResponseCode());
		assertTrue(SignaturePortalJobTest.body(signed).contains("ExternalSignWorkflow not found."));
	}
}
