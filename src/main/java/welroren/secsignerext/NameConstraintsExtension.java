/*
 * Parses a NameConstraints value into lists of permitted and excluded GeneralNames. It checks the
 * element order and count, and rejects subtrees that carry minimum or maximum. toDisplayString
 * lists every permitted name and then every excluded name inside braces.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NameConstraintsExtension extends CertificateExtension {

    // permittedSubtrees [0] GeneralSubtrees OPTIONAL,
    private List<GeneralName> permittedSubtrees = new ArrayList<GeneralName>();

    // excludedSubtrees [1] GeneralSubtrees OPTIONAL }
    private List<GeneralName> excludedSubtrees = new ArrayList<GeneralName>();

    public NameConstraintsExtension(ObjectIdentifier oid, boolean critical, ASN1Object value) throws ParseException {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        ASN1Sequence value2 = (ASN1Sequence) value;
        ASN1Sequence permittedSubtrees = null;
        ASN1Sequence excludedSubtrees = null;
        // The first element decides the layout. Tag 0 means permitted subtrees come first, tag 1
        // means only excluded subtrees, and any other tag is rejected. An empty sequence leaves
        // both lists empty.
        if (value2.size() > 0) {
            ASN1TaggedObject gns = (ASN1TaggedObject) value2.get(0);
            int tag = gns.getTagNo();
            if (tag == 0) {
                permittedSubtrees = (ASN1Sequence) gns.getObject(16);
            }
            else if (tag == 1) {
                excludedSubtrees = (ASN1Sequence) gns.getObject(16);
            }
            else {
                throw new ParseException("Illegal tag " + tag + " in first element in NameConstraints.", 0);
            }
        }
        // When the first element is excluded, nothing may follow it. For example, [1] followed by
        // any second element fails here.
        if ((excludedSubtrees != null) && (value2.size() > 1)) {
            throw new ParseException("Illegal size " + value2.size() + " of" + " NameConstraints with excludedSubtrees.", 0);
        }
        // When the first element is permitted, at most one more element is allowed.
        if ((excludedSubtrees == null) && (value2.size() > 2)) {
            throw new ParseException(
                    "Illegal size " + value2.size() + " of" + " NameConstraints without excludedSubtrees.", 0);
        }
        // That second element must be tag 1. For example, [0] followed by [0] is rejected.
        if ((excludedSubtrees == null) && (value2.size() > 1)) {
            ASN1TaggedObject gns = (ASN1TaggedObject) value2.get(1);
            int tag = gns.getTagNo();
            if (tag == 1) {
                excludedSubtrees = (ASN1Sequence) gns.getObject(16);
            }
            else {
                throw new ParseException("Illegal tag " + tag + " in second element in NameConstraints.", 0);
            }
        }
        NameConstraintsExtension.addSubtrees(permittedSubtrees, this.permittedSubtrees);
        NameConstraintsExtension.addSubtrees(excludedSubtrees, this.excludedSubtrees);
    }

    /**
     * Each GeneralSubtree is a sequence whose first element is the base name. The name is appended
     * before the size check, but the exception aborts the enclosing constructor anyway. A null
     * sequence adds nothing.
     */
    private static void addSubtrees(ASN1Sequence subTrees, List<GeneralName> subTrees2) throws ParseException {
        if (null != subTrees) {
            for (int i = 0; i < subTrees.size(); i++) {
                ASN1Sequence gs = (ASN1Sequence) subTrees.get(i);
                GeneralName gn = new GeneralName((ASN1TaggedObject) gs.get(0));
                subTrees2.add(gn);
                if (gs.size() != 1) {
                    throw new ParseException(
                            "A GeneralSubtree in NameConstraints" + " contains either 'minimum' or 'maximum'. "
                                    + "This is not supported. " + gs,
                            0);
                }
            }
        }
    }

    @Override
    public String toDisplayString(String indent, boolean html) {
        StringBuilder sb = new StringBuilder();
        String indent2 = indent + "    ";
        if (html) {
            sb.append(indent);
        }
        sb.append("{\n");
        for (GeneralName gn : this.permittedSubtrees) {
            sb.append(indent2);
            sb.append("permitted: ");
            sb.append(gn.toString());
            sb.append('\n');
        }
        for (GeneralName gn : this.excludedSubtrees) {
            sb.append(indent2);
            sb.append("excluded: ");
            sb.append(gn.toString());
            sb.append('\n');
        }
        sb.append(indent + "}");
        return sb.toString();
    }
}
