/*
 * Stands for a stored OcspResp row. defAttributes reports an empty list, so this class names no
 * attribute of its own.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored ocsp resp (table OcspResp).
 */
public class OcspResp extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
