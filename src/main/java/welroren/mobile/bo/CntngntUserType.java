/*
 * Holds a user type record for an org: a name, German and English titles, a sort order and two
 * Boolean switches, usesStarterCntgngt and isApiUser. defAttributes exposes seven persisted names
 * to the Entity base. getUserTypeKey is an alias for the inherited id, and toString prints all
 * fields plus that id. Accessors store values directly with no checks.
 */
package welroren.mobile.bo;

import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.Entity;

public class CntngntUserType extends Entity {
	
	private static final long serialVersionUID = 20260319001L;
	
	protected Long orgId;
	protected String titleGerman;
	protected String titleEnglish;
	protected String name;
	protected Long orderby;
	/**
	 * Both switches are Boolean wrappers, so each one may be null as well as true or false.
	 */
	protected Boolean usesStarterCntgngt;
	protected Boolean isApiUser;
	
	/**
	 * The order here differs from field order, since name comes before the titles; defAttributes
	 * returns this list, not the declaration order.
	 */
	private static final String[] attributeNames = new String[] {
			"orgId",
			"name",
			"titleGerman",
			"titleEnglish",
			"orderby",
            "usesStarterCntgngt",
			"isApiUser"
	};
	
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public Long getUserTypeKey() {
		return getId();
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public Long getOrderby() {
		return orderby;
	}

	public void setOrderby(Long orderby) {
		this.orderby = orderby;
	}

	public String getTitleGerman() {
		return titleGerman;
	}

	public void setTitleGerman(String titleGerman) {
		this.titleGerman = titleGerman;
	}

	public String getTitleEnglish() {
		return titleEnglish;
	}

	public void setTitleEnglish(String titleEnglish) {
		this.titleEnglish = titleEnglish;
	}

	public Boolean getUsesStarterCntgngt() {
		return usesStarterCntgngt;
	}

	public void setUsesStarterCntgngt(Boolean usesStarterCntgngt) {
		this.usesStarterCntgngt = usesStarterCntgngt;
	}

	public Boolean getIsApiUser() {
		return isApiUser;
	}

	/**
	 * The Nullable annotation marks null as a permitted value for static analysis only; it adds no
	 * runtime check.
	 */
	public void setIsApiUser(@Nullable Boolean isApiUser) {
		this.isApiUser = isApiUser;
	}

	@Override
	public String toString() {
		// Uses a StringBuilder and quotes the String fields, so a null name shows as 'null'.
		final StringBuilder sb = new StringBuilder("CntngntUserType{");
		sb.append("orgId=").append(orgId);
		sb.append(", titleGerman='").append(titleGerman).append('\'');
		sb.append(", titleEnglish='").append(titleEnglish).append('\'');
		sb.append(", name='").append(name).append('\'');
		sb.append(", orderby=").append(orderby);
		sb.append(", usesStarterCntgngt=").append(usesStarterCntgngt);
		sb.append(", isApiUser=").append(isApiUser);
		sb.append(", id=").append(id);
		sb.append('}');
		return sb.toString();
	}
}
