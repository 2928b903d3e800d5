/*
 * Recursion on leftMul computes the leftmost pair first, so "6 div 2 * 3" gives 9; a lone operand
 * keeps its own result type.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Left-recursive chain of "*", "div" and "mod" (OperatorExpr ids 11, 15, 14) over unary
 * operands, computed on numbers.
 */
public class MultiplicativeExpr extends CompositeExpr {

	private MultiplicativeExpr leftMul;

	private UnaryNegateExpr rightUnary;

	private int operator;

	public MultiplicativeExpr(MultiplicativeExpr left, UnaryNegateExpr rightArgument, int operatorId) {
		leftMul = left;
		rightUnary = rightArgument;
		operator = operatorId;
		addChild(leftMul);
		addChild(rightUnary);
	}

	/**
	 * Single-operand form: leftMul stays null, so evaluate and countOperands ignore operator,
	 * which is left at 0.
	 */
	public MultiplicativeExpr(UnaryNegateExpr rightArgument) {
		rightUnary = rightArgument;
		addChild(rightUnary);
	}

	public int countOperands() {
		int k = rightUnary.countNegations();
		if (null != leftMul) {
			k += (leftMul.countOperands() + 1);
		}
		return k;
	}

	public Result evaluate(EvalContext c) throws ParseException {
		if (null == leftMul) {
			return rightUnary.evaluate(c);
		}
		double e = leftMul.evaluate(c).toNumber().doubleValue();
		double r = rightUnary.evaluate(c).toNumber().doubleValue();
		switch (operator) {
			case 11 :
				return new Value(e * r);
			case 14 :
				// Java's double remainder keeps the dividend's sign, so -7 mod 2 gives -1.
				return new Value(e % r);
			default :
				// Id 15 and any other id divide; a zero divisor gives Infinity or NaN, not an
				// exception.
				return new Value(e / r);
		}
	}

}
