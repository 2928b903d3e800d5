package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;

/**
 * A RemainingAttemptsMessage message. It indicates how many authentication
 * attempts are left.
 * 
 */

public class RemainingAttemptsMessage extends StatusMessage {
	private int remainingAttempts;

	/**
	 * Creates a new RemainingAttempsMessage with no information about the
	 * remaining attempts.
	 * 
	 * @param statusId The status of the message.
	 */
	public RemainingAttemptsMessage(int statusId) {
		// -1 marks "no information", yet it is still written as an ordinary integer field.
		this(statusId, -1);
	}

	/**
	 * Creates a new RemainingAttempsMessage
	 * 
	 * @param statusId The status of the message.
	 * @param remainingAttemps The remaining authentication attempts.
	 */
	public RemainingAttemptsMessage(int statusId, int remainingAttemps) {
		// The status is passed as the parent's third argument; the first two are fixed.
		super(24, 1, statusId);
		remainingAttempts = remainingAttemps;
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);
		ASN1Object obj = sequence.get(i++);
		// intValue keeps only the low 32 bits, so an oversized value on the wire wraps silently.
		if (obj instanceof ASN1Integer)
			remainingAttempts = ((ASN1Integer) obj).getValue().intValue();
		else
			throw new ParseException("Parameter 'remainingAttempts' is not of type ASNInteger", 0);
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		toSequence.add(new ASN1Integer(BigInteger.valueOf(remainingAttempts)));
	}
}
