package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * An element node. Its name, attributes and namespace declarations live in the XmlTag held in
 * elementInfo. Children use the inherited list, which is created lazily, so null means no child
 * was ever added.
 */
public class XmlElement extends XmlBranchNode implements XmlQualifiedName {

    private XmlTag elementInfo;

    /**
     * The passed tag object itself is kept and made owned by this element.
     */
    public XmlElement(XmlTag elinfo) {
        elementInfo = elinfo;
        elinfo.setOwner(this);
    }

    public XmlElement(String prefix, String localName) {
        this.elementInfo = new XmlTag(this, prefix, localName, false);
    }

    /**
     * Leaves elementInfo unset. clone() uses this constructor and assigns a tag right after.
     */
    protected XmlElement() {
    }

    /** Adds all items of another list to the children of this element.
     * @param nl The list whose items shall be appended to this element's
     * children.
     * @see #addChild(XmlNode)
     */
    public void addChildList(NodeList nl) {
        if (children == null) {
            children = new NodeList();
        }
        // Items already among the children are skipped. Unlike addChildren, this does not set the
        // parent of the added nodes.
        children.addAllIfAbsent(nl);
    }

    /** Adds a child to this element as its last child.
     */
    public void addChild(XmlNode child) {
        insertChild(null, child, true);
    }

    public void addChild(XmlNode child, boolean checkParent) {
        insertChild(null, child, checkParent);
    }

    /** Inserts a child to this element at a given index.
     *
     * @param index The index in the list of children at which the newChild
     * shall be inserted or null if it shall be appended at the end of the list
     * of children.
     * @param newChild The new child to be added to this element.
     */
    public void addChild(Integer index, XmlNode newChild) {
        insertChild(index, newChild, true);
    }

    /** Adds all additional items of a list to this container element.
     *
     * @param nl A list of {@link XmlNode} items.
     */
    public void addChildren(Collection<XmlNode> nl) {
        if (children == null) {
            children = new NodeList();
        }
        // Each item is appended without a duplicate check and gets this element as its parent. A
        // node passed twice is listed twice.
        for (XmlNode child : nl) {
            children.add(child);
            child.setParent(this);
        }
    }

    /** Inserts a child to this element the (optional) passed insertion point (list index).
     *
     * @param index An optional list index (null means at the list's end) at which the new
     * child will be inserted.
     * @param newChild The new child to be added to this element.
     * @param checkParent If true, the child is added only if it is not yet in the list of
     * children. If false, the child is appended without that check; an insertion index
     * passed as the first parameter then causes an IllegalArgumentException.
     */
    private final void insertChild(Integer index, XmlNode newChild, boolean checkParent) {
        if (children == null) {
            children = new NodeList();
        }
        // With the check, a node already present keeps its single entry. Without it, only
        // appending is supported, so an index throws before the list changes.
        if (checkParent) {
            if (index != null) {
                children.insertIfAbsent(index, newChild);
            } else {
                children.addIfAbsent(newChild);
            }
        } else {
            if (index != null) {
                throw new IllegalArgumentException("The combination of an insert index with the parameter no-check is not support in XmlElementNode.addChild().");
            }
            children.add(newChild);
        }
        // The parent is set even when the node was already listed.
        newChild.setParent(this);
        // Once the element has a child, it can no longer be written in self-closing form.
        elementInfo.setSelfClosing(false);
    }

    /** Removes a given child item  from the list of children of this element.
     *
     * @param node The child item to be removed.
     */
    public void removeChild(XmlNode node) {
        if (children != null) {
            children.remove(node);
        }
    }

    /** Returns the number of direct child elements of this container element.
     *
     * @return The number of child elements of this container element remembered as direct
     * children of this element.
     */
    public int countElements() {
        // With no list the count is zero. Only element children count; text nodes are ignored. The
        // count is narrowed to int.
        if (children == null) {
            return 0;
        }
        return (int) children.count(node -> node instanceof XmlElement);
    }

    /** Returns the list of all child nodes of this element. This method is primarily used
     * internally or by various parts of this library. Client code is better advised to
     * use {@link #iterator()} to walk over all the direct children of this element.
     *
     * @return The (internal) list of all children of this element. This is the element's internal
     * structure so do not ever modify this list unless you´re putting the whole XML document
     * into an inconsistent state!
     */
    public NodeList getChildren() {
        // Creates the list on demand so callers never get null. After this call, other methods see
        // an empty list instead of null.
        if (children == null) {
            children = new NodeList();
        }
        return children;
    }

    /** Returns an iterator of all direct child nodes of this element.
     *
     * @return An iterator of all the child nodes of this element and for consistent
     * return type an empty iterator instance if there are no such nodes.
     */
    public Iterator<XmlNode> iterator() {
        // Avoids allocating a list just to iterate over nothing.
        if (children == null) {
            return Collections.emptyIterator();
        }
        return children.iterator();
    }

    /** Returns true if this element has at least one child in the XML document
     * that has the given names.
     *
     * @param localName The local part name of the searched child element.
     * @return True if such al element exists, false if not.
     */
    public boolean hasChild(String localName) {
        // findChildren returns null rather than an empty array, so both mean absent. Names compare
        // ignoring case, in any namespace.
        XmlElement childElements[] = findChildren(null, localName);
        return childElements != null && childElements.length > 0;
    }

    /** Finds a child element child of this element that has a given name in any
     * namespace. If you cannot be sure whether a child with given name exists and only 0 or 1
     * such elements are expected use this method!
     *
     * @param localName The local part name of the searched child element.
     * @return The child node which has a given name or null if no such
     *         child exists.
     * @throws ParseException Thrown if more than known matching item exist in XML document. In this
     *                        case the other method is required that also checks the XML namespace.
     */
    public @Nullable XmlElement getChild(String localName) throws ParseException {
        return getChild(null, localName);
    }

    /** Finds a child child of this element that has a given name and namespace. If you cannot
     * be sure whether a child with given name exists and only 0 or 1 such elements are
     * expected use this method!
     *
     * @param namespaceName The exact namespace URL of the searched child element.
     * @param localName The local part name of the searched child element.
     * @return The child node which has a given name or null if no such
     *         child exists.
     * @throws ParseException Thrown if more than known matching item exist in XML document. In this
     *         case the other method is required that also checks the XML namespace.
     */
    public @Nullable XmlElement getChild(String namespaceName, String localName) throws ParseException {
        // findChildren never returns an empty array, so index 0 exists whenever the result is
        // non-null. Two or more matches throw with error offset 0.
        XmlElement childElements[] = findChildren(namespaceName, localName);
        if (null == childElements) {
            return null;
        }
        if (childElements.length > 1) {
            throw new ParseException("There is another child named " + localName, 0);
        }
        return childElements[0];
    }

    /** Finds direct child elements with a given name. This method searches only the
     * direct children of this element.
     *
     * @param localName The local part of the name of the searched children.
     * @return A list of all children elements that have the searched name and
     *         null in all other cases.
     */
    public XmlElement[] getChildrenByName(String localName) {
        return findChildren(null, localName);
    }

    /** Finds direct child elements with a specific name and namespace. This method searches only the
     * direct children of this element.
     *
     * @param namespaceName The namespace of the searched child.
     * @param localName The local part of the name of the searched children.
     * @return A list of all children with the given name in the given namespace or null if no such
     * items exist.
     */
    public XmlElement[] findChildren(String namespaceName, String localName) {
        // Only element children can match. With both arguments null, every element child matches.
        // Local names compare ignoring case. With a namespace given, a prefixed child matches only
        // if its prefix resolves to exactly that URI. An unresolvable prefix is logged and
        // excluded. A child without a prefix is not tested against the namespace. Returns null,
        // never an empty array.
        XmlElement[] childs;
        if (children != null) {
            NodeList nl = new NodeList();
            Iterator<XmlNode> it = children.iterator();
            if (namespaceName == null && localName == null) {
                while (it.hasNext()) {
                    XmlNode node = it.next();
                    if (node instanceof XmlElement) {
                        nl.add(node);
                    }
                }
            } else {
                while (it.hasNext()) {
                    XmlNode node = it.next();
                    boolean match = true;
                    if (node instanceof XmlElement) {
                        XmlElement e = (XmlElement) node;
                        if (localName != null && !localName.equalsIgnoreCase(e.getLocalName())) {
                            match = false;
                        }
                        if (namespaceName != null) {
                            String rns = e.getPrefix();
                            if (null != rns) {
                                String nsUrl = e.resolveNamespaceUri(rns);
                                if (null == nsUrl) {
                                    Logger.info("The XML child node '" + e.getLocalName() + "' uses the name space prefix '" + rns
                                            + "' but no URL is defined for it.");
                                    match = false;
                                } else {
                                    match = match && nsUrl.equals(namespaceName);
                                }
                            }
                        }
                        if (match) {
                            nl.add(node);
                        }
                    }
                }
            }
            if (nl.isEmpty()) {
                childs = null;
            } else {
                childs = nl.toElementArray();
            }
        } else {
            childs = null;
        }
        return childs;
    }

    /** Returns the first text node directly added to this element.
     *
     * @return The first direct text node child of this element or null if there
     * is no such child.
     */
    public XmlText getTextNode() {
        // Only direct children are scanned. Returns the first XmlText in list order, skipping any
        // elements before it.
        if (children != null) {
            Iterator<XmlNode> it = children.iterator();
            while (it.hasNext()) {
                XmlNode node = it.next();
                if (node instanceof XmlText) {
                    return (XmlText) node;
                }
            }
        }
        return null;
    }

    /** Returns the string value contained in this XML element if it is not an XML container. In this case,
     * it will return the first text node of this element. In all other cases it will return null.
     *
     * @return The string value of the first direct text node child of this element or null if there
     * is no such XML value.
     */
    public String getText() {
        // Only the first text node is read, so text split by child elements is returned only up to
        // the first element.
        XmlText t = getTextNode();
        if (t != null) {
            return t.getText();
        }
        return null;
    }

    /** Returns a list of all attribute nodes of this element.
     *
     * @return A list of all attribute nodes of this element.
     */
    @Override
    public NodeList getAttributeNodes() {
        // A new list is built on every call from the tag's attribute entries, in their iteration
        // order.
        NodeList atns = new NodeList();
        Iterator<Map.Entry<String,QualifiedName>> it = elementInfo.getAttributeEntries();
        while (it.hasNext()) {
            atns.add(it.next().getValue());
        }
        return atns;
    }

    @Override
    /** Returns the siblings after or before this element, optionally together with
     * their descendants.
     *
     * @param after If true, the siblings after this element are selected, else those before it.
     * @param withDescendants If true, the descendants of each selected sibling will be added.
     * @return A NodeList instance that represents the selected axis.
     */
    protected NodeList selectAxis(boolean after, boolean withDescendants) {
        // Requires a parent. The sibling list is the parent's child list.
        XmlBranchNode p = getParent();
        NodeList siblings = p.getChildren();
        // The search below locates this element among its siblings. A negative
        // result is treated as not found.
        int myIndex = -1;
        for (int i = 0; i < siblings.size(); ++i) {
            if (siblings.get(i) == this) {
                myIndex = i;
                break;
            }
        }
        if (0 > myIndex) {
            throw new IllegalArgumentException("Did not find myself in the list of siblings.");
        }
        NodeList axis = new NodeList();
        // Example: with 5 siblings and this element at index 2, "after" covers indexes 3 to 4 and
        // "before" covers 0 to 1. This element is never included, and preceding siblings stay in
        // document order.
        int fromIndex = after ? myIndex + 1 : 0;
        int toIndex = after ? siblings.size() : myIndex;
        for (int i = fromIndex; i < toIndex; ++i) {
            XmlNode sibling = siblings.get(i);
            axis.add(sibling);
            // Each sibling is directly followed by its own descendants.
            if (withDescendants) {
                NodeList descendants = sibling.getAllDescendants();
                axis.addAll(descendants);
            }
        }
        return axis;
    }

    /** Writes this element and all its children in XML syntax.
     *
     * @return The XML string generated.
     * @throws ParseException Thrown if there were problems during writing
     */
    @Override
    public String toXmlString() throws ParseException {
        // Serializes in mode 1, starting with an empty namespace map.
        HashMap<String,String> namespaceMapping = new HashMap<>();
        return serialize(null, namespaceMapping, 1);
    }

    /** Serializes this XML element with all its children to a stream.
     *
     * @param w An output stream that the generated XML will be written
     * to. For caching purposes it is recommended to encapsulate the stream
     * bject into a BufferedWriter.
     * @throws ParseException Thrown if there were problems during writing.
     * @throws IOException Thrown if he stream object encountered problems or
     *         reached it´s limit.
     */
    @Override
    public void writeTo(Writer w) throws ParseException, IOException {
        writeTo(w, null, new HashMap<>(), 1);
    }

    /** Serializes this XML element with all its children to a XML and writes the result to
     * a stream.
     *
     * @param w An output stream that the generated XML will be written
     * to. For caching purposes it is recommended to encapsulate the stream
     * bject into a BufferedWriter.
     * @param xmlNodeSelection A set of XML nodes to be included in the generated XML. If this
     * parameter is null then it will include all XML nodes.
     * @param startingNsMapping A Map object with existing mappings from name space
     * prefixes to URLs. If it does not contain a default name space (key ""), that key
     * is added with an empty value.
     * @param nodeSignBytes An integer value telling in what way character data shall
     * be encoded.
     * @throws ParseException Thrown if there were problems during writing.
     * @throws IOException Thrown if the stream object encountered problems or
     * reached it´s limit.
     */
    public void writeTo(Writer w, NodeList xmlNodeSelection, Map<String,String> startingNsMapping, int nodeSignBytes) throws ParseException, IOException {
        boolean writeThis = true;
        if (null != xmlNodeSelection) {
            writeThis = xmlNodeSelection.contains(this);
        }
        // The caller's map is modified in place: an empty default-namespace entry is added when
        // none exists.
        if ((null != startingNsMapping) && !startingNsMapping.containsKey("")) {
            startingNsMapping.put("", "");
        }
        // Children receive a new map, never the caller's. The map stays empty when
        // startingNsMapping is null or this element is not selected.
        Map<String,String> nsMapping = new HashMap<>();
        // An unselected element writes no tags, but its children are still visited so that
        // selected descendants are written.
        if (writeThis) {
            Set<String> prefixes = null;
            // Only in mode 3 are the prefixes used by this element collected and handed to the
            // start tag.
            if (nodeSignBytes == 3) {
                prefixes = new TreeSet<>();
                collectPrefixes(prefixes);
            }
            // Insertion-ordered map handed to toStartTag. Its entries are then layered over the
            // outer mappings for the children.
            Map<String,String> decl = new LinkedHashMap<>();
            String start = elementInfo.toStartTag(startingNsMapping, prefixes, nodeSignBytes, decl);
            if (null != startingNsMapping) {
                /* add any catched mappings of outer elements if existing */
                nsMapping.putAll(startingNsMapping);
                // Added after the outer mappings so entries for this element override outer ones
                // with the same prefix.
                nsMapping.putAll(decl);
            }
            w.write(start);
        }
        writeChildren(w, xmlNodeSelection, nsMapping, nodeSignBytes);
        String end = null;
        // In mode 1, a self-closing element gets no end tag. In any other mode, an end tag is
        // always produced.
        if (!elementInfo.isSelfClosing() || nodeSignBytes != 1) {
            end = elementInfo.toEndTag();
        }
        if (writeThis && (null != end)) {
            w.write(end);
        }
    }

    /** Serializes this XML element and its children to a string.
     *
     * @param xmlNodeSelection A set of XML nodes to be included in the generated XML. If this
     * parameter is null then it will include all XML nodes.
     * @param nsMapping A list of name space mappings to be used for additional prefixes while
     * writing the XML node and its children.
     * @param nodeSignBytes An integer value telling in what way character data shall
     * be encoded.
     * @see #writeTo(Writer, NodeList, Map, int)
     * @return A string object holding the generated XML text.
     * @throws ParseException Thrown if there were problems during writing.
     */
    public String serialize(NodeList xmlNodeSelection, Map<String,String> nsMapping, int nodeSignBytes) throws ParseException {
        // The bytes are UTF-8, matching the writer used in serializeBytes.
        byte xmlResult[] = serializeBytes(xmlNodeSelection, nsMapping, nodeSignBytes);
        return new String(xmlResult, StandardCharsets.UTF_8);
    }

    /** @return this element and all its children in XML syntax, UTF-8 encoded */
    public byte[] toBytes() throws ParseException {
        return serializeBytes(null, new HashMap<>(), 1);
    }

    /** Writes this element and all its children in XML syntax into a byte array.
     *
     * @param xmlNodeSelection A set of XML nodes to be included in the generated XML. If this
     * parameter is null then it will include all XML nodes.
     * @param startingNsMapping A set of additional name space mappings that are passed to the xml
     * export method.
     * @param nodeSignBytes An integer value telling in what way character data shall
     * be encoded.
     * @return A byte array including the UTF-8 encoded XML text representing this element.
     * @throws ParseException Thrown if there are problems writing the xml contents.
     */
    private final byte[] serializeBytes(NodeList xmlNodeSelection, Map<String,String> startingNsMapping, int nodeSignBytes) throws ParseException {
        ExposedBuffer eb = new ExposedBuffer();
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(eb, StandardCharsets.UTF_8));
            writeTo(bw, xmlNodeSelection, startingNsMapping, nodeSignBytes);
            // Must be flushed before reading the buffer, or characters still held in the writer
            // are lost.
            bw.flush();
            // Copies exactly the written bytes. The internal array is usually longer than the
            // data.
            return eb.copyBytes(true);
        } catch (Exception ex) {
            // Any failure, including an IOException, becomes a ParseException. Its error offset is
            // the number of bytes written so far.
            Logger.error(ex);
            throw new ParseException(ex.getMessage(), eb.size());
        }
    }

    @Override
    public String toString() {
        String xmlString;
        try {
            // Never throws. On failure, it returns a message instead of XML.
            xmlString = toXmlString();
        } catch (ParseException pex) {
            Logger.error(pex);
            xmlString = "Could not encode this XML element: " + pex;
        }
        return xmlString;
    }

    @Override
    public String getPrefix() {
        return elementInfo.getPrefix();
    }

    @Override
    public String getLocalName() {
        return elementInfo.getLocalName();
    }

    /** Returns the value of an attribute.
     *
     * @param localName The local part of the name of the searched attribute.
     * @return The value of all attributes matching the given name or null.
     * if there is no attribute with given name.
     */
    public String getAttributeValue(String localName) {
        return StringUtils.unescapeXml(elementInfo.getAttribute(localName));
    }

    /** Returns an iterator that steps over the names of all attributes declared
     * in this element.
     *
     * @return An iterator that steps over the names of the attributes of this
     * element.
     */
    public Iterator<String> getAttributeNames() {
        return elementInfo.getAttributeNames();
    }

    /** Adds an attribute to this element.
     *
     * @param attribute The attribute to be added to this element's attribute list.
     */
    public void addAttribute(QualifiedName attribute) {
        elementInfo.addAttribute(attribute);
    }

    /** Declares the namespace prefix on this element (an "xmlns:prefix" attribute). */
    public void declareNamespace(String prefix, String namespaceUri) {
        setAttribute("xmlns:" + prefix, namespaceUri);
    }

    /** Sets an attribute to a given value.
     *
     * @param name The local part name of the searched attribute.
     * @param value The new value of the matching attribute.
     */
    public void setAttribute(String name, String value) {
        elementInfo.setAttribute(name, value);
    }

    /** Returns the attribute node with a given name.
     *
     * @param localName The local part of the name of the searched attribute.
     * @return The attribute node matching the given name or null
     * if there is no attribute with given name.
     */
    public QualifiedName getAttributeNode(String localName) {
        return elementInfo.getAttributeNode(localName);
    }

    /** Returns the name space mapping of this and any outer elements
     * as a sorted map with prefix name keys and the associated string values.
     * The default name space (which should be in almost any case "") is declared
     * by the map entry having the empty string as it´s key!
     *
     * @return A sorted map of all known XML name space mappings for this element.
     */
    @Override
    public NavigableMap<String,String> getNamespaceMap() {
        // Parent mappings are added first and this element's own after them, so inner declarations
        // override outer ones for the same prefix. The TreeMap sorts by prefix, so the default key
        // "" comes first.
        NavigableMap<String,String> allMappings = new TreeMap<>();
        XmlBranchNode pnode = getParent();
        if (null != pnode) {
            NavigableMap<String,String> pmappings = pnode.getNamespaceMap();
            if (null != pmappings) {
                allMappings.putAll(pmappings);
            }
        }
        allMappings.putAll(elementInfo.getNamespaces());
        return allMappings;
    }

    /** Collects all name space prefixes that are directly used by this element.
     * This information will be used later to eliminate name space declarations of outer
     * elements.
     *
     * @param qNames A list the prefixes are collected in.
     */
    private final void collectPrefixes(Set<String> qNames) {
        String prfx = getPrefix();
        // An unprefixed element name is recorded as the default namespace "". Unprefixed
        // attributes are not recorded, because in XML they take no default namespace.
        if (prfx == null) {
            qNames.add("");
        } else {
            qNames.add(prfx);
        }
        Iterator<Map.Entry<String,QualifiedName>> it = elementInfo.getAttributeEntries();
        while (it.hasNext()) {
            QualifiedName atn = it.next().getValue();
            prfx = atn.getPrefix();
            if (null != prfx) {
                qNames.add(prfx);
            }
        }
    }

    /** Resolves a prefix to a name space URL by searching this and
     * all enclosing elements for name space declarations.
     *
     * @param prefix The prefix to be resolved into an URL.
     * @return The resolved URL if existing or null.
     */
    @Override
    public String resolveNamespaceUri(String prefix) {
        // The "xml" prefix is bound by the XML namespaces rules and never needs a declaration.
        if ("xml".equals(prefix)) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        String ns = elementInfo.getNamespaces().get(prefix);
        if (ns == null) {
            XmlBranchNode p = getParent();
            // The search stops below the document node. An element without a parent returns null
            // for an undeclared prefix.
            if (null != p && !(p instanceof XmlDocument)) {
                return p.resolveNamespaceUri(prefix);
            }
        }
        return ns;
    }

    /** Declares a name space prefix on this element. */
    public void setNamespace(String prefix, String namespaceUri) {
        elementInfo.addNamespace(prefix, namespaceUri);
    }

    /** Serializes only the child nodes of this element. This is useful
     * especially when using this method on an existing XML document.
     *
     * @return A string containing this element´s children
     * @throws ParseException Thrown if there were problems during writing
     */
    public String toXmlFragment() throws ParseException {
        // Writes only the children, in mode 1, with no outer namespace mappings.
        return serializeFragment(null, null, 1);
    }

    /** Serializes the children of this element to a string.
     *
     * @param xmlNodeSelection A set of XML nodes to be included in the generated XML. If this
     * parameter is null then it will include all XML nodes.
     * @param outerNsMapping A list of name space mappings to be used for additional prefixes while
     * writing the XML node and its children.
     * @param nodeSignBytes An integer value telling in what way character data shall
     * be encoded.
     * @return A string object holding the generated XML text.
     * @see #writeChildren(Writer, NodeList, Map, int)
     * @throws ParseException Thrown if there were problems during writing.
     */
    public String serializeFragment(NodeList xmlNodeSelection, Map<String, String> outerNsMapping, int nodeSignBytes) throws ParseException {
        BufferedWriter bw;
        ExposedBuffer eb = new ExposedBuffer();
        try {
            bw = new BufferedWriter(new OutputStreamWriter(eb, StandardCharsets.UTF_8));
            writeChildren(bw, xmlNodeSelection, outerNsMapping, nodeSignBytes);
            bw.flush();
            // toByteArray here returns the whole internal buffer, so only the first size() bytes
            // are decoded.
            return new String(eb.toByteArray(), 0, eb.size(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.error(ex);
            throw new ParseException(ex.getMessage(), eb.size());
        }
    }

    /** Serializes the children of this node element to a stream.
     *
     * @param w The stream the nodes shall be written to.
     * @param xmlNodeSelection A set of XML nodes to be included in the generated XML. If this
     * parameter is null then it will include all XML nodes.
     * @param startingNsMapping A set with additional name space mappings that have possibly been
     * created by outer elements.
     * @param nodeSignBytes An integer value telling in what way character data shall
     * be encoded.
     * @see #writeTo(Writer, NodeList, Map, int)
     * @throws ParseException Thrown if there are problems writing the xml contents.
     * @throws IOException Thrown if there are I/O problems writing the xml contents.
     */
    public void writeChildren(Writer w, NodeList xmlNodeSelection, Map<String, String> startingNsMapping, int nodeSignBytes) throws ParseException, IOException {
        if (children == null) {
            return;
        }
        // Element children are always visited; their own writeTo checks the selection. Every
        // non-element child is treated as an XmlText.
        for (XmlNode n : children) {
            boolean writeChild = true;
            if (null != xmlNodeSelection) {
                writeChild = xmlNodeSelection.contains(n);
            }
            if (n instanceof XmlElement) {
                XmlElement e = (XmlElement) n;
                e.writeTo(w, xmlNodeSelection, startingNsMapping, nodeSignBytes);
            } else if (writeChild) {
                XmlText xt = (XmlText) n;
                String output = xt.getTextAt(nodeSignBytes);
                // Outside mode 1, line breaks are normalized first and then markup characters are
                // escaped. Example: "a<b & c" becomes "a&lt;b &amp; c". Quotes are left as they
                // are. A carriage return becomes a character reference so it survives re-parsing.
                if (nodeSignBytes != 1) {
                    /* escape the character data for canonical output */
                    output = StringUtils.normalizeLineBreaks(output); // first transform linefeeds
                    int len = output.length();
                    StringBuilder ob = new StringBuilder(len);
                    for (int i = 0; i < len; ++i) {
                        char c = output.charAt(i);
                        switch (c) {
                            case '&':
                                ob.append("&amp;");
                                break;
                            case '<':
                                ob.append("&lt;");
                                break;
                            case '>':
                                ob.append("&gt;");
                                break;
                            case '\r':
                                ob.append("&#xD;");
                                break;
                            default:
                                ob.append(c);
                                break;
                        }
                    }
                    output = ob.toString();
                }
                w.write(output);
            }
        }
    }

    /**
     * Gets the content of an element node without markup characters (tags).
     *
     * @return element content as text; <code>null</code> if the element has no text node child.
     */
    public String getTextContent() {
        XmlText text = this.getTextNode();
        return null == text? null: text.getUnescapedText();
    }

    /**
     * Clones an element and returns a new {@link XmlElement}
     * object. Attribute information is copied; copies of the element and text
     * children are added to the clone and get the clone as their parent.
     *
     * @return clone of the original element
     */
    @Override
    public XmlElement clone() {
        XmlElement elemClone = new XmlElement();
        // The clone gets its own copy of the tag, owned by the clone. The clone itself has no
        // parent.
        elemClone.elementInfo = elementInfo.clone();
        elemClone.elementInfo.setOwner(elemClone);
        if (children != null) {
            elemClone.children = new NodeList();
            for (XmlNode unode : children) {
                XmlNode copy = unode instanceof XmlText ? (XmlNode) ((XmlText) unode).clone() : unode;
                if (unode instanceof XmlElement) {
                    // A copied child keeps only its own name space declarations, as the original.
                    XmlElement elementCopy = ((XmlElement) unode).clone();
                    elementCopy.elementInfo = ((XmlElement) unode).elementInfo.clone();
                    elementCopy.elementInfo.setOwner(elementCopy);
                    copy = elementCopy;
                }
                elemClone.children.addIfAbsent(copy);
                copy.setParent(elemClone);
            }
        }
        // Every mapping visible here, including inherited ones, is declared on the clone so it can
        // resolve prefixes without this element's ancestors.
        getNamespaceMap().forEach(elemClone::setNamespace);
        return elemClone;
    }

    /**
     * Checks whether this XML element has a parent XML element.
     *
     * @return True if this XML element´s parent is an XML element and
     *         false if it's an XMLDocument instance or this has no parent.
     */
    public boolean hasElementParent() {
        // Returns false both for a document parent and for no parent.
        return (parent instanceof XmlElement);
    }

    /** This inner class enables us to access the internal buffer of
     * an output stream directly without the need to create a temporary
     * copy as is usually the case when calling <code>ByteArrayOutputStream.toByteArray()</code>!
     */
    private class ExposedBuffer extends ByteArrayOutputStream {
        ExposedBuffer() {
            super();
        }

        /**
         * Returns the internal array without copying. It can be longer than count and changes with
         * later writes.
         */
        @Override
        public synchronized byte[] toByteArray() {
            return buf;
        }

        /**
         * With false, the whole internal array is returned. With true, a new array of exactly
         * count bytes is returned.
         */
        public byte[] copyBytes(boolean makeCopy) {
            if (!makeCopy) {
                return this.toByteArray();
            }
            byte copy[] = new byte[count];
            System.arraycopy(buf, 0, copy, 0, count);
            return copy;
        }
    }

}
