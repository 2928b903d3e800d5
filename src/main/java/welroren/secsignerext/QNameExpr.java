/*
 * Holds a name split into an optional prefix and a local part, keeping the literal pieces as
 * children.
 */
package welroren.secsignerext;

public class QNameExpr extends CompositeExpr {

	private String prefix;

	private String localName;

	public QNameExpr(StringLiteralExpr prefixNode,
							StringLiteralExpr localNameNode) {
		prefix = prefixNode.getValue();
		localName = localNameNode.getValue();
		addChild(prefixNode);
		// A ":" literal sits between the two children so they reproduce "p:local"; the other
		// constructor leaves the prefix null.
		addChild(new StringLiteralExpr(":"));
		addChild(localNameNode);
	}
	
	public QNameExpr(StringLiteralExpr localNameNode) {
		prefix = null;
		localName = localNameNode.getValue();
		addChild(localNameNode);
	}

	public String getLocalName() {
		return localName;
	}

	public String getPrefix() {
		return prefix;
	}
	
}
