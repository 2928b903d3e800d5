/*
 * Drives the card driver against a simulated card created with a PIN and a PUK. It follows the PIN
 * retry counter through wrong entries, a PIN change, blocking and unblocking with the PUK. It also
 * checks that a signature from the card verifies against the card's certificate.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import javax.smartcardio.CommandAPDU;

import org.junit.jupiter.api.Test;

import welroren.smartcard.SimulatedCard;

/** PIN handling of a SigG card through the card driver against the simulated card. */
class SigGCardPinTest {

	/**
	 * PINs are sent as their ASCII bytes.
	 */
	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void verifyWrongPinAndChangePin() throws Exception {
		SimulatedCard sim = new SimulatedCard("12345", "87654321");
		SiemensEmployeeCard card = new SiemensEmployeeCard(sim.getChannel(), false);
		assertEquals("Siemens Mitarbeiterkarte V4.2C", card.getCardName());
		assertEquals(5, card.getSignMinLen());

		card.prepareSign(b("12345"));
		// A correct PIN leaves the counter at its full three tries.
		assertEquals(3, sim.getTries(SimulatedCard.PIN_REF));

		assertThrows(ServiceException.class, () -> card.prepareSign(b("99999")));
		assertEquals(2, sim.getTries(SimulatedCard.PIN_REF));
		// A VERIFY carrying no PIN data is sent straight to the simulated channel, and its status
		// word is checked alongside the counter.
		assertEquals(0x63C2, sim.getChannel().transmit(new CommandAPDU(0, 0x20, 0, SimulatedCard.PIN_REF)).getSW());
		assertFalse(card.isSignaturePinBlocked());

		card.changePin(b("12345"), b("54321"), null);
		// The old PIN no longer verifies after the change, and a correct entry of the new one
		// restores three tries.
		assertThrows(ServiceException.class, () -> card.prepareSign(b("12345")));
		card.prepareSign(b("54321"));
		assertEquals(3, sim.getTries(SimulatedCard.PIN_REF));
	}

	@Test
	void blockedPinIsUnblockedWithPuk() throws Exception {
		SimulatedCard sim = new SimulatedCard("12345", "87654321");
		SiemensEmployeeCard card = new SiemensEmployeeCard(sim.getChannel(), false);
		for (int i = 0; i < 3; i++) {
			assertThrows(ServiceException.class, () -> card.prepareSign(b("00000")));
		}
		assertTrue(card.isSignaturePinBlocked());
		// Once blocked, even the right PIN is refused until the PUK sets a new one.
		assertThrows(ServiceException.class, () -> card.prepareSign(b("12345")));
		card.unblockSignPin(b("87654321"), b("24680"));
		card.prepareSign(b("24680"));
		assertFalse(card.isSignaturePinBlocked());
	}

	@Test
	void certificateIsReadAndHashSigned() throws Exception {
		SimulatedCard sim = new SimulatedCard("12345", "87654321");
		SiemensEmployeeCard card = new SiemensEmployeeCard(sim.getChannel(), false);
		Certificate2 cert = new Certificate2(card.readSignCertificate());
		// 256 modulus bytes mean a 2048-bit RSA key.
		assertEquals(256, cert.getModulus().length);
		byte[] digestInfo = HexUtil.decode("3031300d060960864801650304020105000420" + "00".repeat(32));
		// NONEwithRSA verifies over the given bytes without hashing them, so the card must have
		// signed the supplied structure as it is.
		byte[] sig = card.signHash(null, digestInfo, null, false, b("12345"));
		java.security.Signature verifier = java.security.Signature.getInstance("NONEwithRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(digestInfo);
		assertTrue(verifier.verify(sig));
	}
}
