package welroren.secsignerext;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.util.NavigableMap;

/** The abstract class defining the abilities of all XML nodes that
 * shall be "branches" of the XML tree. Elements just behave like
 * the whole XML document the serialize methods will return the string of
 * the encapsulated subelement instead of the whole document.
 *
 */
public abstract class XmlBranchNode extends XmlNode {

    public XmlBranchNode() {
    }

    public abstract String toXmlString() throws ParseException;

    public abstract void writeTo(Writer w) throws ParseException, IOException;

    /**
     * Returns all prefix-to-URI mappings in scope at this node, keyed and sorted by prefix.
     */
    public abstract NavigableMap<String,String> getNamespaceMap();

}
