/*
 * Turns an extension value that is a SEQUENCE of pairs, each holding two object identifiers, into
 * lines of the form "first = second". The lines are built once in the constructor and printed
 * later by toDisplayString.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

public class StringPairsExt extends CertificateExtension {

    /**
     * Holds the formatted lines in sequence order and is filled only by the constructor.
     */
    List<String> entries = new ArrayList<String>();

    public StringPairsExt(ObjectIdentifier oid, boolean critical, ASN1Object value)
    {
        this.oid = oid;
        this.critical = critical;
        this.value = value;

        final ASN1Sequence entriesSeq = (ASN1Sequence) value;
        for (int i = 0; i < entriesSeq.size(); i++) {
            final ASN1Sequence entry = (ASN1Sequence) entriesSeq.get(i);
            final ObjectIdentifier n = (ObjectIdentifier) entry.get(0);
            // Only the first two elements of each pair are read; any further elements are ignored,
            // and a non-identifier element fails the cast.
            final ObjectIdentifier v = (ObjectIdentifier) entry.get(1);
            entries.add(n.toString() + " = " + v.toString());
        }
    }

    @Override
    public String toDisplayString(final String indent, boolean needIndentation) {
        final String indent2 = indent + "    ";
        final StringBuilder result = new StringBuilder();
        // The opening brace gets the indent only when asked for, while the closing brace always
        // gets it.
        if(needIndentation) result.append(indent);
        result.append('{').append('\n');

        for(String s : entries) {
            result.append(indent2).append(s + '\n');
        }
        result.append(indent + '}');

        return result.toString();
    }
}
