/*
 * Encrypts one S/MIME message for an RSA and an EC recipient at once and checks that each
 * recipient's certificate and private key alone give back the exact message bytes, once for each
 * of two key transport settings. Both key pairs come from keytool runs in a temporary directory,
 * and a recipient that is not a certificate must raise ServiceException.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S/MIME envelopes made for RSA and EC recipients, opened again by the recipients' keys. */
class CmsEncryptorTest {

	@TempDir
	Path dir;

	@Test
	void encryptedMailOpensForEachRecipientOnly() throws Exception {
		for (String alg : List.of("RSA", "EC")) {
			// Both keytool runs write to the same ks.p12 under the aliases "RSA" and "EC"; a
			// nonzero exit code fails the test before the keystore is read.
			assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", "ks.p12",
					"-storepass", "secret", "-storetype", "PKCS12", "-alias", alg, "-dname", "CN=" + alg, "-keyalg", alg)
					.directory(dir.toFile()).inheritIO().start().waitFor());
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve("ks.p12").toFile())) {
			ks.load(in, "secret".toCharArray());
		}
		byte[] mail = "Content-Type: text/plain\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII);
		byte[][] ders = { ks.getCertificate("RSA").getEncoded(), ks.getCertificate("EC").getEncoded() };
		// The literal 1 and KEY_TRANSPORT_OAEP each produce one envelope, and the EC recipient is
		// in that same envelope either way.
		for (int keyTransport : new int[] { 1, CmsEncryptor.KEY_TRANSPORT_OAEP }) {
			byte[] envelope = CmsEncryptor.encrypt(mail, ders, RequestContext.getCipherAlgorithm(), keyTransport);
			for (String alias : List.of("RSA", "EC")) {
				Certificate2 cert = new Certificate2(ks.getCertificate(alias).getEncoded());
				Key key = ks.getKey(alias, "secret".toCharArray());
				// The decryptor gets just one certificate and its key, so success shows the single
				// envelope holds an entry that this recipient's key can open on its own.
				assertArrayEquals(mail, new MailDecryptor(new Certificate2[] { cert }, Map.of(cert, key), Map.of()).decrypt(envelope));
			}
		}
		// A two-byte array cannot be parsed as a certificate, so encrypting to it fails.
		assertThrows(ServiceException.class, () -> CmsEncryptor.encrypt(mail, new byte[][] { { 1, 2 } }, RequestContext.getCipherAlgorithm(), 1));
	}
}
