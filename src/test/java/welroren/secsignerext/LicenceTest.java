/*
 * Builds a CMS SignedData around licence XML, signed by a freshly generated RSA key and optionally
 * corrupted, and feeds it to LicenceInfo directly and, through a licenceFile setting, to
 * ServerContext.create. The key is made once per class by the JDK's keytool in the shared temp
 * dir, so makeSigner has to run before signedLicence is used. The last test checks the static
 * tables of option names, feature aliases and option descriptions.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignerext.LicenceInfo.LicenceFeature.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.text.ParseException;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading and checking the licence; without a valid one every licensed feature is refused. */
class LicenceTest {

	/**
	 * The licence payload: the signature is computed over exactly these bytes, and the same bytes
	 * are embedded as the encapsulated content.
	 */
	static final byte[] XML = "<Licence><Customer>Test</Customer><EnabledOptions><Option>fido</Option></EnabledOptions></Licence>".getBytes();

	@TempDir
	static Path dir;
	static KeyStore.PrivateKeyEntry key;

	@BeforeAll
	static void makeSigner() throws Exception {
		Path ks = dir.resolve("k.p12");
		// Uses keytool from the running JDK; -validity 2 keeps the generated certificate valid for
		// two days, which is enough for one test run.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keyalg", "RSA", "-alias", "k", "-dname", "CN=Licence Test", "-storetype", "PKCS12", "-keystore", ks.toString(),
				"-storepass", "secret", "-validity", "2").inheritIO().start();
		// A non-zero exit means no keystore was written, so the test fails here rather than when
		// the keystore is loaded.
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(Files.newInputStream(ks), "secret".toCharArray());
		key = (KeyStore.PrivateKeyEntry) store.getEntry("k", new KeyStore.PasswordProtection("secret".toCharArray()));
	}

	/**
	 * Adds the items in the order given; the flag is false exactly where CMS SignedData places a
	 * SET.
	 */
	static ASN1Sequence seq(boolean sequence, ASN1Object... items) {
		ASN1Sequence s = new ASN1Sequence(sequence);
		for (ASN1Object o : items) {
			s.add(o);
		}
		return s;
	}

	/** A CMS SignedData over the XML, signed by the test key; tampered if asked. */
	static byte[] signedLicence(boolean tamper) throws Exception {
		// The certificate is parsed back so that its TBS fields can identify the signer: index 1
		// is the serial number and index 3 is the issuer, because a version field is present at
		// index 0.
		ASN1Sequence cert = (ASN1Sequence) AsnReader.read(key.getCertificate().getEncoded());
		ASN1Sequence tbs = (ASN1Sequence) cert.get(0);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(key.getPrivateKey());
		s.update(XML);
		byte[] sig = s.sign();
		// XOR with 1 flips one bit of the signature byte at index 7, while XOR with 0 leaves it
		// unchanged, so both cases share one path.
		sig[7] ^= tamper ? 1 : 0;
		// SignerInfo version 1, identified by issuer and serial number, with SHA-256 as the digest
		// and rsaEncryption as the signature algorithm; there are no signed attributes, so the
		// signature covers the content itself.
		ASN1Sequence signerInfo = seq(true, new ASN1Integer(BigInteger.ONE), seq(true, tbs.get(3), tbs.get(1)),
				seq(true, ObjectIdentifier.of("2.16.840.1.101.3.4.2.1")), seq(true, ObjectIdentifier.of("1.2.840.113549.1.1.1")),
				new ASN1OctetString(sig));
		ASN1Sequence sd = seq(true, new ASN1Integer(BigInteger.ONE), seq(false),
				seq(true, ObjectIdentifier.of("1.2.840.113549.1.7.1"), new ASN1TaggedObject(new ASN1OctetString(XML), 0, false)),
				new ASN1TaggedObject(seq(false, cert), 0, true), seq(false, signerInfo));
		// The outer ContentInfo is typed id-signedData and wraps the SignedData under tag 0.
		return seq(true, ObjectIdentifier.of("1.2.840.113549.1.7.2"), new ASN1TaggedObject(sd, 0, false)).getEncoded();
	}

	@Test
	void withoutLicenceFileEveryFeatureIsRefused() {
		// These settings have no licenceFile entry; create installs the context that
		// RequestContext.getCurrent reads next.
		ServerContext.create(new ServerSettings(new Properties()));
		LicenceContainer licence = RequestContext.getCurrent().getLicence();
		assertNull(licence.getLicenceInfo());
		assertFalse(licence.hasFido());
		assertFalse(licence.isDataProcessAllowed("welroren.secsignid.rest.ai.v1.Chatbot.getChatbots", false, false));
	}

	@Test
	void signatureThatDoesNotVerifyIsRefused() throws Exception {
		// The tampered signature fails verification, and LicenceInfo reports this as a
		// ParseException whose message calls the licence damaged.
		ParseException e = assertThrows(ParseException.class, () -> new LicenceInfo(new ByteArrayInputStream(signedLicence(true))));
		assertTrue(e.getMessage().contains("damaged"), e.getMessage());
		// The same bytes are loaded through the configured file: server start does not fail, it
		// only leaves the licence info null.
		Path file = Files.write(dir.resolve("licence.p7m"), signedLicence(true));
		Properties p = new Properties();
		p.setProperty("licenceFile", file.toString());
		ServerContext.create(new ServerSettings(p));
		assertNull(RequestContext.getCurrent().getLicence().getLicenceInfo());
	}

	@Test
	void verifiedSignatureOfUnknownSignerIsRefused() throws Exception {
		// The untampered licence verifies cryptographically, yet LicenceInfo still refuses it
		// because the self-made key is not an authorized licence signer.
		assertTrue(new SignedData(new ByteArrayInputStream(signedLicence(false))).verify(0));
		ParseException e = assertThrows(ParseException.class, () -> new LicenceInfo(new ByteArrayInputStream(signedLicence(false))));
		assertTrue(e.getMessage().contains("not signed by an authorized"), e.getMessage());
		// No licence info has been loaded, so the FIDO feature stays unlicensed.
		assertFalse(LICENCE_FIDO.isLicensed());
	}

	@Test
	void dataProcessTableAndAliases() {
		List<String> offered = List.of(LicenceInfo.getEnabledOptionNames());
		assertTrue(offered.contains("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetOverSignatures"));
		assertFalse(offered.contains("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetHashesToBeOversigned"));
		assertTrue(List.of(LicenceInfo.getOptionNamesWithPrefix(null)).contains("welroren.secsignid.rest.ai.v1.Chatbot.getChatbots"));
		// findByAlias can return several features; "sign" yields these three, in this order.
		assertEquals(List.of(LICENCE_SIGN, LICENCE_CARD_READER, LICENCE_SOFTKEY), LicenceInfo.LicenceFeature.findByAlias("sign"));
		// The descriptions of the two features are joined with "or".
		assertEquals("Signing or SecArchive", Licence.describeOptions(new LicenceInfo.LicenceFeature[] { LICENCE_SIGN, LICENCE_ARCHIVE }));
	}
}
