package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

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
