package welroren.ca.certmanage.bo;

import welroren.secsignerext.Entity;

/**
 * Stored cert prof attr sel (table CertProfAttrSel).
 */
public class CertProfAttrSel extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
