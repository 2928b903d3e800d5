package welroren.secsignerext;

import java.text.DateFormat;

/**
 * This class represents a date certificate extension
 */
public class DateExtension extends CertificateExtension
{
  private java.util.Date date;

  /**
   * Create a DateExtension instance
   */
  public DateExtension(ObjectIdentifier oid, boolean critical, ASN1Object value)
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    Asn1Time dateV = (Asn1Time)value;

    // The date is taken once at construction; getDate returns that same instance.
    date = dateV.getDate();
  }

  /**
   * Get the datestamp value of this certificate extension
   * @return returns the contained datestamp
   */
  public java.util.Date getDate()
  {
    return date;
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

    // DateFormat.getInstance uses the SHORT date and time style of the JVM default locale and time
    // zone, so the output differs between machines.
    DateFormat df = DateFormat.getInstance();
    sb.append(df.format(date));

    return sb.toString();
  }
}
