/*
 * Stored entity with a single attribute, name, which it lists for the Entity base class; this
 * class declares no field or accessor for that attribute.
 */
package welroren.dave.bo;

import welroren.secsignerext.Entity;

/**
 * Stored crypto alg (table CryptoAlg).
 */
public class CryptoAlg extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name" };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
