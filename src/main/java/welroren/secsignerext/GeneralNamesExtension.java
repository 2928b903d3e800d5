/*
 * Decodes a SEQUENCE of tagged GeneralName entries into a list and prints them one per line inside
 * braces.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class GeneralNamesExtension extends CertificateExtension {

    private List<GeneralName> generalNames = new ArrayList<GeneralName>();

    public GeneralNamesExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        ASN1Sequence gnSeq = (ASN1Sequence) value;
        int size = gnSeq.size();
        for (int i = 0; i < size; i++) {
            // Each element must be a tagged object. A ClassCastException or a ParseException from
            // any single entry aborts the whole extension.
            GeneralName generalName = new GeneralName((ASN1TaggedObject) gnSeq.get(i));
            generalNames.add(generalName);
        }
    }

    @Override
    public String toDisplayString(String indent, boolean html) throws ParseException {
        String indent2 = indent + "    ";
        StringBuilder sb = new StringBuilder();
        if (html) {
            sb.append(indent);
        }
        sb.append("{\n");
        for (GeneralName gn : this.generalNames) {
            // html true makes every name start with indent2, which is four spaces deeper than the
            // closing brace.
            sb.append(gn.toDisplayString(indent2, true) + '\n');
        }
        sb.append(indent + "}");
        return sb.toString();
    }
}
