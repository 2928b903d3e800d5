/*
 * Holds one user group record of sixteen stored attributes, mostly item, group and step values
 * kept as Strings, Longs and Booleans, and is also declared as a Group. Every getter returns its
 * field unchanged and every setter assigns without checks.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user group (table UserGroup).
 */
public class UserGroup extends Entity implements Group {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "dataItems", "name", "itemName", "itemId", "groupId", "selected", "itemIds", "orgId", "portfolioStepFlagged", "externalStepAllowed", "stepAllowed", "portfolioStepByTemplate", "stepsForUser", "signerAttributes", "docSignatures", "empty" };

	/**
	 * Kept as one String; nothing in this class splits or parses it into items.
	 */
	private String dataItems;
	private String itemName;
	private Long itemId;
	private Long groupId;
	private Boolean selected;
	/**
	 * A single Long, not a list; it is stored and returned as given, apart from itemId.
	 */
	private Long itemIds;
	private Long orgId;
	/**
	 * This and portfolioStepByTemplate, stepsForUser, signerAttributes and docSignatures are plain
	 * Strings with no format checked here.
	 */
	private String portfolioStepFlagged;
	private Boolean externalStepAllowed;
	private Boolean stepAllowed;
	private String portfolioStepByTemplate;
	private String stepsForUser;
	private String signerAttributes;
	private String docSignatures;
	private Boolean empty;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getDataItems() {
		return dataItems;
	}

	public void setDataItems(String dataItems) {
		this.dataItems = dataItems;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	/**
	 * Returns the stored selection flag as is, null when never set.
	 */
	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public Long getItemIds() {
		return itemIds;
	}

	public void setItemIds(Long itemIds) {
		this.itemIds = itemIds;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getPortfolioStepFlagged() {
		return portfolioStepFlagged;
	}

	public void setPortfolioStepFlagged(String portfolioStepFlagged) {
		this.portfolioStepFlagged = portfolioStepFlagged;
	}

	/**
	 * Returns the Boolean wrapper, so the result can be null; if (group.isExternalStepAllowed())
	 * throws NullPointerException when the flag is unset.
	 */
	public Boolean isExternalStepAllowed() {
		return externalStepAllowed;
	}

	public void setExternalStepAllowed(Boolean externalStepAllowed) {
		this.externalStepAllowed = externalStepAllowed;
	}

	public Boolean isStepAllowed() {
		return stepAllowed;
	}

	public void setStepAllowed(Boolean stepAllowed) {
		this.stepAllowed = stepAllowed;
	}

	public String getPortfolioStepByTemplate() {
		return portfolioStepByTemplate;
	}

	public void setPortfolioStepByTemplate(String portfolioStepByTemplate) {
		this.portfolioStepByTemplate = portfolioStepByTemplate;
	}

	public String getStepsForUser() {
		return stepsForUser;
	}

	public void setStepsForUser(String stepsForUser) {
		this.stepsForUser = stepsForUser;
	}

	public String getSignerAttributes() {
		return signerAttributes;
	}

	public void setSignerAttributes(String signerAttributes) {
		this.signerAttributes = signerAttributes;
	}

	public String getDocSignatures() {
		return docSignatures;
	}

	public void setDocSignatures(String docSignatures) {
		this.docSignatures = docSignatures;
	}

	/**
	 * Reports only the stored empty flag; it is not computed from dataItems, itemIds or any other
	 * field, so it can disagree with them unless callers keep it in step.
	 */
	public Boolean isEmpty() {
		return empty;
	}

	public void setEmpty(Boolean empty) {
		this.empty = empty;
	}

}
