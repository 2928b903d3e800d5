package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Payload object containing all device relevant parameters to restore a SecSign ID
 */
public class DeviceRestorePayload extends TypedPayload {

  private long deviceIndex;

  private String restoreCode;

  private byte[] authToken;

  /**
   * Constructor
   * 
   * @param tag integer representation of the tag
   * @param pDeviceIndex the deviceIndex to set
   */
  public DeviceRestorePayload(int tag, long pDeviceIndex) {
    super(tag);
    setMessageType(41);
    this.deviceIndex = pDeviceIndex;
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
    // deviceIndex is the only mandatory element after the base ones and overwrites the value given
    // to the constructor. Returns the next unread position.
    int seqPos = super.parse(pSeq);
    ASN1Object nextObj = pSeq.get(seqPos++);
    if (nextObj instanceof ASN1Integer) {
      this.deviceIndex = ((ASN1Integer) nextObj).getValue().longValue();
      return seqPos;
    } else {
      throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
    }
  }

  @Override
  public void encode(ASN1Sequence pSeq) throws ParseException {
    super.encode(pSeq);
    pSeq.add(new ASN1Integer(BigInteger.valueOf(this.deviceIndex)));
  }

  /**
   * Writes the optional tagged parameters that are set.
   */
  @Override
  public void encodeOptional(ASN1Sequence pSeq) {
    super.encodeOptional(pSeq);
    // Written only when set; tag 110 carries restoreCode and 109 authToken, matching parseTagged.
    if (this.restoreCode != null) {
      pSeq.add(new ASN1TaggedObject(new Asn1Utf8String(this.restoreCode), 110, true));
    }
    if (this.authToken != null) {
      pSeq.add(new ASN1TaggedObject(new ASN1OctetString(this.authToken), 109, true));
    }
  }

  /**
   * Reads an optional tagged parameter.
   */
  @Override
  public void parseTagged(ASN1TaggedObject pTaggedObject) throws ParseException {

    switch (pTaggedObject.getTagNo()) {
    case 110:
      Asn1Utf8String tmpString = (Asn1Utf8String) pTaggedObject.getObject(12);
      // Null is only logged, and restoreCode keeps its previous value.
      if (tmpString != null) {
        this.restoreCode = tmpString.toString();
      } else {
        Logger.info("Could parameter tagged as 'restoreCode' is null.");
      }
      break;
    case 109:
      ASN1OctetString tmpOctetString = (ASN1OctetString) pTaggedObject.getObject(4);
      // A decoding failure is turned into ParseException, so callers handle one exception type.
      try {
        this.authToken = tmpOctetString.getOctets();
      } catch (IOException e) {
        throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
      }
      break;

    default:
      super.parseTagged(pTaggedObject);
      break;
    }
  }

  /**
   * @param restoreCode the restoreCode to set
   */
  public void setRestoreCode(String restoreCode) {
    this.restoreCode = restoreCode;
  }

  /**
   * @param authToken the authToken to set
   */
  public void setAuthToken(byte[] authToken) {
    this.authToken = authToken;
  }

}
