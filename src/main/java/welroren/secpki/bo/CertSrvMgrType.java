package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored cert srv mgr type (table CertSrvMgrType).
 */
public class CertSrvMgrType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name" };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
