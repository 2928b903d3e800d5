/*
 * Checks end to end that the server answers HTTPS with the certificate from its configured key
 * file. A keystore is generated with the JDK's keytool, and the server is started with that file
 * and its password in its settings. A client that trusts only that keystore then requests the root
 * page and inspects the certificate it is shown.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server started with a key file in its settings answers over TLS with that chain. */
class ServerTlsTest {

	/**
	 * Static, so JUnit creates the directory once for the class; the keystore is written into it.
	 */
	@TempDir
	static Path dir;

	@Test
	void startedServerSpeaksTlsWithConfiguredChain() throws Exception {
		String ks = dir.resolve("tls.p12").toString();
		// waitFor blocks until keytool exits, so the file exists before the server reads it; the
		// DNS entry for localhost lets the client's hostname check pass for the URL below.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks, "-storepass", "secret",
				"-storetype", "PKCS12", "-alias", "server0", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keyalg", "RSA")
				.inheritIO().start().waitFor();
		int port = ServerMainTest.freePort();
		// The two settings name the key file and its password under index 0.
		ServerMainTest.start(dir, port, ServerMainTest.freePort(), "serverKeyFileName.0", ks, "serverKeyParameter.0", "secret");

		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (var in = new FileInputStream(ks)) {
			trust.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		// No key managers, so the client sends no certificate; these trust managers replace the
		// default trust anchors.
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
		c.setSSLSocketFactory(ctx.getSocketFactory());
		assertEquals(200, c.getResponseCode());
		// The first server certificate is the server's own, and it must carry the generated
		// subject.
		assertTrue(((X509Certificate) c.getServerCertificates()[0]).getSubjectX500Principal().getName().contains("CN=localhost"));
	}
}
