/*
 * Checks that a login push request for device index 3 of the "alice" identity travels through
 * ApplePushQueue to ApnsSender. The test stores an org, its iOS push settings, the identity and a
 * device with a push token, commits, then starts the queue thread and enqueues the request.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.bo.Org;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SecSignID;

/** Push: a login push request goes from the queue through the device's token to the APNs sender. */
class ApplePushQueueTest {

	@TempDir
	static Path dir;

	static <T extends Entity> void insert(RequestContext ctx, T e, Connection con) throws Exception {
		// Writes the entity through a generic DAO built with a supplier that yields null.
		new EntityTypeDao<T>(() -> null).insert(e, con);
	}

	@Test
	void loginPushIsSentToTheDevice() throws Exception {
		RequestContext ctx = PersistenceTest.database(dir);
		Connection con = ctx.openConnection();
		Org org = new Org();
		org.setShortName("Acme");
		insert(ctx, org, con);
		PushNotiSettings s = new PushNotiSettings();
		s.setOrgId(ctx.getFirstOrgId(con));
		s.setIosHost("api.push.apple.com");
		s.setIosPort(443);
		s.setIosCredential("key");
		s.setIosTopic("com.example.app");
		insert(ctx, s, con);
		SecSignID id = new SecSignID();
		id.setSecSignId("alice");
		id.setOrgId(s.getOrgId());
		new SecSignIdLookup(ctx, null).insert(id, con);
		MobileDevice device = new MobileDevice();
		device.setSecSignIdId(id.getId());
		device.setDeviceIndex(3L);
		device.setApplePushToken("a1b2c3");
		insert(ctx, device, con);
		// Committing makes the rows visible outside this connection, so the queue thread can read
		// them.
		ctx.commit(con);
		ctx.closeConnection(con);

		ApplePushQueue queue = new ApplePushQueue(new EmailValidator(ctx), ctx, false);
		// A daemon thread lets the JVM exit while the queue keeps running.
		queue.setDaemon(true);
		queue.start();
		queue.enqueue(new LoginPushRequest(id, 3L, "Login at example.org", new Date(System.currentTimeMillis() + 60000)));
		// Polls at most 50 × 100 ms = 5 s, stopping as soon as any delivery appears.
		for (int i = 0; i < 50 && ApnsSender.getDelivered().isEmpty(); i++) {
			Thread.sleep(100);
		}
		List<String> sent = ApnsSender.getDelivered();
		assertEquals(1, sent.size());
		// The device token appears upper-cased in the path, and the payload carries the identity,
		// device index 3, org id 1 and org name.
		assertTrue(sent.get(0).contains("/3/device/A1B2C3") && sent.get(0).contains("Login at example.org")
				&& sent.get(0).contains("\"secsignid\":\"alice\",\"deviceindex\":3,\"orgid\":1,\"orgname\":\"Acme\""), sent.get(0));
	}
}
