/*
 * Wraps one boolean as an expression result, converting it to its string, itself, or the number 1
 * or 0, which the comparisons rely on.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class BooleanValue extends Result {
	
	private boolean value;

	public BooleanValue(boolean initValue) {
		value = initValue;
	}

	@Override
	public StringValue toStringValue() {
		return (new StringValue(String.valueOf(value)));
	}

	@Override
	public BooleanValue toBooleanValue() {
		return this;
	}

	@Override
	public Value toNumber() {
		return new Value((value) ? 1L : 0L);
	}

	@Override
	public BooleanValue equalsNodeSet(NodeSet f) {
		return new BooleanValue(
			getBooleanValue() == f.toBooleanValue().getBooleanValue()
		);
	}

	@Override
	public BooleanValue compare(BooleanValue w, int operation)
											throws ParseException {
		// Operations 9 and 10 compare the booleans directly: 9 yields true when they match, 10
		// when they differ; any other code compares them as 1 and 0.
		if ((9 == operation) || (10 == operation)) {
			return new BooleanValue(
				(9 == operation) ==
				(getBooleanValue() == w.getBooleanValue())
			);
		}
		return toNumber().compare(w.toNumber(), operation);
	}

	@Override
	public BooleanValue compare(Value w, int operation) throws ParseException {
		// The operands change sides here, so the operator is swapped before the number does the
		// comparing.
		return w.compare(this, swapOperator(operation));
	}

	@Override
	public BooleanValue compare(StringValue s, int operation)
											throws ParseException {
		if ((9 == operation) || (10 == operation)) {
			// For 9 and 10 this value's text form is compared with the string.
			return s.compare(toStringValue(), operation);
		}
		return toNumber().compare(s.toNumber(), operation);
	}

	@Override
	public String getTypeName() {
		return "boolean";
	}

	public boolean getBooleanValue() {
		return value;
	}

}
