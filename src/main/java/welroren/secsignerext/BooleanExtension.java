package welroren.secsignerext;

/**
 * This class represents a certificate extension with a boolean value
 */
public class BooleanExtension extends CertificateExtension
{
  private boolean booleanValue;

  /**
   * Create a BooleanExtension instance
   */
  public BooleanExtension(ObjectIdentifier oid, boolean critical, ASN1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    // The value must be an ASN1Boolean; any other type throws ClassCastException, which parse
    // handles according to the critical flag.
    booleanValue = ((ASN1Boolean)value).getValue();
  }

  /**
   *  Get the object identifier of the certificate extension
   *  @return returns the certificate extension object identifier
   */
  @Override
  public ObjectIdentifier getOid()
  {
    return oid;
  }

  /**
   *  Get the value of the certificate extension
   *  @return returns the value
   */
  public boolean getValue()
  {
    return booleanValue;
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

    // Appends "true" or "false" with no label.
    sb.append(booleanValue);

    return sb.toString();
  }
}
