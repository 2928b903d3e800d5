package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

/**
 * This class represents an age certificate extension
 */
public class AgeExtension extends CertificateExtension
{
  private int minimumAge = -1;
  private boolean fullAge = true;
  private String country;
  private Date declarationDate;

  /**
   * Create a AgeExtension instance
   */
  public AgeExtension(ObjectIdentifier oid, boolean critical, ASN1Object value)
         throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    ASN1TaggedObject valueT = (ASN1TaggedObject)value;
    // The value is a CHOICE told apart by its context tag. Each branch fills one field and leaves
    // the others at their defaults.
    switch(valueT.getTagNo())
    {
      case 0: // [0] IMPLICIT INTEGER
        // Implicit tag 2 is the universal INTEGER tag.
        minimumAge = ((ASN1Integer)valueT.getObject(2)).getValue().intValue();
      break;
      case 1: // [1] IMPLICIT SEQUENCE
          {
            ASN1Sequence seq =
                  (ASN1Sequence)valueT.getObject(0x10);
            int i = 0;
            // The BOOLEAN is optional and comes first. With a single element it is absent and
            // fullAge stays true.
            if (seq.size() > 1)
            {
              fullAge = ((ASN1Boolean)seq.get(i)).getValue();
              i++;
            }
            country = seq.get(i).toString();
          }
      break;
      case 2: // [2] IMPLICIT GeneralizedTime
        declarationDate = ((Asn1Time)valueT.getObject(0x18)).getDate();
      break;
      default:
        // The unknown tag number is passed as the error offset.
        throw new ParseException("unknown tag in decl. major.", valueT.getTagNo());
    }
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

    // The branches follow the CHOICE: minimumAge -1 means "not set", and only one field is filled
    // per instance.
    if (minimumAge >= 0)
    {
      sb.append("not younger than " + minimumAge);
    }
    else if (country != null)
    {
      if (!fullAge)
        sb.append("NOT ");
      sb.append("full age at country " + country);
    }
    else if (declarationDate != null)
    {
      sb.append(declarationDate);
    }

    return sb.toString();
  }
}
