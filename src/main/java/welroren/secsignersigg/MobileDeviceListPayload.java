/*
 * Encodes a list of mobile devices as a typed payload with message type 51. After the superclass
 * fields, it appends one sequence that holds a sub-sequence per device. Each entry combines the
 * device's stored fields with a fixed iteration count, the current time and a constant string.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Time;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Payload object containing a list of Mobile Devices, each with an iteration count.
 */
public class MobileDeviceListPayload extends TypedPayload {

  private MobileDevice[] devices;

  /**
   * Written unchanged into every device entry, because nothing in this class alters it.
   */
  private int iterationCount = 65536;

  /**
   * Constructor
   * 
   * @param tag integer representation of the tag
   */
  public MobileDeviceListPayload(int tag, MobileDevice[] pDevices) {
    super(tag);
    setMessageType(51);
    this.devices = pDevices;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void encode(ASN1Sequence pSeq) throws ParseException {
    super.encode(pSeq);

    // The list sequence is added even when devices is null, so that position in the output is
    // always filled, only left empty.
    ASN1Sequence devicesSeq = new ASN1Sequence(true);
    if (null != this.devices) {
      for (MobileDevice device : this.devices) {
        ASN1Sequence deviceSeq = new ASN1Sequence(true);
        devicesSeq.add(deviceSeq);
        deviceSeq.add(new ASN1Integer(BigInteger.valueOf(this.iterationCount)));
        deviceSeq.add(new Asn1Utf8String(device.getSecSignId()));
        // Index and type are unboxed with longValue, so every device must have both set.
        deviceSeq.add(new ASN1Integer(BigInteger.valueOf(device.getDeviceIndex().longValue())));
        deviceSeq.add(new ASN1Integer(BigInteger.valueOf(device.getDeviceType().longValue())));
        deviceSeq.add(new Asn1Utf8String(device.getDeviceName()));
        deviceSeq.add(new Asn1Time(device.getCreationDate(), false));
        // The last-used time is the moment of encoding, not a value stored on the device.
        deviceSeq.add(new Asn1Time(new Date(), false));
        deviceSeq.add(new Asn1Utf8String("RFU: Last used service"));
      }
    }
    pSeq.add(devicesSeq);
  }
}
