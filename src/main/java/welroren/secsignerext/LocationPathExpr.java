/*
 * Evaluates a relative path as a left-nested chain of steps: the prefix path selects nodes, and
 * the last step runs from each of them as its own context with size 1 and position 1, results
 * appended in prefix order.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class LocationPathExpr extends FilterPredicate {
	
	private LocationPathExpr prefixExpr;
	
	private StepExpr lastStepExpr;

	public LocationPathExpr(LocationPathExpr prefix, StepExpr lastStep) {
		prefixExpr = prefix;
		lastStepExpr = lastStep;
	}

	public LocationPathExpr(StepExpr lastStep) {
		prefixExpr = null;
		lastStepExpr = lastStep;
	}

	@Override
	public int countSteps() {
		if (null != prefixExpr) {
			// Sums each step's countPredicates plus one per join: steps counting 2 and 3 give 2 +
			// 3 + 1 = 6.
			return prefixExpr.countSteps() + lastStepExpr.countPredicates() + 1;
		}
		else {
			return lastStepExpr.countPredicates();
		}
	}

	@Override
	public NodeSet select(EvalContext c,
									XPathVariableContext v) throws ParseException {
		if (null == prefixExpr) {
			return lastStepExpr.evaluate(c, v);
		}
		else {
			NodeSet contextNodeSet = prefixExpr.select(c, v);
			NodeSet resultSet = new NodeSet();
			for (XmlNode node : contextNodeSet) {
				EvalContext context = new EvalContext(node, 1, 1, c.getRootNode(), c.getNamespaceContext());
				NodeSet intermediateResult = lastStepExpr.evaluate(context, v);
				resultSet.addAll(intermediateResult);
			}	
			return resultSet;
		}
	}

}
