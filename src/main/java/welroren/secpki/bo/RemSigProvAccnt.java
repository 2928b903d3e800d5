/*
 * Holds one remote signature provider account as a flat bean of forty-six attributes: account and
 * provider ids, login names, the identity record with name, birth and residence details, and
 * verification and signing flags. Every name defAttributes reports has a getter and setter here;
 * the primaryKey pair reads and writes the inherited id through getId and setId. toLoginMap is the
 * one method that derives anything, copying four of the values into a fresh map. All other setters
 * store their argument unchanged, null included.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored rem sig prov accnt (table RemSigProvAccnt).
 */
public class RemSigProvAccnt extends Entity {

	/**
	 * Relevant only to Java serialization, where a stream carrying another value is refused with
	 * InvalidClassException on reading.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * Shared by all accounts rather than copied per instance; each name pairs with the accessor of
	 * the same spelling, e.g. primaryKey with getPrimaryKey.
	 */
	private static final String[] attributeNames = { "secretHash", "accountId", "providerTypeId", "accountName", "userId", "signMeIdentityId", "remSigProvTypeId", "remSigProvUsername", "orgId", "primaryKey", "externalUserId", "providerId", "identId", "remSigProvId", "creationDate", "expiryDate", "identStatus", "mobilePhone", "userIdId", "userName", "verificationLevel", "providerType", "email", "signingPossible", "validUntil", "creatingOrganizationId", "createdTimestamp", "modifiedTimestamp", "preferredLanguage", "academicTitle", "artisticName", "givenNames", "familyNames", "dateOfBirth", "placeOfBirth", "nationality", "mobilePhoneNumber", "residenceStreet", "residenceCity", "residencePostalCode", "residenceCountry", "residenceRegion", "identificationMethod", "identityVerified", "verificationDate", "signingAllowed" };

	/**
	 * toLoginMap leaves this out; nothing in this class computes or compares the hash, and the
	 * setter stores whatever String it receives.
	 */
	private String secretHash;
	private Long accountId;
	/**
	 * Separate from remSigProvTypeId: setting one leaves the other untouched, and toLoginMap reads
	 * only this one. In RemoteSigProv, by contrast, the providerTypeId accessors go to
	 * remSigProvTypeId.
	 */
	private Long providerTypeId;
	private String accountName;
	/**
	 * userId, userIdId and externalUserId are three independent Long fields; none is filled from
	 * another.
	 */
	private Long userId;
	private String signMeIdentityId;
	private Long remSigProvTypeId;
	private String remSigProvUsername;
	private Long orgId;
	private Long primaryKey;
	private Long externalUserId;
	private Long providerId;
	private String identId;
	private Long remSigProvId;
	private Date creationDate;
	private Date expiryDate;
	/**
	 * Integer here, though RemSigHstryView carries identStatus as a String, so copying between
	 * them needs a conversion.
	 */
	private Integer identStatus;
	/**
	 * Stored apart from mobilePhoneNumber; the setters do not copy one into the other, so a reader
	 * must use the field the writer filled.
	 */
	private String mobilePhone;
	private Long userIdId;
	private String userName;
	private String verificationLevel;
	private String providerType;
	private String email;
	/**
	 * Boxed Boolean with three states, TRUE, FALSE and null when never set; unboxing a null in an
	 * if or into a boolean throws NullPointerException, and the same holds for identityVerified
	 * and signingAllowed.
	 */
	private Boolean signingPossible;
	private Date validUntil;
	private String creatingOrganizationId;
	/**
	 * Kept as a String, unlike creationDate which is a Date; nothing here parses or formats either
	 * one, so the two can disagree.
	 */
	private String createdTimestamp;
	private String modifiedTimestamp;
	private String preferredLanguage;
	private String academicTitle;
	private String artisticName;
	private String givenNames;
	private String familyNames;
	/**
	 * Text, not a Date: the setter accepts any String without parsing or checking a format.
	 */
	private String dateOfBirth;
	private String placeOfBirth;
	private String nationality;
	private String mobilePhoneNumber;
	private String residenceStreet;
	private String residenceCity;
	private String residencePostalCode;
	private String residenceCountry;
	private String residenceRegion;
	private String identificationMethod;
	private Boolean identityVerified;
	private Date verificationDate;
	private Boolean signingAllowed;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getSecretHash() {
		return secretHash;
	}

	public void setSecretHash(String secretHash) {
		this.secretHash = secretHash;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Long getProviderTypeId() {
		return providerTypeId;
	}

	public void setProviderTypeId(Long providerTypeId) {
		this.providerTypeId = providerTypeId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getSignMeIdentityId() {
		return signMeIdentityId;
	}

	public void setSignMeIdentityId(String signMeIdentityId) {
		this.signMeIdentityId = signMeIdentityId;
	}

	public Long getRemSigProvTypeId() {
		return remSigProvTypeId;
	}

	public void setRemSigProvTypeId(Long remSigProvTypeId) {
		this.remSigProvTypeId = remSigProvTypeId;
	}

	public String getRemSigProvUsername() {
		return remSigProvUsername;
	}

	public void setRemSigProvUsername(String remSigProvUsername) {
		this.remSigProvUsername = remSigProvUsername;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/** The row's id, under the name the account service uses. */
	public Long getPrimaryKey() {
		// Returns whatever the inherited getId returns; e.g. after setId(42L) this gives 42.
		return getId();
	}

	public void setPrimaryKey(Long primaryKey) {
		// Forwards to setId, so setting the primary key and setting the id are the same write; a
		// null is passed on unchecked.
		setId(primaryKey);
	}

	public Long getExternalUserId() {
		return externalUserId;
	}

	public void setExternalUserId(Long externalUserId) {
		this.externalUserId = externalUserId;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public String getIdentId() {
		return identId;
	}

	public void setIdentId(String identId) {
		this.identId = identId;
	}

	public Long getRemSigProvId() {
		return remSigProvId;
	}

	public void setRemSigProvId(Long remSigProvId) {
		this.remSigProvId = remSigProvId;
	}

	/**
	 * Hands out the stored Date, not a copy, so mutating it changes this account; expiryDate,
	 * validUntil and verificationDate behave the same way.
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public Integer getIdentStatus() {
		return identStatus;
	}

	public void setIdentStatus(Integer identStatus) {
		this.identStatus = identStatus;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getVerificationLevel() {
		return verificationLevel;
	}

	public void setVerificationLevel(String verificationLevel) {
		this.verificationLevel = verificationLevel;
	}

	public String getProviderType() {
		return providerType;
	}

	public void setProviderType(String providerType) {
		this.providerType = providerType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getSigningPossible() {
		return signingPossible;
	}

	public void setSigningPossible(Boolean signingPossible) {
		this.signingPossible = signingPossible;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public String getCreatingOrganizationId() {
		return creatingOrganizationId;
	}

	public void setCreatingOrganizationId(String creatingOrganizationId) {
		this.creatingOrganizationId = creatingOrganizationId;
	}

	public String getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public String getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public void setModifiedTimestamp(String modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}

	public String getPreferredLanguage() {
		return preferredLanguage;
	}

	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	public String getAcademicTitle() {
		return academicTitle;
	}

	public void setAcademicTitle(String academicTitle) {
		this.academicTitle = academicTitle;
	}

	public String getArtisticName() {
		return artisticName;
	}

	public void setArtisticName(String artisticName) {
		this.artisticName = artisticName;
	}

	public String getGivenNames() {
		return givenNames;
	}

	public void setGivenNames(String givenNames) {
		this.givenNames = givenNames;
	}

	public String getFamilyNames() {
		return familyNames;
	}

	public void setFamilyNames(String familyNames) {
		this.familyNames = familyNames;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	public void setPlaceOfBirth(String placeOfBirth) {
		this.placeOfBirth = placeOfBirth;
	}

	public String getNationality() {
		return nationality;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public String getResidenceStreet() {
		return residenceStreet;
	}

	public void setResidenceStreet(String residenceStreet) {
		this.residenceStreet = residenceStreet;
	}

	public String getResidenceCity() {
		return residenceCity;
	}

	public void setResidenceCity(String residenceCity) {
		this.residenceCity = residenceCity;
	}

	public String getResidencePostalCode() {
		return residencePostalCode;
	}

	public void setResidencePostalCode(String residencePostalCode) {
		this.residencePostalCode = residencePostalCode;
	}

	public String getResidenceCountry() {
		return residenceCountry;
	}

	public void setResidenceCountry(String residenceCountry) {
		this.residenceCountry = residenceCountry;
	}

	public String getResidenceRegion() {
		return residenceRegion;
	}

	public void setResidenceRegion(String residenceRegion) {
		this.residenceRegion = residenceRegion;
	}

	public String getIdentificationMethod() {
		return identificationMethod;
	}

	public void setIdentificationMethod(String identificationMethod) {
		this.identificationMethod = identificationMethod;
	}

	public Boolean getIdentityVerified() {
		return identityVerified;
	}

	public void setIdentityVerified(Boolean identityVerified) {
		this.identityVerified = identityVerified;
	}

	public Date getVerificationDate() {
		return verificationDate;
	}

	public void setVerificationDate(Date verificationDate) {
		this.verificationDate = verificationDate;
	}

	public Boolean getSigningAllowed() {
		return signingAllowed;
	}

	public void setSigningAllowed(Boolean signingAllowed) {
		this.signingAllowed = signingAllowed;
	}

	/** @return what a login with the account answers: its ids, name and provider type, no secrets */
	public java.util.Map<String, Object> toLoginMap() {
		// A new HashMap on each call, so the caller can change it without touching this account.
		java.util.Map<String, Object> values = new java.util.HashMap<>();
		// Keys are lower case, e.g. accountid rather than accountId; a null field still gets its
		// key, mapped to null, because HashMap accepts null values.
		values.put("accountid", getAccountId());
		values.put("accountname", getAccountName());
		// Reads providerTypeId, not remSigProvTypeId; an account with only remSigProvTypeId set
		// reports providertypeid as null.
		values.put("providertypeid", getProviderTypeId());
		values.put("signmeidentityid", getSignMeIdentityId());
		// With accountId 7, providerTypeId 2 and nothing else set, the result holds accountid=7,
		// accountname=null, providertypeid=2 and signmeidentityid=null, four entries in all.
		return values;
	}
}
