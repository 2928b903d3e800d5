package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;

/**
 * Payload object containing a session ID.
 */
public class SessionIdPayload extends TaggedPayload {

  private long sessionId;

  /**
   * Constructor
   * 
   * @param tagClass integer representation of the tag class
   * @param tag integer representation of the tag
   */
  public SessionIdPayload(int tagClass, int tag) {
    super(tagClass, tag);
  }

  /**
   * Parses the parameters from a sequence and builds the object
   * 
   * @param pSeq the sequence containing all the parameters
   * @return the sequence position of the last parsed parameter
   * @throws ParseException if a wrong format of the input sequence is detected
   */
  @Override
  public int parse(ASN1Sequence pSeq) throws ParseException {
    // Exactly one integer follows the base elements; anything else throws ParseException. Returns
    // the position after it.
    int seqPos = super.parse(pSeq);
    ASN1Object nextObj = pSeq.get(seqPos++);

    if (nextObj instanceof ASN1Integer) {
      this.sessionId = ((ASN1Integer) nextObj).getValue().longValue();
    } else {
      throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
    }
    return seqPos;
  }

  @Override
  public void encode(ASN1Sequence pSeq) throws ParseException {
    super.encode(pSeq);
    // Written at the same position parse reads it from, right after the base elements.
    pSeq.add(new ASN1Integer(BigInteger.valueOf(this.sessionId)));
  }

  /**
   * @return the sessionId
   */
  public long getSessionId() {
    return this.sessionId;
  }

}
