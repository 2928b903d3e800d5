/*
 * Parses and writes a message carrying a public key and its signed form as two octet strings,
 * followed by up to eleven optional text values under tags 50000 to 50010. It extends
 * VersionedMessage directly, so the two keys are the first two entries of the body. Each
 * recognised tag fills its own field, and writing emits only the non-null fields, in ascending tag
 * order. Any other tag of 10000 or more is rejected as an unknown critical parameter, while lower
 * unknown tags are ignored.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * The PublicKeyMessage structure carries a public key and its signed form.<br/>
 * 
 * <b>ASN definition</b>:<br/>
 * <pre>{@code
 * PublicKeyMessage ::= CONSTRUCTOR {
 * 	INHERIT VersionedMessage,
 * 	REQUIRED
 * 		publicKey  OCTET STRING,
 * 		signedPublicKey   OCTET STRING,
 * 	OPTIONAL
 * 		[50000]     UTF8String ,
 * 		[50001]     UTF8String ,
 * 		[50002]     UTF8String ,
 * 		[50003]     UTF8String ,
 * 		[50004]     UTF8String ,
 * 		[50005]     UTF8String ,
 * 		[50006]     UTF8String ,
 * 		[50007]     UTF8String ,
 * 		[50008]     UTF8String ,
 * 		[50009]     UTF8String ,
 * 		[50010]     UTF8String ,
 * 	BODY
 * 		nil }
 * }</pre>
 * 
 * See also:<br/>
 * {@link VersionedMessage}
 */
public class PublicKeyMessage extends VersionedMessage {
	
	/**
	 * Raw key bytes filled by parseRequiredParams. No setter is declared, so they stay null on a
	 * constructed instance until a body is parsed.
	 */
	private byte[] publicKey;
	private byte[] signedPublicKey;
	
	/**
	 * Each optionalStringNNNNN field holds the text of the tagged entry with the same number. It
	 * is null when that tag was absent or its content was null.
	 */
	private String optionalString50000;
	private String optionalString50001;
	private String optionalString50002;
	private String optionalString50003;
	private String optionalString50004;
	private String optionalString50005;
	private String optionalString50006;
	private String optionalString50007;
	private String optionalString50008;
	private String optionalString50009;
	private String optionalString50010;
	
	/**
	 * The no-argument form fixes the version at major 52, minor 1, which encode writes into the
	 * version sequence.
	 */
	public PublicKeyMessage() {
		this(52, 1);
	}
	
	public PublicKeyMessage(int majorVersion, int minorVersion) {
		super(majorVersion, minorVersion);
	}
	
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int firstIndex = super.parseRequiredParams(seq);
		
		// The try covers both reads. Any exception raised inside, including a getOctets
		// IOException or the type-check ParseException below, is rethrown as a new ParseException.
		// For example, a wrong type at index 0 surfaces as "Could not decode required parameter:
		// Parameter 'publicKey' is not of type ASNOctetString".
		try {
			ASN1Object pubKeyCont = seq.get(firstIndex++);
			
			if (pubKeyCont instanceof ASN1OctetString) {
				ASN1OctetString pubKeyContainer = (ASN1OctetString) pubKeyCont;
				this.publicKey = pubKeyContainer.getOctets();
			} else {
				throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
			}
			
			ASN1Object signedPubKeyCont = seq.get(firstIndex++);
			
			if (signedPubKeyCont instanceof ASN1OctetString) {
				ASN1OctetString pubKeyContainer = (ASN1OctetString) signedPubKeyCont;
				this.signedPublicKey = pubKeyContainer.getOctets();
			} else {
				throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
			}
			
		} catch (Exception e) {
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		
		// After two reads the index is 2, the first position parseOptionalParams examines.
		return firstIndex;
	}
	
	@Override
	public void parseOptionalParam(ASN1TaggedObject optionalObject) throws ParseException {
		int tagNo = optionalObject.getTagNo();
		
		// Each case assigns its field directly, so a tag repeated in one body leaves the last
		// value read.
		switch (tagNo) {
		
		case 50000:
			// The content is cast to Asn1Ia5Text. Non-null content of another class throws
			// ClassCastException here instead of a ParseException.
			Asn1Ia5Text valueParam50000 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50000 != null) {
				this.optionalString50000 = valueParam50000.toString();
			} else {
				// Null content is only logged, and the field keeps whatever it held before; the
				// same holds for every case below.
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50001:
			Asn1Ia5Text valueParam50001 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50001 != null) {
				this.optionalString50001 = valueParam50001.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50002:
			Asn1Ia5Text valueParam50002 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50002 != null) {
				this.optionalString50002 = valueParam50002.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50003:
			Asn1Ia5Text valueParam50003 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50003 != null) {
				this.optionalString50003 = valueParam50003.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50004:
			Asn1Ia5Text valueParam50004 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50004 != null) {
				this.optionalString50004 = valueParam50004.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50005:
			Asn1Ia5Text valueParam50005 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50005 != null) {
				this.optionalString50005 = valueParam50005.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50006:
			Asn1Ia5Text valueParam50006 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50006 != null) {
				this.optionalString50006 = valueParam50006.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50007:
			Asn1Ia5Text valueParam50007 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50007 != null) {
				this.optionalString50007 = valueParam50007.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50008:
			Asn1Ia5Text valueParam50008 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50008 != null) {
				this.optionalString50008 = valueParam50008.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50009:
			Asn1Ia5Text valueParam50009 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50009 != null) {
				this.optionalString50009 = valueParam50009.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;
			
		case 50010:
			Asn1Ia5Text valueParam50010 = (Asn1Ia5Text) optionalObject.getObject(12);
			if (valueParam50010 != null) {
				this.optionalString50010 = valueParam50010.toString();
			} else {
				Logger.info("Parameter is null.");
			}
			break;

		// Example: tag 50011 lands here, and VersionedMessage throws "Unknown critical parameter
		// with tag: 50011.". Tag 42 lands here and is ignored.
		default:
			super.parseOptionalParam(optionalObject);
			break;
		}
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		
		// Written in the order parseRequiredParams reads them, so a reader finds the public key at
		// index 0 and the signed key at index 1.
		seq.add(new ASN1OctetString(this.publicKey));
		seq.add(new ASN1OctetString(this.signedPublicKey));
	}
	
	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);
		
		// Optional values follow the required ones. A null field is skipped, so a tag absent when
		// parsed stays absent when the message is written again.
		if (this.optionalString50000 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50000), 50000, true));
		}
		
		if (this.optionalString50001 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50001), 50001, true));
		}
		
		if (this.optionalString50002 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50002), 50002, true));
		}
		
		if (this.optionalString50003 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50003), 50003, true));
		}
		
		if (this.optionalString50004 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50004), 50004, true));
		}
		
		if (this.optionalString50005 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50005), 50005, true));
		}
		
		if (this.optionalString50006 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50006), 50006, true));
		}
		
		if (this.optionalString50007 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50007), 50007, true));
		}
		
		if (this.optionalString50008 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50008), 50008, true));
		}
		
		if (this.optionalString50009 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50009), 50009, true));
		}
		
		if (this.optionalString50010 != null) {
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.optionalString50010), 50010, true));
		}
	}

	/**
	 * @return the publicKey.
	 */
	public byte[] getPublicKey() {
		// Returns the stored array itself, not a copy, so a caller's changes to it appear in the
		// next encode.
		return this.publicKey;
	}

	/**
	 * @return the signedPublicKey.
	 */
	public byte[] getSignedPublicKey() {
		return this.signedPublicKey;
	}

	/**
	 * @return the optionalString50000.
	 */
	public String getOptionalString50000() {
		// Null unless tag 50000 was parsed with non-null content; the getters below follow the
		// same rule for their tags.
		return this.optionalString50000;
	}

	/**
	 * @return the optionalString50001.
	 */
	public String getOptionalString50001() {
		return this.optionalString50001;
	}

	/**
	 * @return the optionalString50002.
	 */
	public String getOptionalString50002() {
		return this.optionalString50002;
	}

	/**
	 * @return the optionalString50003.
	 */
	public String getOptionalString50003() {
		return this.optionalString50003;
	}

	/**
	 * @return the optionalString50004.
	 */
	public String getOptionalString50004() {
		return this.optionalString50004;
	}

	/**
	 * @return the optionalString50005.
	 */
	public String getOptionalString50005() {
		return this.optionalString50005;
	}

	/**
	 * @return the optionalString50006.
	 */
	public String getOptionalString50006() {
		return this.optionalString50006;
	}

	/**
	 * @return the optionalString50007.
	 */
	public String getOptionalString50007() {
		return this.optionalString50007;
	}

	/**
	 * @return the optionalString50008.
	 */
	public String getOptionalString50008() {
		return this.optionalString50008;
	}

	/**
	 * @return the optionalString50009.
	 */
	public String getOptionalString50009() {
		return this.optionalString50009;
	}

	/**
	 * @return the optionalString50010.
	 */
	public String getOptionalString50010() {
		return this.optionalString50010;
	}

}
