package welroren.secsignersigg;

import java.text.ParseException;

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
  public void encode(Asn1Sequence pSeq) throws ParseException {
    super.encode(pSeq);
    // Written even when the list is null or empty, so parse always finds a sequence at this
    // position.
    Asn1Sequence secSignIdsSeq = new Asn1Sequence(true);
    if (null != this.secSignIds && this.secSignIds.length > 0) {
      for (int i = 0; i < this.secSignIds.length; i++) {
        // Each entry is a sub-sequence: ID, then alias only if set. secSignIdAliases must be
        // non-null and at least as long as secSignIds.
        Asn1Sequence secsignIdSeq = new Asn1Sequence(true);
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
  public int parse(Asn1Sequence pSeq) throws ParseException {
    int seqPos = super.parse(pSeq);
    Asn1Object nextObj = pSeq.get(seqPos++);
    if (nextObj instanceof Asn1Sequence) {
      this.secSignIds = new String[((Asn1Sequence) nextObj).size()];
      this.secSignIdAliases = new String[((Asn1Sequence) nextObj).size()];
      // Each element must itself be a sequence; otherwise the cast throws ClassCastException, not
      // ParseException.
      for (int i = 0; i < ((Asn1Sequence) nextObj).size(); i++) {
        Asn1Sequence secSignIdSeq = (Asn1Sequence) ((Asn1Sequence) nextObj).get(i);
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
