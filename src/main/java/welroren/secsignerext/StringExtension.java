package welroren.secsignerext;

/**
 * This class represents a certificate extension, whose single
 * value is displayed in its string form.<p>
 */
public class StringExtension extends CertificateExtension
{
  private ASN1Object stringValue;

  /**
   * Create a StringExtension instance
   */
  public StringExtension(ObjectIdentifier oid, boolean critical, ASN1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    // The value is kept as the ASN.1 object and shown through its toString, whatever its
    // ASN.1 type.
    stringValue = value;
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

    if (withIndent)
      sb.append(indent);

    sb.append(stringValue.toString());

    return sb.toString();
  }
}
