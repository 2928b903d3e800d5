package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3: the server started with a key file in its settings answers over TLS with that chain. */
class ServerTlsTest {

	@TempDir
	static Path dir;

	@Test
	void startedServerSpeaksTlsWithConfiguredChain() throws Exception {
		String ks = dir.resolve("tls.p12").toString();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks, "-storepass", "secret",
				"-storetype", "PKCS12", "-alias", "server0", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keyalg", "RSA")
				.inheritIO().start().waitFor();
		int port = ServerMainTest.freePort();
		Properties p = new Properties();
		p.setProperty("port", "" + port);
		p.setProperty("secSignIdServerPort", "" + ServerMainTest.freePort());
		p.setProperty("bindAddress", "127.0.0.1");
		p.setProperty("dataFolder", dir.resolve("data").toString());
		p.setProperty("main.jdbcPassword", "secret");
		p.setProperty("serverKeyFileName.0", ks);
		p.setProperty("serverKeyParameter.0", "secret");
		Path file = dir.resolve("server.properties");
		try (var out = Files.newOutputStream(file)) {
			p.store(out, null);
		}
		ServerMain.start(file);

		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (var in = new FileInputStream(ks)) {
			trust.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
		c.setSSLSocketFactory(ctx.getSocketFactory());
		assertEquals(200, c.getResponseCode());
		assertTrue(((X509Certificate) c.getServerCertificates()[0]).getSubjectX500Principal().getName().contains("CN=localhost"));
	}
}
