package welroren.secsignerext;

import javax.smartcardio.CardChannel;

/**
 * Base of the D-Trust signature cards: a PKCS#15 signer card whose files lie in its CIA or PKCS#15
 * application, spoken to with short APDUs, over PACE secure messaging once a PACE run succeeded.
 */
public abstract class ApduCard extends SignerCardBase {

	/** AID of the PKCS#15 application. */
	private static final byte[] PKCS15_AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35};

	/** AID of DF.eSign. */
	private static final byte[] ESIGN_AID = {(byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E};

	/** Length of the transport PIN that the first change of a PIN proves. */
	private static final int TRANSPORT_PIN_LENGTH = 5;

	/** Config key of this card's PACE password: "pace." and the card serial in hex. */
	protected final String paceName;

	/** The PACE run whose keys protect the APDUs, null while they go plain. */
	PaceSession secureChannel;

	protected ApduCard(CardChannel channel) throws ApduException, ServiceException {
		super(channel, (byte) 0x02, (byte) 0x04, true);
		paceName = "pace." + HexUtil.toHex(getTokenSerial());
	}

	/** Sends the APDU, wrapped in secure messaging while a PACE channel is open. */
	@Override
	protected byte[] transmit(byte[] apdu) throws ServiceException {
		PaceSession session = secureChannel;
		if (null == session) {
			return super.transmit(apdu);
		}
		return session.unwrap(super.transmit(session.wrap(apdu)));
	}

	/** Returns to the master file and enters the card's application, where its PKCS#15 files lie. */
	@Override
	protected void resetSelection() throws ApduException, ServiceException {
		super.resetSelection();
		selectApplication();
	}

	/** Selects the PKCS#15 application. */
	@Override
	protected void selectApplication() throws ApduException, ServiceException {
		selectAid(PKCS15_AID, "PKCS#15");
	}

	/** Selects the CIA (ISO 7816-15) application of the signature keys. */
	protected void selectCIA() throws ApduException, ServiceException {
		super.selectApplication();
	}

	/** Selects DF.eSign. */
	protected void selectESign() throws ApduException, ServiceException {
		selectAid(ESIGN_AID, "DF.eSign");
	}

	private void selectAid(byte[] aid, String name) throws ApduException, ServiceException {
		byte[] apdu = new byte[5 + aid.length];
		apdu[1] = (byte) 0xA4;
		apdu[2] = 0x04;
		apdu[3] = 0x0C;
		apdu[4] = (byte) aid.length;
		System.arraycopy(aid, 0, apdu, 5, aid.length);
		byte[] resp = transmit(apdu);
		if (resp[resp.length - 2] != (byte) 0x90 || resp[resp.length - 1] != 0) {
			throw new ApduException(resp[resp.length - 2], resp[resp.length - 1], "Cannot select " + name + ".");
		}
	}

	@Override
	protected boolean usesSecureMessaging() {
		return null != secureChannel;
	}

	@Override
	protected boolean usesExtendedLength() {
		return false;
	}

	/**
	 * Sends VERIFY without PIN data and returns the status word: 9000 when the PIN is verified,
	 * 63Cx with x tries left, 6983 when blocked.
	 */
	protected int sendPinCommand(SignerCardBase.PinInfo pin) throws ServiceException {
		byte[] resp = transmit(new byte[] {0x00, 0x20, 0x00, pin.getPinP2()});
		return ((resp[resp.length - 2] & 0xff) << 8) | (resp[resp.length - 1] & 0xff);
	}

	/**
	 * Asks the card for the state of its PIN (the authentication PIN, else the signature PIN).
	 * @return true when it is verified, false when it still has to be entered
	 * @throws ApduException when the PIN is blocked or the card refuses the query
	 */
	public boolean verifyPinStatus() throws ServiceException, ApduException {
		int sw = sendPinCommand(authPin != null ? authPin : signPin);
		if (sw == 0x9000) {
			return true;
		}
		if ((sw & 0xFFF0) == 0x63C0) {
			return false;
		}
		throw new ApduException(sw >> 8, sw, Messages.getText(12000006));
	}

	/** Ends the signing session: the card drops its verified PIN state when the application is entered anew. */
	public void resetSession() throws ApduException, ServiceException {
		authenticated = false;
		resetSelection();
	}

	/** Fails for cards that cannot take their PINs on the reader's PIN pad; this card can. */
	public void secureEntryUnsupported() throws ServiceException {
	}

	/** true when the card's reader takes the PIN on a secure PIN pad. */
	public boolean isPinSecure() {
		return false;
	}

	/** The reader the card is in; a plain PC/SC channel tells none, so null. */
	protected CardKeyInfo getCardKeyInfo() {
		return null;
	}

	/** Minimal length of the transport PIN, the PIN the card is delivered with. */
	public int getMinTransportPinLength() {
		return TRANSPORT_PIN_LENGTH;
	}

	/** Maximal length of the transport PIN. */
	public int getMaxTransportPinLength() {
		return TRANSPORT_PIN_LENGTH;
	}

	/** Minimal length of the PIN the card's PIN commands work on. */
	public int getPinMinLength() {
		return getSignMinLen();
	}

	/** Maximal length of the PIN the card's PIN commands work on. */
	public int getPinMaxLength() {
		return getSignMaxLen();
	}

	/** Name of the hash algorithm the card's signatures are made with. */
	public String getHashAlgorithm() {
		return "SHA256";
	}

	/** true when the card signs with RSA-PSS padding. */
	public boolean supportsPss() {
		return true;
	}

	/** Largest key in bits: a short APDU answer carries at most a 2048-bit signature. */
	public int getMaxKeySize() {
		return 2048;
	}

	/** true when the card deciphers with its keys. */
	public boolean supportsDecryption() {
		return true;
	}
}
