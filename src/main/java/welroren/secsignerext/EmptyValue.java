/*
 * Keeps a decoded extension's oid, criticality and value without interpreting them. Its display
 * text is always empty, whatever indent or first flag is passed.
 */
package welroren.secsignerext;

public class EmptyValue extends CertificateExtension {
  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public EmptyValue(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object ) {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    return "";
  }
}
