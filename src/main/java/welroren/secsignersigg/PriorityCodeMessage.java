/*
 * A status message built with the arguments 32, 1 and 38 that carries an optional priority code as
 * a UTF8 string under tag 10010. parseOptional picks out that tag and passes any other tag to the
 * superclass. writeOptional appends the code after the superclass's optional fields, and only when
 * one is set.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.text.ParseException;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.Asn1Utf8String;

/**
 * A PriorityCodeMessage message. This message will contain the priority code.
 * 
 */

public class PriorityCodeMessage extends StatusMessage {
	private String priorityCode;

	/**
	 * Creates a new PriorityCodeMessage with no priority code set.
	 */
	public PriorityCodeMessage() {
		super(32, 1, 38);
	}

	@Override
	public void parseOptional(ASN1TaggedObject object) throws ParseException {
		Asn1Utf8String txt;
		switch (object.getTagNo()) {
			case 10010:
				txt = (Asn1Utf8String) object.getObject(12);
				// A null content leaves the code unset and only logs at info level, so parsing of
				// later tags goes on.
				if (txt != null) {
					priorityCode = txt.toString();
				} else {
					Logger.info("Could not parse parameter tagged as 'priorityCode'.");
				}
				break;
			default:
				super.parseOptional(object);
		}
	}

	@Override
	public void writeOptional(ASN1Sequence toSequence) {
		super.writeOptional(toSequence);
		// A null code writes nothing, so after a round trip priorityCode is still null.
		if (priorityCode != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(priorityCode), 10010, true));
	}

	/**
	 * @param priorityCode
	 */
	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}
}
