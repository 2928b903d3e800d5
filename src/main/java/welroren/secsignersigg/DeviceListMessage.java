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
 * A DeviceListMessage contains a list of devices belonging to an user.
 * 
 */

public class DeviceListMessage extends StatusMessage {
	private MobileDevice[] devices;
	/**
	 * Written as the first integer of every device record.
	 */
	private int recordVersion = 65536;

	/**
	 * Creates a new DeviceListMessage.
	 * 
	 * @param recordType The record type.
	 * @param devices Sets a list of Devices to the message
	 */
	public DeviceListMessage(int recordType, MobileDevice[] devices) {
		super(recordType);
		setType(45);
		this.devices = devices;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		// write device records
		ASN1Sequence devList = new ASN1Sequence(true);
		// With no devices, an empty list is still written.
		if (null != this.devices)
			for (MobileDevice d : this.devices) {
				ASN1Sequence dev = new ASN1Sequence(true);
				devList.add(dev);
				dev.add(new ASN1Integer(BigInteger.valueOf(recordVersion)));
				dev.add(new Asn1Utf8String(d.getDeviceName()));
				// The device ID and index are read via longValue, so each must be non-null.
				dev.add(new ASN1Integer(BigInteger.valueOf(d.getDeviceId().longValue())));
				dev.add(new ASN1Integer(BigInteger.valueOf(d.getDeviceIndex().longValue())));
				dev.add(new Asn1Utf8String(d.getDeviceType()));
				dev.add(new Asn1Time(d.getCreationDate(), false));
				// The last-used time is the moment of writing, not a value stored on the device.
				dev.add(new Asn1Time(new Date(), false));
				dev.add(new Asn1Utf8String("RFU: Last used service"));
			}
		toSequence.add(devList);
	}

}
