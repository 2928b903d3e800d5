/*
 * Wraps one XmlElement as the document node that XmlParser sets as the root's parent. It has no
 * attribute nodes and a single child, the wrapped element. Namespace lookup, XML text output and
 * writing are all passed to that element, while its namespace map is null.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.NavigableMap;

public class XmlDocument extends XmlBranchNode {
    private XmlElement element;

    public XmlDocument(XmlElement element) {
        this.element = element;
    }

    @Override
    public NodeList getAttributeNodes() {
        return new NodeList();
    }

    @Override
    public NodeList getChildren() {
        // A fresh list is built on each call, holding only the element.
        NodeList nl = new NodeList();
        nl.add((XmlNode) element);
        return nl;
    }

    @Override
    public String resolveNamespaceUri(String ns) {
        return element.resolveNamespaceUri(ns);
    }

    @Override
    public NavigableMap<String, String> getNamespaceMap() {
        return null;
    }

    @Override
    public String toXmlString() throws ParseException {
        return element.toXmlString();
    }

    @Override
    public void writeTo(Writer writer) throws ParseException, IOException {
        element.writeTo(writer);
    }

    public XmlElement getElement() {
        return element;
    }

}
