/*
 * Describes one attribute of a SAML response as a SamlRespAttrib row. The row holds the
 * attribute's attribName, an optional staticValue, whether it is multi-valued, its organizationId,
 * and three Boolean switches named for internal, external and mapped groups. defAttributes reports
 * the names, and the accessors store every value as given.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored saml resp attrib (table SamlRespAttrib).
 */
public class SamlRespAttrib extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The first name, name, has no field or accessor in this class, while each of the other seven
	 * names has both.
	 */
	private static final String[] attributeNames = { "name", "staticValue", "attribName", "multiValued", "organizationId", "includeInternalGroups", "includeExternalGroups", "includeMappedGroups" };

	/**
	 * staticValue and attribName are both plain Strings; this class does not choose between them
	 * when both are set.
	 */
	private String staticValue;
	private String attribName;
	private Boolean multiValued;
	private Long organizationId;
	private Boolean includeInternalGroups;
	private Boolean includeExternalGroups;
	private Boolean includeMappedGroups;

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

	/**
	 * Returns the boxed Boolean under an is-prefix, so the value may be null; a caller writing if
	 * (isMultiValued()) on an unset row gets a NullPointerException, and the three include getters
	 * behave the same way.
	 */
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

	public Boolean getIncludeInternalGroups() {
		return includeInternalGroups;
	}

	public void setIncludeInternalGroups(Boolean includeInternalGroups) {
		this.includeInternalGroups = includeInternalGroups;
	}

	public Boolean getIncludeExternalGroups() {
		return includeExternalGroups;
	}

	public void setIncludeExternalGroups(Boolean includeExternalGroups) {
		this.includeExternalGroups = includeExternalGroups;
	}

	public Boolean getIncludeMappedGroups() {
		return includeMappedGroups;
	}

	public void setIncludeMappedGroups(Boolean includeMappedGroups) {
		this.includeMappedGroups = includeMappedGroups;
	}
}
