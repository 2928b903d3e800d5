/*
 * Decodes a BIT STRING into three SSL flags read from its first byte and lists the set flags as
 * words.
 */
package welroren.secsignerext;

public class NetscapeCertType extends CertificateExtension {
  private boolean sslClient;
  private boolean sslServer;
  private boolean sslCa;

  /**
   * Analysierung des ASN.1 Erweiterungsobjekts beim Einlesen.
   */
  public NetscapeCertType(ObjectIdentifier oid, boolean critical, ASN1Object asn1Object ) {
    this.oid = oid;
    this.critical = critical;
    this.value = asn1Object;
    ASN1BitString bs = (ASN1BitString)asn1Object;
    int extraBits = bs.getUnusedBits();
    // Only the first byte is read, and an empty byte array makes this access throw.
    byte b1 = bs.getBytes()[0];
    sslClient = (b1 & 0x80) > 0;
    // a flag is only read if its bit is not among the unused bits
    if (extraBits < 7) {
      sslServer = (b1 & 0x40) > 0;
    }
    if (extraBits < 3) {
      sslCa = (b1 & 0x04) > 0;
    }
  }

  public boolean isSslCa() {
    return sslCa;
  }

  @Override
  public ObjectIdentifier getOid() {
    return ObjectIdentifier.of(ObjectIdentifier.NETSCAPE_CERT_TYPE);
  }

  @Override
  public String toDisplayString(String indent, boolean first) {
    StringBuilder builder = new StringBuilder();
    if (first) {
      builder.append(indent);
    }
    if (sslClient) {
      builder.append("SSL-client ");
    }
    if (sslServer) {
      builder.append("SSL-server ");
    }
    if (sslCa) {
      builder.append("SSL-CA");
    }
    return builder.toString();
  }
}
