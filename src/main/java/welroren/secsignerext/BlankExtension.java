/*
 * Models an extension without content. The no-argument constructor makes a non-critical
 * BLANK_EXTENSION with a NULL value, the other keeps what was decoded, and the display text is at
 * most the indent.
 */
package welroren.secsignerext;

public class BlankExtension extends CertificateExtension {
  public BlankExtension() {
    this.oid = ObjectIdentifier.of(ObjectIdentifier.BLANK_EXTENSION);
    this.critical = false;
    this.value = ASN1Null.INSTANCE;
  }

  public BlankExtension(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object) {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder builder = new StringBuilder();
    if (first)
      builder.append(indent);
    return builder.toString();
  }
}
