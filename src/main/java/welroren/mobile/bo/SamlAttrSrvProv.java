/*
 * Ties a SAML service provider to a response attribute as one row of table SamlAttrSrvProv,
 * together with a protocol binding id and two strings, joinedFilter and joinTable. defAttributes
 * reports the names, and the accessors pass each value through without checks.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml attr srv prov (table SamlAttrSrvProv).
 */
public class SamlAttrSrvProv extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * protBindingId comes before samlRespAttribId here, the reverse of the field declarations;
	 * only this array's order is what defAttributes reports, so reordering the fields has no
	 * effect on it.
	 */
	private static final String[] attributeNames = { "srvProvId", "joinedFilter", "joinTable", "protBindingId", "samlRespAttribId" };

	private Long srvProvId;
	/**
	 * joinedFilter and joinTable are free Strings, stored as given; nothing here parses or checks
	 * them.
	 */
	private String joinedFilter;
	private String joinTable;
	private Long samlRespAttribId;
	private Long protBindingId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSrvProvId() {
		return srvProvId;
	}

	public void setSrvProvId(Long srvProvId) {
		this.srvProvId = srvProvId;
	}

	public String getJoinedFilter() {
		return joinedFilter;
	}

	public void setJoinedFilter(String joinedFilter) {
		this.joinedFilter = joinedFilter;
	}

	public String getJoinTable() {
		return joinTable;
	}

	public void setJoinTable(String joinTable) {
		this.joinTable = joinTable;
	}

	public Long getProtBindingId() {
		return protBindingId;
	}

	public void setProtBindingId(Long protBindingId) {
		this.protBindingId = protBindingId;
	}

	/** @return the response attribute the service provider is given */
	public Long getSamlRespAttribId() {
		return samlRespAttribId;
	}

	public void setSamlRespAttribId(Long samlRespAttribId) {
		this.samlRespAttribId = samlRespAttribId;
	}
}
