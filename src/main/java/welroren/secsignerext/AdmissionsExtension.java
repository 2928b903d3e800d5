package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a AdmissionsExtension
 */
public class AdmissionsExtension extends CertificateExtension
{
  private GeneralName admissionAuthority;
  private Admissions2[] admissions;

  /**
   * Create a AdmissionsExtension instance
   *
   * @param oid object identifier of extension
   * @param critical flag of criticality of extension
   * @param value the value of the extension
   */
  public AdmissionsExtension(ObjectIdentifier oid, boolean critical, ASN1Object value)
                        throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    ASN1Sequence seq;
    if (value instanceof ASN1OctetString)
    {
      try
      {
        byte[] valA = ((ASN1OctetString)value).getOctets();
        seq = (ASN1Sequence)AsnReader.read(valA);
      }
      catch(IOException e) 
      {
        Logger.error(e);
        throw new ParseException(e.getMessage(), 0);
      }
    }
    else
      seq = (ASN1Sequence)value;

    int i = 0;
    Object obj = seq.get(i);
    // An optional leading tagged element is the admission authority. Otherwise the first element
    // is already the list of admissions.
    if (obj instanceof ASN1TaggedObject)
    {
      admissionAuthority = new GeneralName((ASN1TaggedObject)obj);
      i++;
    }
    List list = new ArrayList();
    ASN1Sequence asn1sequence = (ASN1Sequence)seq.get(i);
    // Every element of the inner sequence must itself be a sequence; an empty one gives an empty
    // array.
    for(int k = 0; k < asn1sequence.size(); k++)
      list.add(new Admissions2((ASN1Sequence)asn1sequence.get(k)));
    admissions = (Admissions2[])list.toArray(new Admissions2[0]);

  }

  /**
   * Get the admission of this extension
   * @return returns the list of addmissions
   */
  public Admissions2[] getAdmissions()
  {
    return admissions;
  }

  /**
   * Get the human readable value of this certificate extension
   * for display
   * @param indent the padding string for each indentation level
   * @param withIndent flag if also the first line should be indented
   * @return returns the display string
   * @exception ParseException when the admissions could not be converted
   */
  @Override
  public String toDisplayString(String indent, boolean withIndent)
                   throws ParseException
  {
    String subIndent = indent + "    ";       // 4 spaces
    String subSubIndent = indent + "        "; // two times subIndent
    StringBuilder sb = new StringBuilder();

    if (withIndent)
      sb.append(indent);

    sb.append("{\n");

    if (null != admissionAuthority)
    {
      sb.append(subIndent)
        .append("admissionAuthority = ")
        .append(admissionAuthority.toDisplayString(subIndent, false))
        .append("\n");
    }

    // With more than one admission the list gets its own braces and a deeper indent. A single
    // admission is printed directly under the label.
    boolean subIndentForAdmission = (admissions.length > 1);

    sb.append(subIndent)
      .append("admissions = \n");

    if (subIndentForAdmission)
      sb.append(subIndent + "{\n");

    for(Admissions2 admission : admissions)
    {
      sb.append(admission.toDisplayString(subIndentForAdmission ?
                            subSubIndent : subIndent, true))
        .append("\n");
    }

    if (subIndentForAdmission)
      sb.append(subIndent + "}\n");

    sb.append(indent).append('}');

    return sb.toString();
  }
}
