package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Device change request: an old and a new device hash, a device name and a device index.
 */
public class DeviceChangeMessage extends ClientInfoMessage {
	private byte[] oldDeviceHash;
	private byte[] newDeviceHash;
	private String deviceName;
	private long deviceIndex;

	public DeviceChangeMessage(int major, int minor) {
		super(major, minor);
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		// This write order must match the read order in parseRequiredParams.
		super.writeRequiredParams(parameters);
		// Old Device Hash
		parameters.add(new ASN1OctetString(oldDeviceHash));
		// New Device Hash
		parameters.add(new ASN1OctetString(newDeviceHash));
		// Device Name
		parameters.add(new Asn1Ia5Text(deviceName));
		// Device Index
		parameters.add(new ASN1Integer(BigInteger.valueOf(deviceIndex)));
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		ASN1Object asn1Object;
		// Type mismatches and exceptions are only logged, never thrown. An affected field keeps
		// its old value and the method still returns.
		int index = super.parseRequiredParams(rawParameters);
		try {
			// Old Device Hash
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1OctetString) {
				this.oldDeviceHash = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				Logger
						.info("getRequiredParameters: The parameter oldDeviceHash is not an ASNOctetString");
			}
			// New Device Hash
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1OctetString) {
				this.newDeviceHash = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				Logger
						.info("getRequiredParameters: The parameter newDeviceHash is not an ASNOctetString");
			}
			// Device Name
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof Asn1Ia5Text) {
				this.deviceName = asn1Object.toString();
			} else {
				Logger
						.info("getRequiredParameters: The parameter newDeviceHash is not an ASNOctetString");
			}
			// Device Index
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1Integer) {
				this.deviceIndex = ((ASN1Integer) asn1Object).getValue().longValue();
			} else {
				Logger
						.info("getRequiredParameters: The parameter deviceIndex is not an ASNInteger");
			}

		} catch (Exception e) {
			// index++ runs before get, so if get throws, the returned index already counts that
			// position.
			Logger.info("exception while parsing parameters: " + e);
		}

		return index;
	}

	// Getters
	/**
	 * @return the old device hash
	 */
	public byte[] getOldDeviceHash() {
		return oldDeviceHash;
	}

	/**
	 * @return the new device hash
	 */
	public byte[] getNewDeviceHash() {
		return newDeviceHash;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public long getDeviceIndex() {
		return this.deviceIndex;
	}

}
