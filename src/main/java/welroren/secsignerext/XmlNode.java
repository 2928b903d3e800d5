package welroren.secsignerext;

import java.util.Iterator;

/** The abstract base class for every node of an XML tree. Nodes that have child nodes must extend
 * another abstract class derived from this class. There are two approaches to classify the nodes of
 * an XML tree. The one usually used in school books defines it's relationships in terms of family
 * relationships. In our case we talk about parent, child, siblings and descendants. These methods
 * are used for features that are primary or even uniquely used internally.
 *
 */
public abstract class XmlNode  {
    /**
     * Null for a root or detached node.
     */
    protected XmlBranchNode parent;
    /**
     * Null until a child is first added.
     */
    protected NodeList children;

    public abstract NodeList getChildren();

    public NodeList getAllDescendants() {
        NodeList descendants = new NodeList();
        collectDescendants(descendants);
        return descendants;
    }

    public abstract NodeList getAttributeNodes();

    /**
     * Depth-first pre-order: each child is directly followed by its own descendants. Requires
     * getChildren to return a list.
     */
    protected void collectDescendants(NodeList nl) {
        Iterator<XmlNode> it = getChildren().iterator();
        while (it.hasNext()) {
            XmlNode n = it.next();
            nl.add(n);
            n.collectDescendants(nl);
        }
    }

    /** Returns the parent node of this node.
     *
     * @return The parent node or null if this node has no parent.
     */
    public XmlBranchNode getParent() {
        return parent;
    }

    public void setParent(XmlBranchNode newParent) {
        parent = newParent;
    }

    /** Provides the short and elegant XPath access to the nodes of the XML trees. */
    public NodeList getAxis(int axisId) {
        // Axis ids: 1 ancestors from outermost inward, 2 this node followed by those ancestors, 3
        // attributes, 4 children, 5 descendants, 6 this node followed by its descendants, 7 and 8
        // following siblings with and without descendants, 10 parent, 11 and 12 preceding siblings
        // with and without descendants, 13 this node. Id 9 and unknown ids throw.
        switch (axisId) {
            case 1:
                return getAncestors();
            case 2: {
                NodeList ancestors = getAncestors();
                ancestors.prepend(this);
                return ancestors;
            }
            case 3:
                return getAttributeNodes();
            case 4:
                return getChildren();
            case 5:
                return getAllDescendants();
            case 6: {
                NodeList descendants = getAllDescendants();
                descendants.prepend(this);
                return descendants;
            }
            case 7:
                return selectAxis(true, true);
            case 8:
                return selectAxis(true, false);
            case 9:
                throw new IllegalArgumentException("Namespace axis not supported.");
            case 10: {
                NodeList cl = new NodeList();
                cl.addIfAbsent(getParent());
                return cl;
            }
            case 11:
                return selectAxis(false, true);
            case 12:
                return selectAxis(false, false);
            case 13: {
                NodeList cl = new NodeList();
                cl.addIfAbsent(this);
                return cl;
            }
            default:
                throw new IllegalArgumentException("Unsupported axis name type " + axisId);
        }
    }

    /**
     * Walks up to the topmost node. Returns null when that node is not an XmlDocument.
     */
    public XmlDocument getDocument() {
        XmlNode p = this;
        while (true) {
            XmlNode pp = p.getParent();
            if (null == pp) {
                break;
            }
            p = pp;
        }
        return (p instanceof XmlDocument)
            ? (XmlDocument) p
            : null;
    }

    private final NodeList getAncestors() {
        NodeList ancestors = new NodeList();
        XmlNode p = this;
        while (true) {
            XmlNode pp = p.getParent();
            if (null == pp) {
                break;
            }
            // Prepending keeps the list ordered from the outermost node down to the direct parent.
            ancestors.prepend(pp);
            p = pp;
        }
        return ancestors;
    }

    /** Returns the siblings after or before this node, optionally together with their
     * descendants. This base implementation returns an empty list.
     *
     * @param after If true, the siblings after this node are selected, else those before it.
     * @param withDescendants If true, the descendants of each selected sibling will be added.
     * @return A NodeList instance that represents the selected axis.
     */
    protected NodeList selectAxis(boolean after, boolean withDescendants) {
        return new NodeList();
    }

    public String resolveNamespaceUri(String prfx) {
        // Delegates to the parent, so this requires one.
        return getParent().resolveNamespaceUri(prfx);
    }

    /** Releases this node: detaches it and its subtree from the XML tree. */
    public void dispose() {
        detachChildren();
    }

    /** Call this method only if you´re sure that you want to work detached from
     * the rest of the XML tree. It will recursively detach all existing child nodes
     * from this node and from their parent nodes and clear the children list.
     */
    public void detachChildren() {
        if (children != null) {
            Iterator<XmlNode> it = children.iterator();
            while (it.hasNext()) {
                XmlNode n = it.next();
                // Each child's parent is cleared before recursing, so the whole subtree is
                // unlinked. The list is then dropped, and the next add recreates it.
                n.setParent(null);
                n.detachChildren();
            }
            children.clear();
            children = null;
        }
        parent = null;
    }
}
