/*
 * Immutable postal address read from an XML element through SignMeResponseParser, with the context
 * name "GetIdentityResponse". A null element gives an address whose five fields are all null
 * instead of failing. Parser errors propagate as SignMeParseException. Map export comes from
 * SignMeDataObject.
 */
package welroren.secsignerext;

public class IdentityAddress extends SignMeDataObject {

	private final String street;
	private final String city;
	private final String state;
	private final String country;
	private final String zipCode;

	public IdentityAddress(XmlElement xmlNode) throws SignMeParseException {

		if (xmlNode == null) {
			this.street = null;
			this.city = null;
			this.state = null;
			this.country = null;
			this.zipCode = null;
		} else {
			// Each getNodeValue call reads one named child. What a missing child yields is decided
			// by the parser.
			SignMeResponseParser parser = new SignMeResponseParser("GetIdentityResponse", xmlNode);

			this.street = parser.getNodeValue("street");
			this.city = parser.getNodeValue("city");
			this.state = parser.getNodeValue("state");
			this.country = parser.getNodeValue("country");
			this.zipCode = parser.getNodeValue("zipCode");
		}
	}

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public String getZipCode() {
		return zipCode;
	}

	
}
