package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.jetbrains.annotations.NotNull;

/**
 * PACE (BSI TR-03110) with a D-Trust card: ECDH generic mapping on brainpoolP256r1 with AES-128,
 * after which the card's APDUs travel in AES secure messaging under the agreed session keys.
 */
public class PaceSession {

	/** id-PACE-ECDH-GM-AES-CBC-CMAC-128 (0.4.0.127.0.7.2.2.4.2.2), DER content bytes. */
	private static final byte[] PACE_OID = {0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02};

	/** Standardized domain parameter ID of brainpoolP256r1. */
	private static final int BRAINPOOL_P256R1 = 13;

	private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");

	private static final SecureRandom RANDOM = new SecureRandom();

	@NotNull
	private final ApduCard card;

	private byte[] encKey;

	private byte[] macKey;

	/** Send sequence counter, one block. */
	private final byte[] ssc = new byte[16];

	public PaceSession(@NotNull ApduCard card) {
		this.card = card;
	}

	/**
	 * Runs PACE with the step's password. On success the card's APDUs are protected by the new
	 * session keys; on failure they go plain.
	 * @throws ServiceException if the password is wrong or the card refuses a step.
	 */
	public void execute(@NotNull PaceStart step) throws ServiceException {
		card.secureChannel = null;
		byte[] password = step.getPassword();
		if (null == password) {
			throw new ServiceException(603, "The card reader has no PIN pad to enter the " + step.getName() + " for PACE.");
		}
		try {
			byte[] setAt = cat(new byte[] {0x00, 0x22, (byte) 0xC1, (byte) 0xA4, 0x12}, tlv(0x80, PACE_OID),
					new byte[] {(byte) 0x83, 0x01, (byte) step.getPasswordRef(), (byte) 0x84, 0x01, BRAINPOOL_P256R1});
			check(card.transmit(setAt), "MSE:Set AT");
			// the card's nonce, encrypted with the key derived from the password
			byte[] encNonce = generalAuthenticate(true, 0x80, null);
			byte[] passwordKey = deriveKey(password, 3);
			BigInteger nonce = new BigInteger(1, aes(Cipher.DECRYPT_MODE, "CBC", passwordKey, new byte[16], encNonce));
			// generic mapping: G' = s * G + H with H the shared point of the mapping keys
			BigInteger mapKey = privateKey();
			ECPoint cardMapKey = decode(generalAuthenticate(true, 0x81, CURVE.getG().multiply(mapKey).getEncoded(false)));
			ECPoint mappedG = CURVE.getG().multiply(nonce).add(cardMapKey.multiply(mapKey)).normalize();
			BigInteger ephKey = privateKey();
			byte[] ownPublic = mappedG.multiply(ephKey).normalize().getEncoded(false);
			byte[] cardPublicBytes = generalAuthenticate(true, 0x83, ownPublic);
			ECPoint cardPublic = decode(cardPublicBytes);
			byte[] shared = toBytes(cardPublic.multiply(ephKey).normalize().getAffineXCoord().toBigInteger(), 32);
			byte[] enc = deriveKey(shared, 1);
			byte[] mac = deriveKey(shared, 2);
			byte[] cardToken = generalAuthenticate(false, 0x85, Arrays.copyOf(cmac(mac, authToken(cardPublicBytes)), 8));
			if (!MessageDigest.isEqual(cardToken, Arrays.copyOf(cmac(mac, authToken(ownPublic)), 8))) {
				throw new ServiceException("The card's PACE authentication token is wrong.");
			}
			encKey = enc;
			macKey = mac;
			Arrays.fill(ssc, (byte) 0);
			card.secureChannel = this;
			Logger.debug("PACE with " + step.getName() + " established");
		} catch (GeneralSecurityException | RuntimeException ex) {
			throw new ServiceException("PACE with " + step.getName() + " failed: " + ex.getMessage(), ex);
		}
	}

	/** Protects the command APDU: data encrypted into DO87, Le into DO97, the MAC into DO8E. */
	byte[] wrap(byte[] apdu) throws ServiceException {
		try {
			CommandAPDU cmd = new CommandAPDU(apdu);
			increment();
			byte[] header = {(byte) (cmd.getCLA() | 0x0C), (byte) cmd.getINS(), (byte) cmd.getP1(), (byte) cmd.getP2()};
			byte[] data = cmd.getData();
			byte[] do87 = data.length == 0 ? new byte[0]
					: tlv(0x87, cat(new byte[] {0x01}, aes(Cipher.ENCRYPT_MODE, "CBC", encKey, iv(), pad(data))));
			int ne = cmd.getNe();
			byte[] do97 = ne == 0 ? new byte[0] : ne <= 256 ? new byte[] {(byte) 0x97, 0x01, (byte) ne}
					: new byte[] {(byte) 0x97, 0x02, (byte) (ne >> 8), (byte) ne};
			byte[] mac = Arrays.copyOf(cmac(macKey, pad(cat(ssc, pad(header), do87, do97))), 8);
			byte[] body = cat(do87, do97, tlv(0x8E, mac));
			return new CommandAPDU(header[0], header[1], header[2], header[3], body, body.length > 255 || ne > 256 ? 65536 : 256).getBytes();
		} catch (GeneralSecurityException ex) {
			throw new ServiceException("Secure messaging failed: " + ex.getMessage(), ex);
		}
	}

	/** Checks the response's MAC and returns its decrypted data with the protected status word. */
	byte[] unwrap(byte[] resp) throws ServiceException {
		increment();
		byte[] body = Arrays.copyOf(resp, resp.length - 2);
		byte[] do87 = find(body, 0x87), do99 = find(body, 0x99), do8e = find(body, 0x8E);
		if (null == do8e || null == do99) {
			// the card answers an error unprotected and leaves secure messaging
			card.secureChannel = null;
			return Arrays.copyOfRange(resp, resp.length - 2, resp.length);
		}
		try {
			byte[] macInput = cat(ssc, null == do87 ? new byte[0] : tlv(0x87, do87), tlv(0x99, do99));
			if (!MessageDigest.isEqual(do8e, Arrays.copyOf(cmac(macKey, pad(macInput)), 8))) {
				card.secureChannel = null;
				throw new ServiceException("The card's secure messaging MAC is wrong.");
			}
			byte[] data = null == do87 ? new byte[0]
					: unpad(aes(Cipher.DECRYPT_MODE, "CBC", encKey, iv(), Arrays.copyOfRange(do87, 1, do87.length)));
			return cat(data, do99);
		} catch (GeneralSecurityException ex) {
			throw new ServiceException("Secure messaging failed: " + ex.getMessage(), ex);
		}
	}

	/** GENERAL AUTHENTICATE with the dynamic authentication data object; returns the card's answer object. */
	private byte[] generalAuthenticate(boolean chained, int tag, byte[] value) throws ServiceException {
		byte[] data = tlv(0x7C, null == value ? new byte[0] : tlv(tag, value));
		byte[] resp = card.transmit(new CommandAPDU(chained ? 0x10 : 0x00, 0x86, 0x00, 0x00, data, 256).getBytes());
		check(resp, "GENERAL AUTHENTICATE");
		byte[] dynamic = find(Arrays.copyOf(resp, resp.length - 2), 0x7C);
		// each answer object has the tag after the command's: 80 to the first, 82, 84 and 86 to 81, 83 and 85
		byte[] answer = null == dynamic ? null : find(dynamic, null == value ? 0x80 : tag + 1);
		if (null == answer) {
			throw new ServiceException("The card's PACE answer lacks its data.");
		}
		return answer;
	}

	private static void check(byte[] resp, String step) throws ServiceException {
		if (resp[resp.length - 2] != (byte) 0x90 || resp[resp.length - 1] != 0) {
			throw new ServiceException(603, String.format("PACE %s refused by the card (SW %02X%02X)", step, resp[resp.length - 2], resp[resp.length - 1]));
		}
	}

	/** The public key data object the authentication tokens are computed over. */
	private static byte[] authToken(byte[] publicKey) {
		return tlv(0x7F49, cat(tlv(0x06, PACE_OID), tlv(0x86, publicKey)));
	}

	/** KDF of TR-03110: the first 16 bytes of SHA-1(secret || counter). */
	private static byte[] deriveKey(byte[] secret, int counter) throws GeneralSecurityException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(secret);
		sha1.update(new byte[] {0, 0, 0, (byte) counter});
		return Arrays.copyOf(sha1.digest(), 16);
	}

	private static BigInteger privateKey() {
		BigInteger key;
		do {
			key = new BigInteger(CURVE.getN().bitLength(), RANDOM);
		} while (key.signum() == 0 || key.compareTo(CURVE.getN()) >= 0);
		return key;
	}

	private static ECPoint decode(byte[] point) {
		ECPoint p = CURVE.getCurve().decodePoint(point).normalize();
		if (!p.isValid()) {
			throw new IllegalArgumentException("the card's public point is not on the curve");
		}
		return p;
	}

	private static byte[] toBytes(BigInteger value, int length) {
		byte[] raw = value.toByteArray();
		byte[] out = new byte[length];
		int n = Math.min(raw.length, length);
		System.arraycopy(raw, raw.length - n, out, length - n, n);
		return out;
	}

	private static byte[] aes(int mode, String chaining, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
		Cipher aes = Cipher.getInstance("AES/" + chaining + "/NoPadding");
		if (null == iv) {
			aes.init(mode, new SecretKeySpec(key, "AES"));
		} else {
			aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		}
		return aes.doFinal(data);
	}

	private static byte[] cmac(byte[] key, byte[] data) {
		CMac mac = new CMac(AESEngine.newInstance());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	/** The IV of secure messaging: the send sequence counter encrypted with the session key. */
	private byte[] iv() throws GeneralSecurityException {
		return aes(Cipher.ENCRYPT_MODE, "ECB", encKey, null, ssc);
	}

	private void increment() {
		for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--) {
			// carry into the next byte
		}
	}

	/** ISO 9797-1 padding method 2 to whole AES blocks. */
	private static byte[] pad(byte[] data) {
		byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
		out[data.length] = (byte) 0x80;
		return out;
	}

	private static byte[] unpad(byte[] data) {
		int end = data.length - 1;
		while (end > 0 && data[end] == 0) {
			end--;
		}
		return Arrays.copyOf(data, end);
	}

	/** The value of the first BER-TLV object with the tag at the top level of the data, null if none. */
	private static byte[] find(byte[] data, int tag) {
		int i = 0;
		while (i < data.length) {
			int t = data[i++] & 0xff;
			if ((t & 0x1F) == 0x1F && i < data.length) {
				t = (t << 8) | (data[i++] & 0xff);
			}
			if (i >= data.length) {
				return null;
			}
			int len = data[i++] & 0xff;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int j = 0; j < n && i < data.length; j++) {
					len = (len << 8) | (data[i++] & 0xff);
				}
			}
			if (i + len > data.length) {
				return null;
			}
			if (t == tag) {
				return Arrays.copyOfRange(data, i, i + len);
			}
			i += len;
		}
		return null;
	}

	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag);
		if (value.length >= 0x100) {
			out.write(0x82);
			out.write(value.length >> 8);
		} else if (value.length >= 0x80) {
			out.write(0x81);
		}
		out.write(value.length);
		out.writeBytes(value);
		return out.toByteArray();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
