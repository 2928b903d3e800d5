/*
 * Evaluates a left-nested chain of path operands and merges their node sets with NodeSet.union; a
 * lone operand's result passes through whatever its type.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class UnionExpr extends CompositeExpr {
	
	private UnionExpr leftUnion;
	
	private PathExpr rightPath;

	public UnionExpr(UnionExpr left, PathExpr rightArg) {
		leftUnion = left;
		rightPath = rightArg;
		addChild(leftUnion);
		addChild(rightPath);
	}
	
	public UnionExpr(PathExpr rightArg) {
		leftUnion = null;
		rightPath = rightArg;
		addChild(rightPath);
	}

	public int countUnionOperands() {
		// One per join plus the last operand's node count, added recursively down the left side.
		int k = (null == leftUnion) ? 0 : leftUnion.countUnionOperands() + 1;
		return k + rightPath.getNodeCount();
	}

	public Result evaluate(EvalContext c) throws ParseException {
		if (null == leftUnion) {
			return(rightPath.evaluate(c));
		}
		else {
			Result result = leftUnion.evaluate(c);
			// The left side is evaluated and checked first; the right side is evaluated only when
			// the left is a node set, and either side of another type throws a ParseException
			// naming its class.
			if (result instanceof NodeSet) {
				NodeSet nodeSet = (NodeSet)result;
				result = rightPath.evaluate(c);
				if (result instanceof NodeSet) {
					NodeSet nodeSet2 = (NodeSet)result;
					
					return(NodeSet.union(nodeSet, nodeSet2));
				}
				else {
					throw(new ParseException(
						"Union operator cannot work, " + 
						"because the type of the right operand is no node set, but " +
						result.getClass().getName(),
						0
					));
				}
			}
			else {
				throw(new ParseException(
					"Union operator cannot work, " + 
					"because the type of the left operand is no node set, but " +
					result.getClass().getName(),
					0
				));
			}
		}
	}

}
