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
}
