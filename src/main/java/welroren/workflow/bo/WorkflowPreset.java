/*
 * Carries a preset's header, settings, role, menu placement and signing flags, all read through
 * getters only, while defAttributes names them together with name and description.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A workflow preset: a ready-made portfolio setup that users start from the menu.
 */
public class WorkflowPreset extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private String header;
	private String settings;
	private Long actionTypeId;
	private Long roleId;
	/**
	 * The Boolean flags below are objects and may be null, so callers testing them must treat null
	 * apart from false.
	 */
	private Long menuItemIndex;
	private String menuItemLabel;
	private Boolean active;
	private Boolean directSignature;
	private Boolean pdfOnly;
	private Boolean signatureEnabled;
	private Boolean signerAreOrdered;

	/**
	 * Name and description are not fields of this class. The array is shared and returned as is by
	 * defAttributes, so callers must not change it.
	 */
	private static final String[] attributeNames = {
			"name", "description", "header", "settings", "actionTypeId", "roleId", "menuItemIndex",
			"menuItemLabel", "active", "directSignature", "pdfOnly", "signatureEnabled",
			"signerAreOrdered" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public String getHeader() {
		return header;
	}

	public String getSettings() {
		return settings;
	}

	public Long getActionTypeId() {
		return actionTypeId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public Long getMenuItemIndex() {
		return menuItemIndex;
	}

	public String getMenuItemLabel() {
		return menuItemLabel;
	}

	public Boolean getActive() {
		return active;
	}

	public Boolean getDirectSignature() {
		return directSignature;
	}

	public Boolean getPdfOnly() {
		return pdfOnly;
	}

	public Boolean getSignatureEnabled() {
		return signatureEnabled;
	}

	public Boolean getSignerAreOrdered() {
		return signerAreOrdered;
	}
}
