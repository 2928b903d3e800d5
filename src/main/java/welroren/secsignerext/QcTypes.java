/*
 * Decodes a sequence of QC type OIDs into three flags, for electronic signatures, seals and
 * website authentication, and prints the set flags in one sentence.
 */
package welroren.secsignerext;

/**
 * Angaben zum Typ nach eIDAS-Verordnung (für qualifizierte Zertifikate)
 *
 * <pre>
 * QcTypes ::= SEQUENCE OF QcType
 * QcType ::= OBJECT IDENTIFIER
 * </pre>
 */
public class QcTypes extends CertificateExtension {
  private boolean electronicSignatures;
  private boolean electronicSeals;
  private boolean websiteAuthentication;

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public QcTypes(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object ) {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    ASN1Sequence sequence = (ASN1Sequence) asn1Object;
    for (int i=0; i<sequence.size(); i++) {
      ObjectIdentifier typeOid = (ObjectIdentifier) sequence.get(i);
      // OIDs other than the three known types are skipped, and duplicates only set the same flag
      // again.
      if (typeOid.matches(ObjectIdentifier.QC_TYPE_ESIGN)) {
        this.electronicSignatures = true;
      }
      else if (typeOid.matches(ObjectIdentifier.QC_TYPE_ESEAL)) {
        this.electronicSeals = true;
      }
      else if (typeOid.matches(ObjectIdentifier.QC_TYPE_WEB)) {
        this.websiteAuthentication = true;
      }
    }
  }

  public boolean isElectronicSeals() {
    return electronicSeals;
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder builder = new StringBuilder();
    if (first)
      builder.append(indent);
    // Flags appear in a fixed order, whatever the input order. For example, signatures and web
    // give "Certificate for electronic signatures website authentication as defined in Regulation
    // (EU) No 910/2014", and with no flag set the sentence reads "Certificate for as defined in
    // ...".
    builder.append("Certificate for ");
    if (electronicSignatures) {
      builder.append("electronic signatures ");
    }
    if (electronicSeals) {
      builder.append("electronic seals ");
    }
    if (websiteAuthentication) {
      builder.append("website authentication ");
    }
    builder.append("as defined in Regulation (EU) No 910/2014");
    return builder.toString();
  }
}
