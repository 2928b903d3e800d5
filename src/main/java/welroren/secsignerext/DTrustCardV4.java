package welroren.secsignerext;

import javax.smartcardio.CardChannel;

/**
 * This class implements the functionality common to the
 * D-Trust 4.1 and 4.4 cards, where the 4.1 concerns
 * the standard card and the 4.4 represents the seal cards.
 */
public class DTrustCardV4 extends ApduCard {

    /**
     * Detect the D-Trust card version.
     * 
     * @param channel
     * @param pinCache lookup passed to the V5 cards for PACE.
     * @return the card implementation matching the token label or card number
     * @throws ApduException
     * @throws ServiceException
     */
	public static CardBase detectCard(CardChannel channel, ConfigLookup pinCache) throws ApduException, ServiceException {
		// A plain V4 instance is built first only to read the token label and serial. It is also
		// the object returned for the standard V4 types, so no second card object is created for
		// them.
		DTrustCardV4 baseCard = new DTrustCardV4(channel);
		String tokenInfo = baseCard.getTokenLabel();
		Logger.info("TokenInfo " + tokenInfo);
		byte[] cardNumber = baseCard.getTokenSerial();
		Logger.info("Card number " + HexUtil.toHex(cardNumber));
		// The token label decides first. Only labels matching none of these prefixes fall through
		// to the card-number check. The boolean passed to the V5 classes is true for the 5.4
		// labels and false for the 5.1 labels.
		if (tokenInfo.startsWith("D-TRUST Card 5.1 Std. RSA 2")) {
			return new DTrustCardV51(channel, pinCache, false);
		} else if (tokenInfo.startsWith("D-TRUST Card 5.1 Multi ECC 2")) {
			return new DTrustCardV51Multi(channel, pinCache, false);
		} else if (tokenInfo.startsWith("D-TRUST Card 5.1 M100 ECC 2")) {
			return new DTrustCardV51M100(channel, pinCache, false);
		} else if (tokenInfo.startsWith("D-TRUST Card 5.4 Std. RSA 2")) {
			return new DTrustCardV51(channel, pinCache, true);
		} else if (tokenInfo.startsWith("D-TRUST Card 5.4 Multi ECC 2")) {
			return new DTrustCardV51Multi(channel, pinCache, true);
		} else if (tokenInfo.startsWith("D-TRUST Card 6.1 Std. RSA 2ca")) {
			return new DTrustV6Card(channel, false, false);
		} else if (tokenInfo.startsWith("D-TRUST Card 6.1 Multi ECC 2ca")) {
			return new DTrustV6MultiCard(channel, false);
		} else if (tokenInfo.startsWith("D-TRUST Card 6.1 M100 ECC 2ca")) {
			return new DTrustCardV61M100(channel, false);
		} else if (tokenInfo.startsWith("D-TRUST Card 6.4 Std. RSA 2ca")) {
			return new DTrustV6Card(channel, false, true);
		} else if (tokenInfo.startsWith("D-TRUST Card 6.4 Multi ECC 2ca")) {
			return new DTrustV6MultiCard(channel, true);
		}
		// Bytes 4 and 5 are read below, so at least six bytes are required; null is rejected as
		// well.
		if (null == cardNumber || cardNumber.length <= 5)
			throw new ServiceException("D-Trust card V4.1 or V4.4"
					+ " with illegal card number "
					+ HexUtil.toHex(cardNumber));
		// The type key is byte 4 as high byte plus the upper nibble of byte 5; the low nibble is
		// ignored. Example: bytes 0x11, 0x6A give 0x1160.
		switch (((cardNumber[4] & 0xff) << 8) | (cardNumber[5] & 0xf0)) {
		case 0x1160:
		case 0x1190:
			return baseCard;
        case 0x1170:
		case 0x1200:
            return new DTrustCardV4Multi(channel);
        case 0x1180:
            return new DTrustCardV4Other(channel);
		default:
			throw new ServiceException("D-Trust card V4.1 or V4.4"
					+ " type " + tokenInfo + " not supported.");
		}
	}

    protected DTrustCardV4(CardChannel channel) throws ApduException, ServiceException {
        super(channel);
    }

    /**
     * Select the CIA or the PKCS#15 application.
     * @throws ApduException
     * @throws ServiceException
     */
    @Override
    protected void selectApplication() throws ApduException, ServiceException {
        // CIA is tried first and PKCS#15 only if that fails. If both fail, the message carries the
        // CIA error and the cause is the PKCS#15 error.
        try {
            selectCIA();
        } catch (ApduException | ServiceException e) {
            try {
                super.selectApplication();
            } catch (ApduException | ServiceException e1) {
                throw new ServiceException("Neither CIA nor PKCS#15 can be selected. "+e.getMessage(),e1);
            }
        }
    }
 
    /**
     * Run an internal authenticate.
     * @param data the data ro be signed using the card's local
     *  authentication key
     * @return the signature
     * @throws ApduException
     * @throws ServiceException
     */
    @Override
    public byte[] authenticate(byte[] data) throws ApduException, ServiceException {
        // A null authKeyId means there is no authentication key; fail before any APDU is sent.
        if (null == authKeyId) {
            throw new ServiceException("D-Trust V4.4 (seal) does not have an authentication certificate");
        }
        selectESign();
    	// testSession false keeps internal authentication out of any signature-count check in
    	// subclasses.
    	return sendSignCommand(data, 0, false, authPath, authKeyId, false);
    }
    
    @Override
    public String getCardName() {
        return "D-Trust card V4.1/V4.4";
    }

    /**
     * Se the security environment.
     * @param operation the operation, 0xb6 for DigiSign and 0xb8 for Decipher.
     * @param hashAlgId the algorithm identifier, if operation is 0xb6.
     * @param pss true if RSA-PSS is used.
     * @param file the key file's path
     * @param keyRef the key reference.
     * @throws ApduException
     */
    @Override
    protected void selectKey(int operation, int hashAlgId, boolean pss, SignerCardBase.FilePath file, byte[] keyRef) throws ApduException,ServiceException {
        // MANAGE SECURITY ENVIRONMENT with P1 0xF3 restores the environment whose number goes into
        // P2. Only 0xb6 is distinguished; every other operation restores 0x31. The pss and file
        // arguments are not used, and keyRef only appears in the error message.
        byte[] setse = new byte[]{0x00,0x22,(byte)0xf3,0x00};
        if (operation == 0xb6) {
            int algo21;
            // Unknown IDs are rejected before anything is sent to the card.
            switch (hashAlgId) { // must be a known hash alg ID.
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
                throw new ServiceException("Invalid hash alg ID for PSS with D-Trust V4.1 or V4.4 "+hashAlgId);
            }
            setse[3] = (byte) algo21;
        } else {
            setse[3] = 0x31;
        }
        byte[] setReturn = transmit(setse);
        // Success requires status 90 00 in the last two bytes of the response.
        if (setReturn[setReturn.length - 2] != (byte) 0x90 || setReturn[setReturn.length - 1] != 0)
            throw new ApduException(setReturn[setReturn.length - 2],setReturn[setReturn.length - 1],
            		Messages.formatWithArg(13000025,HexUtil.toHex(keyRef)));
    }

    /**
     * Send the PIN. Works for sign PIN, auth PIN and QES PIN
     * @param pin the PIN information
     * @return the status word of the verify command.
     * @throws ServiceException 
     */
    @Override
    protected int sendPinCommand(SignerCardBase.PinInfo pin) throws ServiceException {
        // VERIFY with no data field; the PIN reference is taken from P2.
        byte[] verifyCmd = new byte[]{0x00,0x20,0x00,pin.getPinP2()};
        byte[] verifyReturn = transmit(verifyCmd);
        // The status word is returned as an unsigned int, e.g. 63 C2 gives 0x63C2. Masking stops
        // sign extension of bytes such as 0x90.
        return ((((int) verifyReturn[verifyReturn.length - 2]) & 0xff) << 8) | (((int) verifyReturn[verifyReturn.length - 1]) & 0xff);
    }
}
