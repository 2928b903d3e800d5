/*
 * Extends the D-Trust V6 access with key derivation always enabled in the parent, and signs
 * through sendSignCommand; PSS signing and decryption are refused with a ServiceException before
 * any APDU is sent.
 */
package welroren.secsignerext;

import javax.smartcardio.CardChannel;

public class DTrustV6MultiCard extends DTrustV6Card implements MultiSignatureCard {

	protected DTrustV6MultiCard(CardChannel terminal, boolean withAuth) throws ApduException, ServiceException {
		// Passing true selects the derivation branch in the parent's selectKey parameters and in
		// its authenticate.
		super(terminal, true, withAuth);
	}
	
	@Override
	public int getMaxKeySize() {
		return Integer.MAX_VALUE;
	}

	@Override
	public String getCardName() {
		return "D-Trust card V6.1/V6.4 Multi";
	}

	@Override
	public byte[] computeSignatureSecure(byte[] digestInfo, byte[] digest, Digest algorithm, boolean usePss, boolean forAuth, Digest hmac) throws ApduException, ServiceException {
		if (usePss) 
			throw new ServiceException("Cannot use RSA-PSS padding to sign on a D-Trust V6.1 or 6.4 card with an ECC key.");
		return super.computeSignatureSecure(digestInfo, digest, algorithm, usePss, forAuth, hmac);
	}
	
	@Override
	protected byte[] signWithPath(byte[] digestInfo, byte[] digest, boolean withCRLF, SignerCardBase.FilePath keyPath, byte[] keyId, boolean forAuth) throws ApduException, ServiceException {
		// The algorithm id is derived from both digestInfo and digest, while withCRLF and forAuth
		// pass through unchanged.
		return sendSignCommand(digestInfo, algorithmId(digestInfo, digest), withCRLF, keyPath, keyId, forAuth);
	}

	@Override
	protected byte[] signRaw(byte[] cipherData, SignerCardBase.FilePath keyPath, byte[] keyId) throws ApduException, ServiceException {
		throw new ServiceException("Decryption not implemented yet with a D-Trust 6.x card with ECC keys.");
	}

	@Override
	public boolean supportsDecryption() {
		return false;
	}
}
