/*
 * Abstract base that adds client details to a versioned message: a required version number, then
 * optional build number, OS version type, language and OS type under tags 115 to 118.
 * parseRequiredParams reads the parent's fields, then the version number, and returns the next
 * index so subclasses continue from there. Optional fields are written only when set (non-null
 * text or a non-zero number), so a value of zero is never sent and reads back as the default 0.
 * The protected fields are shared with subclasses.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public abstract class ClientInfoMessage extends VersionedMessage {
	protected int versionNumber;
	protected long osVersionType;
	protected long appBuildNumber;
	protected String language;
	protected long osType;

	protected ClientInfoMessage(int major, int minor) {
		super(major, minor);
		// Default version number, kept until parseRequiredParams replaces it with the value read.
		this.versionNumber = 0x00010000;
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		int index = super.parseRequiredParams(rawParameters);
		// versionNumber
		ASN1Object asn1Object = rawParameters.get(index++);
		if (asn1Object instanceof ASN1Integer) {
			this.versionNumber = ((ASN1Integer) asn1Object).getValue().intValue();
		} else {
			throw new ParseException(
					"Parameter 'versionNumber' is not of type ASNInteger",0);
		}
		return index;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		parameters.add(new ASN1Integer(BigInteger.valueOf(versionNumber)));
	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject tagged)
			throws ParseException {
		switch (tagged.getTagNo()) {
		case 115: // App Build Number
			// longValue keeps only the low 64 bits of the decoded integer.
			ASN1Integer asnAppBuildNumber = (ASN1Integer) tagged.getObject(2);
			if (asnAppBuildNumber != null) {
				this.appBuildNumber = asnAppBuildNumber.getValue().longValue();
			} else {
				// When the tagged content is null, this is only logged and appBuildNumber keeps
				// its previous value.
				Logger
						.info("Could parameter tagged as 'AppBuildNumber' is null.");
			}
			break;
		case 116: // OS Version Type
			ASN1Integer asnOsVersionType = (ASN1Integer) tagged.getObject(2);
			if (asnOsVersionType != null) {
				this.osVersionType = asnOsVersionType.getValue().longValue();
			} else {
				Logger
						.info("Could parameter tagged as 'OSVersionType' is null.");
			}
			break;
		case 117: // Language
			Asn1Ia5Text asnLanguage = (Asn1Ia5Text) tagged
					.getObject(12);
			if (asnLanguage != null) {
				this.language = asnLanguage.toString();
			} else {
				Logger.info("Could parameter tagged as 'asnLanguage' is null.");
			}
			break;
		case 118: // OS Type
			ASN1Integer asnOsType = (ASN1Integer) tagged.getObject(2);
			if (asnOsType != null) {
				this.osType = asnOsType.getValue().longValue();
			} else {
				Logger.info("Could parameter tagged as 'OSType' is null.");
			}
			break;
		default:
			// Tags outside 115 to 118 are handed to VersionedMessage.
			super.parseOptionalParam(tagged);
			break;

		}

	}

	@Override
	public void writeOptionalParams(ASN1Sequence parameters) {
		super.writeOptionalParams(parameters);
		// Reading is driven by tag number, not position, so the write order here need not match
		// the tag order.
		if (language != null) {
			parameters.add(new ASN1TaggedObject(new Asn1Ia5Text(language),
					117, // int: 117 '75' 'u'
					true));
		}
		// Zero means absent, so a build number of 0 is never written and a reader keeps its
		// default 0.
		if (appBuildNumber != 0) {
			parameters.add(new ASN1TaggedObject(new ASN1Integer(BigInteger
					.valueOf(appBuildNumber)),
					115, // int: 115 '73' 's'
					true));
		}
		if (osVersionType != 0) {
			parameters.add(new ASN1TaggedObject(new ASN1Integer(BigInteger
					.valueOf(osVersionType)),
					116, // int: 116 '74' 't'
					true));
		}
		if (osType != 0) {
			parameters.add(new ASN1TaggedObject(new ASN1Integer(BigInteger
					.valueOf(osType)),
					118, // int: 118 '76' 'v'
					true));
		}

	}

	public int getVersionNumber() {
		return this.versionNumber;
	}

	public long getOsVersionType() {
		return this.osVersionType;
	}

	public long getAppBuildNumber() {
		return this.appBuildNumber;
	}

	public String getLanguage() {
		return this.language;
	}

	public long getOsType() {
		return this.osType;
	}

}
