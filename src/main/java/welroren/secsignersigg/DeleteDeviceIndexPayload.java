package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;

/**
 * Payload object containing the index of the device to be deleted.
 */
public class DeleteDeviceIndexPayload extends TaggedPayload {

  private long deviceIndexToDelete;

  /**
   * Constructor
   * 
   * @param tagClass : integer representation of the tag class
   * @param tag : integer representation of the tag
   */
  public DeleteDeviceIndexPayload(int tagClass, int tag) {
    super(tagClass, tag);
  }

  /**
   * Parses the parameters from a sequence and builds the object
   * 
   * @param pSeq the sequence containing all the parameters
   * @return the sequence position of the last parsed parameter
   * @throws ParseException if a wrong format of the input ASNSequence is detected
   */
  @Override
  public int parse(ASN1Sequence pSeq) throws ParseException {
    // One mandatory integer follows the base elements; returns the position after it, e.g. base
    // returns 2, element 2 is read, 3 is returned.
    int sequencePos = super.parse(pSeq);
    ASN1Object nextObj = pSeq.get(sequencePos++);
    String parameterName = "deviceIndexToDelete";
    if (nextObj instanceof ASN1Integer) {
      this.deviceIndexToDelete = ((ASN1Integer) nextObj).getValue().longValue();
    } else {
      throw new ParseException("Parameter '" + parameterName + "' is not of type ASNInteger", 0);
    }
    return sequencePos;
  }

  @Override
  public void encode(ASN1Sequence pSeq) throws ParseException {
    // Mirrors parse: base elements first, then the index, so the receiving side finds it at the
    // same position.
    super.encode(pSeq);
    pSeq.add(new ASN1Integer(BigInteger.valueOf(this.deviceIndexToDelete)));
  }

  /**
   * @return the deviceIndexToDelete
   */
  public long getDeviceIndexToDelete() {
    return this.deviceIndexToDelete;
  }
}
