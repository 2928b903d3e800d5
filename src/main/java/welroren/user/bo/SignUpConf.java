/*
 * Holds one sign-up configuration as sixteen stored attributes plus a transient list of its form
 * items. Most getters return their field as is; getValueNamesOfSignUpItemsForUsername instead
 * splits the stored comma-separated text anew on each call. The item list is not among the
 * attribute names and starts empty, so it stays empty until setSignUpItems replaces it or a caller
 * adds to the returned list.
 */
package welroren.user.bo;


import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.Entity;

/**
 * Stored sign up conf (table SignUpConf).
 */
public class SignUpConf extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "enableIdReuse", "valueNamesOfSignUpItemsForUsername", "cntngntUserTypeId", "pubSignUpPath", "name", "usecase", "userGroupIdList", "groupTemplateIdList", "loginTypeIds", "inviteDuration", "modifiedBy", "enableDiffMail", "languageCode", "visibility", "orgId", "eIdIdentActive" };

	/**
	 * Boolean wrappers such as this one are null when unset, and unboxing a null throws
	 * NullPointerException.
	 */
	private Boolean enableIdReuse;
	/**
	 * Kept as one comma-separated String; the setter takes the raw text while the getter returns
	 * the split array.
	 */
	private String valueNamesOfSignUpItemsForUsername;
	private Long cntngntUserTypeId;
	private Long pubSignUpPath;
	private Long usecase;
	/**
	 * Id lists here and in groupTemplateIdList and loginTypeIds are kept as plain Strings; nothing
	 * in this class parses or checks them.
	 */
	private String userGroupIdList;
	private String groupTemplateIdList;
	private String loginTypeIds;
	private Long inviteDuration;
	private Long modifiedBy;
	private Boolean enableDiffMail;
	private String languageCode;
	private Long visibility;
	private Long orgId;
	private Boolean eIdIdentActive;
	/**
	 * Transient, so Java serialization skips it; a deserialized instance has null here, not an
	 * empty list, because field initializers do not run then.
	 */
	private transient List<SignUpItem> signUpItems = new ArrayList<>();

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean getEnableIdReuse() {
		return enableIdReuse;
	}

	public void setEnableIdReuse(Boolean enableIdReuse) {
		this.enableIdReuse = enableIdReuse;
	}

	/** @return the names of the sign-up items the username is built from (stored comma-separated), or null */
	public String[] getValueNamesOfSignUpItemsForUsername() {
		// split drops trailing empty parts and trims nothing: "firstName, lastName," gives
		// ["firstName", " lastName"], and an empty string gives one empty name. A new array is
		// built on every call.
		return valueNamesOfSignUpItemsForUsername == null ? null : valueNamesOfSignUpItemsForUsername.split(",");
	}

	public void setValueNamesOfSignUpItemsForUsername(String valueNamesOfSignUpItemsForUsername) {
		this.valueNamesOfSignUpItemsForUsername = valueNamesOfSignUpItemsForUsername;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Long getPubSignUpPath() {
		return pubSignUpPath;
	}

	public void setPubSignUpPath(Long pubSignUpPath) {
		this.pubSignUpPath = pubSignUpPath;
	}

	public Long getUsecase() {
		return usecase;
	}

	public void setUsecase(Long usecase) {
		this.usecase = usecase;
	}

	public String getUserGroupIdList() {
		return userGroupIdList;
	}

	public void setUserGroupIdList(String userGroupIdList) {
		this.userGroupIdList = userGroupIdList;
	}

	public String getGroupTemplateIdList() {
		return groupTemplateIdList;
	}

	public void setGroupTemplateIdList(String groupTemplateIdList) {
		this.groupTemplateIdList = groupTemplateIdList;
	}

	public String getLoginTypeIds() {
		return loginTypeIds;
	}

	public void setLoginTypeIds(String loginTypeIds) {
		this.loginTypeIds = loginTypeIds;
	}

	public Long getInviteDuration() {
		return inviteDuration;
	}

	public void setInviteDuration(Long inviteDuration) {
		this.inviteDuration = inviteDuration;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Boolean getEnableDiffMail() {
		return enableDiffMail;
	}

	public void setEnableDiffMail(Boolean enableDiffMail) {
		this.enableDiffMail = enableDiffMail;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public Long getVisibility() {
		return visibility;
	}

	public void setVisibility(Long visibility) {
		this.visibility = visibility;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/** @return whether a sign-up of this configuration identifies the user by eID */
	public Boolean geteIdIdentActive() {
		return eIdIdentActive;
	}

	public void seteIdIdentActive(Boolean eIdIdentActive) {
		this.eIdIdentActive = eIdIdentActive;
	}

	/** @return the items of the sign-up form, once loaded */
	public List<SignUpItem> getSignUpItems() {
		return signUpItems;
	}

	public void setSignUpItems(List<SignUpItem> signUpItems) {
		// Stores the given list itself, so later changes by the caller show here; null is accepted
		// and then returned by getSignUpItems.
		this.signUpItems = signUpItems;
	}
}
