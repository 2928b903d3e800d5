package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.AlgorithmIdentifier;
import welroren.secsignerext.Digest;
import welroren.secsignerext.DigestRegistry;
import welroren.secsignerext.TimeStampToken;

/**
 * The RFC 3161 time stamp (a CMS ContentInfo) that ends an archive time stamp.
 */
public class TimeStampData extends ASN1Object {

	private final ASN1Sequence contentInfo;
	private final TimeStampToken token;

	public TimeStampData(ASN1Sequence contentInfo) throws IOException, ParseException {
		this.contentInfo = contentInfo;
		token = new TimeStampToken(new ByteArrayInputStream(contentInfo.getEncoded()));
	}

	public Date getTime() {
		return token.getGenTime();
	}

	public AlgorithmIdentifier getImprintAlgorithm() {
		return token.getHashAlgorithm();
	}

	/** True if the time stamp's message imprint is the given hash. */
	public boolean coversHash(byte[] hash) {
		return MessageDigest.isEqual(token.getImprint(), hash);
	}

	/** The hash of this time stamp's encoding, by the imprint's algorithm. */
	public byte[] computeHash() throws ParseException {
		return digest(getEncoded());
	}

	private byte[] digest(byte[] data) throws ParseException {
		Digest d = DigestRegistry.getInstance(getImprintAlgorithm().getAlgorithm());
		d.update(data);
		return d.digest();
	}

	/**
	 * Checks that the time stamp covers the data (hashed here) or, without data, the root hash, that
	 * it was made no later than validAt and, as the config asks, the TSA's signature and chain.
	 * Failures go to fatalErrors/fatalCauses; an error in the check is thrown if throwException is set.
	 */
	@SuppressWarnings("unchecked")
	public boolean verify(@Nullable byte[] data, @Nullable byte[] rootHash, Date validAt, ValidationConfig config,
			List<String> fatalErrors, List<String> fatalCauses, List details, List<ValidationMessage> infos,
			int dataTypeId, boolean isShortForm, boolean throwException) throws ParseException {
		try {
			byte[] hash = null != data ? digest(data) : rootHash;
			if (null != hash && token.verify(null, hash, validAt, config.getValidator(), null, validAt, null, details, 0L,
					config.isCheckSignature(), null != config.getValidator())) {
				return true;
			}
			fatalErrors.add("The time stamp of " + getTime() + " does not cover the expected hash or could not be verified.");
			fatalCauses.add("imprint " + HexFormat.of().formatHex(token.getImprint()));
		} catch (Exception e) {
			if (throwException) {
				throw new ParseException("Time stamp check failed: " + e.getMessage(), 0);
			}
			fatalErrors.add("Time stamp check failed: " + e.getMessage());
			fatalCauses.add(e.toString());
		}
		return false;
	}

	@Override
	public void encode(OutputStream out) throws IOException {
		contentInfo.encode(out);
	}

	@Override
	public String toDisplayString(String indent, boolean first) throws ParseException {
		return contentInfo.toDisplayString(indent, first);
	}
}
