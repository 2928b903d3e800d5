/*
 * Adapts the base class to a card with no application to select, so reselection does nothing and
 * the lock check probes whatever is currently selected. Keys are told apart only by label prefix,
 * and any auth key also counts as a signing key. Signing ignores most of its arguments and runs
 * the PKCS#1-padded raw operation with signKeyId. isCardOs5 always reports false here, while APDU
 * building and the card name still follow the flag given to the constructor.
 */
package welroren.secsignerext;

import javax.smartcardio.CardChannel;

public class SiemensEmployeeCard extends AbstractSigGCard implements PukUnblocker {

	public SiemensEmployeeCard(CardChannel channel, boolean cardOs5) throws ApduException, ServiceException {
		super(channel, false, cardOs5);
	}
	
	// this card has no SigG application to select
	@Override
	public void selectSigGApplication() {
		
	}
	
	@Override
	protected boolean supportsPinChange() {
		return true;
	} 
	
	@Override
	protected byte[] signWithPath(byte[] bytes, byte[] hash, boolean pathSign,
			SignerCardBase.FilePath path, byte[] keyId, boolean keyUsage)
			throws ApduException, ServiceException {
		selectSignPath();
		return computeSignatureDecrypt(hash, path, signKeyId);
	}
	
	@Override
	protected boolean isSigningKey(ASN1BitString keyUsage, java.lang.String name, boolean needQualified) {
		return isAuthKey(keyUsage, name, needQualified);
	}
	
	@Override
	protected boolean isAuthKey(ASN1BitString keyUsage, java.lang.String name, boolean needQualified) {
		if (null != name) {
			return name.startsWith("Auth");
		}
		return false;
	}
	
	@Override
	protected boolean isDecryptionKey(ASN1BitString keyUsage, String name, boolean needQualified) { 
		if (null != name) {
			return name.startsWith("Encr");
		}
		return false;
	}

	@Override
	public String getPinName() {
		return "PIN";
	}

	@Override
	public void initCardPinAndPuk(byte[] pin, byte[] puk) throws ServiceException {
		throw new ServiceException(603, "There is no transport PIN for the card PIN.");
	}
	
	@Override
	public void initCardPin() throws ServiceException {
		throw new ServiceException(603, "There is no transport PIN for the card PIN.");
	}

	@Override
	public boolean isCardOs5() {
		return false;
	}

	@Override
	public String getCardName() {
		return hasCardOs5() ? "Siemens Mitarbeiterkarte V5.3" : "Siemens Mitarbeiterkarte V4.2C";
	}
	
}
