package welroren.secsignersigg;

/**
 * One document handed to the SecSigner: its description, the data to sign, the detached CMS
 * signature over it and, after a verification, the result and the signer's name. A SOAP bean.
 */
public class SignatureRecord {

	private String description;
	private byte[] data;
	private byte[] signature;
	private Integer status;
	private String signerName;

	public SignatureRecord() {
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** @return the signed data; encrypted as CMS enveloped data when signed for cipher certificates */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/** @return the DER CMS SignedData over the data, without the data */
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/** @return the result of the last verification, one of the SecSigner STATUS_ values, or null if not verified */
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}
}
