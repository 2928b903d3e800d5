package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import org.jetbrains.annotations.NotNull;

/**
 * Base of all smartcards: sends ISO 7816 APDUs over a card channel and offers the file commands
 * (SELECT, READ BINARY, GET RESPONSE) the card drivers build on.
 */
public abstract class CardBase {

	@NotNull
	private final CardChannel channel;

	protected CardBase(@NotNull CardChannel channel) {
		this.channel = channel;
	}

	/** The card's product name. */
	public abstract String getCardName();

	/** Unblocks the signature PIN with the PUK. */
	public abstract void unblock() throws ApduException, ServiceException;

	/** Changes the signature PIN. */
	public abstract void changePin() throws ApduException, ServiceException;

	/** true when the signature PIN can no longer be verified. */
	public abstract boolean isSignaturePinBlocked() throws ApduException, ServiceException;

	protected boolean supportsPinChange() {
		return false;
	}

	/** true when the card can generate key pairs. */
	public boolean supportsKeyGeneration() {
		return false;
	}

	/** true when the card can generate the signature key pair. */
	public boolean supportsKeyGenerationForSign() {
		return false;
	}

	/** The PIN as ASCII digits: digit values 0 to 9 become '0' to '9'; null gives no bytes. */
	protected byte[] normalizeBytes(byte[] pin) {
		byte[] out = pin == null ? new byte[0] : pin.clone();
		for (int i = 0; i < out.length; i++) {
			if (out[i] >= 0 && out[i] <= 9) {
				out[i] += '0';
			}
		}
		return out;
	}

	/** true when an unblock with PUK also sets a new signature PIN (RESET RETRY COUNTER P1 00). */
	protected boolean isSignUnblockWithNewPin() {
		return false;
	}

	/** true when an unblock with PUK also sets a new authentication PIN. */
	protected boolean isAuthUnblockWithNewPin() {
		return false;
	}

	/**
	 * Sends the APDU and returns the card's answer, the status word in the last two bytes.
	 */
	protected byte[] transmit(byte[] apdu) throws ServiceException {
		try {
			return channel.transmit(new CommandAPDU(apdu)).getBytes();
		} catch (CardException | IllegalArgumentException ex) {
			throw new ServiceException(603, "Card communication failed: " + ex.getMessage(), ex);
		}
	}

	private static int sw(byte[] resp) {
		return ((resp[resp.length - 2] & 0xff) << 8) | (resp[resp.length - 1] & 0xff);
	}

	/** Fetches le bytes of pending answer data with GET RESPONSE, following further 61xx. */
	protected byte[] getResponse(int le) throws ApduException, ServiceException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			byte[] resp = transmit(new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, (byte) le});
			out.write(resp, 0, resp.length - 2);
			int sw = sw(resp);
			if (sw == 0x9000) {
				return out.toByteArray();
			}
			if ((sw >> 8) != 0x61) {
				throw new ApduException(sw >> 8, sw, "GET RESPONSE failed");
			}
			le = sw & 0xff;
		}
	}

	/** Selects the master file 3F00. */
	protected void selectMasterFile() throws ApduException, ServiceException {
		selectFile(0x3F00, (byte) 0x00, (byte) 0x0C, false);
	}

	/** Returns to the master file, so the next path select starts at the root. */
	protected void resetSelection() throws ApduException, ServiceException {
		selectMasterFile();
	}

	/**
	 * Selects a file by its ID and returns its control parameters (empty when P2 asks for none).
	 * In fallback mode the file is selected without asking for control parameters.
	 */
	protected byte[] selectFile(int fileId, byte p1, byte p2, boolean fallback) throws ApduException, ServiceException {
		boolean noFcp = fallback || (p2 & 0x0C) == 0x0C;
		byte[] apdu = {0x00, (byte) 0xA4, p1, noFcp ? 0x0C : p2, 0x02, (byte) (fileId >> 8), (byte) fileId, 0x00};
		byte[] resp = transmit(noFcp ? Arrays.copyOf(apdu, 7) : apdu);
		int sw = sw(resp);
		if ((sw >> 8) == 0x61) {
			return getResponse(sw & 0xff);
		}
		if (sw != 0x9000) {
			throw new ApduException(sw >> 8, sw, "Cannot select file " + Integer.toHexString(fileId));
		}
		return Arrays.copyOf(resp, resp.length - 2);
	}

	/**
	 * Reads the selected transparent file. Its size comes from length, else from the control
	 * parameters (tag 80 or 81); without either, the whole file is read up to its end, or with
	 * wholeFile false only the DER object at its start.
	 */
	protected byte[] readBinary(byte[] fcp, int length, boolean wholeFile) throws ApduException, ServiceException {
		int size = length > 0 ? length : fileSize(fcp);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		while (size < 0 || offset < size) {
			int le = size < 0 ? 0xE0 : Math.min(0xE0, size - offset);
			byte[] resp = transmit(new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) le});
			int sw = sw(resp);
			if ((sw >> 8) == 0x6C) {
				resp = transmit(new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) sw});
				sw = sw(resp);
			}
			out.write(resp, 0, resp.length - 2);
			offset += resp.length - 2;
			if (sw == 0x6282 || sw == 0x6B00 || (sw == 0x9000 && resp.length - 2 < le)) {
				break;
			}
			if (sw != 0x9000) {
				throw new ApduException(sw >> 8, sw, "Cannot read file");
			}
			if (size < 0 && !wholeFile) {
				size = derLength(out.toByteArray());
			}
		}
		byte[] data = out.toByteArray();
		return size >= 0 && data.length > size ? Arrays.copyOf(data, size) : data;
	}

	private static int fileSize(byte[] fcp) {
		for (int i = fcp != null && fcp.length > 1 && fcp[0] == 0x62 ? 2 : 0; fcp != null && i + 1 < fcp.length; i += 2 + (fcp[i + 1] & 0xff)) {
			if (fcp[i] == (byte) 0x80 || fcp[i] == (byte) 0x81) {
				int n = 0;
				for (int j = 0; j < (fcp[i + 1] & 0xff); j++) {
					n = (n << 8) | (fcp[i + 2 + j] & 0xff);
				}
				return n;
			}
		}
		return -1;
	}

	private static int derLength(byte[] der) {
		if (der.length < 2) {
			return -1;
		}
		int len = der[1] & 0xff;
		if (len < 0x80) {
			return 2 + len;
		}
		int n = len & 0x7f, value = 0;
		for (int i = 0; i < n && 2 + i < der.length; i++) {
			value = (value << 8) | (der[2 + i] & 0xff);
		}
		return 2 + n + value;
	}

	/** Writes the counter byte into the selected file with UPDATE BINARY. */
	protected void setCounter(int counter) throws ApduException, ServiceException {
		byte[] resp = transmit(new byte[] {0x00, (byte) 0xD6, 0x00, 0x00, 0x01, (byte) counter});
		int sw = sw(resp);
		if (sw != 0x9000) {
			throw new ApduException(sw >> 8, sw, "Cannot write counter");
		}
	}

	/** Turns the PIN digits into an ISO 9564 format 2 block: 2L, the digits as BCD, F-padded to 8 bytes. */
	protected static byte[] toFormat2Block(byte[] pin) {
		byte[] block = new byte[8];
		Arrays.fill(block, (byte) 0xFF);
		block[0] = (byte) (0x20 | pin.length);
		for (int i = 0; i < pin.length; i++) {
			int digit = pin[i] & 0x0F;
			int pos = 1 + i / 2;
			block[pos] = (byte) (i % 2 == 0 ? (digit << 4) | (block[pos] & 0x0F) : (block[pos] & 0xF0) | digit);
		}
		return block;
	}

	/** The hash algorithm ID the card expects (1 SHA-1 ... 5 SHA-512), taken from the hash's length. */
	protected static int algorithmId(byte[] hash, byte[] hashAlgOid) {
		switch (hash == null ? 0 : hash.length) {
			case 20: return 1;
			case 28: return 2;
			case 32: return 3;
			case 48: return 4;
			case 64: return 5;
			default: return 0;
		}
	}

	/** PC/SC part 10: the IOCTL that lists the reader's features, and the features of PIN pad entry. */
	private static final int GET_FEATURE_REQUEST = 3400, FEATURE_VERIFY_PIN_DIRECT = 0x06, FEATURE_MODIFY_PIN_DIRECT = 0x07;

	/** The control code of the IOCTL function (SCARD_CTL_CODE of Windows or of PC/SC lite). */
	private static int controlCode(int function) {
		return System.getProperty("os.name", "").startsWith("Windows") ? 0x310000 | (function << 2) : 0x42000000 + function;
	}

	/** The control code under which the reader offers the PC/SC part 10 feature; -1 if it does not. */
	private int featureControlCode(int feature) {
		byte[] tlvs;
		try {
			tlvs = channel.getCard().transmitControlCommand(controlCode(GET_FEATURE_REQUEST), new byte[0]);
		} catch (CardException | UnsupportedOperationException e) {
			return -1;
		}
		for (int i = 0; i + 5 < tlvs.length; i += 2 + (tlvs[i + 1] & 0xff)) {
			if ((tlvs[i] & 0xff) == feature && tlvs[i + 1] == 4) {
				return ByteBuffer.wrap(tlvs, i + 2, 4).getInt();
			}
		}
		return -1;
	}

	/**
	 * bmFormatString, bmPINBlockString and bmPINLengthFormat of a PIN entry: an ISO 9564 format 2
	 * block (format 2) or ASCII digits (format 1) filling the command's data area, if it has one.
	 */
	private static void writePinFormat(ByteArrayOutputStream out, byte format, byte[] cmd) {
		if (format == 0x02) {
			out.write(0x89);
			out.write(0x47);
			out.write(0x04);
		} else {
			out.write(0x82);
			out.write(cmd.length > 5 ? Math.min(cmd.length - 5, 15) : 0);
			out.write(0x00);
		}
	}

	private static void writeInt32LittleEndian(ByteArrayOutputStream out, int value) {
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), 0, 4);
	}

	private byte[] transmitPinPad(int feature, byte[] structure) throws ServiceException {
		int code = featureControlCode(feature);
		if (code < 0) {
			throw new ServiceException(603, "The card reader has no PIN pad.");
		}
		try {
			return channel.getCard().transmitControlCommand(code, structure);
		} catch (CardException e) {
			throw new ServiceException(603, "PIN entry on the card reader failed: " + e.getMessage(), e);
		}
	}

	/**
	 * PIN entry on the reader's PIN pad (PC/SC part 10 VERIFY_PIN_DIRECT): the reader puts the
	 * PIN typed on it into the command and sends it to the card.
	 *
	 * @param cmd the command without PIN, with a data area of pad characters or without data
	 * @param timeout seconds the reader waits for the entry
	 * @param format 2 for an ISO 9564 format 2 PIN block, 1 for ASCII digits
	 * @return the card's answer
	 * @throws ServiceException if the reader has no PIN pad or the entry fails
	 */
	protected byte[] transmitPinVerify(byte[] cmd, int timeout, byte format, int minLen, int maxLen, Digest algorithm) throws ServiceException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(timeout);
		out.write(timeout);
		writePinFormat(out, format, cmd);
		out.write(maxLen);
		out.write(minLen);
		out.write(0x02); // entry ends with the validation key
		out.write(0x01); // one message
		out.write(0x09); // language 0x0409
		out.write(0x04);
		out.write(0x00); // message index
		out.write(new byte[3], 0, 3); // no T=1 prologue
		writeInt32LittleEndian(out, cmd.length);
		out.write(cmd, 0, cmd.length);
		return transmitPinPad(FEATURE_VERIFY_PIN_DIRECT, out.toByteArray());
	}

	/**
	 * PIN change on the reader's PIN pad (PC/SC part 10 MODIFY_PIN_DIRECT): the reader puts the
	 * current PIN (or PUK) and the new PIN typed on it into the command and sends it to the card.
	 * A RESET RETRY COUNTER with P1 01 asks for the PUK alone.
	 *
	 * @param cmd the command without PINs, with a data area of pad characters or without data
	 * @param timeout seconds the reader waits for each entry
	 * @param dataIndex offset in the command just after the format byte of the new PIN's area; 0 without data area
	 * @param template not used
	 * @param format 2 for ISO 9564 format 2 PIN blocks, 1 for ASCII digits
	 * @return the card's answer
	 * @throws ServiceException if the reader has no PIN pad or the entry fails
	 */
	protected byte[] transmitPinModify(byte[] cmd, int timeout, int dataIndex, byte[] template, byte format, int minLen, int maxLen) throws ServiceException {
		boolean pukOnly = cmd[1] == 0x2C && cmd[2] == 0x01;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(timeout);
		out.write(timeout);
		writePinFormat(out, format, cmd);
		out.write(0x00); // current PIN at the start of the data
		out.write(dataIndex > 0 ? dataIndex - 6 : 0);
		out.write(maxLen);
		out.write(minLen);
		out.write(pukOnly ? 0x02 : 0x03); // current PIN entry; new PIN entry with confirmation
		out.write(0x02);
		out.write(pukOnly ? 0x01 : 0x03);
		out.write(0x09);
		out.write(0x04);
		out.write(new byte[] {0x00, 0x01, 0x02}, 0, 3);
		out.write(new byte[3], 0, 3);
		writeInt32LittleEndian(out, cmd.length);
		out.write(cmd, 0, cmd.length);
		return transmitPinPad(FEATURE_MODIFY_PIN_DIRECT, out.toByteArray());
	}
}
