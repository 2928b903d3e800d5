package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.LoginStepBaseTest.createUser;
import static welroren.secsignerext.LoginStepBaseTest.get;
import static welroren.secsignerext.LoginStepBaseTest.login;
import static welroren.secsignerext.LoginStepBaseTest.post;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J25, J26: the signature portal's resources reached over HTTP by logged-in portal users, without a licence. */
class SignaturePortalJobTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		LoginStepBaseTest.dir = dir;
		LoginStepBaseTest.start();
	}

	static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** J25: templates' settings (contexts, metadata types, signer patterns, procurations) stay behind the portal licence. */
	@Test
	void templateSettingsAreRefusedWithoutPortalLicence() throws Exception {
		createUser("tina", "pw", DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_USER.getGroupName());
		String cookie = login("tina", "pw");
		for (String resource : new String[] {"SPWorkflowContext", "SPMetaDataType", "SPWorkflowStepSignerPattern", "SPProcuration"}) {
			HttpURLConnection list = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/" + resource, "application/json", cookie);
			assertEquals(404, list.getResponseCode(), resource);
			assertTrue(body(list).contains("not found"), resource);
		}
		HttpURLConnection create = post("/rest/signatureportal/v1/SPMetaDataType", "shortname=contract&name=Contract&inputlocationtype=1", cookie);
		assertEquals(404, create.getResponseCode());
	}

	/**
	 * J26: a logged-in user starts an ad-hoc portfolio and gets its details; listing workflows by
	 * status needs a permission the starter's group grants only with the portal licence.
	 */
	@Test
	void adHocPortfolioStartsAndListingNeedsThePortalLicence() throws Exception {
		createUser("sam", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String cookie = login("sam", "pw");
		HttpURLConnection start = post("/rest/signatureportal/v1/SPWorkflow/Start", "name=Contract", cookie);
		String answer = body(start);
		assertEquals(200, start.getResponseCode(), answer);
		assertTrue(answer.contains("Contract"), answer);
		HttpURLConnection list = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflow?portfoliostatus=2", "application/json", cookie);
		assertEquals(403, list.getResponseCode());
	}

	/** Starts an ad-hoc portfolio as the logged-in user and answers its id. */
	static long startPortfolio(String cookie, String name) throws IOException {
		String answer = body(post("/rest/signatureportal/v1/SPWorkflow/Start", "name=" + name, cookie));
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"portfolioid\":(\\d+)").matcher(answer);
		assertTrue(m.find(), answer);
		return Long.parseLong(m.group(1));
	}

	/** J26: adding documents and signers to a started portfolio, its details and status stay behind the portal licence. */
	@Test
	void portfolioDocumentsSignersAndDetailsNeedThePortalLicence() throws Exception {
		createUser("paula", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String cookie = login("paula", "pw");
		long id = startPortfolio(cookie, "Offer");
		String portfolio = "/rest/signatureportal/v1/SPPortfolio/" + id;
		assertEquals(404, post(portfolio + "/Signer", "email=signer@example.org&name=Signer", cookie).getResponseCode());
		HttpURLConnection document = post(portfolio, "documentname=offer.pdf", cookie);
		assertEquals(404, document.getResponseCode());
		assertTrue(body(document).contains("not found"));
		assertEquals(404, get(LoginStepBaseTest.idPort, portfolio, "application/json", cookie).getResponseCode());
		assertEquals(404, get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPPortfolio", "application/json", cookie).getResponseCode());
	}

	/** J28: listing actions, cancelling and deleting need the portal licence; only a cloned portfolio can be resubmitted. */
	@Test
	void workflowActionsNeedThePortalLicenceAndResubmissionAClone() throws Exception {
		createUser("walt", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String cookie = login("walt", "pw");
		long id = startPortfolio(cookie, "Lease");
		HttpURLConnection actions = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPWorkflowAction", "application/json", cookie);
		assertEquals(403, actions.getResponseCode());
		assertTrue(body(actions).contains("SPWorkflowAction.getWorkflowActionsList"));
		assertEquals(404, post("/rest/signatureportal/v1/SPPortfolio/" + id + "/Cancel", "reason=obsolete", cookie).getResponseCode());
		HttpURLConnection delete = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPPortfolio/" + id + "/Delete", "application/json", cookie);
		delete.setRequestMethod("DELETE");
		assertEquals(403, delete.getResponseCode());
		assertTrue(body(delete).contains("SPPortfolio.deletePortfolio"));
		HttpURLConnection resubmit = post("/rest/signatureportal/v1/SPWorkflow/" + id + "/Resubmission", "name=Lease", cookie);
		assertEquals(403, resubmit.getResponseCode());
		assertTrue(body(resubmit).contains("only cloned portfolios can be used for resubmission"));
	}

	/** J29: an external signer's secret link and its OTP access page refuse a secret that names no signer, the page refuses a request without one. */
	@Test
	void externalSecretLinkRefusesUnknownSecret() throws Exception {
		for (String page : new String[] {"", "/OtpAccess"}) {
			HttpURLConnection c = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/ExternalSignature" + page + "/ExternSecret/V4_unknown", "application/json", null);
			String answer = body(c);
			assertEquals(500, c.getResponseCode(), answer);
			assertTrue(answer.contains("Could not load the information about the signer."), answer);
		}
		HttpURLConnection noSecret = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/ExternalSignature", "application/json", null);
		assertEquals(403, noSecret.getResponseCode());
		assertTrue(body(noSecret).contains("Access denied."));
	}
}
