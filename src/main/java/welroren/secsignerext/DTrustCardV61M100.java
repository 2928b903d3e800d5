package welroren.secsignerext;

import javax.smartcardio.CardChannel;

/**
 * D-Trust V6.1 M100 card, limited to 100 signatures per PIN verification.
 */
public class DTrustCardV61M100 extends DTrustV6MultiCard {

    /**
     * Starts at 100, so no counted signature is possible until verifyPin or initSigning clears it;
     * getRemainingSignatures returns 0 meanwhile.
     */
    private int signatureCount = 100;
    /**
     * Basic constructor.
     * @param channel
     * @throws ApduException
     * @throws ServiceException
     */
    protected DTrustCardV61M100(CardChannel channel, boolean testUser)
        throws ApduException, ServiceException {
        super(channel, testUser);
    }

    /**
     * The verification of a PIN reset the number of signatures to 0.
     * @throws ServiceException, ApduException 
     *  if the PIN verification fails.
     * @see SignerCardBase#prepareSign(byte[])
     */
    @Override
    public void prepareSign(byte[] pin) throws ApduException, ServiceException {
        // Cleared before the card call, so it is also cleared when verification throws.
        signatureCount = 0;
        super.prepareSign(pin);
    }

    /**
     * Before an individual sign operation, the number of signatures is set to 0.
     * @throws ServiceException, ApduException 
     *  if environment preparation fails.
     * @see SignerCardBase#verifyAuthPin(Digest)
     */
    @Override
    public void verifyAuthPin(Digest hashAlg)
        throws ApduException, ServiceException {
        signatureCount = 0;
        super.verifyAuthPin(hashAlg);
    }

    /**
     * Resetting the session sets the signature count to 100.
     * @see ApduCard#resetSession()
     */
    @Override
    public void resetSession() throws ApduException, ServiceException {
        // Setting 100 blocks further counted signatures until the next verifyPin or initSigning.
        signatureCount = 100;
        super.resetSession();
    }

    /**
     * Compute a signature and test, whether the current signature generation
     * falls into the current signing session.
     * @throws ServiceException if the maximum number of signatures is reached.
     * @throws ApduException if the communication fails.
     * @see SignerCardBase#computeSignatureSecure(byte[],byte[],Digest,boolean,boolean,Digest)
     */
    @Override
    protected byte[] sendSignCommand(
        byte[] id, int algId, boolean pss, SignerCardBase.FilePath path, byte[] keyRef, boolean testSession)
        throws ApduException, ServiceException {
        // Only calls with testSession true are counted. The check precedes the increment, so the
        // 100th signature succeeds and the 101st is refused before anything reaches the card.
        if (testSession) {
            if (signatureCount >= 100)
                throw new ServiceException(Messages.formatWithArg(12000014,"100"));
            signatureCount++;
        }
        return super.sendSignCommand(id, algId, pss, path, keyRef, testSession);
    }

    /**
     * @see MultiSignatureCard#getRemainingSignatures()
     */
    @Override
    public int getRemainingSignatures()
    {
	    // Example: after 30 counted signatures this returns 70.
	    return 100-signatureCount;
    }

    /**
     * @see CardBase#getCardName()
     */
    @Override
    public String getCardName() {
        return "D-Trust card V6.1 M100";
    }
}
