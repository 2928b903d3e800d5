package welroren.secsignerext;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An element tag: an optional prefix, a local name, attributes in source order, and namespace
 * declarations kept apart from the attributes.
 */
public class XmlTag {

    private String prefix;
    private String localName;
    private XmlElement owner;

    /**
     * The default namespace (xmlns) is stored under the empty prefix "".
     */
    private HashMap<String, String> namespaces = new HashMap<>();
    /**
     * Insertion order is kept; mode 1 writes attributes in this order.
     */
    private LinkedHashMap<String, QualifiedName> attributes = new LinkedHashMap<>();
    private boolean selfClosing;
    private boolean processingInstruction;

    /**
     * Create an XML element tag.
     * 
     * @param owner The element owning this tag.
     * @param prefix The namespace prefix for the tag's local name.
     * @param localName the tag's local name.
     * @param selfClosing if the tag is self closing.
     */
    public XmlTag(XmlElement owner,  String prefix, String localName, boolean selfClosing) {
        this.prefix = prefix;
        this.localName = localName;
        this.owner = owner;
        this.selfClosing = selfClosing;
    }

    /**
     * Create an XML element start tag from the given String. A tag String is a string as 'prefix:localName' or
     * 'prefix:localName attributes' where prefix is optional, and attributes is a list of attribute key/value
     * pairs as   'key="value" key="value" ...' (may be separated by other whitespaces than a simple blank)
     * @param tag The start tag String. 
     * @throws ParseException When the tag could not be parsed properly.
     */
    public XmlTag(String tag) throws ParseException {
        // A trailing "/" marks the tag as self-closing and is removed before tokenizing.
        selfClosing = tag.endsWith("/");
        if (selfClosing) {
            tag = tag.substring(0, tag.length() - 1);
        }
        processingInstruction = tag.startsWith("?");
        // A leading "?" requires a trailing "?". Both are removed, so "?pi a="1"?" is tokenized as
        // `pi a="1"`.
        if (processingInstruction) {
            if (!tag.endsWith("?")) {
                throw new ParseException("processing instruction does not end with ? " + "in tag '" + tag + "'.", 0);
            }
            tag = tag.substring(1, tag.length() - 1);
        }
        XmlTokenizer tok = new XmlTokenizer(new StringReader(tag));
        tok.resetSyntax();
        tok.eolIsSignificant(false);
        // Every character from "!" upward is a word character and everything up to blank is
        // whitespace; quotes delimit attribute values.
        tok.wordChars('!', (char) 0xFFFF);
        tok.quoteChar('"');
        tok.quoteChar('\'');
        tok.whitespaceChars((char) 0x0000, (char) 0x0020);
        boolean localNameOrPrefixFound = false;
        for (;;) {
            try {
                tok.nextToken();
            } catch (IOException ioe) {
                Logger.error(ioe);
                throw new ParseException("XML tokenizer failed: " + ioe.getMessage(), 0);
            }
            // end of input
            if (tok.tokenType == -1) {
                break;
            }
            String value = tok.tokenValue;
            if (!localNameOrPrefixFound) {
                // The name is split at the first colon only when that colon is not the first
                // character, so ":a" becomes a local name with no prefix.
                int pos = value.indexOf(':');
                if (pos > 0) {
                    this.prefix = value.substring(0, pos);
                    this.localName = value.substring(pos + 1);
                } else {
                    this.localName = value;
                }
                localNameOrPrefixFound = true;
                continue;
            }
            String key;
            // The key token may carry the "=" itself (key="v") or be followed by a separate "="
            // token (key = "v"). Anything else is a ParseException.
            if (!value.endsWith("=")) {
                key = value;
                try {
                    tok.nextToken();
                } catch (IOException ioe) {
                    Logger.error(ioe);
                    throw new ParseException("XML tokenizer "
                            + "failed to read attr = " + ioe.getMessage(), 0);
                }
                if (!"=".equals(tok.tokenValue)) {
                    throw new ParseException("No = found in attribute '" + value + "' in tag '" + tag + "'.", 0);
                }
            } else {
                key = value.substring(0, value.length() - 1);
            }
            try {
                tok.nextToken();
            } catch (IOException ioe) {
                Logger.error(ioe);
                throw new ParseException("XML tokenizer " + "failed to read attr value " + ioe.getMessage(), 0);
            }
            value = tok.tokenValue;
            // xmlns:p and xmlns go to namespaces, never to attributes. A repeated attribute
            // replaces the earlier value but keeps its original position.
            if (key.startsWith("xmlns:")) {
                this.namespaces.put(key.substring(6), value);
            } else {
                if (key.equals("xmlns")) {
                    this.namespaces.put("", value);
                } else {
                    this.attributes.put(key, new QualifiedName(this, key, value));
                }
            }
        }
    }

    private XmlTag() {}

    public void setOwner(XmlElement owner) {
        this.owner = owner;
    }

    /**
     * Determines if this XML tag is a self closing tag.
     * @return true, if the tag is self closing, otherwise false.
     */
    public boolean isSelfClosing() {
        return this.selfClosing;
    }

    /**
     * Sets if this XML tag is self closing or not.
     * @param selfClosing if the XML tag is selfClosing.
     */
    public void setSelfClosing(boolean selfClosing) {
        this.selfClosing = selfClosing;
    }

    /**
     * Checks if this XML tag is a XML processing instruction tag like &lt;?xml ... ?&gt;
     * @return true, if this XML tag is a XML processing instruction, otherwise false.
     */
    public boolean isProcessingInstruction() {
        return processingInstruction;
    }

    /**
     * Get the tag's namespace local name.
     * 
     * @return the tag's namespace local name.
     */
    public String getLocalName() {
        return this.localName;
    }

    /**
     * Get the tag's namespace prefix.
     * 
     * @return the tag's namespace prefix. For an unprefixed name, null is returned.
     */
    public String getPrefix() {
        return this.prefix;
    }

    /**
     * Return the value of the given attribute name.
     * @param key The attribute name.
     * @return the value of the attribute.
     */
    public String getAttribute(String key) {
        QualifiedName attr = this.attributes.get(key);
        if (null == attr) {
            return null;
        }
        return attr.asText(false);
    }

    /**
     * Get an iterator over the attribute names.
     * @return the attribute names.
     */
    public Iterator<String> getAttributeNames() {
        return this.attributes.keySet().iterator();
    }

    /**
     * Returns an iterator for the attribute entries. 
     * @return the attribute entries.
     */
    public Iterator<Map.Entry<String, QualifiedName>> getAttributeEntries() {
        return this.attributes.entrySet().iterator();
    }

    /**
     * Returns null when the attribute is absent.
     */
    public QualifiedName getAttributeNode(String attr) {
        return this.attributes.get(attr);
    }

    /**
     * Sets an attribute value. If an attribute is already defined with the same
     * name, it is replaced.
     * @param key The attribute name.
     * @param value The attribute value.
     */
    public void setAttribute(String key, String value) {
        this.addAttribute(new QualifiedName(this, key, value ));
    }
    
    /**
     * add the attribute to this xml tag. 
     * @param attr The attribute.
     */
    public void addAttribute(QualifiedName attr) {
        this.attributes.put(attr.getQualifiedName(), attr);    	
    }

    /**
     * Get the namespace map.
     */
    public Map<String, String> getNamespaces() {
        return this.namespaces;
    }

    /**
     * Find the namespace URI for the given prefix.
     * @param prefix The prefix.
     * @return The namespace URI.
     */
    public String resolveNamespace(String prefix) {
        // Requires an owner; tags parsed from a string have none until setOwner is called.
        return this.owner.resolveNamespaceUri(prefix);
    }

    /**
     * Define the namespace URI for the given prefix.
     * @param prefix The prefix.
     */
    public void addNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    /**
     * Fills and returns the declarations this tag must write. startResultMap is cleared and
     * receives the chosen prefixes. Mode 1 takes this tag's own declarations. Any other mode takes
     * all namespaces that apply to the owner (limited to nsNames only in mode 3) and leaves out
     * those the parent already binds to the same URI. Example: parent {p=urn:a}, applicable
     * {p=urn:a, q=urn:b} gives `xmlns:q="urn:b"`.
     */
    public String buildNamespaceDeclarations(Map<String, String> startParentNamespaces, Collection<String> startNsNames, int mode, Map<String, String> startResultMap) throws ParseException {
        Map<String, String> parentNamespaces = startParentNamespaces;
        Collection<String> nsNames = startNsNames;
        Map<String, String> applicableNamespaces =
                (null != owner) ? owner.getNamespaceMap() : Collections.emptyMap();
        Map<String, String> nsNamesToAdd = startResultMap;
        nsNamesToAdd.clear();
        if (mode == 1) {
            nsNamesToAdd.putAll(namespaces);
        } else {
            // only mode 3 restricts the namespaces to the given names
            if (mode != 3) {
                nsNames = null;
            }
            for (Map.Entry<String, String> me : applicableNamespaces.entrySet()) {
                String ns = me.getKey();
                if ((null == nsNames) || (nsNames.contains(ns))) {
                    String uri = applicableNamespaces.get(ns);
                    if (null == uri) {
                        throw new ParseException("Defined name space \"" + ns + "\" does not have a value.", 0);
                    }
                    if (null == parentNamespaces) {
                        nsNamesToAdd.put(ns, uri);
                    } else {
                        String parentUri = parentNamespaces.get(ns);
                        if (null == parentUri) {
                            nsNamesToAdd.put(ns, uri);
                        } else {
                            if (!parentUri.equals(uri)) {
                                nsNamesToAdd.put(ns, uri);
                            }
                        }
                    }
                }
            }
        }
        StringBuilder str = new StringBuilder();
        boolean first = true;
        for (String ns : nsNamesToAdd.keySet()) {
            // URIs always come from the owner, even in mode 1, so a tag without an owner that
            // declares namespaces fails here.
            String uri = applicableNamespaces.get(ns);
            if (null == uri) {
                throw new ParseException("Name space " + ns + " was used, but not declared for element name " + localName, 0);
            }
            if (!first) {
                str.append(' ');
            }
            str.append("xmlns");
            if (!ns.isEmpty()) {
                str.append(":").append(ns);
            }
            str.append("=\"");
            str.append(uri);
            str.append("\"");
            first = false;
        }
        return str.toString();
    }

    /**
     * Build the start tag String.
     * 
     * @param parentNamespaces      All namespaces known from the parent.
     * @param nsNames               Optional list of namespace names to use.
     * @param mode                  The encoding mode.
     * @param startResultMap        Will receive all namespaces which were applied by this node.
     * @return The start tag String.
     * @throws ParseException If no namespace value is defined for a used namespace.
     */
    public String toStartTag(Map<String,String> parentNamespaces, Set<String> nsNames, int mode, Map<String,String> startResultMap) throws ParseException {
        StringBuilder str = new StringBuilder();
        str.append("<");
        if (prefix != null) {
            str.append(prefix).append(":");
        }
        str.append(localName);
        String namespaceDeclarations = buildNamespaceDeclarations(parentNamespaces, nsNames, mode, startResultMap);
        if (!namespaceDeclarations.isEmpty()) {
            str.append(" ").append(namespaceDeclarations);
        }
        // write attributes, sorted in every mode but 1
        boolean sortAttributes = (mode != 1);
        Collection<QualifiedName> attributessToPrint;
        if (sortAttributes) {
            attributessToPrint = new TreeSet<>();
        } else {
            attributessToPrint = new LinkedList<>();
        }
        attributessToPrint.addAll(this.attributes.values());
        for (QualifiedName qn : attributessToPrint) {
            str.append(" ").append(qn.getQualifiedName()).append("=\"").append(qn.asText(sortAttributes)).append("\"");
        }
        str.append(selfClosing && !sortAttributes ? "/>" : ">");
        return str.toString();
    }

    /**
     * Encode the XML close tag.
     * 
     * @return the XML close tag.
     */
    public String toEndTag() {
        String str = "</";
        String prefix = getPrefix();
        if (null != prefix) {
            str += prefix + ":";
        }
        return str + getLocalName() + ">";
    }

    @Override
    public String toString() {
        try {
            // Mode 1 with no parent map writes the tag's own declarations and attributes in source
            // order.
            return toStartTag(null, null, 1, new LinkedHashMap<>());
        } catch (Exception ex) {
            Logger.error(ex);
            return "Could not encode XML tag: " + ex;
        }
    }

    @Override
    public XmlTag clone() {
        // The maps are copied shallowly, so QualifiedName objects are shared with this tag. The
        // clone has no owner, and its processing-instruction flag is false.
        XmlTag tag = new XmlTag();
        if (null != prefix) {
            tag.prefix = prefix;
        }
        if (null != localName) {
            tag.localName = localName;
        }
        tag.attributes = (LinkedHashMap<String, QualifiedName>) this.attributes.clone();
        tag.selfClosing = selfClosing;
        if (null != namespaces) {
            tag.namespaces = (HashMap<String, String>) this.namespaces.clone();
        }
        return tag;
    }
}
