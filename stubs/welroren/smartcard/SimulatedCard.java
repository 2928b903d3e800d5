package welroren.smartcard;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Stand-in for a PKCS#15 signature smartcard in a PC/SC reader. An in-memory card model answers
 * ISO 7816 APDUs: SELECT (file ID or AID), READ/UPDATE BINARY, VERIFY with a retry counter, CHANGE
 * REFERENCE DATA, RESET RETRY COUNTER with the PUK, MANAGE SECURITY ENVIRONMENT and PSO COMPUTE
 * DIGITAL SIGNATURE and PSO DECIPHER (raw) with an RSA key generated on creation. Its files: ODF 5031, TokenInfo 5032,
 * PrKDF 4401, AODF 4402, CDF 4403 and the certificate 4301 in DF 5015. The signature PIN has
 * reference 0x71 (sent as 0xF1), its PUK 0x72 (0xF2). Its TokenInfo has the label "Simulated card"
 * and the card number of a D-Trust card 4.1. The reader it sits in has a PIN pad (PC/SC part 10
 * VERIFY_PIN_DIRECT and MODIFY_PIN_DIRECT): the entries "typed" on it are given beforehand with
 * {@link #typeOnPinPad}; with none left the entry times out (6400).
 */
public class SimulatedCard extends Card {

	public static final int PIN_REF = 0xF1, PUK_REF = 0xF2, MAX_TRIES = 3;

	private static final byte[][] AIDS = {
		{(byte) 0xD2, 0x76, 0x00, 0x00, 0x66, 0x01},
		{(byte) 0xE8, 0x28, (byte) 0xBD, 0x08, 0x0F, (byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E}};

	private final Map<Integer, byte[]> files = new HashMap<>();
	private final Map<Integer, byte[]> secrets = new HashMap<>();
	private final Map<Integer, Integer> tries = new HashMap<>();
	private final Map<Integer, Boolean> verified = new HashMap<>();
	private final KeyPair key;
	private int current = 0x3F00;
	private final Deque<String> pinPadEntries = new ArrayDeque<>();

	/** Control codes of the PIN pad: GET_FEATURE_REQUEST (PC/SC lite and Windows), VERIFY_PIN_DIRECT, MODIFY_PIN_DIRECT. */
	private static final int GET_FEATURES = 0x42000000 + 3400, GET_FEATURES_WINDOWS = 0x310000 | (3400 << 2), VERIFY_PIN = 0x42330006,
			MODIFY_PIN = 0x42330007;

	private final CardChannel channel = new CardChannel() {
		@Override public Card getCard() { return SimulatedCard.this; }
		@Override public int getChannelNumber() { return 0; }
		@Override public ResponseAPDU transmit(CommandAPDU command) { return new ResponseAPDU(process(command)); }
		@Override public int transmit(ByteBuffer command, ByteBuffer response) {
			byte[] cmd = new byte[command.remaining()];
			command.get(cmd);
			byte[] resp = process(new CommandAPDU(cmd));
			response.put(resp);
			return resp.length;
		}
		@Override public void close() { }
	};

	/** A card whose signature PIN and PUK are the given digits. */
	public SimulatedCard(String pin, String puk) throws GeneralSecurityException {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		key = gen.generateKeyPair();
		secrets.put(PIN_REF, pin.getBytes(StandardCharsets.US_ASCII));
		secrets.put(PUK_REF, puk.getBytes(StandardCharsets.US_ASCII));
		tries.put(PIN_REF, MAX_TRIES);
		tries.put(PUK_REF, MAX_TRIES);
		files.put(0x3F00, null);
		files.put(0x5015, null);
		byte[] path = tlv(0x30, tlv(0x04, new byte[] {0x3F, 0x00, 0x50, 0x15}));
		files.put(0x5031, cat(tlv(0xA0, tlv(0x30, tlv(0x04, fid(0x4401)))), tlv(0xA4, tlv(0x30, tlv(0x04, fid(0x4403)))),
				tlv(0xA8, tlv(0x30, tlv(0x04, fid(0x4402))))));
		files.put(0x5032, tlv(0x30, cat(tlv(0x02, new byte[] {0}), tlv(0x04, new byte[] {(byte) 0xD2, 0x76, 0x00, 0x01, 0x11, 0x61, 0x00, 0x00, 0x00, 0x01}), ia5("Simulated"), tlv(0x80, ascii("Simulated card")), tlv(0x03, new byte[] {7, (byte) 0x80}))));
		files.put(0x4401, tlv(0x30, cat(tlv(0x30, cat(ia5("AuthKey"), tlv(0x04, new byte[] {1}))),
				tlv(0x30, cat(tlv(0x04, new byte[] {0x45}), tlv(0x03, new byte[] {6, 0x20, 0x40}), tlv(0x02, new byte[] {(byte) 0x84}))),
				tlv(0xA1, tlv(0x30, path)))));
		files.put(0x4402, cat(pwd("SigPIN", 1, 2, 0x71), pwd("SigPUK", 2, 0, 0x72)));
		files.put(0x4403, tlv(0x30, cat(tlv(0x30, ia5("AuthCert")), tlv(0x30, tlv(0x04, new byte[] {0x45})),
				tlv(0xA1, tlv(0x30, tlv(0x30, cat(tlv(0x04, new byte[] {0x3F, 0x00, 0x50, 0x15, 0x43, 0x01}))))))));
		files.put(0x4301, certificate());
		files.put(0xFE15, new byte[1]);
	}

	/** The entries typed on the PIN pad when the reader next asks for PINs, one per PIN, in turn. */
	public synchronized void typeOnPinPad(String... entries) {
		pinPadEntries.addAll(Arrays.asList(entries));
	}

	/** The basic channel the card driver talks to. */
	public CardChannel getChannel() {
		return channel;
	}

	/** The password object of the AODF: id, PUK id (0 for none), local reference, min 5, stored 8. */
	private static byte[] pwd(String label, int id, int pukId, int ref) {
		byte[] common = pukId == 0 ? ia5(label) : cat(ia5(label), tlv(0x04, new byte[] {(byte) pukId}));
		byte[] attrs = cat(tlv(0x03, new byte[] {6, 0x40}), tlv(0x02, new byte[] {1}), tlv(0x02, new byte[] {5}),
				tlv(0x02, new byte[] {8}), tlv(0x02, new byte[] {8}), tlv(0x80, new byte[] {(byte) ref}));
		return tlv(0x30, cat(tlv(0x30, common), tlv(0x30, tlv(0x04, new byte[] {(byte) id})), tlv(0xA1, tlv(0x30, attrs))));
	}

	/** A self-signed X.509 certificate of the card's key. */
	private byte[] certificate() throws GeneralSecurityException {
		byte[] alg = tlv(0x30, cat(tlv(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 11}), new byte[] {5, 0}));
		byte[] name = tlv(0x30, tlv(0x31, tlv(0x30, cat(tlv(0x06, new byte[] {0x55, 4, 3}), tlv(0x0C, ascii("Simulated Card"))))));
		byte[] tbs = tlv(0x30, cat(tlv(0xA0, tlv(0x02, new byte[] {2})), tlv(0x02, BigInteger.valueOf(System.currentTimeMillis()).toByteArray()), alg, name,
				tlv(0x30, cat(tlv(0x17, ascii("250101000000Z")), tlv(0x17, ascii("351231235959Z")))), name, key.getPublic().getEncoded()));
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key.getPrivate());
		signer.update(tbs);
		return tlv(0x30, cat(tbs, alg, tlv(0x03, cat(new byte[1], signer.sign()))));
	}

	/** The PIN's retry counter as the card keeps it. */
	public int getTries(int ref) {
		return tries.get(ref);
	}

	private byte[] process(CommandAPDU cmd) {
		int p1 = cmd.getP1(), p2 = cmd.getP2();
		byte[] data = cmd.getData();
		switch (cmd.getINS()) {
			case 0xA4:
				if (p1 == 4) {
					for (byte[] aid : AIDS) {
						if (Arrays.equals(aid, data)) {
							return sw(0x9000);
						}
					}
					return sw(0x6A82);
				}
				int fid = data.length == 2 ? ((data[0] & 0xff) << 8) | (data[1] & 0xff) : 0x3F00;
				if (!files.containsKey(fid)) {
					return sw(0x6A82);
				}
				current = fid;
				byte[] content = files.get(fid);
				if ((p2 & 0x0C) == 0x0C || content == null) {
					return sw(0x9000);
				}
				return cat(tlv(0x62, tlv(0x80, new byte[] {(byte) (content.length >> 8), (byte) content.length})), sw(0x9000));
			case 0xB0: {
				byte[] file = files.get(current);
				int offset = (p1 << 8) | p2;
				if (file == null) {
					return sw(0x6986);
				}
				if (offset >= file.length) {
					return sw(0x6B00);
				}
				int le = cmd.getNe() == 0 ? 256 : cmd.getNe();
				int end = Math.min(file.length, offset + le);
				return cat(Arrays.copyOfRange(file, offset, end), sw(end < offset + le ? 0x6282 : 0x9000));
			}
			case 0xD6: {
				byte[] file = files.get(current);
				int offset = (p1 << 8) | p2;
				if (file == null || offset + data.length > file.length) {
					return sw(0x6B00);
				}
				System.arraycopy(data, 0, file, offset, data.length);
				return sw(0x9000);
			}
			case 0x20:
				if (!secrets.containsKey(p2)) {
					return sw(0x6A88);
				}
				if (data.length == 0) {
					return sw(tries.get(p2) == 0 ? 0x6983 : Boolean.TRUE.equals(verified.get(p2)) ? 0x9000 : 0x63C0 | tries.get(p2));
				}
				return check(p2, data);
			case 0x24: {
				if (!secrets.containsKey(p2)) {
					return sw(0x6A88);
				}
				byte[] newPin = data;
				if (p1 == 0) {
					int oldLen = secrets.get(p2).length;
					byte[] resp = check(p2, Arrays.copyOf(data, Math.min(oldLen, data.length)));
					if (data.length <= oldLen || resp.length != 2 || resp[0] != (byte) 0x90) {
						return data.length <= oldLen && resp[0] == (byte) 0x90 ? sw(0x6700) : resp;
					}
					newPin = Arrays.copyOfRange(data, oldLen, data.length);
				}
				else if (!Boolean.TRUE.equals(verified.get(p2))) {
					return sw(0x6982);
				}
				secrets.put(p2, newPin);
				tries.put(p2, MAX_TRIES);
				return sw(0x9000);
			}
			case 0x2C: {
				if (p2 != PIN_REF) {
					return sw(0x6A88);
				}
				int pukLen = secrets.get(PUK_REF).length;
				if (p1 <= 1) {
					byte[] resp = check(PUK_REF, Arrays.copyOf(data, Math.min(pukLen, data.length)));
					if (resp[0] != (byte) 0x90) {
						return resp;
					}
				}
				else if (!Boolean.TRUE.equals(verified.get(PUK_REF))) {
					return sw(0x6982);
				}
				if (p1 == 0 || p1 == 2) {
					byte[] newPin = Arrays.copyOfRange(data, p1 == 0 ? pukLen : 0, data.length);
					if (newPin.length == 0) {
						return sw(0x6700);
					}
					secrets.put(PIN_REF, newPin);
				}
				tries.put(PIN_REF, MAX_TRIES);
				return sw(0x9000);
			}
			case 0x22:
				return sw(0x9000);
			case 0x2A:
				boolean sign = p1 == 0x9E && p2 == 0x9A;
				if (!sign && (p1 != 0x80 || p2 != 0x86)) {
					return sw(0x6A86);
				}
				if (!Boolean.TRUE.equals(verified.get(PIN_REF))) {
					return sw(0x6982);
				}
				try {
					if (sign) {
						Signature signer = Signature.getInstance("NONEwithRSA");
						signer.initSign(key.getPrivate());
						signer.update(data);
						return cat(signer.sign(), sw(0x9000));
					}
					// raw private key operation on the block after the padding indicator byte
					Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
					rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
					return cat(rsa.doFinal(data, 1, data.length - 1), sw(0x9000));
				} catch (GeneralSecurityException ex) {
					return sw(0x6A80);
				}
			default:
				return sw(0x6D00);
		}
	}

	/** Compares the PIN: a match resets the counter, a miss counts down until the PIN blocks. */
	private byte[] check(int ref, byte[] pin) {
		int left = tries.get(ref);
		if (left == 0) {
			return sw(0x6983);
		}
		int len = pin.length;
		while (len > 0 && (pin[len - 1] == 0 || pin[len - 1] == (byte) 0xFF)) {
			len--;
		}
		if (Arrays.equals(secrets.get(ref), Arrays.copyOf(pin, len))) {
			tries.put(ref, MAX_TRIES);
			verified.put(ref, true);
			return sw(0x9000);
		}
		verified.put(ref, false);
		tries.put(ref, --left);
		return sw(left == 0 ? 0x6983 : 0x63C0 | left);
	}

	private static byte[] sw(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	private static byte[] fid(int fid) {
		return new byte[] {0x3F, 0x00, 0x50, 0x15, (byte) (fid >> 8), (byte) fid};
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] ia5(String s) {
		return tlv(0x16, ascii(s));
	}

	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = value.length;
		if (len >= 0x100) {
			out.write(0x82);
			out.write(len >> 8);
		}
		else if (len >= 0x80) {
			out.write(0x81);
		}
		out.write(len);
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

	@Override public ATR getATR() { return new ATR(new byte[] {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01}); }
	@Override public String getProtocol() { return "T=1"; }
	@Override public CardChannel getBasicChannel() { return channel; }
	@Override public CardChannel openLogicalChannel() { throw new UnsupportedOperationException("no logical channels"); }
	@Override public void beginExclusive() { }
	@Override public void endExclusive() { }
	/**
	 * The PIN pad: lists its two features, and for a PIN_VERIFY or PIN_MODIFY structure puts the
	 * typed PINs into its command (as format 2 block or ASCII digits, into the data area or, without
	 * one, as the data) and sends that to the card.
	 */
	@Override
	public synchronized byte[] transmitControlCommand(int controlCode, byte[] command) {
		if (controlCode == GET_FEATURES || controlCode == GET_FEATURES_WINDOWS) {
			return cat(new byte[] {0x06, 4}, ByteBuffer.allocate(4).putInt(VERIFY_PIN).array(), new byte[] {0x07, 4},
					ByteBuffer.allocate(4).putInt(MODIFY_PIN).array());
		}
		boolean modify = controlCode == MODIFY_PIN;
		if (!modify && controlCode != VERIFY_PIN) {
			throw new UnsupportedOperationException("control code " + Integer.toHexString(controlCode));
		}
		int header = modify ? 24 : 19;
		boolean format2 = (command[2] & 0x03) == 0x01;
		byte[] apdu = Arrays.copyOfRange(command, header, command.length);
		boolean pukOnly = modify && command[9] == 0x02;
		int entries = modify && !pukOnly ? 2 : 1;
		if (pinPadEntries.size() < entries) {
			pinPadEntries.clear();
			return sw(0x6400);
		}
		byte[][] pins = new byte[entries][];
		for (int i = 0; i < entries; i++) {
			pins[i] = format2 ? format2Block(pinPadEntries.poll()) : ascii(pinPadEntries.poll());
		}
		if (apdu.length <= 5) {
			byte[] data = entries == 1 ? pins[0] : cat(pins[0], pins[1]);
			return process(new CommandAPDU(apdu[0], apdu[1], apdu[2], apdu[3], data));
		}
		int[] offsets = modify ? new int[] {command[5], command[6]} : new int[] {0};
		for (int i = 0; i < entries; i++) {
			System.arraycopy(pins[i], 0, apdu, 5 + offsets[i], Math.min(pins[i].length, apdu.length - 5 - offsets[i]));
		}
		return process(new CommandAPDU(apdu));
	}

	/** An ISO 9564 format 2 PIN block: 2L, the digits as BCD, F-padded to 8 bytes. */
	private static byte[] format2Block(String pin) {
		byte[] block = new byte[8];
		Arrays.fill(block, (byte) 0xFF);
		block[0] = (byte) (0x20 | pin.length());
		for (int i = 0; i < pin.length(); i++) {
			int digit = pin.charAt(i) - '0';
			int pos = 1 + i / 2;
			block[pos] = (byte) (i % 2 == 0 ? (digit << 4) | (block[pos] & 0x0F) : (block[pos] & 0xF0) | digit);
		}
		return block;
	}

	@Override public void disconnect(boolean reset) { }
}
