/*
 * Represents one SecSign ID as a row of table SecSignID. The row holds its login name, owner ids,
 * password material, counters, dates, reset and restoration flags and a TOTP secret, all in fields
 * read and written by plain accessors. The name is special: it lives in the userName field,
 * getName and getIdName return it, and so getKeyColumn must reach the inherited getIdName to get
 * the key column. getKey likewise forwards to the inherited row id. No accessor validates or
 * converts its value.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored sec sign id (table SecSignID).
 */
public class SecSignID extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The array is static and defAttributes returns it itself, so all instances share it and a
	 * change to it would show in every one; its order follows the field declarations.
	 */
	private static final String[] attributeNames = { "passwordRequired", "password", "userId", "orgId", "passwordAllowed", "userName", "userIdId", "extUserName", "accountId", "passwordHash", "passwordSalt", "primaryKey", "userStatusTypeId", "firstName", "lastName", "emailAddress", "mobilPhoneNr", "dateCreated", "lastLoginDate", "blocked", "created", "loginCount", "failedLoginCount", "requestCount", "state", "passwordResetFlag", "loginType", "confirmedTosVersion", "confirmedTosDate", "idServerUrl", "idServerId", "sourceTypeId", "lastFrozenDate", "passwordReset", "guid", "useId", "restorecode", "restorationEnabled", "deletionGracePeriodBegin", "deletionGracePeriodDuration", "totpSecret", "personId", "creationType", "creationNote", "uniqueId", "resetPassword", "salt" };

	private Boolean passwordRequired;
	/**
	 * password, passwordHash and passwordSalt are three separate fields; setting one does not
	 * compute, update or clear another.
	 */
	private String password;
	private Long userId;
	private Long orgId;
	private Boolean passwordAllowed;
	/**
	 * No getUserName or setUserName exists; this field is reached only through getSecSignId,
	 * setSecSignId, getName and getIdName, so all four see the same value.
	 */
	private String userName;
	/**
	 * userIdId and userId are distinct Long fields, each with its own column and accessors.
	 */
	private Long userIdId;
	private String extUserName;
	private Long accountId;
	private String passwordHash;
	private String passwordSalt;
	private String primaryKey;
	private Long userStatusTypeId;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String mobilPhoneNr;
	private Date dateCreated;
	private Date lastLoginDate;
	private Boolean blocked;
	/**
	 * created is a String, apart from the Date dateCreated; this class does not keep the two in
	 * step.
	 */
	private String created;
	/**
	 * The counters are boxed Integers, null until set; this class only stores them and does not
	 * increment, cap or reset them, so a caller adding one must handle null first.
	 */
	private Integer loginCount;
	private Integer failedLoginCount;
	private Integer requestCount;
	private Integer state;
	/**
	 * passwordResetFlag, passwordReset and resetPassword are three independent Booleans with
	 * separate columns; changing one leaves the other two as they were.
	 */
	private Boolean passwordResetFlag;
	private Integer loginType;
	private String confirmedTosVersion;
	private Date confirmedTosDate;
	private String idServerUrl;
	private String idServerId;
	private Long sourceTypeId;
	private Date lastFrozenDate;
	private Boolean passwordReset;
	private String guid;
	/**
	 * useId is a stored Long column of its own; getKey does not read it.
	 */
	private Long useId;
	private String restorecode;
	private Boolean restorationEnabled;
	/**
	 * The deletion grace period is kept as a start Date and a Long duration; nothing here adds
	 * them or fixes the duration's unit, so the caller must work out the end.
	 */
	private Date deletionGracePeriodBegin;
	private Long deletionGracePeriodDuration;
	private String totpSecret;
	private Long personId;
	private Integer creationType;
	private String creationNote;
	/**
	 * uniqueId is its own column and is not the row id that getKey returns.
	 */
	private Long uniqueId;
	private Boolean resetPassword;
	/**
	 * A byte array separate from the String passwordSalt; getSalt returns the stored array itself,
	 * so writing into the returned array changes this entity's value.
	 */
	private byte[] salt;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean getPasswordRequired() {
		return passwordRequired;
	}

	public void setPasswordRequired(Boolean passwordRequired) {
		this.passwordRequired = passwordRequired;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/** @return the SecSign ID's name, which the user logs in with (its userName column) */
	public String getSecSignId() {
		return userName;
	}

	/** @param secSignId the SecSign ID's name, stored in its userName column */
	public void setSecSignId(String secSignId) {
		this.userName = secSignId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getPasswordAllowed() {
		return passwordAllowed;
	}

	public void setPasswordAllowed(Boolean passwordAllowed) {
		this.passwordAllowed = passwordAllowed;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	/** @return the SecSign ID's name, {@link #getSecSignId()}: the entity has no name attribute of its own */
	@Override
	public String getName() {
		return userName;
	}

	/** @return the SecSign ID's name, {@link #getSecSignId()} */
	@Override
	public String getIdName() {
		return userName;
	}

	/** @return the key column SecSignIDId, since {@link #getIdName()} gives the name */
	@Override
	public String getKeyColumn() {
		// super is needed because this class overrides getIdName to return userName, so an
		// unqualified call would give the name instead of the key column.
		return super.getIdName();
	}

	/** @return the user name an external identity provider knows the user by, or null */
	public String getExtUserName() {
		return extUserName;
	}

	public void setExtUserName(String extUserName) {
		this.extUserName = extUserName;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public String getPasswordSalt() {
		return passwordSalt;
	}

	public void setPasswordSalt(String passwordSalt) {
		this.passwordSalt = passwordSalt;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public Long getUserStatusTypeId() {
		return userStatusTypeId;
	}

	public void setUserStatusTypeId(Long userStatusTypeId) {
		this.userStatusTypeId = userStatusTypeId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getMobilPhoneNr() {
		return mobilPhoneNr;
	}

	public void setMobilPhoneNr(String mobilPhoneNr) {
		this.mobilPhoneNr = mobilPhoneNr;
	}

	/**
	 * Returns the stored Date object itself, so changing it through setTime alters this entity
	 * too; the other Date getters behave the same way.
	 */
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public Integer getLoginCount() {
		return loginCount;
	}

	public void setLoginCount(Integer loginCount) {
		this.loginCount = loginCount;
	}

	public Integer getFailedLoginCount() {
		return failedLoginCount;
	}

	public void setFailedLoginCount(Integer failedLoginCount) {
		this.failedLoginCount = failedLoginCount;
	}

	public Integer getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(Integer requestCount) {
		this.requestCount = requestCount;
	}

	/**
	 * state is a plain Integer code; this class does no range check on it.
	 */
	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Boolean getPasswordResetFlag() {
		return passwordResetFlag;
	}

	public void setPasswordResetFlag(Boolean passwordResetFlag) {
		this.passwordResetFlag = passwordResetFlag;
	}

	/** The login type of the account, a {@link welroren.secsignerext.LoginMethod} code (2: password). */
	public Integer getLoginType() {
		return loginType;
	}

	public void setLoginType(Integer loginType) {
		this.loginType = loginType;
	}

	public String getConfirmedTosVersion() {
		return confirmedTosVersion;
	}

	public void setConfirmedTosVersion(String confirmedTosVersion) {
		this.confirmedTosVersion = confirmedTosVersion;
	}

	public Date getConfirmedTosDate() {
		return confirmedTosDate;
	}

	public void setConfirmedTosDate(Date confirmedTosDate) {
		this.confirmedTosDate = confirmedTosDate;
	}

	/**
	 * idServerUrl and idServerId are kept as given; nothing here parses the URL or ties the two
	 * together.
	 */
	public String getIdServerUrl() {
		return idServerUrl;
	}

	public void setIdServerUrl(String idServerUrl) {
		this.idServerUrl = idServerUrl;
	}

	public String getIdServerId() {
		return idServerId;
	}

	public void setIdServerId(String idServerId) {
		this.idServerId = idServerId;
	}

	public Long getSourceTypeId() {
		return sourceTypeId;
	}

	public void setSourceTypeId(Long sourceTypeId) {
		this.sourceTypeId = sourceTypeId;
	}

	public Date getLastFrozenDate() {
		return lastFrozenDate;
	}

	public void setLastFrozenDate(Date lastFrozenDate) {
		this.lastFrozenDate = lastFrozenDate;
	}

	public Boolean getPasswordReset() {
		return passwordReset;
	}

	public void setPasswordReset(Boolean passwordReset) {
		this.passwordReset = passwordReset;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public Long getUseId() {
		return useId;
	}

	public void setUseId(Long useId) {
		this.useId = useId;
	}

	/**
	 * restorecode and restorationEnabled are separate columns; this class does not check that a
	 * code is present when restoration is enabled.
	 */
	public String getRestorecode() {
		return restorecode;
	}

	public void setRestorecode(String restorecode) {
		this.restorecode = restorecode;
	}

	public Boolean getRestorationEnabled() {
		return restorationEnabled;
	}

	public void setRestorationEnabled(Boolean restorationEnabled) {
		this.restorationEnabled = restorationEnabled;
	}

	public Date getDeletionGracePeriodBegin() {
		return deletionGracePeriodBegin;
	}

	public void setDeletionGracePeriodBegin(Date deletionGracePeriodBegin) {
		this.deletionGracePeriodBegin = deletionGracePeriodBegin;
	}

	public Long getDeletionGracePeriodDuration() {
		return deletionGracePeriodDuration;
	}

	public void setDeletionGracePeriodDuration(Long deletionGracePeriodDuration) {
		this.deletionGracePeriodDuration = deletionGracePeriodDuration;
	}

	public String getTotpSecret() {
		return totpSecret;
	}

	public void setTotpSecret(String totpSecret) {
		this.totpSecret = totpSecret;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	/** @return the SecSign ID's key: the id of its row, which the SMS history stores as secSignIdKey */
	public Long getKey() {
		// Delegates to the inherited getId, so the key and the row id can never differ.
		return getId();
	}

	/**
	 * creationType is an Integer code and creationNote is free text, stored side by side without
	 * checks.
	 */
	public Integer getCreationType() {
		return creationType;
	}

	public void setCreationType(Integer creationType) {
		this.creationType = creationType;
	}

	public String getCreationNote() {
		return creationNote;
	}

	public void setCreationNote(String creationNote) {
		this.creationNote = creationNote;
	}

	public Long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(Long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Boolean getResetPassword() {
		return resetPassword;
	}

	public void setResetPassword(Boolean resetPassword) {
		this.resetPassword = resetPassword;
	}

	public byte[] getSalt() {
		return salt;
	}

	public void setSalt(byte[] salt) {
		this.salt = salt;
	}
}
