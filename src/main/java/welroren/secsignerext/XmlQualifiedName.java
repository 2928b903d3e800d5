package welroren.secsignerext;

/** Represents a namespace qualified name.
 *
 */
public interface XmlQualifiedName {

    /** Identifies part before the namespace separator. */
    public String getPrefix();

    /** Identifies part after the namespace separator. */
    public String getLocalName();

    /**
     * Maps a prefix to the namespace URI declared for it.
     */
    public String resolveNamespaceUri(String arg);

}
