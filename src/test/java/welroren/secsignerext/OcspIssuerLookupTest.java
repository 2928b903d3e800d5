/*
 * The JDK keytool writes a self-signed RSA key pair into a PKCS12 store, and OCSP CertIDs are
 * built from that certificate's subject-name hash and public-key hash. Before the issuer is
 * stored, the lookup returns null or throws, depending on its flag. After getOrCreateIssuerId has
 * stored the issuer, the SHA-256 CertID and the SHA-1 CertID both resolve to the same id.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OCSP responder finds the issuer a CertID names by its SHA-1 or SHA-256 hashes. */
class OcspIssuerLookupTest {

	@TempDir
	static Path dir;

	/**
	 * The issuer-name hash comes from the first digest() and the issuer-key hash from the second,
	 * each with the same algorithm, whose OID goes into the CertID.
	 */
	static CertId certId(Digest d, Certificate2 ca) {
		d.update(ca.getSubjectName().getEncoded());
		byte[] name = d.digest();
		d.update(ca.getPublicKeyInfo().getKeyBits());
		return new CertId(new AlgorithmIdentifier(d.getAlgorithmOid(), ASN1Null.INSTANCE), name, d.digest(), BigInteger.TEN);
	}

	@Test
	void issuerFoundByCertIdHashes() throws Exception {
		String ks = dir.resolve("ca.p12").toString();
		// waitFor() blocks until keytool has exited, so the store loaded below has been fully
		// written.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks, "-storepass", "secret",
				"-storetype", "PKCS12", "-alias", "ca", "-dname", "CN=OCSP CA,C=DE", "-keyalg", "RSA").inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (var in = new FileInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		Certificate2 ca = new Certificate2(store.getCertificate("ca").getEncoded());
		RequestContext ctx = PersistenceTest.database(dir);
		Connection con = ctx.openConnection();
		try {
			CertId sha256 = certId(new Sha256Digest(), ca);
			// With the flag false an unknown issuer yields null; with the flag true the same
			// lookup throws ServiceException.
			assertNull(CertOcspRespDao.lookUpOcspCertIdIssuerId(sha256, false, con));
			assertThrows(ServiceException.class, () -> CertOcspRespDao.lookUpOcspCertIdIssuerId(sha256, true, con));
			Long id = new OcspCertIdIssuerDao(ctx, null).getOrCreateIssuerId(ca, con);
			assertNotNull(id);
			assertEquals(id, CertOcspRespDao.lookUpOcspCertIdIssuerId(sha256, true, con));
			// A SHA-1 CertID of the same CA reaches the same id, so the stored issuer is found by
			// either hash algorithm.
			assertEquals(id, CertOcspRespDao.lookUpOcspCertIdIssuerId(certId(new Sha1Digest(), ca), true, con));
		} finally {
			ctx.closeConnection(con);
		}
	}
}
