/*
 * Reads a naming authority sequence of up to three optional elements, an OID, an IA5 text URL and
 * a text element of any type, matched in that order by position and type. The sequence given to
 * the constructor is kept, and every encoding method delegates to it, so the output is that
 * sequence's encoding whatever the parsed fields hold.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * A naming authority with an optional id, URL and text.
 * </p>
 */
public class NamingAuthorityExtension
    extends ASN1Object
    implements ASN1Encodable
{
  private ASN1Sequence sequence;
  private ObjectIdentifier namingAuthorityId;
  private ASN1Object namingAuthorityUrl;
  private ASN1Object namingAuthorityText;

  /**
   * Default Constructor
   *
   * @param sequence the layout ASN1Sequence representing this type
   */
  public NamingAuthorityExtension(ASN1Sequence sequence)
  {
    this.sequence = sequence;

    // i counts the elements taken so far; an optional field is taken only when the element at i
    // has its type, so {IA5, UTF8} leaves the id null, takes the IA5 element as the URL and the
    // next one as the text.
    int i = 0;
    if (sequence.size() > i)
    {
      ASN1Object element = sequence.get(0);
      if (element instanceof ObjectIdentifier)
      {
        namingAuthorityId = (ObjectIdentifier) element;
        i++;
      }

      if (sequence.size() > i)
      {
        ASN1Object element2 = sequence.get(i);
        if (element2 instanceof Asn1Ia5Text)
        {
          namingAuthorityUrl = element2;
          i++;
        }

        if (sequence.size() > i)
        {
          // The last slot accepts any type, and any elements after it are ignored.
          namingAuthorityText = sequence.get(i);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] getEncoded()
  {
    return sequence.getEncoded();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void encode(OutputStream out) throws IOException
  {
    sequence.encode(out);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getContentLength()
  {
    return sequence.getContentLength();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toDisplayString(String indent, boolean withIndent)
  {
    String subIndent = indent + "    ";       // 4 spaces
    StringBuilder sb = new StringBuilder();

    if (withIndent)
    {
      sb.append(indent);
    }

    sb.append("{\n");

    // Each field that was found is printed through its toString, and absent ones are left out.
    if (null != namingAuthorityId)
    {
      sb.append(subIndent)
          .append("namingAuthorityId = ")
          .append(namingAuthorityId)
          .append("\n");
    }

    if (null != namingAuthorityUrl)
    {
      sb.append(subIndent)
          .append("namingAuthorityUrl = ")
          .append(namingAuthorityUrl)
          .append("\n");
    }

    if (null != namingAuthorityText)
    {
      sb.append(subIndent)
          .append("namingAuthorityText = ")
          .append(namingAuthorityText)
          .append("\n");
    }

    sb.append(indent).append("}");

    return sb.toString();
  }
}
