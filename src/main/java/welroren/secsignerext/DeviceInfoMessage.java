/*
 * Carries device registration data after the client info fields: a device token, a device id hash
 * and a device type, required in that order. Parsing checks each element's type before storing it,
 * and writeRequiredParams emits the same three values in the same order. Optional tags are left to
 * ClientInfoMessage.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class DeviceInfoMessage extends ClientInfoMessage {
	private byte[] deviceToken;
	private byte[] deviceIdHash;
	private int deviceType;

	public DeviceInfoMessage(int major, int minor) {
		super(major, minor);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		// Continues from the index just past the client info version number.
		int index = super.parseRequiredParams(rawParameters);
		try {
			ASN1Object asn1Object;

			// deviceToken
			asn1Object = rawParameters.get(index++);
			// deviceToken must be an octet string; any other type aborts the parse.
			if (asn1Object instanceof ASN1OctetString) {
				this.deviceToken = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				throw new ParseException(
						"Parameter 'deviceToken' is not of type "
								+ "ASNOctetString", 0);
			}

			// deviceIDHash
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1OctetString) {
				this.deviceIdHash = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				throw new ParseException(
						"Parameter 'deviceIDHash' is not of type "
								+ "ASNOctetString", 0);
			}

			// deviceType
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1Enumerated) {
				this.deviceType = ((ASN1Integer) asn1Object).getValue().intValue();
			} else {
				throw new ParseException(
						"Parameter 'deviceType' is not of type "
								+ "ASNEnumerated", 0);
			}
		} catch (IOException e) {
			// IOException from getOctets is turned into a ParseException with offset 0.
			throw new ParseException("Could not decode parameters: "
					+ e.getMessage(), 0);
		}
		return index;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		// Token, hash and type are appended in the order parseRequiredParams reads them.
		parameters.add(new ASN1OctetString(deviceToken));
		parameters.add(new ASN1OctetString(deviceIdHash));
		parameters.add(new ASN1Enumerated(BigInteger.valueOf(deviceType)));

	}

	// Getters
	/**
	 * @return the deviceToken
	 */
	public byte[] getDeviceToken() {
		// Returns the stored array itself, not a copy.
		return deviceToken;
	}

	/**
	 * @return the deviceIdHash
	 */
	public byte[] getDeviceIdHash() {
		return deviceIdHash;
	}

	/**
	 * @return the deviceType
	 */
	public int getDeviceType() {
		return deviceType;
	}

}
