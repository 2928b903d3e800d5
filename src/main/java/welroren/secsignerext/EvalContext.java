/*
 * Carries what one expression evaluation needs: the context node, its position and the size of the
 * set it came from, the root node and a namespace resolver. It is mutable, so code sharing an
 * instance sees later changes.
 */
package welroren.secsignerext;

import java.util.Objects;

public class EvalContext {

    private XmlNode contextNode;

    private int position;

    private int size;

    private XmlNode rootNode;

    private NamespaceResolver namespaceContext;

    /**
     * Takes size before position; only the context node is null-checked, and the setter does not
     * check it.
     */
    public EvalContext(XmlNode cNode, int s, int p, XmlNode r, NamespaceResolver nsContext) {
        super();
        Objects.requireNonNull(cNode, "context node is null");
        contextNode = cNode;
        size = s;
        position = p;
        rootNode = r;
        namespaceContext = nsContext;
    }


    public XmlNode getContextNode() {
        return contextNode;
    }


    public void setContextNode(XmlNode c) {
        contextNode = c;
    }


    public int getPosition() {
        return position;
    }


    public void setPosition(int p) {
        position = p;
    }


    public int getSize() {
        return size;
    }


    public void setSize(int s) {
        size = s;
    }


    public XmlNode getRootNode() {
        return rootNode;
    }


    /**
     * Asks the resolver first and falls back to the context node's resolveNamespaceUri only when
     * it returns null; the resolver must be set before this is called.
     */
    public String resolvePrefix(String prefix) {
        String uri = namespaceContext.lookupNamespaceUri(prefix);
        if (null != uri) {
            return uri;
        }
        return contextNode.resolveNamespaceUri(prefix);
    }


    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }


    public void setNamespaceContext(NamespaceResolver n) {
        namespaceContext = n;
    }
}
