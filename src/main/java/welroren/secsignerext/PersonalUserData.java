/*
 * Holds a user's gender code, names, e-mail, phone and signature image, and converts them to and
 * from an ASN.1 sequence. toAsn writes a version integer first, then each non-null field under its
 * own numbered tag. The sequence constructor reads the version, rejects values above 65536, and
 * fills fields by tag number. Fields absent from the sequence stay null.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.text.ParseException;

public class PersonalUserData implements Serializable {

	private static final long serialVersionUID = 20210609001L;
	/**
	 * Written as the first sequence element. A parsed object keeps the version it was read with,
	 * so toAsn writes that value back.
	 */
	private int version = 65536;
	
	private Integer gender;
	private String firstName;
	private String familyName;
	private String email;
	private String phone;
	/**
	 * Only the sequence constructor sets this. The five-argument constructor leaves it null.
	 */
	private byte[] signatureImage;
	
	public PersonalUserData(Integer gender, String firstName, String familyName, String email, String phone) {
		this.gender = gender;
		this.firstName = firstName;
		this.familyName = familyName;
		this.email = email;
		this.phone = phone;
	}
	
	/**
	 * Throws only when the first element is missing or not an integer, or when the version is too
	 * high. After the version, elements may come in any order. Untagged elements, unknown tags and
	 * null inner values are logged and skipped.
	 */
	public PersonalUserData(ASN1Sequence s) throws ParseException {
		int i = 0;
		if (s.size() < 1) {
			throw new ParseException("PersonalUserData has no elements.", 0);
		}
		ASN1Object o = s.get(i++);
		if (o instanceof ASN1Integer) {
			version = ((ASN1Integer) o).getValue().intValue();
			// 65536 passes and 65537 throws; lower values, including negatives, are accepted.
			if (version > 65536) {
				throw new ParseException("The version of this user info ASN sequence is too new (" + version + ")!", 0);
			}
		} else {
			throw new ParseException("The first parameter 'asnSequenceVersionNumber' of PersonalUserData is not of type ASNInteger", 0);
		}
		// A repeated tag overwrites the earlier value, so the last occurrence wins.
		for (; i < s.size(); i++) {
			o = s.get(i);
			if (o instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagged = (ASN1TaggedObject) o;
				// Tags 1 to 6 must stay in step with the tags written by toAsn.
				switch (tagged.getTagNo()) {
				case 1:
					// Only a null result is logged. A non-null object of another type makes the
					// cast throw ClassCastException out of the constructor.
					ASN1Enumerated ge = (ASN1Enumerated) tagged.getObject(10);
					if (ge != null) {
						gender = ge.getValue().intValue();
					} else {
						Logger.error("Could not parse parameter tagged of PersonalUserData as 'gender'.");
					}
					break;
				case 2:
					Asn1Ia5Text fn = (Asn1Ia5Text) tagged.getObject(12);
					if (fn != null) {
						firstName = fn.toString();
					} else {
						Logger.error("Could not parse parameter tagged of PersonalUserData as 'first name'.");
					}
					break;
				case 3:
					Asn1Ia5Text ln = (Asn1Ia5Text) tagged.getObject(12);
					if (ln != null) {
						familyName = ln.toString();
					} else {
						Logger.error("Could not parse parameter tagged of PersonalUserData as 'family name'.");
					}
					break;
				case 4:
					Asn1Ia5Text em = (Asn1Ia5Text) tagged.getObject(12);
					if (em != null) {
						email = em.toString();
					} else {
						Logger.error("Could not parse parameter tagged of PersonalUserData as 'email address'.");
					}
					break;
				case 5:
					ASN1OctetString o1 = (ASN1OctetString) tagged.getObject(4);
					if (o1 != null) {
						try {
							// If reading the octets fails, the error is logged, signatureImage
							// stays null, and parsing continues with the next element.
							signatureImage = o1.getOctets();
						} catch (IOException e) {
							Logger.error(e, "Could not parse parameter tagged of PersonalUserData as 'signature image'");
						}
					} else {
						Logger.error("Could not parse parameter tagged of PersonalUserData as 'signature image'.");
					}
					break;
				case 6:
					Asn1Ia5Text ph = (Asn1Ia5Text) tagged.getObject(12);
					if (ph != null) {
						phone = ph.toString();
					} else {
						Logger.error("Could not parse parameter tagged of PersonalUserData as 'phone'.");
					}
					break;

				// Unknown tag numbers are logged and ignored, so the remaining elements are still
				// read.
				default:
					Logger.error("Object with unknown tag (" + tagged.getTagNo() + ") found in PersonalUserData.");
				}
			} else {
				Logger.error("Parameter is not of type ASNTaggedObject in PersonalUserData.");
			}
		}
	}
	
	/**
	 * Null fields are left out entirely, and the reader accepts their absence. Gender is written
	 * as an enumerated value, and the text fields use tags 2, 3, 4 and 6.
	 */
	public ASN1Sequence toAsn() {
		ASN1Sequence s = new ASN1Sequence(true);
		s.add(new ASN1Integer(BigInteger.valueOf(version)));
		if (gender != null) {
			s.add(new ASN1TaggedObject(new ASN1Enumerated(BigInteger.valueOf(gender)), 1, true));
		}
		if (firstName != null) {
			s.add(new ASN1TaggedObject(new Asn1Utf8String(firstName), 2, true));
		}
		if (familyName != null) {
			s.add(new ASN1TaggedObject(new Asn1Utf8String(familyName), 3, true));
		}
		if (email != null) {
			s.add(new ASN1TaggedObject(new Asn1Utf8String(email), 4, true));
		}
		if (signatureImage != null) {
			s.add(new ASN1TaggedObject(new ASN1OctetString(signatureImage), 5, true));
		}
		if (phone != null) {
			s.add(new ASN1TaggedObject(new Asn1Utf8String(phone), 6, true));
		}
		return s;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public byte[] getSignatureImage() {
		return signatureImage;
	}

}
