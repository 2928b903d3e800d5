package welroren.secsignerext;

import java.sql.Connection;

/**
 * One item to be signed: the hash (or data) to sign, its name, and the signature once it is made.
 */
public class SignatureDataSet {

	private final byte[] hash;

	private String name;

	private byte[] signature;

	public SignatureDataSet(byte[] hash, Connection connection) {
		this.hash = hash;
	}

	public byte[] getHash() {
		return hash;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
