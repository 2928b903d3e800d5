package welroren.secsignersigg;

import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.ASN1Sequence;

/**
 * What an archive time stamp writes about its hash tree: the sequence of partial hash trees and
 * the position at which each sub-tree's hash stands among its level's hashes.
 */
public class HashTreeAttributes {

	private final ASN1Sequence hashTrees;
	@Nullable
	private final Integer insertPosition;

	public HashTreeAttributes(ASN1Sequence hashTrees, @Nullable Integer insertPosition) {
		this.hashTrees = hashTrees;
		this.insertPosition = insertPosition;
	}

	public ASN1Sequence getHashTrees() {
		return hashTrees;
	}

	@Nullable
	public Integer getInsertPosition() {
		return insertPosition;
	}
}
