package welroren.secsignerext;

/**
 * Maps the namespace prefixes of an XPath expression to their namespace URIs.
 */
public interface NamespaceResolver {

	/** @return the namespace URI bound to the prefix, or null if it is not bound */
	String lookupNamespaceUri(String prefix);
}
