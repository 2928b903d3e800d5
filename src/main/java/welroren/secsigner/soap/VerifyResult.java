package welroren.secsigner.soap;

import welroren.secsignersigg.SignatureRecord;

/**
 * The result of the SecSigner SOAP operation "verify": the overall status and the records, each
 * with its own status.
 */
public class VerifyResult extends SecSignerSoapResult {

	private int status;

	public VerifyResult(int status, SignatureRecord[] signatureRecord) {
		super(signatureRecord);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
