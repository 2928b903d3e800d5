package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import javax.smartcardio.CardChannel;

/**
 * This class implements the functionality specific to the
 * D-Trust 5.1 and 5.4 cards, where the 5.1 concerns
 * the standard card and the 5.4 the seal card.
 */
public class DTrustCardV51 extends ApduCard {

    private boolean seal;
    private PaceSession paceSession;
    private ConfigLookup pinCache;

	/**
	 * Create a new DTrustCardV51 instance.
	 * May only be constructed by DTrustCardV4.
	 * @param channel
	 * @throws ApduException, ServiceException
	 */
	protected DTrustCardV51(CardChannel channel, ConfigLookup pinCache, boolean seal)
			throws ApduException, ServiceException {
		super(channel);
		this.pinCache = pinCache;
		this.seal = seal;
		paceSession = new PaceSession(this);
		CardKeyInfo info = getCardKeyInfo();
		// Only key info of type SecurePinCard is initialised. For any other type, isPinSecure
		// reports false.
		if (info instanceof SecurePinCard) {
			// D-Trust V5.1 is secure!
			SecurePinCard spc = (SecurePinCard) info;
			spc.initialise();
		}
	}

	/**
	 * Find whether this card is a seal card.
	 * @return true if this card has the V5.4 seal functionality or false, if a signature card.
	 */
	public boolean getSeal() {
	    return seal;
	}
	
	/**
	 * Select the CIA application.
     */
	@Override
	protected void selectApplication() throws ApduException, ServiceException {
        // Only CIA is tried; unlike the V4 cards, there is no PKCS#15 fallback.
        selectCIA();
	}

    /**
     * Select DF.SigG on a V5.1 card.
     * @throws ApduException
     * @throws ServiceException
     */
	@Override
    protected void selectSigGApplication() throws ApduException, ServiceException {
		// P1 4 selects by AID and P2 0x0c asks for no response data. Lc 6 is followed by the six
		// AID bytes.
		byte[] selectSigG = {0,(byte)0xa4,
				4,0xc, // select by AID, no response data
				0x6,(byte)0xd2,
				0x76,0,0,0x66,0x1};
		byte[] selectSigGReturn = transmit(selectSigG);
		// Anything but 90 00 means the application was not selected.
		if (selectSigGReturn[selectSigGReturn.length - 2] != (byte) 0x90 || selectSigGReturn[selectSigGReturn.length - 1] != 0)
			throw new ApduException(selectSigGReturn[selectSigGReturn.length - 2],selectSigGReturn[selectSigGReturn.length - 1],
                "Cannot select SigG Application.");
    }

    /**
     * Select DF.eSign.
     * @throws ApduException
     * @throws ServiceException
     */
	@Override
    protected void selectESign() throws ApduException, ServiceException {
		// Lc 0x0a: ten AID bytes follow.
		byte[] selectESign = {0,(byte)0xa4,
				4,0xc, // select by AID, no response data
				0xa,(byte)0xa0,
				0,0,1,0x67,0x45,0x53,0x49,0x47,0x4e};
		byte[] selectESignReturn = transmit(selectESign);
		if (selectESignReturn[selectESignReturn.length - 2] != (byte) 0x90 || selectESignReturn[selectESignReturn.length - 1] != 0)
			throw new ApduException(selectESignReturn[selectESignReturn.length - 2],selectESignReturn[selectESignReturn.length - 1],
                "Cannot select DF.eSign.");
    }

    /**
     * Sign data with the authentication key.
     * @throws ServiceException if the card has no authentication key.
     */
	@Override
    public byte[] authenticate(byte[] d) throws ApduException, ServiceException {
        // A null authKeyId means the card has no authentication key.
        if (null == authKeyId) {
            throw new ServiceException("D-Trust V5.1 (Multi or M100) and V5.4 (seal) cards do not have an authentication certificate.");
        }
    	// Unlike the V4 card, no DF is selected first. testSession false keeps internal
    	// authentication out of the M100 signature count.
    	return sendSignCommand(d, 0, false, authPath, authKeyId, false);
    }

    /**
	 * Sign an already encoded hash with the authentication key.
	 *
	 * @param hash the encoded hash.
	 * @throws ApduException, ServiceException 
	 */
	@Override
    public byte[] decrypt(byte[] hash) throws ApduException, ServiceException {
		return signRaw(hash, authPath, authKeyId);
	}
	
	@Override
	public String getCardName() {
	    return "D-Trust card V5.1/V5.4";
	}

	/**
     * Select the AlgId for digital signature.
     * Simplified for the different algorithms.
     * @throws ApduException, ServiceException
     */
	@Override
    protected void selectKey(int operation,int hashAlg, boolean pss, SignerCardBase.FilePath path, byte[] keyReference) throws ApduException, ServiceException {
        // Same environment numbers as the V4 card: hash IDs 3, 4, 5 and 0 select 0x19, 0x1a, 0x1b
        // and 0x25, and any other operation selects 0x31. The key reference is used only in the
        // error message.
        byte[] setse = new byte[]{0x00,0x22,(byte)0xf3,0x00};
        if (operation == 0xb6) {
            int algo21;
            switch (hashAlg) { // must be a known hash ID.
            case 3:
                algo21 = 0x19;
                break;
            case 4:
                algo21 = 0x1a;
                break;
            case 5:
                algo21 = 0x1b;
                break;
            case 0:
                algo21 = 0x25;
                break;
            default:
                throw new ServiceException("Invalid hash alg ID for PSS with D-Trust V4.1 or V4.4 "+hashAlg);
            }
            setse[3] = (byte) algo21;
        } else {
            setse[3] = 0x31;
        }
        byte[] setReturn = transmit(setse);
        if (setReturn[setReturn.length - 2] != (byte) 0x90 || setReturn[setReturn.length - 1] != 0)
            throw new ApduException(setReturn[setReturn.length - 2],setReturn[setReturn.length - 1],
            		Messages.formatWithArg(13000025,HexUtil.toHex(keyReference)));
    }

    /**
     * Send the PIN command. The command is implemented in the same way for
     * sign PIN, auth PIN and QES PIN.
     * @param pin the PIN information
     * @throws ServiceException
     */
    @Override
    protected int sendPinCommand(SignerCardBase.PinInfo pin) throws ServiceException {
        // PACE must run before the PIN is verified; if it fails, ServiceException is thrown and
        // nothing else is sent. A PIN path that cannot be selected is only logged, and VERIFY is
        // still sent.
        startPace();
        SignerCardBase.FilePath path = pin.getPath();
        if (null != path) {
            try {
                selectPath(path);
            } catch (ApduException e) {
                Logger.warn(e, "Cannot select the path of the PIN");
            }
        }
        byte[] verifyCmd = new byte[]{0x00,0x20,0x00,pin.getPinP2()};
        byte[] verifyReturn = transmit(verifyCmd);
        // The status word is returned as an unsigned int, e.g. 63 C1 gives 0x63C1.
        return ((((int) verifyReturn[verifyReturn.length - 2]) & 0xff) << 8) | (((int) verifyReturn[verifyReturn.length - 1]) & 0xff);
    }


    @Override
    public void secureEntryUnsupported() throws ServiceException {
        throw new ServiceException("This card does not support secure PIN entry.");
    }

    //------------------------------------------------
    // Reset of PINs
    //------------------------------------------------

    /**
     * Set the new pin.
     * This method works for pin.Aut and pin.QES.
     * @param pinUpdate the name, reference and value of the new PIN.
     * @throws ApduException, ServiceException
     * @see #changeSignPin
     */
    private final void setNewPin(PinUpdate pinUpdate) throws ApduException, ServiceException {
    	Logger.info("Setting a new "+pinUpdate.getName());
        
        byte[] resetCmd;
        byte[] resettedPin = pinUpdate.getNewPin();
        // Lc is always extended (00 hi lo), even for short PINs. Example: a 6-byte PIN gives 00 24
        // 01 P2 00 00 06 and 13 bytes in total. P1 1 means the data holds only the new PIN; the
        // old one is proven beforehand through PACE.
        resetCmd =new byte[7+resettedPin.length];
        resetCmd[0] = 0;
        resetCmd[1] = 0x24;
        resetCmd[2] = 1;
        resetCmd[3] = (byte) pinUpdate.getPinP2();
        resetCmd[4] = 0;
        resetCmd[5] = (byte) (resettedPin.length >> 8 & 0xff);
        resetCmd[6] = (byte) (resettedPin.length & 0xff);
        System.arraycopy(resettedPin,0,resetCmd,7,resettedPin.length);

        byte[] resetReturn = transmit(resetCmd);
        // Any status other than 90 00 fails the update.
        if (resetReturn[resetReturn.length - 2] != (byte) 0x90 || resetReturn[resetReturn.length - 1] != 0) {
            throw new ApduException(resetReturn[resetReturn.length - 2],resetReturn[resetReturn.length - 1], 
            		"Setting a new PIN failed");
        }
    }

    /**
     * Update the signature PIN, authenticating with the old PIN via PACE.
     * @throws ServiceException
     */
    @Override
    public void changeSignPin(byte[] oldPin, byte[] newPin)
        throws ServiceException {
        // Lengths are checked before any card access, so a bad PIN costs no card command.
        checkPinLengths(oldPin, newPin);
        try {
            selectSigGApplication();
        } catch (Exception e) {
            throw new ServiceException("Could not select DF.QES to set a new PIN.QES: "+e.getMessage(),e);
        }
        // The old PIN authenticates through PACE, and SigG is selected again before the new PIN is
        // sent. ISO-8859-1 maps each byte to one char, so no byte is dropped in the conversion.
        paceSession.execute(new QesPinPace(new String(oldPin,StandardCharsets.ISO_8859_1)));
        QesNewPin pin = new QesNewPin(new String(newPin,StandardCharsets.ISO_8859_1));
        try {
            selectSigGApplication();
            setNewPin(pin);
        } catch (Exception e) {
            throw new ServiceException("Setting a new PIN.QES failed: "+e.getMessage(),e);
        }
    }

    /**
     * Set a new signature PIN using secure PIN entry.
     * @throws ApduException, ServiceException
     */
    @Override
    public void changePin() throws ApduException, ServiceException {
        // No PIN lengths are checked here, and PACE starts without a PIN value.
        try {
            selectSigGApplication();
        } catch (Exception e) {
            throw new ServiceException("Could not select DF.QES to set a new PIN.QES securely: "+e.getMessage(),e);
        }
        paceSession.execute(new QesPinPace(null));
        try {
        	verifySignPin(true, (Digest)null);
        } catch (Exception e) {
            throw new ServiceException("Setting a new PIN.QES failed: "+e.getMessage(),e);
        }
    }

    /**
     * Set a new authentication PIN using secure PIN entry.
     * @throws ApduException, ServiceException
     */
    @Override
    public void unblockAuthPin() throws ApduException, ServiceException {
        // Same sequence as resetQesPin, but on DF.eSign with PIN.AUT.
        try {
            selectESign();
        } catch (Exception e) {
            throw new ServiceException("Could not select DF.eSign to set a new PIN.AUT: "+e.getMessage(),e);
        }
        paceSession.execute(new AutPinPace(null));
        try {
        	verifyPinForAuth(true, (Digest)null);
        } catch (Exception e) {
            throw new ServiceException("Setting a new PIN.AUT failed: "+e.getMessage(),e);
        }
    }

    /**
     * Change the authentication PIN.
     * @param oldPin the old PIN.
     * @param newPin the new PIN, encoded ASCII/Iso-8859-1.
     * @throws ServiceException if encoding or length is wrong or card
     *  processing failed.
     */
    @Override
    public void changeAuthPin(byte[] oldPin, byte[] newPin) throws ServiceException {
        // Same sequence as changeQesPin, but on DF.eSign with the AUT PACE and AUT new-PIN
        // objects.
        checkPinLengths(oldPin, newPin);
        try {
            selectESign();
        } catch (Exception e) {
            throw new ServiceException("Could not select DF.eSign to set a new PIN.AUT: "+e.getMessage(),e);
        }
        paceSession.execute(new AutPinPace(new String(oldPin,StandardCharsets.ISO_8859_1)));
        AutNewPin pin = new AutNewPin(new String(newPin,StandardCharsets.ISO_8859_1));
        try {
            selectESign();
            setNewPin(pin);
        } catch (Exception e) {
            throw new ServiceException("Setting a new PIN.AUT failed: "+e.getMessage(),e);
        }
    }

    /**
     * Generic check for the new PIN lengths. Throws a ServiceException if a
     * length is violated.
     * @param oldPin the expected old PIN (TransportPIN).
     * @param newPin the new PIN (for the CardEntry).
     * @throws ServiceException if a length is violated.
     */
    private final void checkPinLengths (byte[] oldPin, byte[] newPin) throws ServiceException {
        // Both bounds are inclusive: too short gives code 1034, too long 1035. The new PIN is
        // checked against the sign PIN limits for both PIN.QES and PIN.AUT.
        if (oldPin.length < getMinTransportPinLength())
            throw new ServiceException(1034,
                "Minimal Transport PIN length: " + getMinTransportPinLength());
        if (oldPin.length > getMaxTransportPinLength())
            throw new ServiceException(1035,
                "Maximal transport PIN length: " + getMaxTransportPinLength());
        if (newPin.length < getSignMinLen())
            throw new ServiceException(1034, 
                "minimal PIN length: "+getSignMinLen());
        if (newPin.length > getSignMaxLen())
            throw new ServiceException(1035, 
                "maximal PIN length: "+getSignMaxLen());
    }

    @Override
    public void prepareSign(byte[] pin)
        throws ApduException, ServiceException {
        // PACE runs before verification, as for every PIN command on this card.
        startPace();
        super.prepareSign(pin);
    }

    @Override
    public void verifyAuth(byte[] pin) throws ApduException, ServiceException {
        startPace();
        super.verifyAuth(pin);
    }

    /**
     * Change a PIN by verifying the old PIN and sending the new one.
     * Format 2 PINs are transformed first, padded PINs are filled
     * with the pad character up to the stored length.
     * @param pinInfo the PIN Info for PIN1 or PIN2.
     * @param oldPin the old PIN
     * @param newPin the new PIN
     * @throws ApduException
     */
    @Override
    protected void resetPinApdu(SignerCardBase.PinInfo pinInfo, byte[] oldPin, byte[] newPin) throws ApduException, ServiceException {
        // The Format 2 conversion happens before lengths are taken, so the lengths below apply to
        // the converted PINs.
        if (pinInfo.isFormat2()) {
            oldPin = toFormat2Block(oldPin);
            newPin = toFormat2Block(newPin);
        }
        byte[] verifyCmd;
        // Now PIN and NEW is copied into verifyCmd and changeCmd.
        int ofs = 5;
        int oldPinLen = oldPin.length;
        int newPinLen = newPin.length;
        // With padding, both commands use the stored length. The buffer is filled with the pad
        // char first and the PIN is then copied over its start. Example: stored length 8 and a
        // 4-byte PIN give Lc 8, four PIN bytes and four pad bytes.
        if (pinInfo.isPadEnabled())
            oldPinLen = newPinLen = pinInfo.getStoredLen();
        verifyCmd = new byte[oldPinLen + ofs];
        verifyCmd[0] = 0;
        verifyCmd[1] = 0x20;
        verifyCmd[2] = 0x00;
        verifyCmd[3] = pinInfo.getPinP2();
        // Lc is a single byte here, unlike the extended form in setNewPin.
        verifyCmd[4] = (byte) oldPinLen;
        if (pinInfo.isPadEnabled()) {
            for (int i = ofs; i < oldPinLen + ofs; i++) {
                verifyCmd[i] = pinInfo.getPadChar();
            }
        }
        for (int i = 0; i < oldPin.length; i++) {
            verifyCmd[i + ofs] = oldPin[i];
        }
        byte[] verifyReturn = transmit(verifyCmd);
        // The new PIN is sent only after the old one was verified with 90 00.
        if (verifyReturn[verifyReturn.length - 2] == (byte) 0x90 && verifyReturn[verifyReturn.length - 1] == 0) {
            ofs = 5;
            byte[] changeCmd =
                new byte[newPinLen + ofs];
            changeCmd[0] = 0;
            changeCmd[1] = 0x24;
            // P1 1: the data holds only the new PIN.
            changeCmd[2] = 1;
            changeCmd[3] = pinInfo.getPinP2();
            changeCmd[4] = (byte) newPinLen;
            if (pinInfo.isPadEnabled()) {
                for (int i = ofs; i < newPinLen + ofs; i++) {
                    changeCmd[i] = pinInfo.getPadChar();
                }
            }
            for (int i = 0; i < newPin.length; i++) {
                changeCmd[i + ofs] = newPin[i];
            }
            byte[] changeReturn = transmit(changeCmd);
            if (changeReturn[changeReturn.length - 2] != (byte) 0x90
                || changeReturn[changeReturn.length - 1] != 0) {
                // 63 Cx carries the retries left in x, reported as ServiceException 603 with that
                // count. Example: 63 C2 gives 2.
                if (((byte) 0x63) == changeReturn[changeReturn.length - 2]
                    && ((byte) 0xc0)
                        == (byte) (changeReturn[changeReturn.length - 1] & 0xf0)) {
                    int retry = changeReturn[changeReturn.length - 1] & 0xf;
                    throw new ServiceException(603, 
                        Messages.formatWithArg(13000017,""+retry),retry);
                } else {
                    throw new ApduException(changeReturn[changeReturn.length - 2],
                        changeReturn[changeReturn.length - 1],Messages.getText(13000018));
                }
            }
        } else if (
            ((byte) 0x63) == verifyReturn[verifyReturn.length - 2]
                && ((byte) 0xc0)
                    == (byte) (verifyReturn[verifyReturn.length - 1] & 0xf0)) {
            int retry = verifyReturn[verifyReturn.length - 1] & 0xf;
            throw new ServiceException(603, 
                Messages.formatWithArg(13000017,""+retry),retry);
        } else {
            // Any other status raises ApduException with the card's status word.
            throw new ApduException(verifyReturn[verifyReturn.length - 2],
                verifyReturn[verifyReturn.length - 1],Messages.getText(13000018));
        }

    }

    @Override
    public boolean isPinSecure() {
        // Returns false unless the key info is a SecurePinCard that reports itself secure.
        CardKeyInfo info = getCardKeyInfo();
        if (info instanceof SecurePinCard) {
            SecurePinCard spc = (SecurePinCard) info;
            return spc.isSecure();
        }
        return false;
    }

	/**
	 * @see ApduCard#getMinTransportPinLength()
	 */
	@Override
	public int getMinTransportPinLength() {
		return super.getMinTransportPinLength();
	}

	/**
	 * @see ApduCard#getMaxTransportPinLength()
	 */
	@Override
	public int getMaxTransportPinLength() {
		return super.getMaxTransportPinLength();
	}

	/**
	 * Start the PACE mechanism with the value looked up for this card.
	 * @throws ServiceException if the mechanism goes wrong.
	 */
    private final void startPace() throws ServiceException {
    	// The PACE value is looked up by paceName. On failure, setPath is called with the same
    	// name before ServiceException is thrown with the original error as its cause.
    	String title = pinCache.lookup(paceName);
        try {
            paceSession.execute(new PaceStart(title));
        } catch (Exception e) {
        	pinCache.setPath(paceName);
            throw new ServiceException("Could not start PACE: "+e.getMessage(),e);
        }
    }
}
