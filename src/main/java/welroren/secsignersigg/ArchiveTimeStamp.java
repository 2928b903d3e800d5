/*
 * Represents an archive timestamp as a hash tree paired with a timestamp token. It is either built
 * from those two parts or parsed from a DER sequence, and it is re-encoded on demand. Parsing
 * reads an optional algorithm identifier, then an optional attribute set that can carry an
 * overhash insert position, then the hash tree element, and finally the timestamp, which is always
 * the last element. encodeBody writes the same layout back as tags [0], [1] and [2] before the
 * timestamp. Every encoding, length and display method rebuilds that sequence through it on each
 * call.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Encodable;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.ObjectIdentifier;
import welroren.secsignerext.ASN1Null;
import welroren.secsignerext.AlgorithmIdentifier;

public class ArchiveTimeStamp extends ASN1Object implements ASN1Encodable {
	
	private AlgorithmIdentifier algorithm;
	private ObjectIdentifier digestAlgorithm;
	private HashTreeLevel hashTree;
	private TimeStampData timeStamp;
	
	/**
	 * Uses the default digest algorithm, so encoding emits a [0] algorithm identifier for objects
	 * built this way.
	 */
	public ArchiveTimeStamp(HashTreeLevel aHashTree, TimeStampData someTimeStamp) {
		hashTree = aHashTree;
		timeStamp = someTimeStamp;
		digestAlgorithm = ObjectIdentifier.of(ObjectIdentifier.DEFAULT_DIGEST_ALGORITHM);
	}
	
	public ArchiveTimeStamp(ASN1Sequence binaryDer) throws IOException, ParseException {
		parse(binaryDer);
	}

	private final void parse(ASN1Sequence binaryDer) throws ParseException, IOException {
		int index = 0;
		// Digest algorithm used for the hash tree; the field is only set if the structure names it explicitly
		ObjectIdentifier hashAlgorithm = null;
		AlgorithmIdentifier algIdentifier = null;
		// Assumes the reduced tree layout unless the first element is an untagged sequence, the
		// tree element carries a tag other than 2, or reduced parsing throws.
		boolean reducedHashTree = true;
		ASN1Object obj = binaryDer.get(0);
		if (obj instanceof ASN1TaggedObject) {
			ASN1TaggedObject tagged = (ASN1TaggedObject)obj;
			if (tagged.getTagNo() == 0) {
				// Tag [0] wraps the algorithm identifier, and 16 is the universal SEQUENCE tag
				// requested from the wrapper.
				algIdentifier = new AlgorithmIdentifier((ASN1Sequence)tagged.getObject(16));
			}
		} else if (obj instanceof ASN1Sequence && binaryDer.size() > 1) { 
			reducedHashTree = false;
			algIdentifier = new AlgorithmIdentifier((ASN1Sequence)obj);
		}
		if (null != algIdentifier) {
			digestAlgorithm = algIdentifier.getAlgorithm();
			hashAlgorithm = digestAlgorithm;
			// Moves past the algorithm element so the attribute and tree lookups start after it.
			index++;
		} 
		ASN1Sequence tsobj = (ASN1Sequence)binaryDer.get(binaryDer.size() - 1);
		timeStamp = new TimeStampData(tsobj);
		// Without an algorithm element the tree is hashed with the timestamp's imprint algorithm,
		// but the digestAlgorithm field stays null and encodeBody then omits [0].
		if (null == hashAlgorithm) {
			algIdentifier = timeStamp.getImprintAlgorithm();
			if (null != algIdentifier) {
				hashAlgorithm = algIdentifier.getAlgorithm();
			} else {
				throw new ParseException("Digest algorithm never given", 0);
			}
		}
		int pos = 0;
		// An attribute element is assumed only if at least two elements follow it. With an
		// algorithm present (index 1), a four-element sequence treats element 1 as attributes,
		// while a three-element one treats element 1 as the tree. index advances even when that
		// element is not tagged [1].
		if (index < binaryDer.size() - 2) {
			obj = binaryDer.get(index);
			if (obj instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagged = (ASN1TaggedObject)obj;
				if (tagged.getTagNo() == 1) {
					// 17 is the universal SET tag, and each entry is an OID/value pair. Only the
					// insert-position OID is read, and a later match overwrites an earlier one.
					ASN1Sequence insertions = (ASN1Sequence)tagged.getObject(17);
					for (int i = 0; i < insertions.size(); i++) {
						ASN1Sequence asq = (ASN1Sequence)insertions.get(i);
						if (((ObjectIdentifier)asq.get(0)).matches(ObjectIdentifier.OVERHASH_INSERT_POSITION)) {
							ASN1Integer posInteger = (ASN1Integer)asq.get(1);
							pos = posInteger.getValue().intValue();
							Logger.debug("Overhash tree insert position below root node is " + pos);
						}
					}
				}
			}
			index++;
		}
		// If this element is not tagged, no tree is parsed and hashTree remains null.
		obj = binaryDer.get(index);
		if (obj instanceof ASN1TaggedObject) {
			ASN1TaggedObject tagged = (ASN1TaggedObject)obj;
			if (tagged.getTagNo() != 2) {
				reducedHashTree = false;
			}
			ASN1Sequence hashTrees = (ASN1Sequence)tagged.getObject(16);
			// t is the index of the last partial tree, so an empty sequence gives -1 and is
			// rejected.
			int t = hashTrees.size() - 1;
			if (0 > t) {
				throw new ParseException("The sequence of partial hash trees is empty.", 0);
			}
			HashTreeNode htn = null;
			// The reduced parser receives the insert position. Any exception from it falls back to
			// the generic node parser, which gets no position.
			if (reducedHashTree) {
				try {
					htn = new HashTreeLevel(hashTrees, t, null, hashAlgorithm, pos);
				} catch (Exception e) {
					reducedHashTree = false;
					Logger.warn("The reduced hash tree does not seem to be in the format of RFC 4998: " + e.getMessage());
				}
			}
			if (!reducedHashTree) {
				htn = HashTreeNode.fromSequence(hashTrees, null, hashAlgorithm);
			}
			// Only a level node can be the root, because hashTree is typed as HashTreeLevel.
			if (htn instanceof HashTreeLevel) {
				hashTree = (HashTreeLevel)htn;
			} else {
				throw new ParseException("The root hash tree node is not of type HashTreeLevel but "
					    + htn.getClass().getName(), 0);
			}
		}
	}
	
	public HashTreeLevel getHashTree() {
		return hashTree;
	}
	
	public TimeStampData getTimeStamp() {
		return timeStamp;
	}
	
	private final ASN1Sequence encodeBody() throws ParseException {
		// sorted becomes true when the timestamp does not cover the binary sorted root hash, and
		// that is the only case in which the insert position attribute is written.
		boolean sorted = false; 
		if (null != hashTree) {
			HashTreeValues htv = hashTree.getValues();
			sorted = !timeStamp.coversHash(htv.getSortedRootHash()) ? true : false;
		}
		ASN1Sequence esorg = new ASN1Sequence(true);
		// Parameters are written as ASN.1 NULL, whatever the parsed identifier held.
		if (null != digestAlgorithm) {
			AlgorithmIdentifier algId = new AlgorithmIdentifier(digestAlgorithm, ASN1Null.INSTANCE);
			esorg.add(new ASN1TaggedObject(algId, 0, true));
		}
		if (null != hashTree) {
			HashTreeAttributes htas = hashTree.getAttributes();
			if (sorted) {
				Logger.info("The archive time stamp's digest was not computed over the root hash of the binary sorted hash tree. " 
					+ "Will add an attribute to the archive time stamp which allows the verifier to reconstruct the original " 
					+ "ordering of the hash tree.");
				Integer insertPosition = htas.getInsertPosition(); 
				// Without a recorded insert position no [1] element is written, even when sorted
				// is true.
				if (null != insertPosition) {
					ASN1Sequence asq = new ASN1Sequence(true);
					asq.add(ObjectIdentifier.of(ObjectIdentifier.OVERHASH_INSERT_POSITION));
					asq.add(new ASN1Integer(BigInteger.valueOf(insertPosition.intValue())));
					ASN1Sequence oversq = new ASN1Sequence(false);
					oversq.add(asq);
					esorg.add(new ASN1TaggedObject(oversq, 1, true));
				}
			} 
			// Partial hash trees go under tag [2], so a re-parse takes the reduced format path
			// first.
			esorg.add(new ASN1TaggedObject(htas.getHashTrees(), 2, true));
		}
		// The timestamp must stay last, because parse reads it from the final position.
		esorg.add(timeStamp);
		return esorg;
	}

	@Override
	public byte[] getEncoded() {
		ASN1Sequence asq;
		try {
			asq = encodeBody();
		} catch (ParseException e) {
			throw new IllegalStateException("ParseException in ArchiveTimeStamp.getValueDer()" + e.getMessage(), e);
		}
		return asq.getEncoded();
	}


	@Override
	public void encode(OutputStream out) throws IOException {
		ASN1Sequence asq;
		try {
			asq = encodeBody();
		} catch (ParseException e) {
			throw new IOException("ParseException in ArchiveTimeStamp.getEncoded()" + e.getMessage(), e);
		}
		asq.encode(out);
	}

	@Override
	public long getEncodedLength() {
		long length = 0L;
		try {
			ASN1Sequence asq = encodeBody();
			length = asq.getEncodedLength();
		} catch (ParseException e) {
			// ignore
		}
		return length;
	}

	@Override
	public long getContentLength() {
		long length = 0L;
		try {
			ASN1Sequence asq = encodeBody();
			length = asq.getContentLength();
		} catch (ParseException e) {
			// ignore
		}
		return length;
	}

	@Override
	public String toDisplayString(String prefix, boolean verbose) throws ParseException {
		ASN1Sequence asq = encodeBody();
		return asq.toDisplayString(prefix, verbose);
	}

	/**
	 * When the algorithm field is null, builds a fresh identifier with NULL parameters from
	 * digestAlgorithm. Returns null if both are null.
	 */
	public AlgorithmIdentifier getAlgorithm() {
		if (null == algorithm && null != digestAlgorithm) {
			return new AlgorithmIdentifier(digestAlgorithm, ASN1Null.INSTANCE);
		}
		return algorithm;
	}
	
}
