/*
 * Evaluates a left-nested chain of operands as a logical AND; a lone operand's result passes
 * through unchanged, without boolean conversion.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class AndExpr extends CompositeExpr {
	
	private AndExpr leftAnd;
	
	private UnionOperandExpr rightOperand;

	public AndExpr(AndExpr left, UnionOperandExpr rightArgument) {
		leftAnd = left;
		rightOperand = rightArgument;
		addChild(leftAnd);
		addChild(rightOperand);
	}

	public AndExpr(UnionOperandExpr rightArgument) {
		leftAnd = null;
		rightOperand = rightArgument;
		addChild(rightOperand);
	}

	/**
	 * Counts each operand plus one per join: three single-count operands give 1 + (3 + 1) = 5.
	 */
	public int countOperands() {
		int k = rightOperand.countOperands();
		if (null != leftAnd) {
			k += (leftAnd.countOperands() + 1);
		}
		return k;
	}

	public Result evaluate(EvalContext c) throws ParseException {
		if (null == leftAnd) {
			return rightOperand.evaluate(c);
		}
		else {
			// Both sides are always evaluated before the AND is applied.
			boolean e = leftAnd.evaluate(c).toBooleanValue().getBooleanValue();
			boolean r = rightOperand.evaluate(c).toBooleanValue().getBooleanValue();
			return (new BooleanValue(e && r));
		}
	}

}
