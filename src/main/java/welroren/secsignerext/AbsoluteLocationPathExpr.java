package welroren.secsignerext;

import java.text.ParseException;

public class AbsoluteLocationPathExpr extends FilterPredicate {
	
	private boolean isDescendantOrSelf;
	
	private LocationPathExpr relativeLocPath;

	public AbsoluteLocationPathExpr(LocationPathExpr relLP,
											  boolean descendantOrSelf) {
		isDescendantOrSelf = descendantOrSelf;
		relativeLocPath = relLP;
	}

	@Override
	public int countSteps() {
		return (null == relativeLocPath) ? 1 : relativeLocPath.countSteps() + 1;
	}

	@Override
	public NodeSet select(EvalContext c, XPathVariableContext v) throws ParseException {
		// A bare root path selects the document node alone. With the descendant flag, it also
		// selects all descendants, with the document first.
		if (null == relativeLocPath) {
			XmlDocument doc = c.getContextNode().getDocument();
			NodeSet nodeSet = new NodeSet();
			nodeSet.add(doc);
			if (isDescendantOrSelf) {
				nodeSet.addAll(doc.getAllDescendants());
			}
			return(nodeSet);
		}
		else {
			// The caller's context is rewritten in place to the document with size 1 and position
			// 1, and it is not restored afterwards. With the descendant flag, the relative path is
			// also selected from each descendant of the document, its results appended in turn.
			c.setContextNode(c.getContextNode().getDocument());
			c.setSize(1);
			c.setPosition(1);
			if (isDescendantOrSelf) {
				NodeSet resultSet = relativeLocPath.select(c, v);
				for (XmlNode node : c.getContextNode().getAllDescendants()) {
					resultSet.addAll(relativeLocPath.select(new EvalContext(node, 1, 1, c.getRootNode(), c.getNamespaceContext()), v));
				}
				return resultSet;
			}
			return relativeLocPath.select(c, v);
		}
	}

}
