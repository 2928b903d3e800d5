package welroren.secsignerext;

import java.text.ParseException;

/**
 * The value of an evaluated XPath expression: a boolean, a number, a string or a node set.
 * Comparison operator ids are those of OperatorExpr: 0 &lt;, 1 &gt;, 2 &lt;=, 3 &gt;=, 9 =, 10 !=.
 */
public abstract class Result {

	public abstract StringValue toStringValue();

	public abstract BooleanValue toBooleanValue();

	public abstract Value toNumber();

	public abstract BooleanValue equalsNodeSet(NodeSet f);

	public abstract BooleanValue compare(BooleanValue w, int operation) throws ParseException;

	public abstract BooleanValue compare(Value w, int operation) throws ParseException;

	public abstract BooleanValue compare(StringValue s, int operation) throws ParseException;

	public abstract String getTypeName();

	/**
	 * Dispatches on the type of the right operand. A node set on the right is compared through
	 * equalsNodeSet for = and !=, and through its number otherwise.
	 */
	public BooleanValue compare(Result r, int operation) throws ParseException {
		if (r instanceof BooleanValue) {
			return compare((BooleanValue) r, operation);
		}
		if (r instanceof Value) {
			return compare((Value) r, operation);
		}
		if (r instanceof StringValue) {
			return compare((StringValue) r, operation);
		}
		if ((9 == operation) || (10 == operation)) {
			boolean eq = equalsNodeSet((NodeSet) r).getBooleanValue();
			return new BooleanValue((9 == operation) == eq);
		}
		return compare(r.toNumber(), operation);
	}

	/**
	 * The operator to use when both operands trade places: &lt; and &gt;, &lt;= and &gt;= are swapped,
	 * the others stay.
	 */
	protected static int swapOperator(int operation) {
		switch (operation) {
			case 0 :
				return 1;
			case 1 :
				return 0;
			case 2 :
				return 3;
			case 3 :
				return 2;
			default :
				return operation;
		}
	}

}
