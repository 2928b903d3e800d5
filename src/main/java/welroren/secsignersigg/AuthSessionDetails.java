/*
 * Carries an authentication session's ID, expiry time and icon bytes as a server API message of
 * type 5001, version 1, and converts them to and from an ASN.1 sequence. parseFields reads the
 * three values by position after the fields the superclass consumes and returns the next unread
 * index. writeFields appends them in the same order, so the two methods must change together. The
 * setters fill the fields before a write.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Time;

/**
 * An AuthSessionDetails contains the details of an authentication session
 * (authentication session ID, expiration date and PassIcons).
 * 
 */

public class AuthSessionDetails extends ServerApiMessage {
	private long authSessionId;
	private Date expirationDate;
	private byte[] passIcons;
	private int options;

	/**
	 * Creates a new AuthSessionDetails with the given options.
	 * 
	 * @param options The options.
	 */
	public AuthSessionDetails(int options) {
		super(5001, 1);
		this.options = options;
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		// The superclass parses its own leading fields first and returns the index of the first
		// element that belongs to this class.
		int i = super.parseFields(sequence);
		ASN1Object obj = sequence.get(i++);
		if (obj instanceof ASN1Integer) {
			authSessionId = ((ASN1Integer) obj).getValue().longValue();
		} else {
			throw new ParseException("Parameter 'authSessionID' is not of type ASNInteger", 0);
		}
		obj = sequence.get(i++);
		if (obj instanceof Asn1Time) {
			expirationDate = ((Asn1Time) obj).getDate();
		} else {
			throw new ParseException("Parameter 'expirationDate' is not of type ASNTime", 0);
		}
		obj = sequence.get(i++);
		if (obj instanceof ASN1OctetString) {
			try {
				passIcons = ((ASN1OctetString) obj).getOctets();
			} catch (IOException e) {
				// The IOException is logged and then rethrown as a ParseException with offset 0,
				// so callers only ever see ParseException from this method.
				Logger.error(e);
				throw new ParseException("Could not read PassIcons value: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'passIcons' is not of type ASNOctetString", 0);
		}
		// Returns the index just past passIcons, so a subclass can go on reading from there; for
		// example, if the superclass returned 2, this returns 5.
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		// Written in the same order parseFields reads them (ID, expiry, icons), since the format
		// is positional with no tags.
		toSequence.add(new ASN1Integer(BigInteger.valueOf(authSessionId)));
		toSequence.add(new Asn1Time(expirationDate, true));
		toSequence.add(new ASN1OctetString(passIcons));
	}

	/**
	 * Sets the authSessionId
	 * 
	 * @param authSessionId
	 */
	public void setAuthSessionId(long authSessionId) {
		this.authSessionId = authSessionId;
	}

	/**
	 * Sets the expirationDate
	 * 
	 * @param expirationDate
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * Sets the passIcons
	 * 
	 * @param passIcons
	 */
	public void setPassIcons(byte[] passIcons) {
		this.passIcons = passIcons;
	}
}
