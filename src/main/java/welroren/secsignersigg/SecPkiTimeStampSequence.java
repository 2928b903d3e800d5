/*
 * Plugs a time stamp chain into ArchiveTimeStampSequence, which validates the inherited timeStamps
 * array, while these overrides only fill in the encoding methods of ASN1Object.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Sequence that cannot be serialized: getEncoded and toString always throw, and both lengths
 * always report 0.
 */
public class SecPkiTimeStampSequence extends ArchiveTimeStampSequence {
	
	private Integer timeStampId;

	/**
	 * Validation in the base class takes its index as a parameter and never reads this value.
	 */
	@Override
	public Integer getTimeStampId() {
		return timeStampId;
	}

	@Override
	public void encode(OutputStream out) throws IOException {
		// Nothing is written to out before this exception.
		throw new IOException("HashTreeFromSecPKI.getEncoded() not implemented.");
	}

	@Override
	public long getContentLength() {
		return 0L;
	}

	@Override
	public long getEncodedLength() {
		return 0L;
	}

	@Override
	public String toDisplayString(String t, boolean s) throws ParseException {
		throw new ParseException("HashTreeFromSecPKI.toString() not implemented.", 0);
	}
	
}
