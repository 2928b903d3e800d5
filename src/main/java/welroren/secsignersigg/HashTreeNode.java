package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ObjectIdentifier;

/**
 * A node of an archive time stamp's hash tree (RFC 4998): a leaf hash or a level over child nodes.
 */
public abstract class HashTreeNode {

	@Nullable
	protected final HashTreeLevel parent;
	protected final ObjectIdentifier algorithm;

	protected HashTreeNode(@Nullable HashTreeLevel parent, ObjectIdentifier algorithm) {
		this.parent = parent;
		this.algorithm = algorithm;
	}

	/** The root hashes of the tree below this node. */
	public abstract HashTreeValues getValues() throws ParseException;

	/** This node and all nodes below it, depth first. */
	public Enumeration<HashTreeNode> enumerateNodes() {
		List<HashTreeNode> nodes = new ArrayList<HashTreeNode>();
		collect(nodes);
		return Collections.enumeration(nodes);
	}

	void collect(List<HashTreeNode> nodes) {
		nodes.add(this);
	}

	/**
	 * Reads a full hash tree: each OCTET STRING is a leaf hash, each nested SEQUENCE a sub-tree.
	 */
	public static HashTreeNode fromSequence(ASN1Sequence seq, @Nullable HashTreeLevel parent, ObjectIdentifier algorithm) throws ParseException {
		HashTreeLevel level = new HashTreeLevel(parent, algorithm, seq);
		for (int i = 0; i < seq.size(); i++) {
			ASN1Object item = seq.get(i);
			if (item instanceof ASN1Sequence) {
				level.addChild(fromSequence((ASN1Sequence)item, level, algorithm), level.getChildCount());
			} else if (item instanceof ASN1OctetString) {
				try {
					level.addChild(new HashTreeLeaf(((ASN1OctetString)item).getOctets(), level, algorithm), level.getChildCount());
				} catch (IOException e) {
					throw new ParseException(e.getMessage(), 0);
				}
			} else {
				throw new ParseException("Unexpected element in hash tree: " + item.getClass().getSimpleName(), 0);
			}
		}
		return level;
	}
}
