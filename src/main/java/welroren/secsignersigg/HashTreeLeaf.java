package welroren.secsignersigg;

import welroren.secsignerext.ObjectIdentifier;

/**
 * A hash value given in a hash tree, for example the hash of an archived document.
 */
public class HashTreeLeaf extends HashTreeNode {

	private final byte[] hash;

	public HashTreeLeaf(byte[] hash, HashTreeLevel parent, ObjectIdentifier algorithm) {
		super(parent, algorithm);
		this.hash = hash;
	}

	public byte[] getHash() {
		return hash.clone();
	}

	@Override
	public HashTreeValues getValues() {
		return new HashTreeValues(hash, hash, hash);
	}
}
