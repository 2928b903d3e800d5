/*
 * Wraps an XPath string result, converts it to a boolean or a number, and answers each comparison
 * by converting the operands to the type that pair needs.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * XPath string result. = and != compare the text; the other operators compare numbers.
 */
public class StringValue extends Result {

	private String value;

	public StringValue(String s) {
		value = s;
	}

	@Override
	public StringValue toStringValue() {
		return this;
	}

	@Override
	public BooleanValue toBooleanValue() {
		// Only the empty string is false; text of only spaces counts as true. The value must not
		// be null, since isEmpty is called on it.
		return new BooleanValue(!value.isEmpty());
	}

	/**
	 * Text that is no number gives NaN.
	 */
	@Override
	public Value toNumber() {
		try {
			// Surrounding whitespace is trimmed first, so " 12 " gives 12.0 while "abc" falls to
			// NaN below.
			return new Value(Double.parseDouble(value.trim()));
		}
		catch (NumberFormatException e) {
			return new Value(Double.NaN);
		}
	}

	@Override
	public BooleanValue equalsNodeSet(NodeSet f) {
		return compare(f.toStringValue(), 9);
	}

	@Override
	public BooleanValue compare(BooleanValue w, int operation) throws ParseException {
		return w.compare(this, swapOperator(operation));
	}

	@Override
	public BooleanValue compare(Value w, int operation) {
		return toNumber().compare(w, operation);
	}

	@Override
	public BooleanValue compare(StringValue s, int operation) {
		// Operation 9 gives true on equal text and 10 on unequal text; any other operator compares
		// both sides as numbers, so "10" against "9" compares 10 with 9, not text order.
		if ((9 == operation) || (10 == operation)) {
			return new BooleanValue((9 == operation) == value.equals(s.value));
		}
		return toNumber().compare(s.toNumber(), operation);
	}

	@Override
	public String getTypeName() {
		return "string";
	}

	@Override
	public String toString() {
		return value;
	}

}
