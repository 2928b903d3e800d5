/*
 * Response carrying two byte arrays, a signature and a payload, each stored by its setter beside
 * SecPKIResponse's result and errors.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class BinaryPayloadResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	private byte[] signature;

	private byte[] payload;

	public BinaryPayloadResponse() {
	}

	public BinaryPayloadResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Binary Signature
	 */
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * Binary Payload
	 */
	public void setPayload(byte[] payload) {
		// The array is not copied, so later changes by the caller show through getPayload().
		this.payload = payload;
	}

	public byte[] getPayload() {
		return this.payload;
	}

}
