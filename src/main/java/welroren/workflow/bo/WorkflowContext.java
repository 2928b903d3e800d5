package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A workflow context of an org: its names and menu entry, flags, mail group and the support
 * contact shown to signers.
 */
public class WorkflowContext extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long orgId;
	private String contextKey;
	private String shortName;
	private String note;
	private String menuItemLabel;
	private String selectItemLabel;
	private Long contextIndex;
	private Boolean shownInMenu;
	private String flags;
	private Long eMailGroupId;
	private Long sortOrder;
	private String locale;
	private String supportEmail;
	private String supportPhoneNumber;
	private String supportMsg;
	private String supportManual;
	private String supportWebsite;
	private String supportInfoTemplate;
	private Long supportStartDay;
	private Long supportEndDay;
	private Long supportStartHour;
	private Long supportEndHour;
	private Boolean addMenuItem;
	private Boolean allowExternalUser;
	private Boolean allowPlaceholder;
	private Boolean allowUser;
	private Boolean allowUserGroups;

	private static final String[] attributeNames = {
			"orgId", "name", "contextKey", "shortName", "description", "note", "menuItemLabel",
			"selectItemLabel", "contextIndex", "shownInMenu", "flags", "eMailGroupId", "sortOrder",
			"locale", "supportEmail", "supportPhoneNumber", "supportMsg", "supportManual",
			"supportWebsite", "supportInfoTemplate", "supportStartDay", "supportEndDay",
			"supportStartHour", "supportEndHour", "addMenuItem", "allowExternalUser",
			"allowPlaceholder", "allowUser", "allowUserGroups" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getContextKey() {
		return contextKey;
	}

	public String getShortName() {
		return shortName;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getMenuItemLabel() {
		return menuItemLabel;
	}

	public void setMenuItemLabel(String menuItemLabel) {
		this.menuItemLabel = menuItemLabel;
	}

	public String getSelectItemLabel() {
		return selectItemLabel;
	}

	public void setSelectItemLabel(String selectItemLabel) {
		this.selectItemLabel = selectItemLabel;
	}

	public Long getContextIndex() {
		return contextIndex;
	}

	public boolean isShownInMenu() {
		return Boolean.TRUE.equals(shownInMenu);
	}

	public String getFlags() {
		return flags;
	}

	public Long getEMailGroupId() {
		return eMailGroupId;
	}

	public void setEMailGroupId(Long eMailGroupId) {
		this.eMailGroupId = eMailGroupId;
	}

	public Long getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getLocale() {
		return locale;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}

	public String getSupportPhoneNumber() {
		return supportPhoneNumber;
	}

	public void setSupportPhoneNumber(String supportPhoneNumber) {
		this.supportPhoneNumber = supportPhoneNumber;
	}

	public String getSupportMsg() {
		return supportMsg;
	}

	public void setSupportMsg(String supportMsg) {
		this.supportMsg = supportMsg;
	}

	public String getSupportManual() {
		return supportManual;
	}

	public void setSupportManual(String supportManual) {
		this.supportManual = supportManual;
	}

	public String getSupportWebsite() {
		return supportWebsite;
	}

	public void setSupportWebsite(String supportWebsite) {
		this.supportWebsite = supportWebsite;
	}

	public String getSupportInfoTemplate() {
		return supportInfoTemplate;
	}

	public Long getSupportStartDay() {
		return supportStartDay;
	}

	public Long getSupportEndDay() {
		return supportEndDay;
	}

	public Long getSupportStartHour() {
		return supportStartHour;
	}

	public Long getSupportEndHour() {
		return supportEndHour;
	}

	public void setSupportStartDay(Long supportStartDay) {
		this.supportStartDay = supportStartDay;
	}

	public void setSupportEndDay(Long supportEndDay) {
		this.supportEndDay = supportEndDay;
	}

	public void setSupportStartHour(Long supportStartHour) {
		this.supportStartHour = supportStartHour;
	}

	public void setSupportEndHour(Long supportEndHour) {
		this.supportEndHour = supportEndHour;
	}

	public void setAddMenuItem(Boolean addMenuItem) {
		this.addMenuItem = addMenuItem;
	}

	public void setAllowExternalUser(Boolean allowExternalUser) {
		this.allowExternalUser = allowExternalUser;
	}

	public void setAllowPlaceholder(Boolean allowPlaceholder) {
		this.allowPlaceholder = allowPlaceholder;
	}

	public void setAllowUser(Boolean allowUser) {
		this.allowUser = allowUser;
	}

	public void setAllowUserGroups(Boolean allowUserGroups) {
		this.allowUserGroups = allowUserGroups;
	}
}
