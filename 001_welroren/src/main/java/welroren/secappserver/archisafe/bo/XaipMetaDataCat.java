package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.SignatureException;

/**
 * The name value is inherited through getName, because this class declares no field for it.
 */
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
	public void validate() throws SignatureException {
		String name = getName();
		if (name == null) {
			throw new SignatureException(this, "Name", BoErrorType.MISSING);
		}
		if (name.length() > 100) {
			throw new SignatureException(this, "Name", BoErrorType.INVALID);
		}
	}
}
