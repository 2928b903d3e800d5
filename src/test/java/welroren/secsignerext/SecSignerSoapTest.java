/*
 * Drives the local signer's sign and verify operations as raw HTTP SOAP requests through
 * SoapRequestHandler, without a network socket. soap wraps the records into an envelope, hands the
 * request bytes and a signer to handleRequest, and picks the status line and result element out of
 * the written bytes. The first test signs a record and then verifies it twice. The second test
 * checks the debug recording on a WSDL GET.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.cryptolib.SoftKey;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SignatureRecord;

/** The local signer's sign and verify as SOAP requests through SoapRequestHandler. */
class SecSignerSoapTest {

	/** Posts the operation with the records to the handler; returns the HTTP status line and the Body's result element. */
	static XmlElement soap(SecSigner signer, String op, SignatureRecord[] records, StringBuilder status) throws Exception {
		// The Body nests op, then op + "Req", then the records converted by SoapBeanConverter
		// under the element name SignatureRecord; for op sign this is sign/signReq.
		byte[] body = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + op + "><" + op + "Req>"
				+ SoapBeanConverter.toXmlElement(SignatureRecord[].class, records, "SignatureRecord").toXmlString() + "</" + op + "Req></" + op
				+ "></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Content-Length is the UTF-8 byte count of the body, not its character count, so
		// non-ASCII text in the records still gives the right length.
		request.write(("POST /secsigner HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
				+ "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		request.write(body);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// No debug file is given here; the signer is the last argument and does the actual signing
		// and verifying.
		new SoapRequestHandler(false).handleRequest(new ByteArrayInputStream(request.toByteArray()), out, "http://localhost/secsigner", null, null, signer);
		String response = out.toString(StandardCharsets.UTF_8);
		// The builder is reused across calls. It is cleared first and then holds only the text
		// before the first CRLF, for example HTTP/1.1 200 OK.
		status.setLength(0);
		status.append(response, 0, response.indexOf("\r\n"));
		// The body starts after the first blank line; + 4 skips the CRLF CRLF separator.
		XmlElement envelope = XmlParser.parseUtf8(response.substring(response.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.UTF_8));
		// The reply nests op + "Result" and then op + "Res" under Body.
		return envelope.getChild("Body").getChild(op + "Result").getChild(op + "Res");
	}

	@Test
	void signOverSoapThenVerify() throws Exception {
		// Creates the server context from empty properties before the handler runs.
		ServerContext.create(new ServerSettings(new Properties()));
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Local Signer");
		// The certificate is valid from one minute ago, so signing does not happen right at the
		// start of its validity, and stays valid for a day (86,400,000 ms).
		byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000),
				new Date(System.currentTimeMillis() + 86_400_000), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
		SecSigner signer = new SecSigner(new SoftKey(pair.getPrivate(), new Certificate2[] { new Certificate2(cert) }));

		SignatureRecord record = new SignatureRecord();
		record.setDescription("contract");
		record.setData("I agree".getBytes(StandardCharsets.UTF_8));
		StringBuilder status = new StringBuilder();
		XmlElement signRes = soap(signer, "sign", new SignatureRecord[] { record }, status);
		assertEquals("HTTP/1.1 200 OK", status.toString());
		// The signed records come back through the same converter, with the signature and the
		// signer name from the certificate's CN filled in.
		SignatureRecord[] signed = SoapBeanConverter.fromXmlElement(SignatureRecord[].class, signRes.getChild("SignatureRecord"));
		assertNotNull(signed[0].getSignature());
		assertTrue(signed[0].getSignerName().contains("Local Signer"), signed[0].getSignerName());

		// the signature matches the data; the self-signed certificate is not in the Java trust store
		XmlElement verifyRes = soap(signer, "verify", signed, status);
		assertEquals("HTTP/1.1 200 OK", status.toString());
		assertEquals("" + SecSigner.STATUS_CERT_UNTRUSTED, verifyRes.getChild("Status").getTextContent());

		// Changing the data after signing keeps the signature but breaks the match. Verify is then
		// expected to report an invalid signature rather than an untrusted certificate.
		signed[0].setData("I disagree".getBytes(StandardCharsets.UTF_8));
		assertEquals("" + SecSigner.STATUS_SIGNATURE_INVALID, soap(signer, "verify", signed, status).getChild("Status").getTextContent());
	}

	/** With request debugging, a request is recorded in a debug file that does not exist yet, and still answered. */
	@Test
	void requestIsRecordedInANewDebugFile(@TempDir File dir) throws Exception {
		File debugFile = new File(dir, "request.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A WSDL GET needs no signer, so null is passed.
		new SoapRequestHandler(true).handleRequest(new ByteArrayInputStream("GET /secsigner?wsdl HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII)),
				out, "http://localhost/secsigner", debugFile, null, null);
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("http://localhost/secsigner"));
		// The recorded request line lacks the protocol version, while the header lines and the
		// blank line are kept. The file is read as ISO-8859-1 so that each byte maps to one char.
		assertEquals("GET /secsigner?wsdl\r\nHost: localhost\r\n\r\n", Files.readString(debugFile.toPath(), StandardCharsets.ISO_8859_1));
	}
}
