/*
 * Builds and evaluates the inner levels of an RFC 4998 hash tree. The public constructor reads a
 * reduced tree recursively from partial hash tree t down to 0. Each lower level then either
 * replaces the leaf above it that equals one of its root hashes or is inserted at pos. getValues
 * folds the children bottom-up into three root hashes. HashTreeNode.fromSequence builds full trees
 * child by child through the package-private constructor and addChild.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Digest;
import welroren.secsignerext.DigestRegistry;
import welroren.secsignerext.ObjectIdentifier;

/**
 * An inner node of a hash tree: its hash is computed over the hashes of its children.
 */
public class HashTreeLevel extends HashTreeNode {

	private final List<HashTreeNode> children = new ArrayList<HashTreeNode>();
	private final ASN1Sequence source;
	@Nullable
	private Integer insertPosition;
	private int orderType;

	HashTreeLevel(@Nullable HashTreeLevel parent, ObjectIdentifier algorithm, ASN1Sequence source) {
		super(parent, algorithm);
		this.source = source;
	}

	/**
	 * Reads level t of a reduced hash tree (RFC 4998): the hashes of partial hash tree t, plus the
	 * level below (t - 1) at position pos, or in place of the listed hash it yields.
	 */
	public HashTreeLevel(ASN1Sequence hashTrees, int t, @Nullable HashTreeLevel parent, ObjectIdentifier algorithm, int pos) throws ParseException {
		this(parent, algorithm, hashTrees);
		insertPosition = Integer.valueOf(pos);
		ASN1Sequence partial = (ASN1Sequence)hashTrees.get(t);
		try {
			for (int i = 0; i < partial.size(); i++) {
				children.add(new HashTreeLeaf(((ASN1OctetString)partial.get(i)).getOctets(), this, algorithm));
			}
		} catch (IOException | ClassCastException e) {
			throw new ParseException("Partial hash tree " + t + " holds no list of hashes", 0);
		}
		// Partial tree 0 holds only leaves; each higher t builds t - 1 first and then places it
		// among its own hashes.
		if (t > 0) {
			HashTreeLevel below = new HashTreeLevel(hashTrees, t - 1, this, algorithm, pos);
			HashTreeValues v = below.getValues();
			for (int i = 0; i < children.size(); i++) {
				byte[] h = ((HashTreeLeaf)children.get(i)).getHash();
				// The lower level may be listed by its sorted or its original-order root, so both
				// are compared, and only the first match is replaced.
				if (Arrays.equals(h, v.getSortedRootHash()) || Arrays.equals(h, v.getOriginalRootHash())) {
					children.set(i, below);
					return;
				}
			}
			// When no hash matched, the level goes in at pos, clamped to the end: pos 5 with 3
			// leaves gives index 3.
			children.add(Math.min(pos, children.size()), below);
		}
	}

	void addChild(HashTreeNode child, int index) {
		children.add(index, child);
	}

	int getChildCount() {
		return children.size();
	}

	@Override
	void collect(List<HashTreeNode> nodes) {
		nodes.add(this);
		for (HashTreeNode child : children) {
			child.collect(nodes);
		}
	}

	@Override
	public HashTreeValues getValues() throws ParseException {
		// A single child passes its values through unhashed, so a one-leaf level yields the leaf's
		// hash three times.
		if (children.size() == 1) {
			return children.get(0).getValues();
		}
		List<byte[]> sorted = new ArrayList<byte[]>();
		Digest original = DigestRegistry.getInstance(algorithm);
		Digest over = DigestRegistry.getInstance(algorithm);
		for (HashTreeNode child : children) {
			HashTreeValues v = child.getValues();
			sorted.add(v.getSortedRootHash());
			original.update(v.getOriginalRootHash());
			over.update(v.getSortedRootHash());
		}
		// Unsigned byte order gives the binary sort; the original and over digests hash the
		// children in list order instead.
		sorted.sort(Arrays::compareUnsigned);
		Digest sortedDigest = DigestRegistry.getInstance(algorithm);
		for (byte[] h : sorted) {
			sortedDigest.update(h);
		}
		return new HashTreeValues(sortedDigest.digest(), original.digest(), over.digest());
	}

	public HashTreeAttributes getAttributes() {
		return new HashTreeAttributes(source, insertPosition);
	}

	/** 1: binary sorted, 2: original order, 3: binary sorted overhashes in original order. */
	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public int getOrderType() {
		return orderType;
	}
}
