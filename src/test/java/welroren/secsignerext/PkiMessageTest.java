/*
 * Tests how CMP messages are built, sent and read, plus the parsing and encoding of a
 * distinguished name. The rsa and certificate helpers make the keys and certificates for every
 * test. In the server test, a local HTTP handler plays the CA. It stores each request body in
 * received and each certificate it issues in issued, and the test reads both lists once the client
 * call returns. The revocation is sent before the certificate request, so index 0 holds the
 * revocation and index 1 holds the request.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import welroren.cryptolib.SoftKey;

/** The CMP messages PkiMessage builds, sent by the CSM client and read by a CMP implementation; the issuer name a request names. */
class PkiMessageTest {

	@Test
	void issuerNameFromStringRoundTrips() throws Exception {
		DistinguishedName dn = new DistinguishedName();
		// The escaped comma keeps "Sub CA, 2024" as one common name, and the plus sign joins O and
		// OU in one multi-valued RDN.
		dn.setName("CN=Sub CA\\, 2024,O=D-Trust+OU=CSM,C=DE");
		assertEquals("Sub CA, 2024", dn.getCommonName());
		assertEquals("DE", dn.getCountry());
		// Re-reading the DER output checks that every attribute, including both parts of the
		// multi-valued RDN, survives encoding.
		DistinguishedName parsed = new DistinguishedName((ASN1Sequence) AsnReader.read(dn.getEncoded()));
		assertEquals("Sub CA, 2024", parsed.getCommonName());
		assertEquals("D-Trust", parsed.getOrganization());
		assertEquals("CSM", parsed.getOrgUnit());
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	static X509CertificateHolder certificate(String subject, SubjectPublicKeyInfo key, String issuer, KeyPair issuerKey) throws Exception {
		// The serial comes from nanoTime. Validity starts one minute back and ends 86400000 ms
		// (one day) ahead, so the certificate is valid while the test runs.
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key);
		return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate()));
	}

	/**
	 * The CSM client sends a revocation and a certificate request as signed CMP messages to a
	 * CMP server on this machine; the server (Bouncy Castle's CMP implementation) reads and verifies
	 * them and answers, and the client reads the answers: the issued certificate and the CA's.
	 */
	@Test
	void revocationAndCertificateRequestAreReadByACmpServer() throws Exception {
		KeyPair clientKey = rsa();
		KeyPair caKey = rsa();
		// The client certificate is self-signed: subject and issuer match and it is signed with
		// its own key, so it can verify the request signatures on its own.
		X509CertificateHolder clientCert = certificate("CN=CSM Client,O=Example", SubjectPublicKeyInfo.getInstance(clientKey.getPublic().getEncoded()),
				"CN=CSM Client,O=Example", clientKey);
		X509CertificateHolder caCert = certificate("CN=Mock CA", SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), "CN=Mock CA", caKey);
		List<PKIBody> received = new ArrayList<>();
		List<X509CertificateHolder> issued = new ArrayList<>();

		// Port 0 lets the system pick a free port, which is read back when the client URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cmp", exchange -> {
			try {
				assertEquals("application/pkixcmp", exchange.getRequestHeaders().getFirst("Content-Type"));
				ProtectedPKIMessage request = new ProtectedPKIMessage(new org.bouncycastle.cert.cmp.GeneralPKIMessage(
						PKIMessage.getInstance(exchange.getRequestBody().readAllBytes())));
				// The request must carry signature protection, not a password-based MAC, and the
				// signature must verify against the client certificate's public key.
				assertTrue(request.hasPasswordBasedMacProtection() == false && request.verify(new JcaContentVerifierProviderBuilder().build(clientCert)));
				// The first certificate sent with the message must be the client certificate
				// itself.
				assertEquals(clientCert, request.getCertificates()[0]);
				PKIBody body = request.getBody();
				// Stored so the test thread can inspect the decoded body after the client call
				// returns.
				received.add(body);
				PKIBody answer;
				// Revocation requests get a granted revocation reply. Any other body is handled as
				// a certificate request.
				if (body.getType() == PKIBody.TYPE_REVOCATION_REQ) {
					answer = new PKIBody(PKIBody.TYPE_REVOCATION_REP, new RevRepContentBuilder().add(new PKIStatusInfo(PKIStatus.granted)).build());
				} else {
					// Only the first CertReqMsg is read. A certificate is issued for the
					// template's subject and public key, signed with the CA key.
					CertReqMsg msg = CertReqMessages.getInstance(body.getContent()).toCertReqMsgArray()[0];
					X509CertificateHolder cert = certificate(msg.getCertReq().getCertTemplate().getSubject().toString(),
							msg.getCertReq().getCertTemplate().getPublicKey(), "CN=Mock CA", caKey);
					issued.add(cert);
					// The CA certificate goes in caPubs, and the single response echoes the
					// request's certReqId so the client can match it.
					answer = new PKIBody(PKIBody.TYPE_CERT_REP, new CertRepMessage(new CMPCertificate[] {new CMPCertificate(caCert.toASN1Structure())},
							new CertResponse[] {new CertResponse(msg.getCertReq().getCertReqId(), new PKIStatusInfo(PKIStatus.granted),
									new CertifiedKeyPair(new CertOrEncCert(new CMPCertificate(cert.toASN1Structure()))), null)}));
				}
				// The reply is signed with the CA key and addressed to the request's sender, with
				// the CA certificate attached.
				byte[] response = new ProtectedPKIMessageBuilder(new GeneralName(caCert.getSubject()), request.getHeader().getSender())
						.setBody(answer).addCMPCertificate(caCert).build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()))
						.toASN1Structure().getEncoded();
				exchange.getResponseHeaders().add("Content-Type", "application/pkixcmp");
				exchange.sendResponseHeaders(200, response.length);
				exchange.getResponseBody().write(response);
			} catch (Throwable e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		try {
			// The client signs with a soft key holding the client private key and the client
			// certificate.
			Certificate2 signer = new Certificate2(clientCert.getEncoded());
			DTrustCsmClient client = new DTrustCsmClient("http://127.0.0.1:" + server.getAddress().getPort() + "/cmp",
					new SoftKeySigningUnit(1L, "CSM client", new SoftKey(clientKey.getPrivate(), new Certificate2[] {signer})));

			// The revoked certificate borrows the CA public key only as a subject key. Its issuer
			// and serial are what the request must carry.
			Certificate2 revoked = new Certificate2(certificate("CN=Revoked User", caCert.getSubjectPublicKeyInfo(), "CN=Mock CA", caKey).getEncoded());
			// The reason 1 passed here must come back as the reasonCode extension, which is
			// checked below.
			client.revokeCertificate(revoked, 1);
			RevDetails details = RevReqContent.getInstance(received.get(0).getContent()).toRevDetailsArray()[0];
			assertEquals(revoked.getSerialNumber(), details.getCertDetails().getSerialNumber().getValue());
			assertEquals(new X500Name("CN=Mock CA"), details.getCertDetails().getIssuer());
			assertEquals(1, ASN1Enumerated.getInstance(details.getCrlEntryDetails().getExtension(Extension.reasonCode).getParsedValue()).intValueExact());

			KeyPair userKey = rsa();
			RSAPublicKey pub = (RSAPublicKey) userKey.getPublic();
			DistinguishedName subject = new DistinguishedName();
			subject.setName("CN=New User,O=Example");
			// The RSA modulus and exponent describe the key to certify, and "CN=Mock CA" must end
			// up as the template issuer.
			Certificate2[] certs = client.requestCertificate(new CertificateRequestParams(pub.getModulus(), pub.getPublicExponent()), null,
					"CN=Mock CA", subject, "user@example.org", null, "SMIME_ORG_INDIV", "owner");
			assertEquals(PKIBody.TYPE_CERT_REQ, received.get(1).getType());
			CertReqMsg msg = CertReqMessages.getInstance(received.get(1).getContent()).toCertReqMsgArray()[0];
			assertEquals(new X500Name("CN=New User,O=Example"), msg.getCertReq().getCertTemplate().getSubject());
			assertEquals(new X500Name("CN=Mock CA"), msg.getCertReq().getCertTemplate().getIssuer());
			assertArrayEquals(userKey.getPublic().getEncoded(), msg.getCertReq().getCertTemplate().getPublicKey().getEncoded());
			// The proof of possession is raVerified, not a signature made with the new key.
			assertEquals(ProofOfPossession.TYPE_RA_VERIFIED, msg.getPopo().getType());
			// The first control in the request must be protocolEncrKey.
			assertEquals(org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers.id_regCtrl_protocolEncrKey,
					msg.getCertReq().getControls().toAttributeTypeAndValueArray()[0].getType());
			// The certificate template must carry exactly three extensions.
			assertEquals(3, msg.getCertReq().getCertTemplate().getExtensions().getExtensionOIDs().length);
			assertTrue(msg.getCertReq().getCertReqId().getValue().signum() >= 0);

			// Two certificates come back: the issued one first, then the CA certificate from
			// caPubs.
			assertEquals(2, certs.length);
			assertArrayEquals(issued.get(0).getEncoded(), certs[0].getEncoded());
			assertEquals("Mock CA", certs[1].getSubjectName().getCommonName());
			assertEquals("New User", certs[0].getSubjectName().getCommonName());
		} finally {
			// Runs in finally so the server stops even when an assertion fails.
			server.stop(0);
		}
	}

	/** A CMP message that asks to poll again keeps the client polling; a granted one ends it. */
	@Test
	void waitingStatusAsksToPoll() throws Exception {
		KeyPair caKey = rsa();
		X509CertificateHolder caCert = certificate("CN=Mock CA", SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), "CN=Mock CA", caKey);
		// The same reply is built once with waiting status and once with granted, and only the
		// status differs.
		for (PKIStatus status : new PKIStatus[] {PKIStatus.waiting, PKIStatus.granted}) {
			// No caPubs and no certified key pair, just a status for request id 7.
			PKIBody body = new PKIBody(PKIBody.TYPE_CERT_REP, new CertRepMessage(null,
					new CertResponse[] {new CertResponse(new ASN1Integer(7), new PKIStatusInfo(status))}));
			byte[] der = new ProtectedPKIMessageBuilder(new GeneralName(caCert.getSubject()), new GeneralName(caCert.getSubject()))
					.setBody(body).addCMPCertificate(caCert).build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()))
					.toASN1Structure().getEncoded();
			PkiMessage message = new PkiMessage(der);
			// The test expects isAccepted to be true only for the waiting status.
			assertEquals(status == PKIStatus.waiting, message.isAccepted());
			// The response holds no certificate, so none can be read from it.
			assertNull(message.getCertificates());
		}
	}
}
