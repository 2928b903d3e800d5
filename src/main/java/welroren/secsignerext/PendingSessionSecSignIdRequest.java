/*
 * Base response that may carry one trailing SecSignID text after the base parameters. The text is
 * read only when the sequence has an element left, and written only when it is non-null.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class PendingSessionSecSignIdRequest extends BaseResponse {

  private String secSignIdWithPendingSession;

  public PendingSessionSecSignIdRequest(int majorVersion, String secSignIdWithPendingSession) {
    super(62, 1, majorVersion);
    this.secSignIdWithPendingSession = secSignIdWithPendingSession;
  }

  @Override
  public int parseRequiredParams(ASN1Sequence sequence) throws ParseException {
    int index = super.parseRequiredParams(sequence);
    // Example: if the base fields end at index 3 and the sequence has size 3, nothing is read and
    // 3 is returned, leaving the value from the constructor.
    if (index < sequence.size()) {
      ASN1Object asnParameter = sequence.get(index++);
      if (!(asnParameter instanceof Asn1Ia5Text))
        throw new ParseException("Parameter 'secSignIDWithPendingSession' is not of type ASNUTF8String", 0);
      secSignIdWithPendingSession = asnParameter.toString();
    }
    return index;
  }


  @Override public void writeRequiredParams(ASN1Sequence sequence) throws ParseException {
    super.writeRequiredParams(sequence);
    if (secSignIdWithPendingSession != null) {
      Asn1Ia5Text asnSecSignID = new Asn1Ia5Text(secSignIdWithPendingSession);
      sequence.add(asnSecSignID);
    }
  }
}
