/*
 * Evaluates a left-nested chain of operands joined by an operator code, which Result.compare
 * applies to the left result with the right one, left evaluated first.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class UnionOperandExpr extends CompositeExpr {
	
	private UnionOperandExpr leftUnion;
	
	private EqualityExpr rightEquality;
	
	private int operator;

	public UnionOperandExpr(UnionOperandExpr left,
							EqualityExpr rightArgument,
							int binaryOperator) {
		leftUnion = left;
		rightEquality = rightArgument;
		operator = binaryOperator;
		addChild(leftUnion);
		addChild(rightEquality);
	}
	
	/**
	 * Leaves the left side null and the operator 0, so evaluate passes the operand's result
	 * through.
	 */
	public UnionOperandExpr(EqualityExpr rightArgument) {
		rightEquality = rightArgument;
		addChild(rightEquality);
	}

	public int countOperands() {
		int k = rightEquality.countOperands();
		if (null != leftUnion) {
			k += (leftUnion.countOperands() + 1);
		}
		return k;
	}

	public Result evaluate(EvalContext c) throws ParseException {
		if (null == leftUnion) {
			return rightEquality.evaluate(c);
		}
		else {
			return leftUnion.evaluate(c).compare(
				rightEquality.evaluate(c),
				operator
			);
		}
	}

}
