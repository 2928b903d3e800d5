/*
 * Carries a device change after the client info fields: old device hash, new device hash, device
 * name and device index, required in that fixed order. writeRequiredParams and parseRequiredParams
 * use the same sequence, so changing one means changing the other. No optional parameters are
 * added, so every tag is handled by ClientInfoMessage.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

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
		// Parent fields go first so the four values below follow the version number, as the parser
		// expects.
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
		// Starts at the index just past the client info version number.
		int index = super.parseRequiredParams(rawParameters);
		// getOctets can throw IOException, which is turned into a ParseException with offset 0 at
		// the end of this block.
		try {
			// Old Device Hash
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1OctetString) {
				this.oldDeviceHash = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				throw new ParseException(
						"Parameter 'oldDeviceHash' is not of type ASNOctetString", 0);
			}
			// New Device Hash
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1OctetString) {
				this.newDeviceHash = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				throw new ParseException(
						"Parameter 'newDeviceHash' is not of type ASNOctetString", 0);
			}
			// Device Name
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof Asn1Ia5Text) {
				// The device name is taken from the text object's toString.
				this.deviceName = asn1Object.toString();
			} else {
				throw new ParseException(
						"Parameter 'deviceName' is not of type ASNIA5String", 0);
			}
			// Device Index
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1Integer) {
				// longValue keeps only the low 64 bits of the decoded integer.
				this.deviceIndex = ((ASN1Integer) asn1Object).getValue().longValue();
			} else {
				throw new ParseException(
						"Parameter 'deviceIndex' is not of type ASNInteger", 0);
			}

		} catch (IOException e) {
			throw new ParseException("Could not decode parameters: "
					+ e.getMessage(), 0);
		}

		return index;
	}

	// Getters
	/**
	 * @return the old device hash
	 */
	public byte[] getOldDeviceHash() {
		// Returns the stored array itself, so changes made by the caller are seen by this message.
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
