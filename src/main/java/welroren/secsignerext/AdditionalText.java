/*
 * Wraps a decoded extension and keeps only its string form. The constructor caches that text once,
 * and toDisplayString returns it after an optional indent.
 */
package welroren.secsignerext;

public class AdditionalText extends CertificateExtension {
  private String text;

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public AdditionalText(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object ) {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    text = asn1Object.toString();
  }

  /**
   * Reports the fixed ADDITIONAL_TEXT identifier, not the oid passed to the constructor.
   */
  @Override
  public ObjectIdentifier getOid() {
    return ObjectIdentifier.of(ObjectIdentifier.ADDITIONAL_TEXT);
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder builder = new StringBuilder();
    if (first) {
      builder.append(indent);
    }
    builder.append(text);
    return builder.toString();
  }
}
