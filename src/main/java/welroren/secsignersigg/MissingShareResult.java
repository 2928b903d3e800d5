/*
 * Carries a result code and a count of missing shares as protocol message type 1003, version 1.
 * parseFields reads both integers in that order after the superclass fields and returns the index
 * after them. writeFields appends them in the same order.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;

/**
 * An MissingShareResult represents a message with the result of a missingshare calculation.
 * 
 */

public class MissingShareResult extends ProtocolMessage {
	private int resultCode;
	private int missingShareCount;

	/**
	 * Creates a new MissingShareResult.
	 * 
	 * @param resultCode The result code.
	 * @param missingShareCount Number of missing shares.
	 */
	public MissingShareResult(int resultCode, int missingShareCount) {
		super(1003, 1);
		this.resultCode = resultCode;
		this.missingShareCount = missingShareCount;
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);

		ASN1Object obj = sequence.get(i++);
		if (obj instanceof ASN1Integer)
			resultCode = ((ASN1Integer) obj).getValue().intValue();
		else
			throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
		// missingShareCount must come directly after resultCode; swapping the order here or in
		// writeFields would make each value land in the other field.
		obj = sequence.get(i++);
		if (obj instanceof ASN1Integer)
			missingShareCount = ((ASN1Integer) obj).getValue().intValue();
		else
			throw new ParseException("Parameter 'missingShareCount' is not of type ASNInteger", 0);
		// Two elements past the superclass's index; for example, 3 becomes 5.
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);

		// BigInteger.valueOf keeps the sign, so a negative code is written as a negative integer
		// and read back unchanged.
		toSequence.add(new ASN1Integer(BigInteger.valueOf(resultCode)));
		toSequence.add(new ASN1Integer(BigInteger.valueOf(missingShareCount)));

	}
}
