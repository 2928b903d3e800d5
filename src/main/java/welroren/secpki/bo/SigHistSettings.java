/*
 * Holds one setting row of an organisation: a string value under a name, the id of who last
 * modified it, and the empty and orDefault columns. The attribute list includes name, which has no
 * field here. getKey and setKey reach it through the inherited getName and setName, so key and
 * name are one value.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sig hist settings (table SigHistSettings).
 */
public class SigHistSettings extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "value", "name", "modifiedBy", "empty", "orDefault" };

	private Long orgId;
	private String value;
	private Long modifiedBy;
	private Boolean empty;
	private String orDefault;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The setting's key is its name. */
	public String getKey() {
		return getName();
	}

	public void setKey(String key) {
		setName(key);
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	/**
	 * Returns the boxed flag, so it is null unless set, and unboxing it directly throws.
	 */
	public Boolean isEmpty() {
		return empty;
	}

	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}

	public String getOrDefault() {
		return orDefault;
	}

	public void setOrDefault(String orDefault) {
		this.orDefault = orDefault;
	}
}
