/*
 * Checks that SamlResponse accepts a SAML response only when its XML signature verifies against a
 * given signer certificate, and then reads the subject and attributes from it. certificate builds
 * a self-signed RSA certificate through the project's ASN.1 classes, and signedResponse uses it
 * with the JDK's XML digital signature API to sign the assertion. The tests pass the result
 * base64-encoded into SamlResponse, either with the signer list directly or with signing
 * certificates taken from IdP metadata. The second test instead signs the whole response around an
 * assertion encrypted to a second key pair, and SamlResponse is given that pair's private key.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SamlResponseTest {

	/**
	 * Builds a sequence from the items in the given order; every certificate structure below is
	 * nested out of these.
	 */
	static ASN1Sequence seq(ASN1Object... items) {
		ASN1Sequence q = new ASN1Sequence(true);
		for (ASN1Object i : items) q.add(i);
		return q;
	}

	/** A self-signed certificate for the key pair, built on the project's ASN.1 layer. */
	static X509Certificate certificate(KeyPair kp) throws Exception {
		// The signature AlgorithmIdentifier is SHA-256 with RSA plus a NULL parameter; the same
		// element is used inside the TBS part and again after it, as X.509 requires the two to
		// match.
		ASN1Sequence alg = seq(ObjectIdentifier.of(ObjectIdentifier.SHA256_WITH_RSA), ASN1Null.INSTANCE);
		ASN1Sequence rdn = new ASN1Sequence(false);
		rdn.add(seq(ObjectIdentifier.of(ObjectIdentifier.COMMON_NAME), new Asn1Utf8String("idp")));
		ASN1Sequence name = seq(rdn);
		// TBSCertificate fields in X.509 order: a [0]-tagged version 2 (which means v3), serial 1,
		// algorithm, issuer, and validity from now to 86,400,000 ms (24 hours) later. The subject
		// equals the issuer, which makes the certificate self-signed, and the public key is read
		// back from its SubjectPublicKeyInfo encoding.
		ASN1Sequence tbs = seq(new ASN1TaggedObject(new ASN1Integer(BigInteger.TWO), 0, false), new ASN1Integer(BigInteger.ONE), alg, name,
				seq(new Asn1Time(new Date(), true), new Asn1Time(new Date(System.currentTimeMillis() + 86400000L), true)), name,
				AsnReader.read(kp.getPublic().getEncoded()));
		// Signs the DER of the TBS part with the pair's own private key, so the key that signs is
		// the key the certificate carries.
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(kp.getPrivate());
		s.update(tbs.getEncoded());
		// The certificate is a SEQUENCE of the TBS part, the algorithm and a BIT STRING with 0
		// unused bits holding the signature. Parsing it with the JDK's CertificateFactory checks
		// that the project's encoder produces DER the platform accepts.
		byte[] der = seq(tbs, alg, new ASN1BitString((byte) 0, s.sign())).getEncoded();
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	static String signedResponse(KeyPair kp, X509Certificate cert) throws Exception {
		// One timestamp is used for every instant, so the issue and authentication times agree and
		// lie in the present when the response is checked.
		String now = Instant.now().toString();
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " ID=\"r1\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"https://sp\">"
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ "<saml:Assertion ID=\"a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>idp</saml:Issuer>"
				+ "<saml:Subject><saml:NameID>alice</saml:NameID></saml:Subject>"
				+ "<saml:Conditions><saml:AudienceRestriction><saml:Audience>https://sp</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
				+ "<saml:AuthnStatement AuthnInstant=\"" + now + "\"/>"
				+ "<saml:AttributeStatement><saml:Attribute Name=\"mail\"><saml:AttributeValue>alice@example.org</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>"
				+ "</saml:Assertion></samlp:Response>";
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookup below; without it
		// the elements have no local name and the lookup finds no Assertion.
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element assertion = (Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Assertion").item(0);
		// Registers ID as an XML ID attribute so that the reference #a1 resolves to this element;
		// the parser doesn't know the SAML schema and would not resolve it otherwise.
		assertion.setIdAttributeNS(null, "ID", true);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The reference digests the assertion with SHA-256 after two transforms: the enveloped
		// transform leaves out the Signature element placed inside the assertion it signs, and
		// exclusive canonicalization follows.
		Reference ref = fac.newReference("#a1", fac.newDigestMethod(DigestMethod.SHA256, null),
				List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// KeyInfo carries the certificate. The DOMSignContext appends the Signature to the
		// assertion, so only the assertion is signed and the surrounding response is not.
		fac.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))))).sign(new DOMSignContext(kp.getPrivate(), assertion));
		StringWriter w = new StringWriter();
		// An identity transform serializes the signed DOM back to text.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}

	@Test
	void signedResponseAcceptedAndTamperedRefused() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X509Certificate cert = certificate(kp);
		// The accepted signer list holds the same certificate, converted to the project's
		// Certificate2.
		List<Certificate2> signers = List.of(new Certificate2(cert.getEncoded()));
		String xml = signedResponse(kp, cert);
		Base64.Encoder b64 = Base64.getEncoder();

		// SamlResponse takes the base64 of the XML, the expected audience and destination value,
		// and the allowed signers. The checks run in the constructor, so construction either
		// succeeds or throws.
		SamlResponse saml = new SamlResponse(b64.encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "https://sp", signers);
		assertEquals("alice", saml.getAuthenticatedUsername(null));
		assertEquals("alice@example.org", saml.getClaim("mail"));

		// Changing the NameID text after signing makes the assertion's digest stop matching; the
		// test expects error code 7 for this.
		String tampered = xml.replace(">alice<", ">mallory<");
		IdentityBrokerException e = assertThrows(IdentityBrokerException.class,
				() -> new SamlResponse(b64.encodeToString(tampered.getBytes(StandardCharsets.UTF_8)), "https://sp", signers));
		assertEquals(7, e.getErrorCode());
		// The same certificate reaches SamlResponse a second way, as the base64 X509Certificate of
		// a KeyDescriptor with use signing. There is no encryption descriptor, so the encryption
		// certificate list is expected to be empty.
		SamlMetadata metadata = new SamlMetadata("<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"idp\"><IDPSSODescriptor>"
				+ "<KeyDescriptor use=\"signing\"><KeyInfo><X509Data><X509Certificate>" + b64.encodeToString(cert.getEncoded())
				+ "</X509Certificate></X509Data></KeyInfo></KeyDescriptor><SingleSignOnService Location=\"https://idp/sso\"/>"
				+ "</IDPSSODescriptor></EntityDescriptor>", null);
		assertTrue(metadata.isValid() && metadata.getEncryptionCerts().isEmpty());
		assertEquals("https://idp/sso", metadata.getSsoServer());
		// There is no assertion here: the test passes if construction does not throw, which means
		// the metadata's signing certificates verify the untampered response.
		new SamlResponse(b64.encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "https://sp", metadata.getSigningCerts());
		// An empty signer list is expected to fail with error code 8, a different code from the
		// tampering case.
		assertEquals(8, assertThrows(IdentityBrokerException.class, () -> new SamlResponse(
				b64.encodeToString(xml.getBytes(StandardCharsets.UTF_8)), "https://sp", List.of())).getErrorCode());
	}

	/** A signed response whose only assertion is encrypted to this SP gives the user name and claims of the decrypted assertion. */
	@Test
	void encryptedAssertionOfASignedResponseIsRead() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair idp = g.generateKeyPair();
		// A second key pair stands for the service provider. The assertion is encrypted to its
		// certificate, so its private key is needed to read the assertion.
		KeyPair sp = g.generateKeyPair();
		X509Certificate idpCert = certificate(idp);
		String now = Instant.now().toString();
		String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"a1\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
				+ "<saml:Issuer>idp</saml:Issuer><saml:Subject><saml:NameID>alice</saml:NameID></saml:Subject>"
				+ "<saml:AuthnStatement AuthnInstant=\"" + now + "\"/>"
				+ "<saml:AttributeStatement><saml:Attribute Name=\"mail\"><saml:AttributeValue>alice@example.org</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>"
				+ "</saml:Assertion>";
		// Encrypts the assertion text to the SP certificate. The result is placed in an
		// EncryptedAssertion element, so no plain assertion appears in the response.
		String encrypted = new XmlEncryptedData(assertion, new Certificate2(certificate(sp).getEncoded()), "ds", "xenc", true, new SecureRandom()).toXmlString();
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " ID=\"r1\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"https://sp\">"
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ "<saml:EncryptedAssertion>" + encrypted + "</saml:EncryptedAssertion></samlp:Response>";
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// Here the response root is the signed element, so its ID is registered and the reference
		// below is #r1.
		doc.getDocumentElement().setIdAttributeNS(null, "ID", true);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		Reference ref = fac.newReference("#r1", fac.newDigestMethod(DigestMethod.SHA256, null),
				List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
						fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The Signature is appended to the response root and covers the encrypted assertion in its
		// encrypted form.
		fac.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(idpCert))))).sign(new DOMSignContext(idp.getPrivate(), doc.getDocumentElement()));
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));

		// This constructor also takes the SP private key as a supplier (sp::getPrivate). The test
		// expects the name and claims of the decrypted assertion.
		SamlResponse saml = new SamlResponse(Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8)), true, "https://sp",
				List.of(new Certificate2(idpCert.getEncoded())), true, sp::getPrivate);
		assertEquals("alice", saml.getAuthenticatedUsername(null));
		assertEquals("alice@example.org", saml.getClaim("mail"));
	}
}
