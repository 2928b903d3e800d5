package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * A SAML format (table SamlAttrFrmtType): its name and, as description, its URI, e.g.
 * urn:oasis:names:tc:SAML:2.0:attrname-format:basic; also the NameID formats of service providers.
 */
public class SamlAttrFrmtType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name", "description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
