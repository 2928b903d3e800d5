package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Payload object containing a list of SecSign IDs and their optional aliases.
 */
public class SecSignIdListPayload extends TypedPayload {

  private String[] secSignIds;

  private String[] secSignIdAliases;

  /**
   * Constructor
   * 
   * @param tag integer representation of the tag
   */
  public SecSignIdListPayload(int tag, String[] pSecSignIds, String[] pSecSignIdAliases) {
    super(tag);
    setMessageType(64);
    this.secSignIds = pSecSignIds;
    this.secSignIdAliases = pSecSignIdAliases;
  }

  @Override
  public void encode(ASN1Sequence pSeq) throws ParseException {
    super.encode(pSeq);
    // Written even when the list is null or empty, so parse always finds a sequence at this
    // position.
    ASN1Sequence secSignIdsSeq = new ASN1Sequence(true);
    if (null != this.secSignIds && this.secSignIds.length > 0) {
      for (int i = 0; i < this.secSignIds.length; i++) {
        // Each entry is a sub-sequence: ID, then alias only if set. secSignIdAliases must be
        // non-null and at least as long as secSignIds.
        ASN1Sequence secsignIdSeq = new ASN1Sequence(true);
        secsignIdSeq.add(new Asn1Utf8String(this.secSignIds[i]));
        if (this.secSignIdAliases[i] != null) {
          secsignIdSeq.add(new Asn1Utf8String(this.secSignIdAliases[i]));
        }
        secSignIdsSeq.add(secsignIdSeq);
      }
    }
    pSeq.add(secSignIdsSeq);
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
    int seqPos = super.parse(pSeq);
    ASN1Object nextObj = pSeq.get(seqPos++);
    if (nextObj instanceof ASN1Sequence) {
      this.secSignIds = new String[((ASN1Sequence) nextObj).size()];
      this.secSignIdAliases = new String[((ASN1Sequence) nextObj).size()];
      // Each element must itself be a sequence; otherwise the cast throws ClassCastException, not
      // ParseException.
      for (int i = 0; i < ((ASN1Sequence) nextObj).size(); i++) {
        ASN1Sequence secSignIdSeq = (ASN1Sequence) ((ASN1Sequence) nextObj).get(i);
        this.secSignIds[i] = secSignIdSeq.get(0).toString();
        // The alias is read only when the entry has exactly two elements; otherwise it stays null.
        if (secSignIdSeq.size() == 2) {
          this.secSignIdAliases[i] = secSignIdSeq.get(1).toString();
        }
      }
    } else {
      throw new ParseException("Parameter 'secSignIdsSeq' is not of type ASNSequenceOrSet", 0);
    }
    return seqPos;
  }

}
