package welroren.xml.dsig;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import welroren.secsignerext.XmlElement;
import welroren.secsignerext.XmlNode;

/**
 * Finds elements of the project's XML tree with the JDK's XPath: the tree is read into a DOM
 * document, and an element is carried between the two trees by its position among the elements
 * (the indices of the element children from the root down).
 */
public final class XmlNodeSelector {

	private XmlNodeSelector() {
	}

	/**
	 * @param root the root element to search in
	 * @param expression an XPath expression (namespace prefixes are not bound, use local-name())
	 * @return the first element the expression selects, or null if it selects none or no element
	 */
	@Nullable
	public static XmlElement select(@NotNull XmlElement root, @NotNull String expression) throws ParseException {
		Document doc = toDom(root);
		Node node;
		try {
			node = (Node) XPathFactory.newInstance().newXPath().evaluate(expression, doc, XPathConstants.NODE);
		} catch (Exception ex) {
			throw (ParseException) new ParseException("Cannot evaluate XPath expression '" + expression + "': " + ex.getMessage(), 0).initCause(ex);
		}
		if (!(node instanceof Element)) {
			return null;
		}
		List<Integer> path = new ArrayList<>();
		for (Node n = node; n.getParentNode() instanceof Element; n = n.getParentNode()) {
			path.add(0, elementIndex(n));
		}
		XmlElement found = root;
		for (int index : path) {
			found = elementChildren(found).get(index);
		}
		return found;
	}

	/** @return the tree of the element as a namespace aware DOM document */
	@NotNull
	static Document toDom(@NotNull XmlElement root) throws ParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(root.toBytes()));
		} catch (ParseException ex) {
			throw ex;
		} catch (Exception ex) {
			throw (ParseException) new ParseException("Cannot read XML document: " + ex.getMessage(), 0).initCause(ex);
		}
	}

	/** @return the DOM element at the position of the given element of the project's tree */
	@NotNull
	static Element find(@NotNull Document doc, @NotNull XmlElement element) {
		List<Integer> path = new ArrayList<>();
		XmlElement e = element;
		while (e.getParent() instanceof XmlElement) {
			XmlElement parent = (XmlElement) e.getParent();
			path.add(0, elementChildren(parent).indexOf(e));
			e = parent;
		}
		Element found = doc.getDocumentElement();
		for (int index : path) {
			List<Element> elements = new ArrayList<>();
			for (Node n = found.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					elements.add((Element) n);
				}
			}
			found = elements.get(index);
		}
		return found;
	}

	/** @return the topmost element above the given one, or the element itself */
	@NotNull
	static XmlElement root(@NotNull XmlElement element) {
		XmlElement e = element;
		while (e.getParent() instanceof XmlElement) {
			e = (XmlElement) e.getParent();
		}
		return e;
	}

	private static List<XmlElement> elementChildren(XmlElement parent) {
		List<XmlElement> elements = new ArrayList<>();
		for (XmlNode child : parent.getChildren()) {
			if (child instanceof XmlElement) {
				elements.add((XmlElement) child);
			}
		}
		return elements;
	}

	private static int elementIndex(Node node) {
		int index = 0;
		for (Node n = node.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
			if (n instanceof Element) {
				index++;
			}
		}
		return index;
	}
}
