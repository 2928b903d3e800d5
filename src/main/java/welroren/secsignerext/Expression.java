package welroren.secsignerext;

/**
 * A node of a parsed XPath expression tree. A leaf counts as one node; it has no text length
 * unless a subclass gives one.
 */
public abstract class Expression {

	public int getLength() {
		return 0;
	}

	public int getNodeCount() {
		return 1;
	}

	/**
	 * Renders this node as text, prefixed by indent when start is true.
	 */
	public abstract String render(String indent, boolean start);

}
