/*
 * Evaluates a left-nested chain of operands into one number: a lone operand's result passes
 * through, otherwise both sides become numbers, added when the constructor flag is true and
 * subtracted when false.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class EqualityExpr extends CompositeExpr {
	
	private EqualityExpr leftEquality;
	
	private MultiplicativeExpr rightRelational;
	
	private boolean isEquals;

	public EqualityExpr(EqualityExpr left, MultiplicativeExpr rightArgument, boolean equalsOp) {
		leftEquality = left;
		rightRelational = rightArgument;
		isEquals = equalsOp;
		addChild(leftEquality);
		addChild(rightRelational);
	}
	
	/**
	 * Leaves the left side null and the flag false, so evaluate just passes the operand's result
	 * on.
	 */
	public EqualityExpr(MultiplicativeExpr rightArgument) {
		rightRelational = rightArgument;
		addChild(rightRelational);
	}

	public int countOperands() {
		int k = rightRelational.countOperands();
		if (null != leftEquality) {
			k += (leftEquality.countOperands() + 1);
		}
		return k;
	}

	public Result evaluate(EvalContext c) throws ParseException {
		if (null == leftEquality) {
			return rightRelational.evaluate(c);
		}
		else {
			Value e = leftEquality.evaluate(c).toNumber();
			Value r = rightRelational.evaluate(c).toNumber();
			return (isEquals) ?
					e.add(r) : e.subtract(r);
		}
	}

}
