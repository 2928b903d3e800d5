package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Messages are structured as follows (ASN notation):<br/>
 * 
 * <pre>{@code
 * SECMessage ::= SEQUENCE {
 * 	versionInfo SECVersionInfo
 * 	messageBody SEQUENCEOF OPTIONAL
 * }
 * }</pre>
 * 
 * The message consists of a version encoding (major version as ENUMERATED, minor version as INTEGER) and 
 * a body holding the required parameters followed by the optional, tagged parameters.<br/>
 * Optional parameters with a tag of 10000 or more are critical: unknown ones make parsing fail.
 */
public abstract class VersionedMessage {
	
	/**
	 * Both versions default to 0. minorVersion can only be set through the constructor.
	 */
	private int majorVersion, minorVersion;
	
	/**
	 * Leaves both versions at 0, and encode writes them that way unless setMajorVersion is called.
	 */
	protected VersionedMessage() {
	}
	
	protected VersionedMessage(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}
	
	/**
	 * Constructs and returns the ASN.1 sequence containing the version info + message body.
	 */
	public ASN1Sequence encode() throws ParseException {
		// Layout is SEQUENCE { SEQUENCE { major ENUMERATED, minor INTEGER }, body }. For example,
		// version 26.1 gives ENUMERATED 26 and INTEGER 1 ahead of the body.
		ASN1Sequence versionSeq = new ASN1Sequence(true);

		versionSeq.add(new ASN1Enumerated(BigInteger.valueOf(this.getMajorVersion())));
		versionSeq.add(new ASN1Integer(BigInteger.valueOf(this.getMinorVersion())));

		ASN1Sequence encoded = new ASN1Sequence(true);

		encoded.add(versionSeq);
		encoded.add(this.buildBody());

		return encoded;
	}
	
	/**
	 * Reads the required parameters from <code>seq</code> into the corresponding members.
	 * @return the index of the first entry after the required parameters.
	 */
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		// The base class consumes no entries. Each override must call super first and continue
		// from the index it returns.
		return 0;
	}
	
	/**
	 * Called to parse an optional parameter. Tags of 10000 or more are critical; an unknown critical tag
	 * makes parsing fail, other unknown tags are ignored.
	 * @param optionalObject the optional object to be parsed.
	 * @throws ParseException if the tag is an unknown critical one.
	 */
	public void parseOptionalParam(ASN1TaggedObject optionalObject) throws ParseException {
		int tagNo = optionalObject.getTagNo();
		// Subclasses fall through to here for tags they don't handle. Unknown tags below 10000 are
		// ignored without any trace.
		if (tagNo >= 10000) {
			throw new ParseException("Unknown critical parameter with tag: " + tagNo + ".", 0);
		}
	}
	
	/**
	 * Parses every entry of <code>seq</code> from <code>index</code> on with {@link #parseOptionalParam(ASN1TaggedObject)}.
	 * @param seq the sequence to be parsed.
	 * @param index the index of the first optional parameter in the sequence.
	 * @throws ParseException if an entry is not a tagged object or could not be parsed.
	 */
	public void parseOptionalParams(ASN1Sequence seq, int index) throws ParseException {
		// Entries are handled in sequence order. A single untagged entry aborts the parse, and in
		// the shown subclasses a repeated tag keeps the last value.
		for (int i = index; i < seq.size(); i++) {
			ASN1Object optionalObject = seq.get(i);
			if (optionalObject instanceof ASN1TaggedObject) {
				this.parseOptionalParam((ASN1TaggedObject) optionalObject);
			} else {
				throw new ParseException("Optional parameter is not an ASNTaggedObject", 0);
			}
		}
	}
	
	/**
	 * Writes the required parameters to the given <code>seq</code> sub-sequence.
	 */
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {}
	
	/** Writes the optional parameters to the given sub-sequence. */
	public void writeOptionalParams(ASN1Sequence seq) {}
	
	/** Parses the contained message. */
	public void parseMessage(ASN1Sequence seq) throws ParseException {
		int nextIndex = this.parseRequiredParams(seq);
		// Optional parsing is skipped when the required parameters used up the whole sequence.
		if (nextIndex < seq.size())
			this.parseOptionalParams(seq, nextIndex);
	}
	
	/** Builds the message body (required and optional parameters). */
	public ASN1Sequence buildBody() throws ParseException {
		ASN1Sequence body = new ASN1Sequence(true);
		
		// Required entries come first, then the tagged ones, which is the layout parseMessage
		// expects.
		this.writeRequiredParams(body);
		this.writeOptionalParams(body);
		
		return body;
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}
	
	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
}
