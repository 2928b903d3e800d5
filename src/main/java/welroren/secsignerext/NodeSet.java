package welroren.secsignerext;

import java.text.ParseException;
import java.util.Iterator;

/**
 * XPath node-set result over the project's XML tree, in selection order. Its string value is that
 * of the first node, its boolean value tells whether it holds any node.
 */
public class NodeSet extends Result implements Iterable<XmlNode> {

	private final NodeList nodes = new NodeList();

	public void add(XmlNode n) {
		nodes.add(n);
	}

	public void addAll(Iterable<XmlNode> l) {
		for (XmlNode n : l) {
			nodes.add(n);
		}
	}

	public int size() {
		return nodes.size();
	}

	public XmlNode get(int i) {
		return nodes.get(i);
	}

	@Override
	public Iterator<XmlNode> iterator() {
		return nodes.iterator();
	}

	/**
	 * The nodes of a followed by those of b that a does not hold.
	 */
	public static NodeSet union(NodeSet a, NodeSet b) {
		NodeSet u = new NodeSet();
		u.nodes.addAll(a.nodes);
		u.nodes.addAllIfAbsent(b.nodes);
		return u;
	}

	@Override
	public StringValue toStringValue() {
		if (nodes.isEmpty()) {
			return new StringValue("");
		}
		XmlNode n = nodes.get(0);
		if (n instanceof XmlDocument) {
			n = ((XmlDocument) n).getElement();
		}
		String s = null;
		if (n instanceof XmlElement) {
			s = ((XmlElement) n).getTextContent();
		}
		else if (n instanceof QualifiedName) {
			s = ((QualifiedName) n).asText(false);
		}
		else if (n instanceof XmlText) {
			s = ((XmlText) n).getUnescapedText();
		}
		return new StringValue((null == s) ? "" : s);
	}

	@Override
	public BooleanValue toBooleanValue() {
		return new BooleanValue(!nodes.isEmpty());
	}

	@Override
	public Value toNumber() {
		return toStringValue().toNumber();
	}

	@Override
	public BooleanValue equalsNodeSet(NodeSet f) {
		return toStringValue().compare(f.toStringValue(), 9);
	}

	@Override
	public BooleanValue compare(BooleanValue w, int operation) throws ParseException {
		return toBooleanValue().compare(w, operation);
	}

	@Override
	public BooleanValue compare(Value w, int operation) {
		return toNumber().compare(w, operation);
	}

	@Override
	public BooleanValue compare(StringValue s, int operation) {
		return toStringValue().compare(s, operation);
	}

	@Override
	public String getTypeName() {
		return "node-set";
	}

}
