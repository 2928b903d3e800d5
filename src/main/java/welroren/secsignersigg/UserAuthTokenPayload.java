/*
 * Reads and writes a plain payload whose own fields follow those of the superclass in a fixed
 * order: a user ID string, a device index and an auth token byte array. parse consumes them from
 * the sequence and returns the index after the last one. encode appends them in the same order, so
 * the two stay symmetric.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Payload object containing the user ID, device index and AuthToken.
 */
public class UserAuthTokenPayload extends PlainPayload {

  private String userId;

  private long deviceIndex;

  private byte[] authToken;

  /**
   * Constructor
   * 
   * @param tagClass integer representation of the tag class
   * @param tag integer representation of the tag id
   */
  public UserAuthTokenPayload(int tagClass, int tag) {
    super(tagClass, tag);

  }

  @Override
  public int parse(ASN1Sequence pSeq) throws ParseException {
    // The superclass reads its fields first and returns where this class's fields begin. For
    // example, if it returns 2, user ID, index and token are read from positions 2, 3 and 4, and 5
    // is returned.
    int seqPos = super.parse(pSeq);
    ASN1Object nextObj = pSeq.get(seqPos++);
    if (nextObj instanceof Asn1Utf8String) {
      this.userId = nextObj.toString();
    } else {
      throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
    }
    nextObj = pSeq.get(seqPos++);
    if (nextObj instanceof ASN1Integer) {

      // BigInteger.longValue keeps only the low 64 bits, so a larger encoded index comes back
      // changed.
      this.deviceIndex = ((ASN1Integer) nextObj).getValue().longValue();

    } else {
      throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
    }
    nextObj = pSeq.get(seqPos++);
    if (nextObj instanceof ASN1OctetString) {
      try {
        this.authToken = ((ASN1OctetString) nextObj).getOctets();
      } catch (IOException e) {
        throw new ParseException("Cannot parse parameter 'authToken'", 0);
      }

    } else {
      throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
    }
    return seqPos;
  }

  @Override
  public void encode(ASN1Sequence pSeq) throws ParseException {
    // Appends in the same order that parse reads, so an encoded object parses back to equal
    // fields.
    super.encode(pSeq);
    pSeq.add(new Asn1Utf8String(this.userId));
    pSeq.add(new ASN1Integer(BigInteger.valueOf(this.deviceIndex)));
    pSeq.add(new ASN1OctetString(this.authToken));
  }

  public String getUserId() {
    return this.userId;
  }

  public long getDeviceIndex() {
    return this.deviceIndex;
  }

  public byte[] getAuthToken() {
    return this.authToken;
  }

}
