package welroren.secsignerext;

import javax.smartcardio.CardChannel;

/**
 * This class implements the functionality specific to the
 * D-Trust V5.1 and V5.4 cards which support an arbitrary number of signatures.
 */
public class DTrustCardV51Multi
    extends DTrustCardV51
    implements MultiSignatureCard {

    /**
     * Create a new DTrustCardV51Multi instance.
     * May only be constructed by DTrustCardV4.
     * @param channel
     * @throws ApduException, ServiceException
     */
    protected DTrustCardV51Multi(CardChannel channel, ConfigLookup pinCache, boolean seal)
        throws ApduException, ServiceException {
        super(channel, pinCache, seal);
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
        return "D-Trust card V5.1/V5.4 Multi";
    }

    /**
     * Sign a hash using a direct hash signature.
     * RSA-PSS padding is rejected, since the key is an ECC key.
     * @return the signature
     * @throws ApduException
     * @throws ServiceException if PSS is requested or signing fails.
     */
    @Override
    public byte[] computeSignatureSecure(
        byte[] oid, byte[] hash, Digest digest, boolean pss, boolean dual, Digest hashAlg)
        throws ApduException, ServiceException {
        // PSS is refused here, before the base class does any work.
        if (pss)
            throw new ServiceException("Cannot use RSA-PSS padding to sign on a D-Trust V5.1 or 5.4 card with an ECC key.");
        return super.computeSignatureSecure(oid, hash, digest, pss, dual, hashAlg);
    }

    /**
     * Select the AlgId for digital signature.
     * Simplified for the different algorithms.
     * @throws ApduException, ServiceException
     */
    @Override
    protected void selectKey(int operation, int hashAlg, boolean pss, SignerCardBase.FilePath path, byte[] keyReference) throws ApduException, ServiceException {
        // The PSS check comes first, so no APDU is sent for a PSS request.
        if (pss)
            throw new ServiceException("Cannot use RSA-PSS padding on a D-Trust V5.1 or 5.4 card with an ECC key.");
        byte[] setse = new byte[]{0x00,0x22,(byte)0xf3,0x00};
        int algo21;
        // Signing restores environment 0x22 and everything else restores 0x39; the hash ID is
        // ignored on this card.
        if (operation == 0xb6) {
            // must be an ECC ALGId.
            algo21 = 0x22;
        } else {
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
        byte[] id, byte[] hash, boolean pss, SignerCardBase.FilePath path, byte[] provider, boolean testSession)
        throws ApduException, ServiceException {
        // The algorithm ID is derived from id and hash, instead of the fixed 0 used for internal
        // authentication.
        return sendSignCommand(id, algorithmId(id, hash), pss, path, provider, testSession);
    }

    @Override
    protected byte[] signRaw(byte[] hash, SignerCardBase.FilePath filePath, byte[] provider)
        throws ApduException, ServiceException {
		// Environment 0x39 is always restored before this command.
		selectKey(0xb8, -1, false, filePath, provider);
    	// 00 2a 80 a6 Lc 9c hash
        int hashLen = hash.length + 1;
        // hashLen counts the hash plus the tag byte. Lc is one byte below 256, else 00 hi lo.
        // Secure messaging adds one or two zero Le bytes. Example: a 48-byte hash without secure
        // messaging gives Lc 0x31 and 54 bytes in total.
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
        signcmd[prefixLen + 4] = (byte)0x9c;
        System.arraycopy(hash, 0, signcmd, prefixLen + 5, hash.length);
        // This overwrites the first copied hash byte. The card receives 0x9c, 0x60 and then the
        // hash from its second byte on.
        signcmd[prefixLen + 5] = 0x60;
        if (usesSecureMessaging()) {
            signcmd[prefixLen + 5 + hash.length] = 0;
            if (hashLen >= 256) {
                signcmd[prefixLen + 6 + hash.length] = 0;
            }
        }
        byte[] signret = transmit(signcmd);
        // On 90 00 the status word is stripped. On 61 xx, xx (read unsigned) bytes are fetched by
        // readResponse; anything else throws.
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

    @Override
    public String getHashAlgorithm() {
        // Fixed for this card type, independent of the key or the request.
        return "SHA384";
    }

    @Override
    public boolean supportsPss() {
        return false;
    }

}
