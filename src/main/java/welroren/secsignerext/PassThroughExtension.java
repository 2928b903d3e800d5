package welroren.secsignerext;

import java.text.ParseException;

/**
 * This class represents a certificate extension, whose
 * ASN.1 value is displayed as it is.
 */
public class PassThroughExtension extends CertificateExtension
{
  /**
   * Create a PassThroughExtension instance
   */
  public PassThroughExtension(ObjectIdentifier oid, boolean critical, ASN1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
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
                throws ParseException
  {
    // No decoding is done, so any ASN.1 value is accepted and shown in its generic form.
    return value.toDisplayString(indent, withIndent);
  }
}
