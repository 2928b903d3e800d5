/*
 * Evaluates a chain of negations: each level converts the inner result to a number and subtracts
 * it from 0, so two levels around 5 give -5 then 5; the innermost level passes the union's result
 * through.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class UnaryNegateExpr extends CompositeExpr {
	
	private UnaryNegateExpr childNegate;
	
	private UnionExpr childUnion;

	public UnaryNegateExpr(UnaryNegateExpr child) {
		childNegate = child;
		addChild(childNegate);
	}

	public UnaryNegateExpr(UnionExpr child) {
		childUnion = child;
		addChild(childUnion);
	}

	public int countNegations() {
		return (null == childUnion) ?
			(1 + childNegate.countNegations()) :
			childUnion.countUnionOperands();
	}

	public Result evaluate(EvalContext c) throws ParseException {
		if (null != childUnion) {
			return childUnion.evaluate(c);
		}
		else {
			Value v = childNegate.evaluate(c).toNumber();
			return ((new Value(0L)).subtract(v));
		}
	}

}
