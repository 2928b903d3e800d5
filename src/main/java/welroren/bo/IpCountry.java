package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * A range of IPv4 addresses (as numbers, both ends included) and the country it is assigned to
 * (table IpCountry).
 */
public class IpCountry extends Entity {

	private static final long serialVersionUID = 20261217001L;

	private static final String[] attributeNames = { "ipFrom", "ipTo", "countryId" };

	private Long ipFrom;
	private Long ipTo;
	private Long countryId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getIpFrom() {
		return ipFrom;
	}

	public void setIpFrom(Long ipFrom) {
		this.ipFrom = ipFrom;
	}

	public Long getIpTo() {
		return ipTo;
	}

	public void setIpTo(Long ipTo) {
		this.ipTo = ipTo;
	}

	public Long getCountryId() {
		return countryId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}
}
