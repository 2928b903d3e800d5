/*
 * Checks the ASN.1 encoding and parsing of the app messages. Most tests build a message by parsing
 * a hand-made body sequence. roundTrip then encodes it, reads the bytes back, parses the body into
 * a fresh instance and requires the re-encoding to match byte for byte. The header's first element
 * is the message type as an ENUMERATED. Other tests check that unknown tag 10000 fails parsing
 * while unknown tag 9999 is skipped, that non-ASCII names survive, and that a wrongly typed field
 * is named in the error.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Encode/decode of the mobile-app messages: SEQUENCE{ SEQUENCE{type, version}, body }. */
class ProtocolMessageTest {

	/** Encodes, reads the bytes back and parses the body into {@code into}; returns the header. */
	private static ASN1Sequence roundTrip(VersionedMessage message, VersionedMessage into) throws Exception {
		// Element 1 of the outer sequence is the body; element 0, which is returned, is the
		// header.
		ASN1Sequence outer = (ASN1Sequence) AsnReader.read(message.encode().getEncoded());
		into.parseMessage((ASN1Sequence) outer.get(1));
		// Comparing whole encodings checks every field, including those the test never reads back
		// by getter.
		assertArrayEquals(message.encode().getEncoded(), into.encode().getEncoded());
		return (ASN1Sequence) outer.get(0);
	}

	private static ASN1Sequence body(ASN1Object... items) {
		ASN1Sequence seq = new ASN1Sequence(true);
		for (ASN1Object item : items) {
			seq.add(item);
		}
		return seq;
	}

	@Test
	void rootMessageRequiredAndOptional() throws Exception {
		// Type 70 and version 1 go into the header; the assertion below reads the 70 back.
		SessionOsVersionMessage sent = new SessionOsVersionMessage(70, 1);
		sent.parseMessage(body(new ASN1Integer(BigInteger.valueOf(42)),
				new ASN1TaggedObject(new Asn1Ia5Text("17.1"), 108, true)));
		SessionOsVersionMessage received = new SessionOsVersionMessage(70, 1);
		ASN1Sequence header = roundTrip(sent, received);
		assertEquals(70, ((ASN1Enumerated) header.get(0)).getValue().intValue());
		assertEquals(42, received.getSessionId());
		assertEquals("17.1", received.getOsVersion());
	}

	@Test
	void clientInfoMessageRequiredAndOptional() throws Exception {
		AuthSessionId sent = new AuthSessionId(5002, 1);
		// Version 65536 is 0x010000, so its integer encoding needs three content bytes.
		sent.parseMessage(body(new ASN1Integer(BigInteger.valueOf(65536)), new ASN1Integer(BigInteger.valueOf(7)),
				new ASN1TaggedObject(new Asn1Ia5Text("de"), 117, true)));
		AuthSessionId received = new AuthSessionId(5002, 1);
		roundTrip(sent, received);
		assertEquals(65536, received.getVersionNumber());
		assertEquals("de", received.getLanguage());
	}

	@Test
	void responseRequiredAndOptional() throws Exception {
		ServerInfoMessage sent = new ServerInfoMessage("secret", 2, "https://localhost/app");
		sent.setServerMessage("maintenance at noon");
		// The fields start empty, so the byte comparison in roundTrip shows that every field sent
		// was parsed.
		ServerInfoMessage received = new ServerInfoMessage(null, 0, null);
		ASN1Sequence header = roundTrip(sent, received);
		// ServerInfoMessage carries type 16 in its header, although no type was passed to its
		// constructor.
		assertEquals(16, ((ASN1Enumerated) header.get(0)).getValue().intValue());
	}

	@Test
	void unknownCriticalTagFailsOthersAreSkipped() throws Exception {
		ASN1Integer sessionId = new ASN1Integer(BigInteger.ONE);
		new SessionOsVersionMessage(70, 1).parseMessage(body(sessionId,
				new ASN1TaggedObject(new ASN1Integer(BigInteger.TEN), 9999, true)));
		ParseException e = assertThrows(ParseException.class, () -> new SessionOsVersionMessage(70, 1)
				.parseMessage(body(sessionId, new ASN1TaggedObject(new ASN1Integer(BigInteger.TEN), 10000, true))));
		assertTrue(e.getMessage().contains("10000"));
		// A second untagged integer after the session id is rejected.
		assertThrows(ParseException.class, () -> new SessionOsVersionMessage(70, 1).parseMessage(body(sessionId, sessionId)));
	}

	@Test
	void otpStatusAndPassResponsesRoundTrip() throws Exception {
		OtpRequest otp = new OtpRequest(0, "alice", "alice@example.org");
		otp.setSentBySms(true);
		roundTrip(otp, new OtpRequest(1, null, null));
		UserStatusMessage status = new UserStatusMessage("alice", 3, 1, "server", "1.0");
		// Sets the optional ticket expiry so that it is part of the compared encoding.
		status.setTicketExpiry(new Date(1700000000000L));
		roundTrip(status, new UserStatusMessage(null, 0, 0, null, null));
		PassMessage pass = new PassMessage(0, new AuthenticationSession(1, 77, "alice", 1, false, 1));
		byte[] png = {1, 2, 3};
		pass.setPassIconPngData(png);
		pass.setOtherIcon1PngData(png);
		pass.setOtherIcon2PngData(png);
		pass.setOtherIcon3PngData(png);
		pass.setServiceName("Portal");
		pass.setServiceAddress("https://localhost");
		// A one-element entry stands beside a full key/value pair, and the round trip must still
		// reproduce the same bytes.
		pass.setTransactionMetaInfo(java.util.List.of(new String[] {"amount", "5 EUR"}, new String[] {"odd"}));
		roundTrip(pass, new PassMessage(0, new AuthenticationSession(0, 0, null, 0, false, 0)));
	}

	@Test
	void authorizationWithoutRedirectUrlRoundTrips() throws Exception {
		AuthorizationRecord sent = new AuthorizationRecord(0);
		sent.setAuthorizationCode("code-1");
		// The optional redirect URL is left unset.
		roundTrip(sent, new AuthorizationRecord(0));
	}

	@Test
	void personalUserDataKeepsPhoneNumberAndNonAsciiNames() throws Exception {
		PersonalUserData sent = new PersonalUserData(1, "Jörg", "Müller", "joerg@example.org", "+49891234567");
		// The data is read back from its own encoding through the sequence constructor, not
		// through parseMessage.
		PersonalUserData received = new PersonalUserData((ASN1Sequence) AsnReader.read(sent.toAsn().getEncoded()));
		assertEquals("+49891234567", received.getPhone());
		assertEquals("Jörg", received.getFirstName());
		assertEquals("Müller", received.getFamilyName());
	}

	@Test
	void serviceMessageKeepsUtf8Names() throws Exception {
		SecSignServiceMessage sent = new SecSignServiceMessage(1, 1);
		// The names go as UTF8String, which carries the non-ASCII letters, and the address goes as
		// IA5 text.
		sent.parseMessage(body(new ASN1Integer(BigInteger.valueOf(65536)), new Asn1Utf8String("Łukasz"),
				new Asn1Utf8String("Zürich Portal"), new Asn1Ia5Text("https://localhost")));
		SecSignServiceMessage received = new SecSignServiceMessage(1, 1);
		roundTrip(sent, received);
		assertEquals("Łukasz", received.getSecSignId());
		assertEquals("Zürich Portal", received.getServiceName());
		assertEquals("https://localhost", received.getServiceAddress());
	}

	@Test
	void deviceChangeWithWrongTypedNameFails() {
		// The body puts octet strings where the parser expects other types, and the resulting
		// error must name deviceName.
		ASN1Sequence sent = body(new ASN1Integer(BigInteger.valueOf(65536)), new ASN1OctetString(new byte[] {1, 2}),
				new ASN1OctetString(new byte[] {3, 4}), new ASN1Integer(BigInteger.valueOf(5)), new ASN1Integer(BigInteger.ONE));
		ParseException e = assertThrows(ParseException.class, () -> new DeviceChangeMessage(1, 1).parseMessage(sent));
		assertTrue(e.getMessage().contains("deviceName"));
	}
}
