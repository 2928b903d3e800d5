package welroren.secsignersigg;

/**
 * The three root hashes of a hash tree: over binary sorted hashes (RFC 4998), over the hashes in
 * their original order, and in original order over binary sorted sub-tree hashes.
 */
public class HashTreeValues {

	private final byte[] sortedRootHash;
	private final byte[] originalRootHash;
	private final byte[] rootOverHash;

	public HashTreeValues(byte[] sortedRootHash, byte[] originalRootHash, byte[] rootOverHash) {
		this.sortedRootHash = sortedRootHash;
		this.originalRootHash = originalRootHash;
		this.rootOverHash = rootOverHash;
	}

	public byte[] getSortedRootHash() {
		return sortedRootHash;
	}

	public byte[] getOriginalRootHash() {
		return originalRootHash;
	}

	public byte[] getRootOverHash() {
		return rootOverHash;
	}
}
