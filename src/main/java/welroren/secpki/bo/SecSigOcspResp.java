package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sec sig ocsp resp (table SecSigOcspResp).
 */
public class SecSigOcspResp extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
