/*
 * Holds three attributes, viewType, settingsType and orgId, as plain nullable fields with no
 * validation; defAttributes returns their names in field order from one static array shared by
 * every instance.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored pf view settings (table PFViewSettings).
 */
public class PFViewSettings extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "viewType", "settingsType", "orgId" };

	/**
	 * Integer wrapper, so null until set; unboxing an unset value throws NullPointerException.
	 */
	private Integer viewType;
	private String settingsType;
	private Long orgId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Integer getViewType() {
		return viewType;
	}

	public void setViewType(Integer viewType) {
		this.viewType = viewType;
	}

	public String getSettingsType() {
		return settingsType;
	}

	public void setSettingsType(String settingsType) {
		this.settingsType = settingsType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
}
