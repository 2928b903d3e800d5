/*
 * Evaluates one path step: the axis picks candidate nodes, the node test filters them by the
 * axis's principal node type, and each predicate then filters the survivors of the one before.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class StepExpr extends CompositeExpr {
	
	private AxisSpecifier axisSpec;
	
	private NodeTest nodeTest;
	
	private PredicateExpr[] predicates;

	public StepExpr(AxisSpecifier axesSpecifier,
								  NodeTest test,
								  PredicateExpr[] predicateArray) {
		axisSpec = axesSpecifier;
		nodeTest = test;
		predicates = predicateArray;
	}

	public int countPredicates() {
		int k = axisSpec.getNodeCount() + nodeTest.getNodeCount();
		for (PredicateExpr pred : predicates) {
			k += pred.getNodeCount();
		}
		return k;
	}


	public NodeSet evaluate(EvalContext c, XPathVariableContext v) throws ParseException {
		// Apply the axis specifier...
		NodeSet nl = null;
		// For axis type 6 from the document held in the variable context, a node set stored as
		// "DepthFirstList" is reused; if none is stored, the axis is walked as usual.
		if (
			(null != v) &&
			(v.getDocument() == c.getContextNode()) &&
			(axisSpec.getAxisType() == 6)
		) {
			nl = v.getVariable("DepthFirstList");
		}
		if (null == nl) {
			nl = axisSpec.selectNodes(c);
		}
		// ...and the node test
		NodeSet nodes = nodeTest.filter(c, axisSpec.getPrincipalNodeType(), nl);
		
		// Now apply the predicates one by one
		for (PredicateExpr predicate : predicates) {
			NodeSet filteredNodes = new NodeSet();
			int size = nodes.size();
			for (int i = 0; i < size; i++) {
				// Predicate test
				XmlNode node = nodes.get(i);
				// Forward axes number from i + 1, reverse ones from size - i: with 4 nodes, index
				// 0 is position 1 forward and 4 reverse.
				int n = (axisSpec.isForward()) ? i + 1 : size - i;
				EvalContext context = new EvalContext(
					node, size, n, c.getRootNode(), c.getNamespaceContext()
				);
				if (predicate.evaluatePredicate(context)) {
					filteredNodes.add(node);
				}
			}
			nodes = filteredNodes;
		}
		return nodes;
	}
	
}
