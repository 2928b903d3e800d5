/*
 * Runs HTTP and service tests against the server that the `LoginStepBaseTest.Server` extension
 * provides, with no licence installed. The HTTP tests create a user in one group, log in for a
 * session cookie, call REST resources and check the refusal status (403, 404 or 405) and its
 * message. The service tests open a connection, enter a request as a user through
 * `SignaturePortalJobTest.enterRequest`, call services from `ServiceLocator`, and reset the
 * request scope and close the connection in `finally`. `PdfSignatureTest.sign()` runs once first
 * and provides the signed PDF that the uploads and the verification use.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.LoginStepBaseTest.createUser;
import static welroren.secsignerext.LoginStepBaseTest.get;
import static welroren.secsignerext.LoginStepBaseTest.login;
import static welroren.secsignerext.LoginStepBaseTest.post;
import static welroren.secsignerext.SignaturePortalJobTest.body;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import welroren.secpki.bo.RemoteSigHstry;

/** Signature verification and seal/signature configuration over HTTP, without a licence. */
@ExtendWith(LoginStepBaseTest.Server.class)
class ValidationJobTest {

	@BeforeAll
	static void start() throws Exception {
		// Fills `PdfSignatureTest.signed`, which the upload and verification tests read.
		PdfSignatureTest.sign();
	}

	/** Posts the file as the one part "file" of a multipart form. */
	static HttpURLConnection upload(String path, String fileName, byte[] content, String cookie) throws IOException {
		// Starts from the connection that `get` prepares with the session cookie and switches it
		// to POST with a request body.
		HttpURLConnection c = get(LoginStepBaseTest.idPort, path, "application/json", cookie);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/pdf\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(content);
			// The closing delimiter ends with "--", which marks the last part.
			out.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	/** The validator page takes no upload, and showing a portfolio's verification needs the portal licence. */
	@Test
	void validatorPageRefusesUploadAndNeedsThePortalLicence() throws Exception {
		createUser("vera", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR.getGroupName());
		String cookie = login("vera", "pw");
		HttpURLConnection sent = upload("/rest/signatureportal/v1/Signature", "signed.pdf", PdfSignatureTest.signed, cookie);
		// The failure message is the response body, so a failed assert shows what the server
		// answered.
		assertEquals(405, sent.getResponseCode(), body(sent));
		HttpURLConnection page = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/Signature?Portfolio=1", "application/json", cookie);
		String answer = body(page);
		assertEquals(403, page.getResponseCode(), answer);
		// Without the portal licence, the 403 message names the missing "Signature.Verification"
		// permission.
		assertTrue(answer.contains("Signature.Verification' is missing"), answer);
	}

	/** Verifying an uploaded signed PDF names its signer and finds it valid. */
	@Test
	void signedPdfVerifiesAndNamesItsSigner() throws Exception {
		createUser("val", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR.getGroupName());
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			// Enters a request as "val", so the services below run in a request scope; the
			// `finally` block resets that scope.
			SignaturePortalJobTest.enterRequest(ctx, con, "val");
			// The verification options come from the workflow configuration of the test
			// organisation.
			VerificationOptions options = VerificationOptions.create(ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(LoginStepBaseTest.org.getId()));
			Map<String, Object> result = ServiceLocator.getInstance().getSignatureVerificationService()
					.verifyDocumentSignature(null, null, new UploadedFile(PdfSignatureTest.signed, "signed.pdf"), null, options);
			assertEquals(Boolean.TRUE, result.get("sigcheckresult"), result.toString());
			// The first entry of "signerslist" carries the signer's name.
			assertEquals("Licence Test", ((Map<?, ?>) ((List<?>) result.get("signerslist")).get(0)).get("signer"));
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}

	/** The signature history (verification results of remote signatures) needs the remote trust center licence. */
	@Test
	void signatureHistoryNeedsTheRemoteSigningLicence() throws Exception {
		createUser("hugo", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR.getGroupName());
		String cookie = login("hugo", "pw");
		HttpURLConnection list = get(LoginStepBaseTest.idPort, "/rest/v1/SignatureHistory", "application/json", cookie);
		String answer = body(list);
		assertEquals(403, list.getResponseCode(), answer);
		assertTrue(answer.contains("is not allowed to view SignatureHistory"), answer);
		HttpURLConnection sent = upload("/rest/v1/SignatureHistory", "signed.pdf", PdfSignatureTest.signed, cookie);
		// Uploading to the same resource is refused with 403 as well.
		assertEquals(403, sent.getResponseCode(), body(sent));
	}

	/**
	 * The seal configuration admins' group is licensed by the seal API: without licence it
	 * grants nothing, so listing and creating seal configurations are refused; sign configurations are not theirs.
	 */
	@Test
	void sealConfigAdminGroupNeedsTheSealApiLicence() throws Exception {
		createUser("selma", "pw", DefaultUserGroupName.SIGNATURE_GROUP_SEAL_CONFIG_ADMIN.getGroupName());
		String cookie = login("selma", "pw");
		HttpURLConnection list = get(LoginStepBaseTest.idPort, "/rest/v1/SealConfig", "application/json", cookie);
		String answer = body(list);
		assertEquals(403, list.getResponseCode(), answer);
		// The 403 message names the refused method, which shows that the group grants nothing
		// without the seal API licence.
		assertTrue(answer.contains("SealConfig.getSealConfigList"), answer);
		HttpURLConnection create = post("/rest/v1/SealConfig", "shortname=seal&name=Seal", cookie);
		answer = body(create);
		assertEquals(403, create.getResponseCode(), answer);
		assertTrue(answer.contains("SealConfig.createSealConfig"), answer);
		// Signing configurations are also refused to this group, since they are not theirs.
		HttpURLConnection sign = get(LoginStepBaseTest.idPort, "/rest/v1/SignConfig", "application/json", cookie);
		answer = body(sign);
		assertEquals(403, sign.getResponseCode(), answer);
		assertTrue(answer.contains("SignConfig.getSignConfigList"), answer);
	}

	/** Automatic signature positions, like every portal resource, look absent without the portal licence. */
	@Test
	void autoSignaturePositionsNeedThePortalLicence() throws Exception {
		createUser("alex", "pw", DefaultUserGroupName.SIGNATURE_GROUP_AUTOMATIC_SIGNATURE_POSITION.getGroupName());
		String cookie = login("alex", "pw");
		HttpURLConnection list = get(LoginStepBaseTest.idPort, "/rest/signatureportal/v1/SPAutoSigPos", "application/json", cookie);
		String answer = body(list);
		// Unlicensed portal resources answer 404 with "not found" instead of 403, so they look
		// absent.
		assertEquals(404, list.getResponseCode(), answer);
		assertTrue(answer.contains("AutoSigPosHandler not found."), answer);
		HttpURLConnection search = post("/rest/signatureportal/v1/SPAutoSigPos/1", "SignaturePosition=1&searchKeyword=Sign", cookie);
		// A POST with search parameters to a sub-path gets the same 404.
		assertEquals(404, search.getResponseCode(), body(search));
	}

	/**
	 * An entry stored in the remote signature history (with the default settings) shows in
	 * its CSV export and in its list with its document, date and action, which both name through
	 * its message code. A filter saved twice keeps the second one.
	 */
	@Test
	void storedSignatureHistoryShowsInTheExport() throws Exception {
		createUser("sina", "pw", DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR.getGroupName());
		RequestContext ctx = RequestContext.getCurrent();
		Connection con = ctx.openConnection();
		try {
			SignaturePortalJobTest.enterRequest(ctx, con, "sina");
			SignatureHistoryService2 history = ServiceLocator.getInstance().getSignatureHistoryService2();
			RemoteSigHstry entry = new RemoteSigHstry();
			entry.setOrgId(LoginStepBaseTest.org.getId());
			entry.setDocumentName("offer.pdf");
			entry.setActionTypeId(2L);
			entry.setDateCreated(new Date());
			history.insertEntries(List.of(entry), LoginStepBaseTest.org.getId());
			// Committed before the export and list read the entry.
			ctx.commit(con);
			UploadedFile csv = (UploadedFile) history.exportCsv(new HashMap<>(), "en", null).get("download");
			// Splitting on an optional carriage return handles both CRLF and LF line ends; the
			// first line holds the column names.
			String[] lines = new String(csv.getContent(), StandardCharsets.UTF_8).split("\r?\n");
			// With limit -1, trailing empty fields are kept, so header and row indexes line up and
			// columns can be found by name whatever their order.
			List<String> columns = List.of(lines[0].split(";", -1));
			String[] row = lines[1].split(";", -1);
			assertEquals("offer.pdf", row[columns.indexOf("documentname")], lines[1]);
			assertEquals("Simple signature", row[columns.indexOf("actiontypedesc")], lines[1]);
			// With all sort parameters null and no filters, the result is keyed by row position,
			// so "0" is the first row.
			Map<?, ?> listed = (Map<?, ?>) history.getHistoryEntries(new SignatureSortParams(null, null, null, null, null), List.of(),
					history.getListOrderOptions(), "en").get("0");
			assertEquals("offer.pdf", listed.get("wfldoc"), listed.toString());
			assertTrue(listed.get("datecreated") instanceof Date, listed.toString());
			assertEquals(2L, listed.get("doneaction"));
			assertEquals("Simple signature", listed.get("doneactiondescription"));
			assertEquals("Simple signature", ((Map<?, ?>) history.getActionTypeTexts("en").get("wflactions")).get(2L));
			history.saveSettings(new HashMap<>(Map.of("filter", "offer")));
			history.saveSettings(new HashMap<>(Map.of("filter", "invoice")));
			assertEquals(Map.of("filter", "invoice"), history.getFilterSettings());
		} finally {
			ServiceLocator.getInstance().resetRequestScope();
			ctx.closeConnection(con);
		}
	}
}
