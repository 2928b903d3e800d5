package welroren.secsignerext;

import javax.smartcardio.CardChannel;

/**
 * D-Trust V5.1 M100 card, limited to 100 signatures per PIN verification.
 */
public class DTrustCardV51M100 extends DTrustCardV51Multi {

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
    protected DTrustCardV51M100(CardChannel channel, ConfigLookup pinCache, boolean seal)
        throws ApduException, ServiceException {
        super(channel, pinCache, seal);
    }

    /**
     * The verification of a PIN reset the number of signatures to 0.
     * @see DTrustCardV51#prepareSign(byte[])
     */
    @Override
    public void prepareSign(byte[] pin) throws ApduException, ServiceException {
        // Cleared before the card call, so it is also cleared when verification throws.
        signatureCount = 0;
        super.prepareSign(pin);
    }

    /**
     * Before an individual sign operation, the number of signatures is set to 0.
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
     * @see SignerCardBase#computeSignatureSecure(byte[],byte[],Digest,boolean,boolean,Digest)
     * @throws ServiceException if the maximum number of signatures is reached.
     */
    @Override
    protected byte[] sendSignCommand(
        byte[] id, int algId, boolean pss, SignerCardBase.FilePath path, byte[] keyRef, boolean testSession)
        throws ApduException, ServiceException {
        // Only calls with testSession true are counted; authenticate passes false. The
        // check precedes the increment, so the 100th signature succeeds and the 101st is refused
        // before anything is sent.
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
	    return 100-signatureCount;
    }

    /**
     * @see CardBase#getCardName()
     */
    @Override
    public String getCardName() {
        return "D-Trust card V5.1 M100";
    }
}
