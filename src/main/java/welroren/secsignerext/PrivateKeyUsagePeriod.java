/*
 * Decodes the private key usage period, a SEQUENCE of context-tagged times in which tag 0 gives
 * notBefore and tag 1 gives notAfter; either may be missing. toDisplayString lists each present
 * bound inside braces, one per indented line.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

/**
 * Klasse für die private-key-usage-period-Erweiterung.
 */
public class PrivateKeyUsagePeriod extends CertificateExtension {
  private Date notBefore;
  private Date notAfter;


  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public PrivateKeyUsagePeriod(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object) throws ParseException {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    ASN1Sequence sequence = (ASN1Sequence) asn1Object;
    for (int i = 0; i < sequence.size(); i++) {
      ASN1TaggedObject object = (ASN1TaggedObject) sequence.get(i);
      int tag = object.getTagNo();
      // content read as GeneralizedTime (universal tag 24)
      Asn1Time time = (Asn1Time) object.getObject(24);
      // A repeated tag overwrites the earlier date, and any tag other than 0 or 1 aborts decoding.
      switch (tag) {
        case 0:
          notBefore = time.getDate();
          break;
        case 1:
          notAfter = time.getDate();
          break;
        default:
          throw new ParseException("Unknown tag in PrivKeyPeriod: " + tag, 0);
      }
    }
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder builder = new StringBuilder();
    String nextIndent = indent + "    ";
    if (first) {
      builder.append(indent);
    }
    // With neither bound present, the output is just the opening and closing braces.
    builder.append("{\n");
    if (notBefore != null) {
      builder.append(nextIndent);
      builder.append("not before = ");
      // Dates are printed with Date.toString, which uses the JVM's default time zone.
      builder.append(notBefore);
      builder.append('\n');
    }
    if (notAfter != null) {
      builder.append(nextIndent);
      builder.append("not after = ");
      builder.append(notAfter);
      builder.append('\n');
    }
    builder.append(indent + "}");
    return builder.toString();
  }
}
