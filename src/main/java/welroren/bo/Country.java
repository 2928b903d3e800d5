package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * A country: its name, its two-letter ISO code and the code sign-me uses for it (table Country).
 */
public class Country extends Entity {

	private static final long serialVersionUID = 20261217001L;

	private static final String[] attributeNames = { "name", "isoCode", "countryCode" };

	private String name;
	private String isoCode;
	private String countryCode;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
