/*
 * Holds an XPath number as a double and carries out number conversions and comparisons. Other
 * operands are first turned into numbers, or for = and != against a boolean this number becomes a
 * boolean, and then compared with plain double operators. Addition and subtraction return new
 * instances.
 */
package welroren.secsignerext;

import java.math.BigDecimal;
import java.text.ParseException;

/**
 * XPath number result, held as a double. Integral values print without a fraction.
 */
public class Value extends Result implements Comparable<Object> {

	private double number;

	public Value(double d) {
		number = d;
	}

	public Value(long l) {
		number = l;
	}

	public double doubleValue() {
		return number;
	}

	public Value add(Value v) {
		return new Value(number + v.number);
	}

	public Value subtract(Value v) {
		return new Value(number - v.number);
	}

	/**
	 * Compares numerically with another Value; NaN sorts as Double.compare does.
	 */
	@Override
	public int compareTo(Object o) {
		return Double.compare(number, ((Value) o).number);
	}

	@Override
	public StringValue toStringValue() {
		// Integral finite values go through BigDecimal, so 1e20 prints as 100000000000000000000
		// rather than 1.0E20; NaN fails the rint test and prints as NaN.
		if ((number == Math.rint(number)) && !Double.isInfinite(number)) {
			return new StringValue(new BigDecimal(number).toBigInteger().toString());
		}
		return new StringValue(Double.toString(number));
	}

	@Override
	public BooleanValue toBooleanValue() {
		// Zero and NaN give false; every other number, infinities included, gives true.
		return new BooleanValue((number != 0) && !Double.isNaN(number));
	}

	@Override
	public Value toNumber() {
		return this;
	}

	@Override
	public BooleanValue equalsNodeSet(NodeSet f) {
		// Operation 9 matches no case below and takes the default equality test.
		return compare(f.toNumber(), 9);
	}

	/**
	 * A boolean operand is compared as a boolean for = and !=, else numerically.
	 */
	@Override
	public BooleanValue compare(BooleanValue w, int operation) throws ParseException {
		if ((9 == operation) || (10 == operation)) {
			return toBooleanValue().compare(w, operation);
		}
		return compare(w.toNumber(), operation);
	}

	@Override
	public BooleanValue compare(Value w, int operation) {
		double a = number;
		double b = w.number;
		// With NaN on either side every test except != is false.
		switch (operation) {
			case 0 :
				return new BooleanValue(a < b);
			case 1 :
				return new BooleanValue(a > b);
			case 2 :
				return new BooleanValue(a <= b);
			case 3 :
				return new BooleanValue(a >= b);
			case 10 :
				return new BooleanValue(a != b);
			default :
				return new BooleanValue(a == b);
		}
	}

	@Override
	public BooleanValue compare(StringValue s, int operation) {
		return compare(s.toNumber(), operation);
	}

	@Override
	public String getTypeName() {
		return "number";
	}

}
