package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Boolean;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;

/**
 * A EnabledFlagRecord record contains the information, if an SecSign
 * ID is marked as enabled.
 * 
 */

public class EnabledFlagRecord extends CommandMessage {
	private boolean enabled;

	/**
	 * Creates a new EnabledFlagRecord.
	 * 
	 * @param type Type of protocol message.
	 * @param version Protocol message version.
	 */
	public EnabledFlagRecord(int type, int version) {
		super(type, version);
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);
		// The broad catch rewraps the type-mismatch ParseException too, so its message arrives
		// prefixed with "Could not decode required parameter: ".
		try {
			ASN1Object obj = sequence.get(i++);
			if (obj instanceof ASN1Boolean) {
				enabled = ((ASN1Boolean) obj).getValue();
			} else {
				throw new ParseException("Parameter 'enable' is not of type ASNBoolean", 0);
			}
		} catch (Exception e) {
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		// A single boolean follows the parent's fields, mirroring parseFields. The value is false
		// until set by parsing.
		toSequence.add(ASN1Boolean.valueOf(enabled));
	}

	/**
	 * Returns the Enabled
	 * 
	 * @return true if the SecSign ID is enabled, otherwise false
	 */
	public boolean getEnabled() {
		return enabled;
	}

}
