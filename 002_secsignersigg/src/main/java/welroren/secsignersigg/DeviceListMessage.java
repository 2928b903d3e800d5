package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;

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
	public void writeFields(Asn1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		// write device records
		Asn1Sequence devList = new Asn1Sequence(true);
		// With no devices, an empty list is still written.
		if (null != this.devices)
			for (MobileDevice d : this.devices) {
				Asn1Sequence dev = new Asn1Sequence(true);
				devList.add(dev);
				dev.add(new Asn1Integer(BigInteger.valueOf(recordVersion)));
				dev.add(new Asn1Utf8String(d.getDeviceName()));
				// The device ID and index are read via longValue, so each must be non-null.
				dev.add(new Asn1Integer(BigInteger.valueOf(d.getDeviceId().longValue())));
				dev.add(new Asn1Integer(BigInteger.valueOf(d.getDeviceIndex().longValue())));
				dev.add(new Asn1Utf8String(d.getDeviceType()));
				dev.add(new Asn1Time(d.getCreationDate(), false));
				// The last-used time is the moment of writing, not a value stored on the device.
				dev.add(new Asn1Time(new Date(), false));
				dev.add(new Asn1Utf8String("RFU: Last used service"));
			}
		toSequence.add(devList);
	}

}
