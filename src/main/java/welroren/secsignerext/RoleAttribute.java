/*
 * Decodes a role attribute SEQUENCE of context-tagged names: an optional tag 0 role authority
 * followed by a required tag 1 role name, each unwrapped into a GeneralName.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class RoleAttribute extends CertificateExtension {
  private GeneralName roleAuthority;
  private GeneralName roleName;

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public RoleAttribute(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object ) throws ParseException {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    if (!(asn1Object instanceof ASN1Sequence)) {
      throw new ParseException("Attribute Role must be SEQUENCE, not " + asn1Object, 0);
    }
    ASN1Sequence sequence = (ASN1Sequence)asn1Object;
    int i = 0;
    ASN1TaggedObject to = (ASN1TaggedObject) sequence.get(i);
    // Only tag 0 is optional, and when it is present the next element must carry tag 1. For
    // example, [0],[1] sets both names, while [1] alone leaves roleAuthority null.
    if (0 == to.getTagNo()) {
      roleAuthority = new GeneralName((ASN1TaggedObject) to.getObject());
      i++;
      to = (ASN1TaggedObject) sequence.get(i);
    }
    // Any other tag in the role-name position, including a second tag 0, aborts decoding.
    if (1 != to.getTagNo()) {
      throw new ParseException("Invalid tag " + to.getTagNo() + " in attribute Role: " + sequence, 0);
    }
    roleName = new GeneralName((ASN1TaggedObject) to.getObject());
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder builder = new StringBuilder();
    final String nextIndent = indent + "    ";
    if (first)
      builder.append(indent);
    builder.append("{\n");
    // Names are printed through their toString, and the authority line appears only when an
    // authority is present.
    if (roleAuthority != null) {
      builder.append(nextIndent + "Role authority: " + roleAuthority + '\n');
    }
    builder.append(nextIndent + "Role name: " + roleName + '\n');
    builder.append(indent + "}");
    return builder.toString();
  }
}
