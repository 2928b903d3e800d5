package welroren.secsignerext;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * An ordered list of XML nodes (children, attributes or an XPath node set) that can also be used as
 * a set through its *IfAbsent methods.
 */
public class NodeList extends ArrayList<XmlNode> {

    private static final long serialVersionUID = 1L;

    /**
     * Appends the node unless the list holds it already.
     *
     * @return the index of the node in this list.
     */
    public int addIfAbsent(XmlNode node) {
        int index = indexOf(node);
        if (index < 0) {
            add(node);
            index = size() - 1;
        }
        return index;
    }

    /** Inserts the node at the given index unless the list holds it already. */
    public void insertIfAbsent(int index, XmlNode node) {
        if (!contains(node)) {
            add(index, node);
        }
    }

    /** Appends each node of the other list that this list does not hold yet. */
    public void addAllIfAbsent(NodeList nodes) {
        for (XmlNode node : nodes) {
            addIfAbsent(node);
        }
    }

    /** Inserts the node as the first item. */
    public void prepend(XmlNode node) {
        add(0, node);
    }

    /** @return the number of nodes that match the filter. */
    public long count(Predicate<XmlNode> filter) {
        return stream().filter(filter).count();
    }

    /** @return the elements of this list, in list order; other nodes are left out. */
    public XmlElement[] toElementArray() {
        return stream().filter(XmlElement.class::isInstance).toArray(XmlElement[]::new);
    }
}
