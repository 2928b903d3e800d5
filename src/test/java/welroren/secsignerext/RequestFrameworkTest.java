package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.LoginStepBaseTest.createUser;
import static welroren.secsignerext.LoginStepBaseTest.get;
import static welroren.secsignerext.LoginStepBaseTest.login;
import static welroren.secsignerext.SignaturePortalJobTest.body;
import static welroren.secsignerext.SignaturePortalJobTest.storePortfolio;

import java.net.HttpURLConnection;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

/** The request framework's rules, through the jobs that rest on them, over HTTP from the start. */
@ExtendWith(LoginStepBaseTest.Server.class)
class RequestFrameworkTest {

	/** Adds a step with an external signer to the portfolio; @return the signer's secret link segment. */
	static String addExternalSigner(long portfolioId, String secret) throws Exception {
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			WorkflPfStep step = new WorkflPfStep();
			step.setWorkflPortfolioId(portfolioId);
			step.setWorkflowIndex(0L);
			step.setActive(Boolean.TRUE);
			new WorkflPfStepDao(ctx, null).insert(step, con);
			WflPfStepSigner signer = new WflPfStepSigner();
			signer.setWorkflPfStepId(step.getId());
			signer.setWorkflPortfolioId(portfolioId);
			signer.setEmailAddress("erin@example.org");
			signer.setExternalSignerName("Erin");
			signer.setExternalSecret(secret);
			new StepSignerDao(ctx, null).insert(signer, con);
			ctx.commit(con);
		} finally {
			ctx.closeConnection(con);
		}
		return "V4_" + secret;
	}

	/**
	 * An external signer's link makes her session the request's session: the page gets to the
	 * portfolio access check of her step, which refuses the licensed data process without licence.
	 */
	@Test
	void externalSignerLinkOpensHerSession() throws Exception {
		createUser("stan", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		long id = storePortfolio("Loan", PortfolioState.PORTFOLIO_STARTED.getStateId(), "stan");
		String link = addExternalSigner(id, "s3cr3tlink");
		HttpURLConnection c = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/ExternalSignature/ExternSecret/" + link, "application/json", null);
		String answer = body(c);
		assertEquals(403, c.getResponseCode(), answer);
		assertTrue(answer.contains("SPPortfolio.processPortfolio"), answer);
		assertTrue(c.getHeaderField("Set-Cookie").startsWith("secsign-server-spext-session-id="), c.getHeaderField("Set-Cookie"));
	}

	static HttpURLConnection request(String method, String path, String cookie) throws Exception {
		HttpURLConnection c = get(LoginStepBaseTest.idPort, path, "application/json", cookie);
		c.setRequestMethod(method);
		return c;
	}

	/**
	 * The kind of address a resource reads from its path: a portfolio's lock, below the
	 * portfolio or below its step, works on that portfolio, whose data permissions a stranger
	 * lacks; the list address and a step without id are refused.
	 */
	@Test
	void resourcesTellTheirAddressesApart() throws Exception {
		createUser("lenny", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		createUser("lotte", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String cookie = login("lenny", "pw");
		long id = storePortfolio("Lock", PortfolioState.PORTFOLIO_STARTED.getStateId(), "lotte");
		LoginFlowsTest.addExternalSigner(id, "locklink", 1L);
		Connection con = RequestContext.getCurrent().openConnection();
		long step;
		try {
			step = new WorkflPfStepDao(RequestContext.getCurrent(), null).findByPortfolioId(id, con).get(0).getId();
		} finally {
			RequestContext.getCurrent().closeConnection(con);
		}
		String lock = "/rest/signatureportal/v1/SPPortfolioLock";
		for (String[] address : new String[][] {{"POST", "/Portfolio/" + id}, {"DELETE", "/Portfolio/" + id + "/WorkflowStep/" + step}}) {
			HttpURLConnection locked = request(address[0], lock + address[1], cookie);
			String answer = body(locked);
			assertEquals(403, locked.getResponseCode(), answer);
			assertTrue(answer.contains("has not the data permissions"), answer);
		}
		assertEquals(405, request("POST", lock, cookie).getResponseCode());
		assertEquals(405, request("GET", "/rest/signatureportal/v1/SPWorkflowStep", cookie).getResponseCode());
	}

	/** A bare REST prefix, a path without resource, answers as a path with an unknown resource does. */
	@Test
	void barePrefixAnswersAsAnUnknownPath() throws Exception {
		HttpURLConnection unknown = request("GET", "/rest/oidc/v1/NoSuchEndpoint", null);
		HttpURLConnection bare = request("GET", "/rest/oidc/v1/", null);
		assertEquals(unknown.getResponseCode(), bare.getResponseCode());
		assertEquals(body(unknown), body(bare));
	}

	/**
	 * A refusal keeps its status: a renewal code sent in a dashboard session conflicts
	 * (409), a webhook subscription toggle without its permissions is refused (403), also where the
	 * refusal is wrapped.
	 */
	@Test
	void refusalsKeepTheirStatus() throws Exception {
		createUser("cora", "pw", "Users");
		String cookie = login("cora", "pw");
		HttpURLConnection renewal = request("GET", "/rest/v1/SoftSignUnit?renewalAuthCode=abc", cookie);
		String answer = body(renewal);
		assertEquals(409, renewal.getResponseCode(), answer);
		assertTrue(answer.contains("You must logout first"), answer);
		HttpURLConnection toggle = LoginStepBaseTest.post("/rest/signatureportal/v1/SPWebhook/1/subscriptions/5", "update=status&status=1", cookie);
		answer = body(toggle);
		assertEquals(403, toggle.getResponseCode(), answer);
		assertTrue(answer.contains("Error while updating the webhook status."), answer);
	}

	/**
	 * A flag or date the request leaves out counts as not given: a certificate profile is
	 * read without the MustBeAllowedFor flags, a soft sign unit is requested without a start date.
	 */
	@Test
	void missingFlagsAndDatesAreNotGiven() throws Exception {
		createUser("pia", "pw", "Users");
		String cookie = login("pia", "pw");
		HttpURLConnection profile = request("GET", "/rest/v1/CertProfile/1", cookie);
		String answer = body(profile);
		assertEquals(403, profile.getResponseCode(), answer);
		assertTrue(answer.contains("not allowed to get the details of a certificate profile"), answer);
		HttpURLConnection unit = LoginStepBaseTest.post("/rest/v1/SoftSignUnit", "subject_common_name=Pia", cookie);
		answer = body(unit);
		assertNotEquals(500, unit.getResponseCode(), answer);
		assertFalse(answer.contains("valid-not-before"), answer);
	}

	/** A page fills each placeholder everywhere it stands: the dashboard's name, the login page's CSRF token. */
	@Test
	void pagesFillEveryPlaceOfAPlaceholder() throws Exception {
		createUser("dora", "pw", "Users");
		String cookie = login("dora", "pw");
		HttpURLConnection dashboard = get(LoginStepBaseTest.idPort, DefaultRedirect.getUrl(), "text/html", cookie);
		String page = body(dashboard);
		assertEquals(200, dashboard.getResponseCode(), page);
		assertFalse(page.contains("%dashboardname%"), page);
		// the title, the header and the menu
		assertTrue(page.split("SecSign ID Dashboard", -1).length - 1 >= 3, page);
		HttpURLConnection login = get(LoginStepBaseTest.idPort, LoginUrls.getLoginUrl(), "text/html", null);
		page = body(login);
		assertFalse(page.contains("%csrf-token%"), page);
	}

	/** The SMS history answers on every request, each with the services of its own request. */
	@Test
	void smsHistoryAnswersEveryRequest() throws Exception {
		createUser("sid", "pw", "Users");
		String cookie = login("sid", "pw");
		for (int i = 0; i < 3; i++) {
			HttpURLConnection history = request("GET", "/rest/v2/SmsHistory", cookie);
			String answer = body(history);
			assertEquals(200, history.getResponseCode(), answer);
			assertTrue(answer.contains("\"smshistoryuser\":\"sid\""), answer);
		}
	}

	/**
	 * A service whose dependencies cannot be resolved yet is not kept half-built: once the
	 * request has a session, the permission checker is built with it.
	 */
	@Test
	void failedResolutionKeepsNothingHalfBuilt() throws Exception {
		ServiceLocator locator = ServiceLocator.getInstance();
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			locator.resetRequestScope();
			locator.registerRequestScoped(RequestContext.class, ctx);
			locator.registerRequestScoped(Connection.class, con);
			assertThrows(RuntimeException.class, () -> locator.resolve(PermissionChecker.class));
			locator.registerRequestScoped(BaseSession.class, new AcmeSession(new welroren.user.bo.UserId(), 1L));
			assertTrue(locator.resolve(PermissionChecker.class).getPermissions() != null);
		} finally {
			locator.resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** After a seal configuration is updated and its org's caches invalidated, its details show the new values. */
	@Test
	void sealConfigDetailsShowAnUpdate() throws Exception {
		ServiceLocator locator = ServiceLocator.getInstance();
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			locator.resetRequestScope();
			locator.registerRequestScoped(RequestContext.class, ctx);
			locator.registerRequestScoped(Connection.class, con);
			SealSignConfigService seals = locator.getSealSignConfigService();
			SealConfig seal = new SealConfig();
			seal.setShortName("seal");
			seal.setLabel("Old");
			seals.createSealConfig(seal, 1L);
			assertEquals("Old", seals.getSealConfigById(seal.getId(), 1L).getLabel());
			SealConfig change = new SealConfig();
			change.setLabel("New");
			seals.updateSealConfig(seal.getId(), 1L, change);
			CacheManager.getInstance().invalidate(1L);
			assertEquals("New", seals.getSealConfigById(seal.getId(), 1L).getLabel());
		} finally {
			locator.resetRequestScope();
			ctx.closeConnection(con);
		}
	}
}
