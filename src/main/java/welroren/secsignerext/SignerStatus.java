package welroren.secsignerext;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A signer's status at sign-me, read from the signerStatus node of a GetSignerStatus response:
 * whether the signer exists and is verified, its identity, a running identity verification
 * process and how long the identification stays valid.
 */
public class SignerStatus extends SignMeDataObject {

	/** The status of a signer whose status sign-me has not given. */
	public static final SignerStatus UNKNOWN = new SignerStatus();

	private final boolean signerExisting;
	private final boolean signerVerified;
	private final String identityId;
	private final String activeProcessUrl;
	private final IdentityVerificationState identState;
	private final Date validUntil;
	private final Map<String, String> rawData = new LinkedHashMap<>();

	private SignerStatus() {
		this.signerExisting = false;
		this.signerVerified = false;
		this.identityId = null;
		this.activeProcessUrl = null;
		this.identState = null;
		this.validUntil = null;
	}

	/**
	 * Each value is read from the child node of the same name; absent nodes give false or null.
	 */
	public SignerStatus(XmlElement xmlNode) throws ParseException, SignMeParseException {
		SignMeResponseParser parser = new SignMeResponseParser("GetSignerStatusResponse", xmlNode);

		this.signerExisting = Boolean.parseBoolean(parser.getNodeValue("signerExisting"));
		this.signerVerified = Boolean.parseBoolean(parser.getNodeValue("signerVerified"));
		this.identityId = parser.getNodeValue("identityId");
		this.activeProcessUrl = parser.getNodeValue("activeProcessUrl");
		this.identState = parser.parseEnumValue("identState", IdentityVerificationState::fromName);
		this.validUntil = parser.getNodeValue("validUntil") != null ? parser.getDateValue("validUntil") : null;
		for (String name : new String[] { "signerExisting", "signerVerified", "identityId", "displayName", "activeProcessUrl", "processId", "identState",
				"verificationMethod", "signingPossible", "signingAllowed", "validUntil" }) {
			String value = parser.getNodeValue(name);
			if (value != null) {
				rawData.put(name, value);
			}
		}
	}

	/** @return the node values of the response as given, by node name */
	public Map<String, String> getRawData() {
		return Collections.unmodifiableMap(rawData);
	}

	@Nullable
	public String getDisplayName() {
		return rawData.get("displayName");
	}

	/** @return ID of the running identity verification process, or null */
	@Nullable
	public String getProcessId() {
		return rawData.get("processId");
	}

	@Nullable
	public String getVerificationMethod() {
		return rawData.get("verificationMethod");
	}

	public boolean isSigningPossible() {
		return Boolean.parseBoolean(rawData.get("signingPossible"));
	}

	public boolean isSigningAllowed() {
		return Boolean.parseBoolean(rawData.get("signingAllowed"));
	}

	public boolean isSignerExisting() {
		return signerExisting;
	}

	public boolean isSignerVerified() {
		return signerVerified;
	}

	/** @return true if the signer exists but is not verified yet */
	public boolean isSignerNeedsIdentificationAndTokenCreation() {
		return signerExisting && !signerVerified;
	}

	@Nullable
	public String getIdentityId() {
		return identityId;
	}

	@Nullable
	public String getActiveProcessUrl() {
		return activeProcessUrl;
	}

	@Nullable
	public IdentityVerificationState getIdentState() {
		return identState;
	}

	@Nullable
	public Date getValidUntil() {
		return validUntil;
	}
}
