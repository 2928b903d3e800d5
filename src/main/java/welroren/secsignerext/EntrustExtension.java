package welroren.secsignerext;

/**
 * This class represents an Entrust extension to X.509.
 */
public class EntrustExtension extends CertificateExtension
{
  private String entrustVersion;
  private boolean keyUpdateAllowed;
  private boolean pkixCertificate;
  private boolean enterpriseCategory;
  private boolean webCategory;
  private boolean setCategory;

  /**
   * Create a EntrustExtension instance
   */
  public EntrustExtension(ObjectIdentifier oid, boolean critical, ASN1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    ASN1Sequence seq = (ASN1Sequence)value;

    // Expects a SEQUENCE of the version and a BIT STRING of flags.
    entrustVersion = seq.get(0).toString();

    ASN1BitString bs = (ASN1BitString)seq.get(1);

    // Bits 0 and 2 to 5 are read; bit 1 is not mapped to any flag.
    keyUpdateAllowed   = bs.isBitSet(0);
    pkixCertificate    = bs.isBitSet(2);
    enterpriseCategory = bs.isBitSet(3);
    webCategory        = bs.isBitSet(4);
    setCategory        = bs.isBitSet(5);
  }

  /**
   * Get the human readable value of this certificate extension
   * for display
   * @param indent the padding string for each indentation level
   * @param withIndent flag if also the first line should be indented
   * @return returns the display string
   */
  @Override
  public String toDisplayString(String indent, boolean withIndent)
  {
    StringBuilder sb = new StringBuilder();
    String subIndent = indent + "    ";       // 4 spaces

    if (withIndent)
      sb.append(indent);

    // Only the flags that are set are listed, one per line, after the version. The closing brace
    // goes at the caller's indent.
    sb.append("{\n");

    sb.append(subIndent).append("Entrust version = ");
    sb.append(entrustVersion).append('\n');

    if (keyUpdateAllowed)
      sb.append(subIndent).append("Key update allowed").append('\n');

    if (pkixCertificate)
      sb.append(subIndent).append("PKIX certificate").append('\n');

    if (enterpriseCategory)
      sb.append(subIndent).append("Enterprise category").append('\n');

    if (webCategory)
      sb.append(subIndent).append("Web category").append('\n');

    if (setCategory)
      sb.append(subIndent).append("SET Category").append('\n');

    sb.append(indent).append('}');

    return sb.toString();
  }

}
