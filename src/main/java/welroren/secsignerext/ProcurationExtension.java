package welroren.secsignerext;

import java.text.ParseException;

/**
 * This class represents a ProcurationExtension
 */
public class ProcurationExtension extends CertificateExtension
{
  private DistinguishedName admissionAuthority;
  private ASN1Object type;

  /**
   * Create a ProcurationExtension instance
   */
  public ProcurationExtension(ObjectIdentifier oid, boolean critical, ASN1Object value)
                throws ParseException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    ASN1Sequence seq = (ASN1Sequence)value;
    // The parameter is reused as a cursor into the structure; this.value still holds the whole
    // value. The interesting part is the last element.
    value = seq.get(seq.size() - 1);
    boolean withCertRef = false;
    if (value instanceof ASN1Sequence)
    {
      // A nested sequence is accepted only as the single element of the outer sequence, with a
      // tagged object as its first entry. Parsing then continues inside it.
      if (seq.size() == 1)
      {
        ASN1Sequence sq = ((ASN1Sequence)value);
        if (sq.size() > 0)
        {
          Object obj = sq.get(0);
          if (obj instanceof ASN1TaggedObject)
            withCertRef = true;
        }
      }
      if (!withCertRef)
        throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);
      else
      {
        // From here on seq is the inner sequence, so the type lookup below reads the inner
        // elements.
        seq = (ASN1Sequence)value;
        value = seq.get(seq.size() - 1);
      }
    }
    ASN1TaggedObject value3 = (ASN1TaggedObject)value;

    // The last element must carry context tag [3]. A sequence directly inside it is rejected.
    if (value3.getTagNo() != 3)
        throw new ParseException("Certificate extension: ISIS procuration: wrong tag", 0);

    Object obj = value3.getObject();
    if (obj instanceof ASN1Sequence)
        throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented", 0);

    ASN1TaggedObject obj2 = (ASN1TaggedObject)obj;
    if (obj2.getTagNo() == 4)
    {
      // The name is tried as an explicit SEQUENCE first. On ClassCastException it is read again as
      // implicitly tagged with the universal SEQUENCE tag 16.
      try
      {
        admissionAuthority =
             new DistinguishedName(
                (ASN1Sequence)obj2.getObject());
      }
      catch(ClassCastException e)
      {
        Logger.debug("Procuration: Trying implicit encoding for Name");
        admissionAuthority =
             new DistinguishedName(
              (ASN1Sequence)obj2.getObject(16));
      }
    }

    // The optional type sits right before the last element and is taken only when tagged [2].
    if (seq.size() > 1)
    {
      ASN1TaggedObject valueT2 =
          (ASN1TaggedObject)seq.get(seq.size()-2);
      if (valueT2.getTagNo() == 2)
        type = valueT2.getObject();
    }
  }

  /**
   * Get the admission authority of this extension
   * @return returns the admission authority
   */
  public DistinguishedName getAdmissionAuthority()
  {
    return admissionAuthority;
  }

  /**
   * Get the procuration type of this extension
   * @return returns the procuration type
   */
  public String getType()
  {
    // Returns null when no [2] element was found.
    return type != null ? type.toString() : null;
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
    String subIndent = indent + "    ";       // 4 spaces
    StringBuilder sb = new StringBuilder();

    if (withIndent)
      sb.append(indent);

    sb.append("{\n");

    if (type != null)
    {
      sb.append(subIndent + "type = " + type.toDisplayString(subIndent, false));
      sb.append('\n');
    }

    if (admissionAuthority != null)
      sb.append(admissionAuthority.toDisplayString(subIndent, true) + '\n');
    sb.append(indent).append('}');

    return sb.toString();
  }
}
