package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * The result of a SecSigner SOAP operation: the records the request sent, as the signer left them.
 */
public abstract class SecSignerSoapResult {

	private SignatureRecord[] signatureRecord;

	protected SecSignerSoapResult(SignatureRecord[] signatureRecord) {
		this.signatureRecord = signatureRecord;
	}

	public SignatureRecord[] getSignatureRecord() {
		return signatureRecord;
	}
}
