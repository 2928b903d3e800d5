/*
 * Holds a public key and a signed public key as mandatory octet strings, plus up to eleven
 * optional UTF8 string parameters, in a command message that defaults to type 52, version 1.
 * parseFields reads the two keys in order after the superclass fields. parseOptional maps tags
 * 50000 through 50010 onto extraParam0 through extraParam10 and passes other tags to the
 * superclass. writeFields and writeOptional emit the same data back, skipping optional parameters
 * that are null, and the getters expose whatever was parsed or left unset.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.Asn1Utf8String;

/**
 * A PublicKeyRecord record consists of a Public Key and a Signed Public Key
 * and optional extra parameters.
 * 
 */

public class PublicKeyRecord extends CommandMessage {
	private byte[] publicKey;
	private byte[] signedPublicKey;
	/**
	 * The declaration order here differs from tag order; extraParamN always pairs with tag 50000 +
	 * N, both when parsing and when writing.
	 */
	private String extraParam0;
	private String extraParam8;
	private String extraParam9;
	private String extraParam10;
	private String extraParam1;
	private String extraParam2;
	private String extraParam3;
	private String extraParam4;
	private String extraParam5;
	private String extraParam6;
	private String extraParam7;

	/**
	 * Creates a new PublicKeyRecord.
	 */
	public PublicKeyRecord() {
		// The no-argument form fixes type 52 and version 1.
		this(52, 1);
	}

	/**
	 * Creates a new PublicKeyRecord with the given type and version.
	 * 
	 * @param type Type of protocol message.
	 * @param version Protocol message version.
	 */
	public PublicKeyRecord(int type, int version) {
		super(type, version);
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		// The superclass reads its leading fields and returns the index where the public key must
		// sit.
		int i = super.parseFields(sequence);
		// Any exception inside this block, including the type checks below, is rewrapped as a
		// ParseException with a generic prefix and offset 0.
		try {
			ASN1Object obj = sequence.get(i++);
			if (obj instanceof ASN1OctetString) {
				publicKey = ((ASN1OctetString) obj).getOctets();
			} else {
				throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
			}

			// signedPublicKey must directly follow publicKey, which matches the order writeFields
			// uses.
			obj = sequence.get(i++);
			if (obj instanceof ASN1OctetString) {
				signedPublicKey = ((ASN1OctetString) obj).getOctets();
			} else {
				throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
			}
		} catch (Exception e) {
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		// Two elements past the superclass's index; for example, 2 becomes 4.
		return i;
	}

	@Override
	public void parseOptional(ASN1TaggedObject object) throws ParseException {
		Asn1Utf8String txt;
		// Every case has the same shape: read the content as a UTF8 string and store it in the
		// field whose suffix is the tag minus 50000.
		switch (object.getTagNo()) {
			case 50000:
				// A null content leaves the field as it was and only logs, so the remaining tagged
				// parameters are still parsed.
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam0 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50001:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam1 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50002:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam2 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50003:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam3 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50004:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam4 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50005:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam5 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50006:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam6 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50007:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam7 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50008:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam8 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50009:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam9 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			case 50010:
				txt = (Asn1Utf8String) object.getObject(12);
				if (txt != null) {
					extraParam10 = txt.toString();
				} else {
					Logger.info("Parameter is null.");
				}
				break;
			// Tags outside 50000 to 50010 go to the superclass, which handles its own optional
			// parameters.
			default:
				super.parseOptional(object);
		}
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		// Positional, so this order must match parseFields: public key first, then signed public
		// key.
		toSequence.add(new ASN1OctetString(publicKey));
		toSequence.add(new ASN1OctetString(signedPublicKey));
	}

	@Override
	public void writeOptional(ASN1Sequence toSequence) {
		// The superclass's optional fields are written first, then each non-null parameter in
		// ascending tag order, from 50000 to 50010.
		super.writeOptional(toSequence);
		if (extraParam0 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam0), 50000, true));
		if (extraParam1 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam1), 50001, true));
		if (extraParam2 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam2), 50002, true));
		if (extraParam3 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam3), 50003, true));
		if (extraParam4 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam4), 50004, true));
		if (extraParam5 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam5), 50005, true));
		if (extraParam6 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam6), 50006, true));
		if (extraParam7 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam7), 50007, true));
		if (extraParam8 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam8), 50008, true));
		if (extraParam9 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam9), 50009, true));
		if (extraParam10 != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(extraParam10), 50010, true));
	}

	/**
	 * Returns the PublicKey
	 * 
	 * @return Returns the PublicKey.
	 */
	public byte[] getPublicKey() {
		// Returns the stored array itself, so changes by the caller alter what writeFields later
		// encodes.
		return publicKey;
	}

	/**
	 * Returns the SignedPublicKey
	 * 
	 * @return Returns the SignedPublicKey.
	 */
	public byte[] getSignedPublicKey() {
		// The stored array itself, as with getPublicKey.
		return signedPublicKey;
	}

	/**
	 * Returns extraParam0
	 * 
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam0() {
		// Null when tag 50000 was absent or carried null content.
		return extraParam0;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam1() {
		return extraParam1;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam2() {
		return extraParam2;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam3() {
		return extraParam3;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam4() {
		return extraParam4;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam5() {
		return extraParam5;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam6() {
		return extraParam6;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam7() {
		return extraParam7;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam8() {
		return extraParam8;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam9() {
		return extraParam9;
	}

	/**
	 * @return Field of the ProtocolMessage
	 */
	public String getExtraParam10() {
		// Set only from tag 50010; null otherwise.
		return extraParam10;
	}
}
