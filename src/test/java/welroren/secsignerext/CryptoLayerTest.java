/*
 * Checks the program's own ASN.1, certificate, digest, signature, OCSP, CRL and TLS key selection
 * code. Before any test, keytool fills one PKCS12 keystore in a static temporary directory with a
 * CA, a server certificate issued by that CA and a self-signed seal certificate. The tests read
 * certificates from it through cert and compare the program's parsing, encoding and verification
 * with the JDK's objects for the same bytes or with signatures the JDK makes.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ASN.1 layer, certificates, digests, signatures, OCSP and TLS server key choice. */
class CryptoLayerTest {

    @TempDir
    static Path dir;

    static KeyStore ks;

    /** A CA and a server certificate issued by it, made with the JDK's keytool. */
    @BeforeAll
    static void makeCertificates() throws Exception {
        // The CA gets a basic-constraints CA extension; it is what lets the CA end a chain and
        // gives it an unlimited path length below.
        keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA,O=Test,C=DE", "-ext", "bc:c", "-keyalg", "RSA");
        // The server key starts out self-signed; the next three runs replace its certificate with
        // one the CA issues.
        keytool("-genkeypair", "-alias", "server0", "-dname", "CN=www.example.org", "-keyalg", "RSA");
        keytool("-certreq", "-alias", "server0", "-file", "req.csr");
        keytool("-gencert", "-alias", "ca", "-infile", "req.csr", "-outfile", "leaf.cer", "-ext", "san=dns:www.example.org,dns:*.example.com");
        // The issued certificate goes back under the server key's alias; keytool checks such a
        // reply against the keystore's certificates, so this must follow the CA's creation.
        keytool("-importcert", "-alias", "server0", "-file", "leaf.cer");
        // QC statement 0.4.0.194121.1.2: legal person
        keytool("-genkeypair", "-alias", "seal", "-dname", "CN=Seal,O=Test,C=DE", "-keyalg", "RSA", "-ext", "1.3.6.1.5.5.7.1.3=300B3009060704008BEC490102");
        // The keystore is loaded only after every keytool run, since the KeyStore object reads the
        // file once.
        ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("ks.p12").toFile())) {
            ks.load(in, "secret".toCharArray());
        }
    }

    /**
     * Each call prepends the same keystore, password and store type, runs in the temporary
     * directory and fails the setup on a nonzero exit code.
     */
    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-keystore", "ks.p12", "-storepass", "secret", "-storetype", "PKCS12"));
        cmd.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor());
    }

    /**
     * Wraps the JDK certificate's DER in Certificate2 so the program's and the JDK's view of one
     * certificate can be compared.
     */
    static Certificate2 cert(String alias) throws Exception {
        return new Certificate2(ks.getCertificate(alias).getEncoded());
    }

    @Test
    void derEncodingsAndRoundTrips() throws Exception {
        assertEquals("0603551d0f", hex(ObjectIdentifier.of(ObjectIdentifier.KEY_USAGE).getEncoded()));
        assertEquals("2.5.29.15", ObjectIdentifier.of("2.5.29.15").getOidString());
        // 128 has its top bit set and DER integers are signed, so a zero byte precedes it and the
        // content is two bytes long.
        assertEquals("02020080", hex(new ASN1Integer(BigInteger.valueOf(128)).getEncoded()));
        // Tag 10026 is above 30 and needs the multi-byte tag form; with false the UTF8String keeps
        // its own tag inside the wrapper, and reading back returns the tag number and inner value.
        ASN1TaggedObject tagged = new ASN1TaggedObject(new Asn1Utf8String("x"), 10026, false);
        assertEquals("bfce2a030c0178", hex(tagged.getEncoded()));
        ASN1TaggedObject read = (ASN1TaggedObject) AsnReader.read(tagged.getEncoded());
        assertEquals(10026, read.getTagNo());
        assertEquals("x", read.getObject().toString());
        // With true the octet string's own tag is replaced, so the reader cannot know its type;
        // getObject(4) names it, 4 being the universal tag number of OCTET STRING.
        ASN1TaggedObject implicit = new ASN1TaggedObject(new ASN1OctetString(new byte[] {1}), 0, true);
        assertEquals("800101", hex(implicit.getEncoded()));
        assertArrayEquals(new byte[] {1}, ((ASN1OctetString) ((ASN1TaggedObject) AsnReader.read(implicit.getEncoded())).getObject(4)).getOctets());
        // Built with false, the sequence encodes under the SET tag, as the expected leading 31
        // shows.
        ASN1Sequence set = new ASN1Sequence(false);
        set.add(ASN1Boolean.valueOf(true));
        set.add(ASN1Null.INSTANCE);
        assertEquals("31050101ff0500", hex(set.getEncoded()));
        // 1700000000000 ms is a whole number of seconds, so both time forms the boolean selects
        // can round-trip it exactly.
        Date date = new Date(1700000000000L);
        assertEquals(date, ((Asn1Time) AsnReader.read(new Asn1Time(date, true).getEncoded())).getDate());
        assertEquals(date, ((Asn1Time) AsnReader.read(new Asn1Time(date, false).getEncoded())).getDate());
        assertTrue(new ASN1BitString((byte) 1, new byte[] {(byte) 0x86}).isBitSet(5));
        // Reading a whole certificate and encoding it again must reproduce every byte.
        byte[] der = ks.getCertificate("server0").getEncoded();
        assertArrayEquals(der, AsnReader.read(der).getEncoded());
        // The header announces five content bytes but only one follows, so the reader fails with
        // ParseException.
        assertThrows(java.text.ParseException.class, () -> AsnReader.read(new byte[] {0x30, 0x05, 0x01}));
    }

    @Test
    void certificateFieldsAndChain() throws Exception {
        // Each field Certificate2 gives is checked against the JDK's X509Certificate for the same
        // DER.
        X509Certificate x509 = (X509Certificate) ks.getCertificate("server0");
        Certificate2 leaf = cert("server0");
        Certificate2 ca = cert("ca");
        assertEquals(x509.getSerialNumber(), leaf.getSerialNumber());
        assertEquals("www.example.org", leaf.getSubjectName().getCommonName());
        assertEquals("Test CA", leaf.getIssuerName().getCommonName());
        assertEquals(x509.getNotAfter(), leaf.getNotAfter());
        // The DNS names come back in the order passed to keytool -gencert, the wildcard included.
        assertArrayEquals(new String[] {"www.example.org", "*.example.com"}, leaf.getDnsNames());
        // getModulus returns the modulus bytes, read here as an unsigned number to match the JDK
        // key.
        assertEquals(((RSAPublicKey) x509.getPublicKey()).getModulus(), new BigInteger(1, leaf.getModulus()));
        assertTrue(leaf.isSignedBy(ca));
        assertFalse(ca.isSignedBy(leaf));
        // The leaf, without CA basic constraints, gives -1; the CA, created without a path length,
        // gives Integer.MAX_VALUE.
        assertEquals(-1, leaf.getPathLengthConstraint());
        assertEquals(Integer.MAX_VALUE, ca.getPathLengthConstraint());
        assertNotNull(leaf.getExtensions(ObjectIdentifier.of(ObjectIdentifier.SUBJECT_ALT_NAME)));
        // For both certificates the extensions are taken from the TBS structure by hand, its last
        // element being the tagged extensions block; each parsed extension must be a specific
        // class, not RawCertExtension, and re-encode to the same bytes in the same position.
        for (Certificate2 c : new Certificate2[] {leaf, ca}) {
            ASN1Sequence tbs = (ASN1Sequence) ((ASN1Sequence) AsnReader.read(c.getEncoded())).get(0);
            ASN1Sequence exts = (ASN1Sequence) ((ASN1TaggedObject) tbs.get(tbs.size() - 1)).getObject();
            CertificateExtension[] parsed = c.getExtensions();
            assertEquals(exts.size(), parsed.length);
            for (int i = 0; i < parsed.length; i++) {
                assertFalse(parsed[i] instanceof RawCertExtension);
                assertArrayEquals(exts.get(i).getEncoded(), parsed[i].getEncoded());
            }
        }

        // The CA is marked as trust anchor before any validation; the chain built below ends at
        // it.
        ca.setTrustAnchor(true);
        CertificateChainValidator validator = new CertificateChainValidator(new CertificateStore(null, null, null));
        List<String> messages = new ArrayList<>();
        // While the validator knows no issuer for the leaf, the result is -1.
        assertEquals(-1, validator.validateChain(leaf, new Date(), messages, null, true, true, false, false));
        validator.addCertificates(new Certificate2[] {ca});
        List<Certificate2> chain = new ArrayList<>();
        // After addCertificates the full validation returns 1 and fills chain, whose last element
        // is the CA.
        assertEquals(1, validator.validateChainFull(leaf, new Date(), messages, null, chain, null, true, true, false, null, false));
        assertEquals(ca, chain.get(chain.size() - 1));
        // At the epoch neither certificate is valid yet and the result is -3; a null messages list
        // is accepted.
        assertEquals(-3, validator.validateChain(leaf, new Date(0), null, null, true, true, false, false));
    }

    @Test
    void digestsAndSignatures() throws Exception {
        Digest sha = new Sha256Digest();
        sha.update("abc".getBytes());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(sha.digest()));
        // The registry is searched by OID here and by name on the next line, where an unknown name
        // raises ParseException.
        assertEquals("SHA-1", DigestRegistry.getInstance(ObjectIdentifier.of(ObjectIdentifier.SHA1)).getAlgorithmName());
        assertThrows(java.text.ParseException.class, () -> DigestRegistry.getInstance("NOPE"));

        byte[] data = "to be signed".getBytes();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign((PrivateKey) ks.getKey("server0", "secret".toCharArray()));
        rsa.update(data);
        byte[] sig = rsa.sign();
        RSAPublicKey pub = (RSAPublicKey) ks.getCertificate("server0").getPublicKey();
        CertificateRequestParams key = new CertificateRequestParams(pub.getModulus(), pub.getPublicExponent());
        // RsaVerifier gets the SHA-256 hash, not the data, plus the hash algorithm's OID, and
        // accepts the JDK's SHA256withRSA signature; the public key is passed as modulus and
        // exponent in a CertificateRequestParams.
        assertTrue(RsaVerifier.verify(sig, hash, 0, sha.getAlgorithmOid(), key));
        // One flipped bit in the hash must make the same signature fail.
        hash[0] ^= 1;
        assertFalse(RsaVerifier.verify(sig, hash, 0, sha.getAlgorithmOid(), key));

        // The generated modulus has exactly the 1024 bits asked for.
        assertEquals(1024, new RsaKeyPairGenerator(1024, RandomProvider.getPseudoRandom()).generateKeyPair().getPublicKey().getModulus().bitLength());
        // This OID names the P-256 curve, matching the P256Curve verifier below.
        EccKeyPair pair = EccKeyPairGenerator.forCurve(ObjectIdentifier.of("1.2.840.10045.3.1.7")).generateKeyPair(RandomProvider.getPseudoRandom());
        Signature ec = Signature.getInstance("SHA256withECDSA");
        ec.initSign(pair.getPrivateKey());
        ec.update(data);
        // The JDK writes an ECDSA signature as a DER sequence of r and s, which is the form
        // EcdsaVerifier takes.
        ASN1Sequence ecSig = (ASN1Sequence) AsnReader.read(ec.sign());
        CertificateProfile profile = pair.getPublicKey();
        assertTrue(new EcdsaVerifier(new P256Curve()).verify(ecSig, MessageDigest.getInstance("SHA-256").digest(data), profile));
        // Checked over the P-384 curve, the same signature must fail.
        assertFalse(new EcdsaVerifier(new P384Curve()).verify(ecSig, MessageDigest.getInstance("SHA-256").digest(data), profile));
    }

    @Test
    void ocspResponseSignedReadAndVerified() throws Exception {
        Certificate2 ca = cert("ca");
        Sha256Digest digest = new Sha256Digest();
        // One single response for serial 10 with zero-filled 32-byte name and key hashes, status
        // 1, a revocation time and reason 1.
        SingleResponseBuilder srb = new SingleResponseBuilder();
        srb.setCertId(new CertId(new AlgorithmIdentifier(digest.getAlgorithmOid(), ASN1Null.INSTANCE), new byte[32], new byte[32], BigInteger.TEN));
        srb.setCertStatus(1);
        srb.setRevocationTime(new Date(1700000000000L));
        srb.setRevocationReason(1);
        srb.setThisUpdate(new Asn1Time(new Date(), false));
        OcspResponse2 response = new OcspResponse2(ca, true, new Date(), null, new SingleResponseBuilder[] {srb}, null, digest);
        SigningUnit unit = new SoftKeySigningUnit(1L, "ca", new welroren.cryptolib.SoftKey((PrivateKey) ks.getKey("ca", "secret".toCharArray()), new Certificate2[] {ca}));
        // The CA's key signs getToBeSigned and the result is set on the response before
        // getEncoded, whose output carries the signature.
        response.setSignature(unit.sign(response.getToBeSigned(), null, digest, true, false, null, false));

        // Parsing the encoding gives back the status and reason that were set.
        OcspResponse read = new OcspResponse(response.getEncoded());
        assertEquals(1, read.getStatus());
        assertEquals(Integer.valueOf(1), read.getRevocationReason());
        // Verification with null succeeds, while naming the server certificate fails because its
        // key did not sign.
        assertTrue(read.getBasicResponse().verify(null));
        assertFalse(read.getBasicResponse().verify(cert("server0")));
        // A response built from a status alone encodes to five bytes.
        assertEquals("30030a0101", hex(new OcspResponse2(OcspResponse2.MALFORMED_REQUEST).getEncoded()));
    }

    @Test
    void crlSignedReadAndVerified() throws Exception {
        Certificate2 ca = cert("ca");
        Sha256Digest digest = new Sha256Digest();
        List<CertificateExtension> exts = new ArrayList<>();
        exts.add(new EnumeratedExt(ObjectIdentifier.of(ObjectIdentifier.REASON_CODE), false, new ASN1Enumerated(1)));
        // The PSS parameters name SHA-256 and a 32-byte salt, the same values the JDK signer gets
        // below; if they differed, the JDK's verify would fail.
        AlgorithmIdentifier pssAlg = new AlgorithmIdentifier(ObjectIdentifier.of(ObjectIdentifier.RSASSA_PSS), new RsaPssParams(digest.getAlgorithmOid(), 32));
        Date now = new Date(1700000000000L);
        // nextUpdate is 86400000 ms, one day, after thisUpdate, and serial 10 is listed with a
        // reason code extension.
        CertificateList crl = new CertificateList(pssAlg, ca.getSubjectName(), now, new Date(now.getTime() + 86400000L), BigInteger.ONE,
                List.of(new RevokedEntry(BigInteger.TEN, now, exts)));
        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new java.security.spec.PSSParameterSpec("SHA-256", "MGF1", java.security.spec.MGF1ParameterSpec.SHA256, 32, 1));
        pss.initSign((PrivateKey) ks.getKey("ca", "secret".toCharArray()));
        // Only the TBS part is signed; the signature is then set on the CRL before it is encoded.
        pss.update(crl.getTbsCertList().getEncoded());
        crl.setSignature(pss.sign());

        // The JDK's own CRL parser and verify check the program's encoding, including that serial
        // 10 is listed.
        java.security.cert.X509CRL jdk = (java.security.cert.X509CRL) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCRL(new java.io.ByteArrayInputStream(crl.getEncoded()));
        jdk.verify(ks.getCertificate("ca").getPublicKey());
        assertNotNull(jdk.getRevokedCertificate(BigInteger.TEN));
        CertificateList read = new CertificateList((ASN1Sequence) AsnReader.read(crl.getEncoded()));
        // Read back by the program, the CRL verifies under the CA and not under the server
        // certificate.
        assertTrue(read.verify(ca, null, false, new ArrayList<>()));
        assertEquals(BigInteger.TEN, read.getTbsCertList().getRevokedCertificates().get(0).getSerialNumber());
        assertFalse(read.verify(cert("server0"), null, false, new ArrayList<>()));
    }

    /** A CRL signed with SHA-1 and RSA is read and verified. */
    @Test
    void sha1RsaCrlReadAndVerified() throws Exception {
        Certificate2 ca = cert("ca");
        Date now = new Date(1700000000000L);
        // SHA-1 with RSA and a NULL parameter; the JDK signs the TBS encoding as in the PSS case.
        CertificateList crl = new CertificateList(new AlgorithmIdentifier(ObjectIdentifier.of(ObjectIdentifier.SHA1_WITH_RSA), ASN1Null.INSTANCE), ca.getSubjectName(), now,
                new Date(now.getTime() + 86400000L), BigInteger.ONE, List.of(new RevokedEntry(BigInteger.TEN, now, new ArrayList<>())));
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign((PrivateKey) ks.getKey("ca", "secret".toCharArray()));
        rsa.update(crl.getTbsCertList().getEncoded());
        crl.setSignature(rsa.sign());
        assertTrue(new CertificateList((ASN1Sequence) AsnReader.read(crl.getEncoded())).verify(ca, null, false, new ArrayList<>()));
    }

    @Test
    void serverKeyChosenByNameWithWildcardFallback() throws Exception {
        Properties p = new Properties();
        // The keystore path and its password go under index 0; that keystore holds all three keys.
        p.setProperty("serverKeyFileName.0", dir.resolve("ks.p12").toString());
        p.setProperty("serverKeyParameter.0", "secret");
        // The server context is created from these settings before the TLS server is built on the
        // current request context.
        ServerContext.create(new ServerSettings(p));
        AcmeTlsServer server = new AcmeTlsServer(RequestContext.getCurrent(), RequestContext.getSecureRandom(), 60000);
        String leaf = cert("server0").getSubjectName().getCommonName();
        // The host name matches case-insensitively, and shop.example.com matches the *.example.com
        // entry, so both give the leaf.
        assertEquals(leaf, server.chooseChain("WWW.example.org").getCertificateChain()[0].getSubjectName().getCommonName());
        assertEquals(leaf, server.chooseChain("shop.example.com").getCertificateChain()[0].getSubjectName().getCommonName());
        // A name no certificate covers still yields a key.
        assertNotNull(server.chooseChain("unknown.test").getPrivateKey());
        byte[][] acme = {"acme-tls/1".getBytes()};
        // The ACME protocol is refused before setAllowedDnsName, offered afterwards for that name
        // only, and refused for another name.
        assertNull(server.selectProtocol(acme, "www.example.org"));
        server.setAllowedDnsName("www.example.org");
        assertArrayEquals(acme[0], server.selectProtocol(acme, "www.example.org"));
        assertNull(server.selectProtocol(acme, "other.example.org"));
        assertNotNull(server.createSslContext());
    }

    @Test
    void sealIdCertificateByLegalPersonStatement() throws Exception {
        // The seal certificate carries the QC statement set up in makeCertificates; the server
        // certificate has none.
        assertTrue(cert("seal").isSealIdCertificate());
        assertTrue(cert("seal").isSeal());
        assertFalse(cert("server0").isSealIdCertificate());
    }

    /**
     * HexFormat.of() prints lowercase without separators, the form of every expected string above.
     */
    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
