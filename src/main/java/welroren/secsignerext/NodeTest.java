package welroren.secsignerext;

import org.w3c.dom.Node;

/**
 * The node test of a location step: a qualified name, or no name for "*". Only nodes of the
 * axis' principal type (element or attribute) pass.
 */
public class NodeTest extends CompositeExpr {

	private QNameExpr name;

	public NodeTest(QNameExpr name) {
		this.name = name;
		if (null != name) {
			addChild(name);
		}
	}

	/**
	 * A prefixed name matches by local name and the namespace the context binds the prefix to; an
	 * unprefixed name matches by local name alone.
	 */
	public NodeSet filter(EvalContext c, int principalNodeType, NodeSet nodes) {
		String uri = (null == name || null == name.getPrefix()) ? null : c.resolvePrefix(name.getPrefix());
		NodeSet result = new NodeSet();
		for (XmlNode n : nodes) {
			boolean typeOk = (Node.ATTRIBUTE_NODE == principalNodeType) ?
				(n instanceof QualifiedName) : (n instanceof XmlElement);
			if (!typeOk) {
				continue;
			}
			XmlQualifiedName q = (XmlQualifiedName) n;
			if (null == name || (name.getLocalName().equals(q.getLocalName())
					&& (null == uri || uri.equals(q.resolveNamespaceUri(q.getPrefix()))))) {
				result.add(n);
			}
		}
		return result;
	}

}
