package welroren.bo;

import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.Entity;
import welroren.user.bo.SignUpItem;

/**
 * Stored org (table Org).
 */
public class Org extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "name", "allAttributes", "shortName", "shortDescription", "longDescription", "parentOrgId" };

	private String allAttributes;
	private String shortName;
	private String shortDescription;
	private String longDescription;
	private Long parentOrgId;
	/** The sign-up items of the org; no column, filled by the service that loads the org. */
	private transient List<SignUpItem> signUpItems = new ArrayList<>();

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** @return the org this tenant belongs to, its parent org (parentOrgId column) */
	public Long getParentId() {
		return parentOrgId;
	}

	public String getAllAttributes() {
		return allAttributes;
	}

	public void setAllAttributes(String allAttributes) {
		this.allAttributes = allAttributes;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public void setParentOrgId(Long parentOrgId) {
		this.parentOrgId = parentOrgId;
	}

	/** The org's id, under the name the org services use. */
	public Long getObjectId() {
		return getId();
	}

	public void setObjectId(Long objectId) {
		setId(objectId);
	}

	public List<SignUpItem> getSignUpItems() {
		return signUpItems;
	}

	public void setSignUpItems(List<SignUpItem> signUpItems) {
		this.signUpItems = signUpItems;
	}
}
