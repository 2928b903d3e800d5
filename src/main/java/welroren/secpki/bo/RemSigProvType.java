/*
 * Provider type entity holding one attribute string; defAttributes reports name and attribute, but
 * only attribute has a field and accessors in this class.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored rem sig prov type (table RemSigProvType).
 */
public class RemSigProvType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name", "attribute" };

	private String attribute;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
