/*
 * Response that writes the given devices as one nested sequence after the BaseResponse fields.
 * Each device becomes an inner sequence of eight elements. The class has no parsing override of
 * its own.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import welroren.mobile.bo.MobileDevice;

public class DeviceList extends BaseResponse {

	private MobileDevice[] devices;
	/**
	 * Written as the first element of every device entry and the same for all of them.
	 */
	private int version = 0x00010000;
	
	public DeviceList(int cid, MobileDevice[] devices) {
		super(cid);
		setMajorVersion(0x2D);
		this.devices = devices;
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		ASN1Sequence deviceListSeq = new ASN1Sequence(true);
		if (null != devices){
			for (MobileDevice dev : devices) {
				ASN1Sequence seqDevice = new ASN1Sequence(true);
				// The inner sequence is attached before it is filled, and entries keep the array's
				// order.
				deviceListSeq.add(seqDevice);
				seqDevice.add(new ASN1Integer(BigInteger.valueOf(version)));
				seqDevice.add(new Asn1Ia5Text(dev.getDeviceName()));
				seqDevice.add(new ASN1Integer(BigInteger.valueOf(dev.getDeviceIndex().longValue())));
				seqDevice.add(new ASN1Integer(BigInteger.valueOf(dev.getUserIndex().longValue())));
				seqDevice.add(new Asn1Ia5Text(dev.getDeviceModel()));
				seqDevice.add(new Asn1Time(dev.getCreationDate(), false));
				// This second time is the moment of writing, not a stored value.
				seqDevice.add(new Asn1Time(new Date(), false));
				seqDevice.add(new Asn1Ia5Text("RFU: Last used service"));
			}	
		}
		// Added even when devices is null, in which case the list element is an empty sequence.
		seq.add(deviceListSeq);
	}

}
