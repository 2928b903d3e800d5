/*
 * Holds an archived container's identifier, version id, raw payload and organisation id, and gives
 * its attribute names through defAttributes; validate checks the fields in a fixed order.
 */
package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * Archived container record. validate requires identifier, version, payload and organisation.
 */
public class XaipCont extends Entity {
	private String aoid;
	private String versionId;
	private byte[] xaipContainer;
	private Long orgId;

	/**
	 * Seven names for four fields: nextVersContId, dateCreated and preserveUntil have no field
	 * here, and some entries differ in case from the fields.
	 */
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
	public void validate() throws ValidationException {
		// The first failed check is thrown, so a record missing both aoid and orgId reports only
		// Aoid.
		String val = getAoid();
		if (val == null) {
			throw new ValidationException(this, "Aoid", BoErrorType.REQUIRED);
		} else if (val.length() > 100) {
			throw new ValidationException(this, "Aoid", BoErrorType.INVALID);
		}

		val = getVersionId();
		if (val == null) {
			throw new ValidationException(this, "VersionId", BoErrorType.REQUIRED);
		} else if (val.length() > 100) {
			throw new ValidationException(this, "VersionId", BoErrorType.INVALID);
		}

		// Only null is rejected; an empty array passes.
		if (getXaipContainer() == null) {
			throw new ValidationException(this, "Xaipcontainer", BoErrorType.REQUIRED);
		}

		if (getOrgId() == null) {
			throw new ValidationException(this, "orgId", BoErrorType.REQUIRED);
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
