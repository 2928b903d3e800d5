/*
 * Builds archive time stamps by hand from ASN.1 objects and verifies them through
 * `SecPkiTimeStampSequence`. A time stamp holds hash trees of SHA-256 digests, tagged 2, and an
 * unsigned time-stamp token whose imprint is the root of those trees. It is encoded and parsed
 * again, as a stored record would be. A chain is verified at an index, and a root or renewal that
 * does not match must end in `ParseException`.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import welroren.secsignerext.*;

class ArchiveTimeStampTest {

	static byte[] sha(byte[]... parts) throws Exception {
		// Hashes the parts one after the other, so `sha(a, b)` is the SHA-256 of `a` and `b`
		// joined.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte[] p : parts) md.update(p);
		return md.digest();
	}

	static ASN1Sequence seq(boolean s, ASN1Object... items) {
		ASN1Sequence q = new ASN1Sequence(s);
		for (ASN1Object i : items) q.add(i);
		return q;
	}

	/** An unsigned RFC 3161 token (ContentInfo of SignedData with a TSTInfo) over the imprint. */
	static ASN1Sequence token(byte[] imprint) {
		ASN1Sequence alg = seq(true, ObjectIdentifier.of(ObjectIdentifier.DEFAULT_DIGEST_ALGORITHM), ASN1Null.INSTANCE);
		ASN1Sequence tst = seq(true, new ASN1Integer(BigInteger.ONE), ObjectIdentifier.of("1.2.3.4"),
				seq(true, alg, new ASN1OctetString(imprint)), new ASN1Integer(BigInteger.TEN), new Asn1Time(new Date(1700000000000L), false));
		ASN1Sequence encap = seq(true, ObjectIdentifier.of("1.2.840.113549.1.9.16.1.4"),
				new ASN1TaggedObject(new ASN1OctetString(tst.getEncoded()), 0, false));
		ASN1Sequence signer = seq(true, new ASN1Integer(BigInteger.valueOf(3)), new ASN1TaggedObject(new ASN1OctetString(new byte[4]), 0, true));
		ASN1Sequence sd = seq(true, new ASN1Integer(BigInteger.valueOf(3)), seq(false, alg), encap, seq(false, signer));
		return seq(true, ObjectIdentifier.of("1.2.840.113549.1.7.2"), new ASN1TaggedObject(sd, 0, false));
	}

	static ArchiveTimeStamp ats(ASN1Sequence hashTrees, byte[] imprint) throws Exception {
		// The sequence is encoded and read back, so `ArchiveTimeStamp` parses the same structure
		// it would get from stored bytes.
		ASN1Sequence s = seq(true, new ASN1TaggedObject(hashTrees, 2, true), token(imprint));
		return new ArchiveTimeStamp((ASN1Sequence)AsnReader.read(s.getEncoded()));
	}

	static SecPkiTimeStampSequence chain(ArchiveTimeStamp... ts) {
		SecPkiTimeStampSequence c = new SecPkiTimeStampSequence();
		c.timeStamps = ts;
		return c;
	}

	@Test
	void evidenceRecordVerifiesAndTamperingIsRefused() throws Exception {
		byte[] d1 = sha("doc1".getBytes()), d2 = sha("doc2".getBytes()), d3 = sha("doc3".getBytes());
		ASN1Sequence trees = seq(true, seq(true, new ASN1OctetString(d1), new ASN1OctetString(d2)), seq(true, new ASN1OctetString(d3)));
		// Each pair is hashed in ascending unsigned byte order: first d1 with d2, then that result
		// with d3, giving the root that verification must rebuild.
		byte[] low = Arrays.compareUnsigned(d1, d2) < 0 ? sha(d1, d2) : sha(d2, d1);
		byte[] root = Arrays.compareUnsigned(low, d3) < 0 ? sha(low, d3) : sha(d3, low);
		ArchiveTimeStamp first = ats(trees, root);
		ValidationConfig config = new ValidationConfig(null, false);
		// Returning without an exception means the tree rebuilds to the token's imprint.
		chain(first).verifyTimeStamp(0, config, 0);
		// The verified time stamp maps each hashed document, including d1, by its digest.
		assertTrue(chain(first).getHashMap(0).containsKey(new ByteArrayKey(d1)));

		// renewal: the next time stamp's tree holds the hash of the first time stamp
		byte[] renewed = sha(first.getTimeStamp().computeHash());
		ArchiveTimeStamp second = ats(seq(true, seq(true, new ASN1OctetString(renewed))), renewed);
		// Verifying index 1 checks that the second tree holds the hash of the first time stamp.
		chain(first, second).verifyTimeStamp(1, config, 0);

		// Flipping the lowest bit of the root's first byte makes the token's imprint differ from
		// the root that the unchanged trees rebuild.
		root[0] ^= 1;
		assertThrows(ParseException.class, () -> chain(ats(trees, root)).verifyTimeStamp(0, config, 0));
		// A second time stamp whose tree holds d3 instead of the first time stamp's hash breaks
		// the renewal and is refused.
		assertThrows(ParseException.class, () -> chain(first, ats(seq(true, seq(true, new ASN1OctetString(d3))), d3)).verifyTimeStamp(1, config, 0));
	}
}
