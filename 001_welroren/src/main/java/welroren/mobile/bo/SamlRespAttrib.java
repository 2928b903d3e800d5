package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml resp attrib (table SamlRespAttrib).
 */
public class SamlRespAttrib extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name", "staticValue", "attribName", "multiValued", "organizationId", "includeInternalGroups", "includeExternalGroups", "includeMappedGroups" };

	private String staticValue;
	private String attribName;
	private Boolean multiValued;
	private Long organizationId;
	private String includeInternalGroups;
	private String includeExternalGroups;
	private String includeMappedGroups;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getStaticValue() {
		return staticValue;
	}

	public void setStaticValue(String staticValue) {
		this.staticValue = staticValue;
	}

	public String getAttribName() {
		return attribName;
	}

	public void setAttribName(String attribName) {
		this.attribName = attribName;
	}

	public Boolean isMultiValued() {
		return multiValued;
	}

	public void setMultiValued(Boolean multiValued) {
		this.multiValued = multiValued;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	public String getIncludeInternalGroups() {
		return includeInternalGroups;
	}

	public void setIncludeInternalGroups(String includeInternalGroups) {
		this.includeInternalGroups = includeInternalGroups;
	}

	public String getIncludeExternalGroups() {
		return includeExternalGroups;
	}

	public void setIncludeExternalGroups(String includeExternalGroups) {
		this.includeExternalGroups = includeExternalGroups;
	}

	public String getIncludeMappedGroups() {
		return includeMappedGroups;
	}

	public void setIncludeMappedGroups(String includeMappedGroups) {
		this.includeMappedGroups = includeMappedGroups;
	}
}
