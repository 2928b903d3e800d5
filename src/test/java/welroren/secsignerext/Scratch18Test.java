package welroren.secsignerext;

import static welroren.secsignerext.LoginStepBaseTest.*;

import java.net.HttpURLConnection;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Scratch18Test {
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		LoginStepBaseTest.dir = dir;
		LoginStepBaseTest.start();
	}

	static void show(String what, HttpURLConnection c) throws Exception {
		System.out.println("SCRATCH " + what + " -> " + c.getResponseCode() + " " + SignaturePortalJobTest.body(c));
	}

	@Test
	void explore() throws Exception {
		createUser("sam", "pw", DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP.getGroupName());
		String cookie = login("sam", "pw");
		show("permalink", get(idPort, "/rest/signatureportal/v1/SPPermalink/abc", "application/json", cookie));
		long id = SignaturePortalJobTest.storePortfolio("Offer", 2, "sam");
		show("sign", post("/rest/signatureportal/v1/SPPortfolio/" + id + "/Sign", "x=1", cookie));
		show("approve", post("/rest/signatureportal/v1/SPPortfolio/" + id + "/Approve", "x=1", cookie));
		show("protocol", get(idPort, "/rest/signatureportal/v1/SPPortfolio/" + id + "/DownloadProtocol", "application/json", cookie));
	}
}
