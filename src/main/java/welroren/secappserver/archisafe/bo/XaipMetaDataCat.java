/*
 * Metadata category entity with a single Name attribute, whose validation requires a name of at
 * most 100 characters.
 */
package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class XaipMetaDataCat extends Entity {
	private static final long serialVersionUID = 100002L;

	private static final String[] attributeNames = {
		"Name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		// getName is inherited. A null name fails as REQUIRED before its length is read; a
		// 100-character name passes, and a 101-character name fails as INVALID.
		String name = getName();
		if (name == null) {
			throw new ValidationException(this, "Name", BoErrorType.REQUIRED);
		}
		if (name.length() > 100) {
			throw new ValidationException(this, "Name", BoErrorType.INVALID);
		}
	}
}
