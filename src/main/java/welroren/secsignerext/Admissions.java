/*
 * Decodes an admissions SEQUENCE into its parts but keeps the original sequence, and every
 * encoding method delegates to it, so re-encoding yields the input unchanged. The constructor
 * walks the elements with a running index: an optional tagged naming authority, then the required
 * profession items, then an optional OID list, registration number and octet-string info. Getters
 * expose the item strings and OIDs, and toDisplayString prints each present part as an indented
 * block.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Admissions extends ASN1Object implements ASN1Encodable{
  private ASN1Sequence sequence;
  private NamingAuthorityExtension namingAuthority;
  private ASN1Sequence professionItems;
  private ASN1Sequence professionOidList;
  private ASN1Object registrationNumber;
  private ASN1OctetString addProfessionInfo;
  private ObjectIdentifier[] professionOids;
  private String[] professionItemNames;


  public Admissions(ASN1Sequence sequence) throws ParseException {
    this.sequence = sequence;
    ASN1Object ori = sequence.get(0);
    // idx points at the next unread element and moves past an optional part only when that part is
    // present.
    int idx = 0;
    // Only a tagged first element counts as the naming authority; otherwise element 0 is taken as
    // the profession items.
    if (ori instanceof ASN1TaggedObject) {
      ASN1TaggedObject to = (ASN1TaggedObject)ori;
      namingAuthority = new NamingAuthorityExtension((ASN1Sequence) to.getObject());
      idx++;
    }
    professionItems = (ASN1Sequence) sequence.get(idx);
    // This local list shadows the field of the same name until it is copied into the field as an
    // array.
    List<String> professionItemNames = new ArrayList<>();
    for (int i = 0; i < professionItems.size(); i++){
      professionItemNames.add(professionItems.get(i).toString());
    }
    this.professionItemNames = professionItemNames.toArray(new String[0]);
    idx++;
    if (sequence.size() > idx) {
      ASN1Object o = sequence.get(idx);
      // A non-sequence here is not an OID list and is read below as the registration number. For
      // example, items followed by a single string leave professionOids null and set
      // registrationNumber to that string.
      if (o instanceof ASN1Sequence) {
        professionOidList = (ASN1Sequence)o;
        idx++;
        ArrayList<ObjectIdentifier> oids = new ArrayList<>();
        for (int i = 0; i < professionOidList.size(); i++) {
          ASN1Object ao = professionOidList.get(i);
          if (ao instanceof ObjectIdentifier)
            oids.add((ObjectIdentifier) ao);
          else
            throw new ParseException("Profession OID " + ao + " is no OID.", 0);
        }
        this.professionOids = oids.toArray(new ObjectIdentifier[0]);
      }
      if (sequence.size() > idx) {
        registrationNumber = sequence.get(idx);
        idx++;
        if (sequence.size() > idx) {
          addProfessionInfo = (ASN1OctetString) sequence.get(idx);
        }
      }
    }
  }

  /**
   * Returns the stored array itself, one string per profession item, in sequence order.
   */
  public String[] getProfessionItems() {
    return professionItemNames;
  }

  /**
   * Null when the admissions carry no OID list.
   */
  public ObjectIdentifier[] getProfessionOids() {
    return professionOids;
  }

  @Override
  public byte[] getEncoded() {
    return sequence.getEncoded();
  }

  @Override
  public void encode(OutputStream outputStream) throws IOException {
    sequence.encode(outputStream);
  }

  @Override
  public long getEncodedLength() {
    return sequence.getEncodedLength();
  }

  @Override
  public long getContentLength() {
    return sequence.getContentLength();
  }

  @Override
  public String toDisplayString(String indent, boolean first) throws ParseException {
    final String nextIndent = indent + "    ";
    StringBuilder builder = new StringBuilder();
    if (first) {
      builder.append(indent);
    }
    builder.append("{\n");
    if (null != namingAuthority) {
      builder.append(nextIndent + "namingAuthority = \n");
      builder.append(namingAuthority.toDisplayString(nextIndent, true) + "\n");
    }
    builder.append(nextIndent + "professionItems = \n");
    builder.append(professionItems.toDisplayString(nextIndent, true) + "\n");
    if (null != professionOidList) {
      builder.append(nextIndent + "professionOids = \n");
      builder.append(professionOidList.toDisplayString(nextIndent, true) + "\n");
    }
    if (null != registrationNumber) {
      builder.append(nextIndent + "registrationNumber = " + registrationNumber + "\n");
    }
    if (null != addProfessionInfo) {
      builder.append(nextIndent + "addProfessionInfo = " + addProfessionInfo + "\n");
    }
    builder.append(indent + "}");
    return builder.toString();
  }
}
