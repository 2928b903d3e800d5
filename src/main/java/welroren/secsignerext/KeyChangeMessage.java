/*
 * Carries a key change and extends VersionedMessage directly, so after the version fields it
 * requires public key, signed public key, new key id and device id hash, without client info
 * fields. Optional values are a device token (10001), public key type (10002), saved-in-TEE flag
 * (106), device model (107) and OS version (108). The defaults publicKeyType 1 and savedInTee
 * false are what the writer treats as absent, so they are left out and a reader keeps the same
 * defaults.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class KeyChangeMessage extends VersionedMessage {
	private byte[] publicKey;
	private byte[] signedPublicKey;
	private int newKeyId;
	private byte[] deviceIdHash;
	private byte[] deviceToken;
	/**
	 * Defaults to 1 and is written only when it differs from 1.
	 */
	private long publicKeyType;
	/**
	 * Boxed Boolean set to false by the constructor; writeOptionalParams calls equals on it, so it
	 * must stay non-null.
	 */
	private Boolean savedInTee;
	private String deviceModel;
	private String osVersion;

	public KeyChangeMessage() {
		// The no-argument constructor uses version 22.1.
		this(22, 1);
	}

	public KeyChangeMessage(int major, int minor) {
		super(major, minor);
		// These defaults match the values writeOptionalParams skips.
		this.publicKeyType = 1L;
		this.savedInTee = false;
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {

		int index = super.parseRequiredParams(rawParameters);
		// Any exception thrown in this block, including the ParseExceptions below, is rethrown as
		// a new ParseException with "Could not decode required parameter:" in front of its
		// message.
		try {
			ASN1Object asn1Object;

			// publicKey
			asn1Object = rawParameters.get(index++);
			// The four required values are read in the same order writeRequiredParams writes them.
			if (asn1Object instanceof ASN1OctetString) {
				this.publicKey = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				throw new ParseException(
						"Parameter 'publicKey' is not of type "
								+ "ASNOctetString",0);
			}

			// signed Public Key
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1OctetString) {
				this.signedPublicKey = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				throw new ParseException(
						"Parameter 'signedPublicKey' is not of type "
								+ "ASNOctetString",0);
			}
			// newKeyId
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1Integer) {
				// intValue keeps only the low 32 bits of the decoded key id.
				this.newKeyId = ((ASN1Integer) asn1Object).getValue().intValue();
			} else {
				throw new ParseException(
						"Parameter 'newKeyID' is not of type " + "ASNInteger",0);
			}

			// Hash of Device ID
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof ASN1OctetString) {
				this.deviceIdHash = ((ASN1OctetString) asn1Object).getOctets();
			} else {
				throw new ParseException(
						"Parameter 'deviceIdHash' is not of type "
								+ "ASNOctetString",0);
			}

		} catch (Exception e) {
			throw new ParseException("Could not decode required parameter: "
					+ e.getMessage(),0);
		}
		return index;

	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject tagged) throws ParseException {
		switch (tagged.getTagNo()) {
		case 10001: // device Token
			// When the tagged content is null, this is logged and deviceToken stays as it was.
			ASN1OctetString deviceTokenOctetString = (ASN1OctetString) tagged.getObject(4);
			if (deviceTokenOctetString != null) {
				try {
					this.deviceToken = deviceTokenOctetString.getOctets();
				} catch (IOException e) {
					// IOException from getOctets is rethrown as ParseException so callers handle
					// only one exception type.
					throw new ParseException("Could not decode the deviceToken: "+e.getMessage(),0);
				}
			} else {
				Logger
						.info("Could parameter tagged as 'deviceToken' is null.");
			}
			break;
		case 10002: // public Key Type
			ASN1Integer asnPublicKeyType = (ASN1Integer) tagged.getObject(2);
			if (asnPublicKeyType != null) {
				// Read with intValue and widened into the long field.
				this.publicKeyType = asnPublicKeyType.getValue().intValue();
			} else {
				Logger.info("Could parameter tagged as 'publicKeyType' is null.");
			}
			break;
		case 106: // saved in tee
			ASN1Boolean asnSavedInTee = (ASN1Boolean) tagged.getObject(1);
			if (asnSavedInTee != null) {
				this.savedInTee = asnSavedInTee.getValue();
			} else {
				Logger.info("Could parameter tagged as 'savedInTee' is null.");
			}
			break;
		case 107: // deviceModel
			Asn1Ia5Text asnDeviceModel = (Asn1Ia5Text) tagged
					.getObject(12);
			if (asnDeviceModel != null) {
				this.deviceModel = asnDeviceModel.toString();
			} else {
				Logger
						.info("Could parameter tagged as 'asnDeviceModel' is null.");
			}
			break;
		case 108: // osversion String
			Asn1Ia5Text asnOsVersion = (Asn1Ia5Text) tagged
					.getObject(12);
			if (asnOsVersion != null) {
				this.osVersion = asnOsVersion.toString();
			} else {
				Logger
						.info("Could parameter tagged as 'asnOsVersion' is null.");
			}
			break;

		default:
			// Tags not listed here go to VersionedMessage.
			super.parseOptionalParam(tagged);
			break;
		}

	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		// Order must match parseRequiredParams: key, signed key, key id, device id hash.
		parameters.add(new ASN1OctetString(publicKey));
		parameters.add(new ASN1OctetString(signedPublicKey));
		parameters.add(new ASN1Integer(BigInteger.valueOf(newKeyId)));
		parameters.add(new ASN1OctetString(deviceIdHash));

	}

	@Override
	public void writeOptionalParams(ASN1Sequence parameters) {
		super.writeOptionalParams(parameters);
		if (deviceToken != null) {
			parameters.add(new ASN1TaggedObject(new ASN1OctetString(deviceToken),
					10001, true));
		}
		// Example: type 1 is omitted, while type 2 is written under tag 10002.
		if (publicKeyType != 1) {
			parameters
					.add(new ASN1TaggedObject(new ASN1Integer(BigInteger
					.valueOf(publicKeyType)), 10002, true));
		}
		// Only true is written; false is left out and a reader keeps its default false.
		if (savedInTee.equals(true)) {
			parameters.add(new ASN1TaggedObject(ASN1Boolean.valueOf(savedInTee),
					106, true));
		}
		// The model and OS version strings are written only when non-null.
		if (deviceModel != null) {
			parameters.add(new ASN1TaggedObject(new Asn1Ia5Text(deviceModel),
					107, true));
		}
		if (osVersion != null) {
			parameters.add(new ASN1TaggedObject(new Asn1Ia5Text(osVersion), 108,
					true));
		}
	}

	// Getters
	/**
	 * @return the publicKey
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	/**
	 * @return the signedPublicKey
	 */
	public byte[] getSignedPublicKey() {
		return signedPublicKey;
	}

	public int getNewKeyId() {
		return this.newKeyId;
	}

	public byte[] getDeviceIdHash() {
		return this.deviceIdHash;
	}

	public byte[] getDeviceToken() {
		return this.deviceToken;
	}

	public long getPublicKeyType() {
		return this.publicKeyType;
	}

	public Boolean getSavedInTee() {
		return this.savedInTee;
	}

	public String getDeviceModel() {
		return this.deviceModel;
	}

	public String getOsVersion() {
		return this.osVersion;
	}

}
