package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.SignatureException;

/**
 * Archived container record. validate requires identifier, version, payload and organisation.
 */
public class XaipCont extends Entity {
	private String aoid;
	private String versionId;
	private byte[] xaipContainer;
	private Long orgId;

	private static final String[] attributeNames = {
		"Aoid",
		"versionId",
		"nextVersContId",
		"Xaipcontainer",
		"orgId",
		"dateCreated",
		"preserveUntil"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws SignatureException {
		String val = getAoid();
		if (val == null) {
			throw new SignatureException(this, "Aoid", BoErrorType.MISSING);
		} else if (val.length() > 100) {
			throw new SignatureException(this, "Aoid", BoErrorType.INVALID);
		}

		val = getVersionId();
		if (val == null) {
			throw new SignatureException(this, "VersionId", BoErrorType.MISSING);
		} else if (val.length() > 100) {
			throw new SignatureException(this, "VersionId", BoErrorType.INVALID);
		}

		if (getXaipContainer() == null) {
			throw new SignatureException(this, "Xaipcontainer", BoErrorType.MISSING);
		}

		if (getOrgId() == null) {
			throw new SignatureException(this, "orgId", BoErrorType.MISSING);
		}

	}

	public String getAoid(){
		return aoid;
	}

	public String getVersionId(){
		return versionId;
	}

	public byte[] getXaipContainer(){
		return xaipContainer;
	}

	public Long getOrgId() {
		return orgId;
	}
}
