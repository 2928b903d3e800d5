package welroren.secsignerext;

import javax.smartcardio.CardChannel;

/**
 * This implementation of the D-Trust V4.1 card supports multiple signatures.
 */
public class DTrustCardV4Multi
    extends DTrustCardV4
    implements MultiSignatureCard {

    /**
     * Create a new DTrustCardV4Multi instance.
     * May only be constructed by DTrustCardV4.
     * @param channel
     * @throws ApduException
     * @throws ServiceException
     */
    protected DTrustCardV4Multi(CardChannel channel)
        throws ApduException, ServiceException {
        super(channel);
    }

	/**
	 * @return MAX_VALUE, no limit is enforced here.
	 * @see MultiSignatureCard#getRemainingSignatures()
	 */
	@Override
	public int getRemainingSignatures()
    {
	    return Integer.MAX_VALUE;
    }

	@Override
    public String getCardName() {
        return "D-Trust card V4.1/V4.4 Multi";
    }

    /**
     * Sign a hash using a direct hash signature.
     * RSA-PSS padding is rejected, since the key is an ECC key.
     * @return the signature
     * @throws ApduException
     * @throws ServiceException if PSS is requested or signing fails.
     */
    @Override
    public byte[] computeSignatureSecure(byte[] oid, byte[] hash, Digest digest,
        boolean pss, boolean dual, Digest hashAlgName) throws ApduException, ServiceException {
        // PSS is refused here, before the base class does any work.
        if (pss)
            throw new ServiceException("Cannot use RSA-PSS padding to sign on a D-Trust V4.1 or 4.4 card with an ECC key.");
        return super.computeSignatureSecure(oid, hash, digest, pss, dual, hashAlgName);
    }


    /**
     * Set the security environment.
     * @param operation the operation, 0xb6 for DigiSign and 0xb8 for Decipher.
     * @param hashAlgId the algorithm identifier, if operation is 0xb6.
     * @param pss true if RSA-PSS is used.
     * @param file the key file's path
     * @param keyRef the key reference.
     * @throws ApduException
     */
    @Override
    protected void selectKey(int operation, int hashAlgId, boolean pss, SignerCardBase.FilePath file, byte[] keyRef) throws ApduException, ServiceException {
        // The PSS check comes first, so no APDU is sent for a PSS request.
        if (pss)
            throw new ServiceException("Cannot use RSA-PSS padding on a D-Trust V4.1 or 4.4 card with an ECC key.");
        byte[] setse = new byte[]{0x00,0x22,(byte)0xf3,0x00};
        int algo21;
        if (operation == 0xb6) {
            // must be an ECC ALGId.
            algo21 = 0x21;
        } else {
            // Every operation other than 0xb6 restores environment 0x39; the hash ID is ignored on
            // this card.
            algo21 = 0x39;
        }
        setse[3] = (byte) algo21;
        byte[] setReturn = transmit(setse);
        if (setReturn[setReturn.length - 2] != (byte) 0x90 || setReturn[setReturn.length - 1] != 0)
            throw new ApduException(setReturn[setReturn.length - 2],setReturn[setReturn.length - 1],
            		"Cannot restore the security environment "+algo21);
    }

    @Override
    protected byte[] signWithPath(
        byte[] oid, byte[] hash, boolean pss, SignerCardBase.FilePath authPath, byte[] provider, boolean dual) throws ApduException, ServiceException {
        // The algorithm ID is derived from oid and hash, instead of the fixed 0 used for internal
        // authentication.
        return sendSignCommand(oid, algorithmId(oid, hash), pss, authPath, provider, dual);
    }

    @Override
    protected byte[] signRaw(byte[] hash, SignerCardBase.FilePath filePath, byte[] provider)
        throws ApduException, ServiceException {
		// Environment 0x39 is always restored before this command, whatever was set before.
		selectKey(0xb8, -1, false, filePath, provider);
    	// 00 2a 80 a6 Lc 9c hash
        int hashLen = hash.length + 1;
        // hashLen counts the hash plus one tag byte. Lc is a single byte below 256 and otherwise
        // extended as 00 hi lo. The header is 4 bytes plus the Lc field plus the tag byte; secure
        // messaging adds an Le of one or two zero bytes. Example: a 32-byte hash without secure
        // messaging gives Lc 0x21 and 38 bytes in total.
        int prefixLen, apduHeaderLen;
        if (usesSecureMessaging()) {
            if (hashLen < 256) {
                prefixLen = 1;
                apduHeaderLen = 7;
            } else {
                prefixLen = 3;
                apduHeaderLen = 10;
            }
        } else {
            if (hashLen < 256) {
                prefixLen = 1;
                apduHeaderLen = 6;
            } else {
                prefixLen = 3;
                apduHeaderLen = 8;
            }
        }
        byte[] signcmd = new byte[hash.length + apduHeaderLen];
        signcmd[0] = 0;
        signcmd[1] = 0x2a;
        signcmd[2] = (byte)0x80;
        signcmd[3] = (byte)0xa6;
        if (prefixLen == 1) {
            signcmd[4] = (byte) hashLen;
        } else {
            signcmd[4] = 0;
            signcmd[5] = (byte) (hashLen >> 8);
            signcmd[6] = (byte) (hashLen & 0xff);
        }
        // The data field starts with tag 0x9c.
        signcmd[prefixLen + 4] = (byte)0x9c;
        System.arraycopy(hash, 0, signcmd, prefixLen + 5, hash.length);
        // This overwrites the first copied hash byte. The card receives 0x9c, 0x40 and then the
        // hash from its second byte on, so the input's first byte is never sent.
        signcmd[prefixLen + 5] = 0x40;
        // Only with secure messaging does the command end with Le zero bytes: one in short form,
        // two in extended form.
        if (usesSecureMessaging()) {
            signcmd[prefixLen + 5 + hash.length] = 0;
            if (hashLen >= 256) {
                signcmd[prefixLen + 6 + hash.length] = 0;
            }
        }
        byte[] signret = transmit(signcmd);
        // On 90 00 the signature is the response without the status word. On 61 xx, xx (read
        // unsigned) bytes are still waiting and are fetched by readResponse.
        if (signret[signret.length - 2] == (byte) 0x90 && signret[signret.length - 1] == 0) {
            byte[] cardSigData = new byte[signret.length - 2];
            System.arraycopy(signret, 0, cardSigData, 0, signret.length - 2);
            return cardSigData;
        } else
            if (signret[signret.length - 2] == 0x61) {
                return getResponse((int)signret[signret.length-1] & 0xff);
            }
        throw new ApduException(signret[signret.length - 2],signret[signret.length - 1],
        		Messages.getText(13000024));
    }

    /**
     * D-Trust V4 Multi does not support PSS.
     */
    @Override
    public boolean supportsPss() {
        return false;
    }
}
