package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * The result of the SecSigner SOAP operation "sign": the records with their signatures.
 */
public class SignResult extends SecSignerSoapResult {

	public SignResult(SignatureRecord[] signatureRecord) {
		super(signatureRecord);
	}
}
