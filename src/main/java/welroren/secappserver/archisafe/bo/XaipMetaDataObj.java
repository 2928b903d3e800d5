/*
 * Metadata object entity holding content, its category, the container or data object it attaches
 * to, and the organisation. validate applies the field rules in a fixed order and throws on the
 * first rule broken, so a record with several problems reports only the earliest one.
 */
package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class XaipMetaDataObj extends Entity {
	private static final long serialVersionUID = 100001L;

	private String content;
	private Long xaipMetaDataCatId;
	private Long xaipContId;
	private Long xaipDataObjId;
	private Long orgId;

	private static final String[] attributeNames = {
		"Content",
		"XaipMetaDataCatId",
		"xaipDataObjId",
		"XaipContId",
		"orgId",
		"dateCreated"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		// Content may be null. Only non-null text longer than 1024 characters is rejected, so 1024
		// characters pass and 1025 fail.
		String content = getContent();
		if (content != null && content.length() > 1024) {
			throw new ValidationException(this, "Content", BoErrorType.INVALID);
		}

		if (getXaipMetaDataCatId() == null) {
			throw new ValidationException(this, "XaipMetaDataCatId", BoErrorType.REQUIRED);
		}

		// exactly one of container and data object must be referenced
		Long xaipContId = getXaipContId();
		Long xaipDataObjId = getXaipDataObjId();
		// Both references null gives REQUIRED and both set gives INVALID; for example, XaipContId
		// 7 with XaipDataObjId null passes.
		if (xaipContId == null && xaipDataObjId == null) {
			throw new ValidationException(this, "XaipContId and XaipDataObjId are null", BoErrorType.REQUIRED);
		}
		if (xaipContId != null && xaipDataObjId != null) {
			throw new ValidationException(this, "XaipContId and XaipDataObjId are both set", BoErrorType.INVALID);
		}

		// This check runs last, so a missing orgId is reported only after the category and
		// reference checks have passed.
		if (getOrgId() == null) {
			throw new ValidationException(this, "orgId", BoErrorType.REQUIRED);
		}

	}

	public String getContent(){
		return content;
	}

	public Long getXaipMetaDataCatId(){
		return xaipMetaDataCatId;
	}

	public Long getXaipContId(){
		return xaipContId;
	}

	public Long getXaipDataObjId(){
		return xaipDataObjId;
	}

	public Long getOrgId() {
		return orgId;
	}
}
