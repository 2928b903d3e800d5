/*
 * Drives a signature card through ISO 7816 APDUs over a CardChannel, on top of SignerCardBase. The
 * cardOs5 flag given at construction changes how selectKey builds its MANAGE SECURITY ENVIRONMENT
 * command. prepareSign and verifyAuthPin first call isAppLocked, which reselects the application
 * and probes the sign PIN, and they refuse with code 611 when that PIN is blocked. PIN changes
 * verify the old value, then send CHANGE REFERENCE DATA for the new PIN and the optional PUK.
 * Decryption and signing use a PKCS#1-padded raw key operation whose length comes from
 * cardCounter.
 */
package welroren.secsignerext;

import java.util.Arrays;

import javax.smartcardio.CardChannel;

public abstract class AbstractSigGCard extends SignerCardBase implements SignatureCard {

	/**
	 * Static, so one value holds for every instance; it is both the minimum and maximum PIN and
	 * PUK length, and the exact length required of old and transport PINs.
	 */
	protected static int pinLength = 5;
	
	/**
	 * Set once by the constructor and only reported through hasTransportPin.
	 */
	private boolean transportMode;
	
	private boolean cardOs5;
	
	protected AbstractSigGCard(CardChannel channel, boolean transportMode, boolean cardOs5) throws ApduException, ServiceException {
		super(channel, (byte) 2);
		this.transportMode = transportMode;
		this.cardOs5 = cardOs5;
		// Runs after both fields are assigned; because it can be overridden, a subclass override
		// runs before that subclass's own constructor body.
		selectSigGApplication();
	}
	
	@Override
	public void prepareSign(byte[] pinIfRequired) throws ApduException, ServiceException {
		// isAppLocked reselects the application as a side effect, so the base call below runs with
		// it selected.
		if (isAppLocked()) {
			throw new ServiceException(611, Messages.getText(12000012));
		}
		super.prepareSign(pinIfRequired);
	}
	
	@Override
	public void verifyAuthPin(Digest ha) throws ApduException, ServiceException {
		if (isAppLocked()) {
			throw new ServiceException(611, Messages.getText(12000012));
		}
		super.verifyAuthPin(ha);
	}
	
	public void reselectApplication() throws ApduException, ServiceException {
		selectSigGApplication();
	}

	@Override
	public boolean isExtendedLengthSupported() {
		return false;
	}

	@Override
	public boolean isPinEnabledForSignature() {
		return false;
	}

	@Override
	public boolean hasNoAuthPin() {
		return false;
	}
	
	@Override
	public String getPinName() {
		return "Auth./Verschl.-PIN";
	}
	
	@Override
	protected void selectKey(int keyRef, int hashAlgId, boolean pss, SignerCardBase.FilePath path, byte[] rid) throws ApduException, ServiceException {
		byte[] apdu;
		// Only key 0xB6 on a cardOs5 card gets this 4-byte form with no data; for example, pss
		// with hashAlgId 4 sends 00 22 F3 0A, and non-PSS sends 00 22 F3 04.
		if (cardOs5 && keyRef == 0xB6) {
			// CardOS 5 selects a predefined environment for this key
			int pssKey;
			if (pss) {
				switch (hashAlgId) {
					case 3:
						pssKey = 0x09;
						break;
					case 4:
						pssKey = 0x0A;
						break;													
					case 5:
						pssKey = 0x0B;
						break;
					default:
						throw new ServiceException("Invalid hash alg ID for PSS with CardOS 5 " + hashAlgId);
				}
			} else {
				pssKey = 0x04;
			}
			apdu = new byte[] {0x00, 0x22, (byte)0xF3, (byte)pssKey};
		} else {
			// The long form is 8 bytes, or 11 when cardOs5 appends 95 01 40, with Lc 3 or 6. For
			// keyRef 0x81 without cardOs5 it is 00 22 F1 81 03 83 01 rid[0]; key 0xB6 uses tag 84
			// instead. Only the first byte of rid is sent.
			apdu = new byte[cardOs5 ? 11 : 8];
			apdu[0] = 0x00;
			apdu[1] = 0x22; //Manage Security Environment
			apdu[2] = (byte)0xF1;
			apdu[3] = (byte) keyRef;
			apdu[4] = (byte) (cardOs5 ? 6 : 3);
			if (keyRef == 0xB6) {
				apdu[5] = (byte) 0x84;
				apdu[6] = 0x01;
			} else {
				apdu[5] = (byte)0x83;
				apdu[6] = 0x01;
			}
			apdu[7] = rid[0];
			if (cardOs5) {
				apdu[8] = (byte) 0x95;
				apdu[9] = (byte) 0x01;
				apdu[10] = (byte) 0x40;
			}
		}
		byte[] response = transmit(apdu);
		if (response[response.length - 2] != (byte)0x90 || response[response.length - 1] != 0x00) {
			throw new ApduException(response[response.length - 2], response[response.length - 1], "Cannot select KID (" + Arrays.toString(rid) + ").");
		}
	}
	
	@Override
	public int getPinMinLength() {
		return pinLength;
	}

	@Override
	public int getPinMaxLength() {
		return pinLength;
	}

	@Override
	public int getPukMinLength() {
		return pinLength;
	}
	
	@Override
	public int getPukMaxLength() {
		return pinLength;
	}
	
	public boolean hasTransportPin() {
		return transportMode;
	}

	@Override
	public void initSigPinAndPuk(byte[] pin, byte[] puk) throws ServiceException {
		// Initial PIN setup is not offered through these four entry points; each throws 603 naming
		// the method to use instead.
		throw new ServiceException(603, "Use setFirstSigPinAndPuk.");
	}
	
	@Override
	public void initSigPin() throws ServiceException {
		throw new ServiceException(603, "Use setFirstSigPinAndPuk.");
	}	

	@Override
	public void initCardPinAndPuk(byte[] pin, byte[] puk) throws ServiceException {
		throw new ServiceException(603, "Use setFirstCardPinAndPuk.");
	}
	
	@Override
	public void initCardPin() throws ServiceException {
		throw new ServiceException(603, "Use setFirstCardPinAndPuk.");
	}

  public void changePin(byte[] oldPin, byte[] newPin, byte[] newPuk) throws ApduException, ServiceException {
	  // The old PIN must be exactly pinLength bytes, and this is checked before any command
	  // reaches the card.
	  if (oldPin.length != pinLength) {
		  throw new ServiceException(1034, Messages.formatWithArg(13000042, "" + pinLength));
	  }
		// Selects the application, then verifies with reference 0xF1 and writes the sign PIN,
		// using 0x8A as the PUK reference.
		selectSigGApplication();
	  setPinAndPuk((byte)0xF1, signPin, (byte)0x8A, oldPin, newPin, newPuk);
		// After the change, the master file is selected first so that file 0xFE15 can be selected
		// before setCounter(0x01) runs.
		selectMasterFile();
		selectFile(0xFE15, (byte)0x02, (byte)0x0C, false);
		setCounter(0x01);
	}

	public void unblockPin(byte[] transportPin, byte[] newPin, byte[] newPuk) throws ApduException, ServiceException {
		if (transportPin.length != pinLength) {
			throw new ServiceException(1034, Messages.formatWithArg(13000042, "" + pinLength));
		}
		// Works from the master file instead of the application: the transport PIN is verified
		// with reference 0xF0 and the auth PIN is written, using 0x02 for the PUK.
		selectMasterFile();
		setPinAndPuk((byte) 0xF0, authPin, (byte) 0x02, transportPin, newPin, newPuk);
	}
	
	/**
	 * Verifies the given PIN and writes the new PIN and, if given, the new PUK.
	 * 
	 * @param p2 reference used for the verification
	 * @param pi the PIN to be replaced
	 * @param putP2 reference used to write the new PUK
	 * @param pinIfRequired the PIN to verify
	 * @param newPin
	 * @param newPuk may be null
	 * @throws ApduException
	 * @throws ServiceException
	 */
	private final void setPinAndPuk(byte p2, SignerCardBase.PinInfo pi, byte putP2, byte[] pinIfRequired, byte[] newPin, byte[] newPuk) throws ApduException, ServiceException {
		
		// All length checks on the new PIN and PUK run before VERIFY, so a rejected length sends
		// nothing to the card.
		if (newPin.length < pi.getMinLen()) {
			throw new ServiceException(1034, Messages.getText(13000015) + ": "+ getSignMinLen());
		}
		if (newPin.length > getSignMaxLen()) {
			throw new ServiceException(1035, Messages.getText(13000016) + ": "+ getSignMaxLen());
		}

		SignerCardBase.PinInfo puk = pi.getPuk();
		if (null != newPuk) {
			if (null == puk) {
				throw new ServiceException("No PUK found");
			}
			if (newPuk.length < puk.getMinLen()) {
				throw new ServiceException(603, Messages.formatWithArg(92000423, Messages.getText(92001605)) + ": "+ puk.getMinLen());
			}
			if (newPuk.length > puk.getMaxLen()) {
				throw new ServiceException(603, Messages.formatWithArg(92000424, Messages.getText(92001605)) + ": "+ puk.getMaxLen());
			}
		}

		// verify
		sendVerifyApdu(p2, false, pinLength, (byte)0, pinLength, pinLength, false, pinIfRequired);
		// The PIN is written before the PUK, so if the PUK write fails the new PIN is already
		// stored.
		writePinData(pi.getPinP2(), pi.isPadEnabled(), pi.getStoredLen(), pi.getPadChar(), pi.getMinLen(), pi.getMaxLen(), newPin, "PIN");

		if (null != newPuk) {
			writePinData(putP2, puk.isPadEnabled(), puk.getStoredLen(), puk.getPadChar(), puk.getMinLen(), puk.getMaxLen(), newPuk, "PUK");
		}
	}

	// Sends CHANGE REFERENCE DATA with the new value, padded to storedLen with padChar if padding is enabled.
	private final void writePinData(byte pinP2, boolean padEnabled, int storedLen, byte padChar, int minLen, int maxLen, byte[] newPin, String pinName) throws ServiceException, ApduException {
		// length check
		if (newPin.length < minLen) {
			throw new ServiceException(1034, "minimal " + pinName + " length: "+ getSignMinLen());
		}
		if (newPin.length > maxLen) {
			throw new ServiceException(1035, "maximal " + pinName + " length: "+ getSignMaxLen());
		}
		Logger.debug("Changing " + pinName);
		// Padding fixes Lc at storedLen. With storedLen 8 and a 5-byte PIN, the APDU is 13 bytes
		// with Lc 8, the PIN in bytes 5 to 9 and padChar in bytes 10 to 12. Without padding, Lc is
		// 5 and the APDU is 10 bytes.
		int apduLen = newPin.length;
		if (padEnabled) {
			apduLen = storedLen;
		}
		byte[] apdu = new byte[5 + apduLen];

		apdu[0] = 0x00;
		apdu[1] = 0x24;
		apdu[2] = 0x01;
		apdu[3] = pinP2;
		apdu[4] = (byte)apduLen;
		if (padEnabled) {
			//fill with padded bytes
			int length = apduLen + 5;
			for (int i = 5; i < length; i++) {
				apdu[i] = padChar;
			}
		}
		// Copying after the pad fill lets the PIN overwrite the leading pad bytes.
		System.arraycopy(newPin, 0, apdu, 5, newPin.length);
		

		byte[] response = transmit(apdu);
		if (response[response.length - 2] != (byte)0x90 || response[response.length - 1] != 0x00) {
			throw new ApduException(response[response.length - 2], response[response.length - 1], "Cannot set new " + pinName);
		}
		
	}
	
	public byte[] readTransportPin() {
		// Any failure, including selecting the master file, is logged and returns null instead of
		// throwing, so callers must handle null.
		try {
			selectMasterFile();
			return readFile(0x2F03);
		} catch (Exception ex) {
			Logger.debug("Could not read EfTransportPin: " + ex);
			return null;
		}
	}
	
	// Sends VERIFY without PIN data; status 6984 means the PIN can no longer be used.
	private final boolean isPinBlocked(byte p2) throws ServiceException {
		byte[] apdu = new byte[]{0x00, 0x20, 0x00, p2};
		byte[] response = transmit(apdu);
		// Only 69 84 counts as blocked; every other status, success or failure, returns false.
		if (response[response.length - 2] == 0x69 && response[response.length - 1] == (byte)0x84) {
			return true;
		}
		return false;
	}
	
	public boolean isAppLocked() throws ApduException, ServiceException {
		selectSigGApplication();
		return isPinBlocked(signPin.getPinP2());
	}
	
	@Override
	public boolean isPinRequired() {
		return true;
	}
	
	@Override
	public byte[] decrypt(byte[] bytes) throws ApduException, ServiceException {
		// Uses the auth key and path when authKeyId is set, and otherwise falls back to the
		// signing key and path.
		selectAuthPath();
		return computeSignatureDecrypt(bytes, authKeyId == null ? signPath : authPath, authKeyId == null ? signKeyId : authKeyId);
	}

	protected byte[] computeSignatureDecrypt(byte[] hash, SignerCardBase.FilePath apdupath, byte[] keyId) throws ApduException, ServiceException {
		// the hash is padded to the modulus length and then processed by the raw key operation
		if (hash.length > 249)
			throw new ServiceException("Hash is to long (" + hash.length + ").");
		// cardCounter gives the padded length. When it is zero, reading the auth certificate is
		// tried first, and if it is still zero nothing is sent.
		if (0 == cardCounter) {
			readAuthCertificate();
		}
		if (0 == cardCounter)
			throw new ApduException(0x6A, 0x00, "Cannot compute signature with decrypt function, because the length of the modulus is unknown");
		byte[] pin12 = RsaPaddingUtils.padPkcs1(hash, cardCounter, (byte) 1);

		try {
			return signRaw(pin12, apdupath, keyId);		
		} catch (ApduException ex) {
			// Rethrows the same status word split into its two bytes, replacing only the message.
			throw new ApduException(ex.getStatusWord() >> 8, ex.getStatusWord() & 0xff, "Cannot compute signature with decrypt function.");
		}
	}
	
	@Override
	protected boolean usesSecureMessaging() {
		return !isPrivilegeEnabled();
	}
	
	@Override
	protected boolean usesExtendedLength() {
		return false;
	}
	
	@Override
	public int getMaxDataLength() {
		// One byte below the 249-byte hash limit enforced in computeSignatureDecrypt.
		return 248;
	}

	@Override
	public boolean isCardOs5() {
		return cardOs5;
	}
	
	/**
	 * Returns the constructor flag even when a subclass overrides isCardOs5 to report something
	 * else.
	 */
	protected boolean hasCardOs5() {
		return cardOs5;
	}
	
}
