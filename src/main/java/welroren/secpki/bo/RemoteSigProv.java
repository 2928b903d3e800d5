/*
 * Holds the configuration of one remote signature provider: account and partner credentials,
 * service, sign, pending and evidence URLs, settings for several integrations, the signature
 * levels it may produce and whether it is active, preferred or default. defAttributes reports
 * eighty-five names; all but name have a field here. Three spots behave differently from plain
 * store-and-return: the providerTypeId accessors read and write remSigProvTypeId, the
 * missingFields and ignoredFields setters join their arguments into one comma-separated string,
 * and isDefault turns an unset flag into false. Every other Boolean getter can return null.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored remote sig prov (table RemoteSigProv).
 */
public class RemoteSigProv extends Entity {

	/**
	 * Used only by Java serialization; a stream written with another value fails to read with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * Shared by all instances. It lists name, which has no field or accessor in this class, and
	 * defaultValue, whose accessors are named isDefault and setDefault.
	 */
	private static final String[] attributeNames = { "providerTypeId", "providerType", "accountName", "accountPassword", "partnerRole", "partnerAccountName", "partnerAccountPassword", "sealConfigId", "orgId", "typeId", "active", "label", "visibility", "url", "serviceUrl", "signable", "testMode", "requiresAuth", "verified", "name", "providerId", "partnerAccount", "partnerAccountPwd", "httpBasicAuthUser", "httpBasicAuthPwd", "signConfigId", "deleted", "advancedSigAllowed", "qualSigAllowed", "digSealSigAllowed", "mabEidas", "signMeApiUrl", "signMeWebUrl", "prefIdentVerType", "cloudSigCBaseUrl", "cloudSigCAccountId", "mabRedirectUri", "mabClientId", "mabClientSecret", "signUrl", "pendingUrl", "verifyEvidenceUrl", "mabWellKnownUrl", "claimedIdentity", "missingFields", "enabled", "ignoredFields", "sigType8", "sigType9", "sigType17", "sigType18", "belongsToDifferentOrg", "remSigProvTypeId", "configById", "longValue", "tenantVisibility", "qbePattern", "type", "authUrl", "username", "certExpiry", "sigHost", "apiUrl", "localCaPath", "trustedCaPath", "identityId", "email", "simpleSignatureSupported", "advancedSignatureSupported", "qualifiedSignatureSupported", "digitalSealSupported", "accountStates", "provider", "cloudEndpoint", "tenant", "realm", "apiUser", "apiPassword", "verificationType", "authSealConfigId", "authSignConfigId", "authUse", "shortNames", "preferred", "defaultValue" };

	private Long providerTypeId;
	/**
	 * An Integer here, whereas RemSigProvAccnt keeps providerType as a String, so values cannot be
	 * assigned across without conversion.
	 */
	private Integer providerType;
	private String accountName;
	/**
	 * Held and returned as a plain String; the class stores every password and secret field
	 * exactly as its setter receives it.
	 */
	private String accountPassword;
	private String partnerRole;
	private String partnerAccountName;
	private String partnerAccountPassword;
	private Long sealConfigId;
	private Long orgId;
	private Long typeId;
	/**
	 * Boxed, so isActive gives null when unset, unlike isDefault; test it with Boolean.TRUE.equals
	 * rather than unboxing it.
	 */
	private Boolean active;
	private String label;
	/**
	 * A Long, while tenantVisibility is a String; the two are set independently.
	 */
	private Long visibility;
	private String url;
	private String serviceUrl;
	private Boolean signable;
	private Boolean testMode;
	private Boolean requiresAuth;
	private Boolean verified;
	private Long providerId;
	/**
	 * A field of its own, apart from partnerAccountName; likewise partnerAccountPwd is apart from
	 * partnerAccountPassword, and setting one of a pair never updates the other.
	 */
	private String partnerAccount;
	private String partnerAccountPwd;
	private String httpBasicAuthUser;
	private String httpBasicAuthPwd;
	private Long signConfigId;
	private Boolean deleted;
	private Boolean advancedSigAllowed;
	private Boolean qualSigAllowed;
	private Boolean digSealSigAllowed;
	private Boolean mabEidas;
	private String signMeApiUrl;
	private String signMeWebUrl;
	private String prefIdentVerType;
	private String cloudSigCBaseUrl;
	private String cloudSigCAccountId;
	private String mabRedirectUri;
	private String mabClientId;
	private String mabClientSecret;
	private String signUrl;
	private String pendingUrl;
	private String verifyEvidenceUrl;
	private String mabWellKnownUrl;
	private String claimedIdentity;
	private String missingFields;
	/**
	 * A flag apart from active; getEnabled and isActive read different fields, so one can be TRUE
	 * while the other is FALSE or null.
	 */
	private Boolean enabled;
	private String ignoredFields;
	private Boolean sigType8;
	private Boolean sigType9;
	private Boolean sigType17;
	private Boolean sigType18;
	/**
	 * Stored as a String, not a Boolean, so callers compare text; no conversion happens here.
	 */
	private String belongsToDifferentOrg;
	/**
	 * Backs both getRemSigProvTypeId and getProviderTypeId; a write through either setter replaces
	 * the same value.
	 */
	private Long remSigProvTypeId;
	private Long configById;
	/**
	 * A String field; nothing in this class converts it to a number.
	 */
	private String longValue;
	private String tenantVisibility;
	private String qbePattern;
	/**
	 * A Long separate from typeId, providerType and remSigProvTypeId; each of these is written
	 * through its own setter and none derives from another.
	 */
	private Long type;
	private String authUrl;
	/**
	 * Separate from apiUser and httpBasicAuthUser; each user name field is set on its own.
	 */
	private String username;
	private Long certExpiry;
	private String sigHost;
	private String apiUrl;
	private String localCaPath;
	private String trustedCaPath;
	private Long identityId;
	private String email;
	private Boolean simpleSignatureSupported;
	private Boolean advancedSignatureSupported;
	private Boolean qualifiedSignatureSupported;
	private Boolean digitalSealSupported;
	private String accountStates;
	private String provider;
	private String cloudEndpoint;
	private String tenant;
	private String realm;
	private String apiUser;
	private String apiPassword;
	private String verificationType;
	private Long authSealConfigId;
	private Long authSignConfigId;
	private Boolean authUse;
	private String shortNames;
	/**
	 * Independent of defaultValue: a provider can be preferred, default, both or neither, and
	 * getPreferred, unlike isDefault, returns null when unset.
	 */
	private Boolean preferred;
	/**
	 * Read only through isDefault, which folds null into false; setDefault stores null as given.
	 */
	private Boolean defaultValue;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** The provider's type, stored under remSigProvTypeId. */
	public Long getProviderTypeId() {
		// Gives the same value as getRemSigProvTypeId; e.g. after setRemSigProvTypeId(5L) this
		// returns 5.
		return remSigProvTypeId;
	}

	public void setProviderTypeId(Long providerTypeId) {
		// Overwrites remSigProvTypeId, so setProviderTypeId(3L) followed by
		// setRemSigProvTypeId(5L) leaves both getters at 5; the last call wins.
		this.remSigProvTypeId = providerTypeId;
	}

	public Integer getProviderType() {
		return providerType;
	}

	public void setProviderType(Integer providerType) {
		this.providerType = providerType;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountPassword() {
		return accountPassword;
	}

	public void setAccountPassword(String accountPassword) {
		this.accountPassword = accountPassword;
	}

	public String getPartnerRole() {
		return partnerRole;
	}

	public void setPartnerRole(String partnerRole) {
		this.partnerRole = partnerRole;
	}

	public String getPartnerAccountName() {
		return partnerAccountName;
	}

	public void setPartnerAccountName(String partnerAccountName) {
		this.partnerAccountName = partnerAccountName;
	}

	public String getPartnerAccountPassword() {
		return partnerAccountPassword;
	}

	public void setPartnerAccountPassword(String partnerAccountPassword) {
		this.partnerAccountPassword = partnerAccountPassword;
	}

	public Long getSealConfigId() {
		return sealConfigId;
	}

	public void setSealConfigId(Long sealConfigId) {
		this.sealConfigId = sealConfigId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	/**
	 * Returns the field as is, null when never set, unlike isDefault.
	 */
	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Long getVisibility() {
		return visibility;
	}

	public void setVisibility(Long visibility) {
		this.visibility = visibility;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public Boolean getSignable() {
		return signable;
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	public Boolean getTestMode() {
		return testMode;
	}

	public void setTestMode(Boolean testMode) {
		this.testMode = testMode;
	}

	public Boolean getRequiresAuth() {
		return requiresAuth;
	}

	public void setRequiresAuth(Boolean requiresAuth) {
		this.requiresAuth = requiresAuth;
	}

	public Boolean getVerified() {
		return verified;
	}

	public void setVerified(Boolean verified) {
		this.verified = verified;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	public String getPartnerAccount() {
		return partnerAccount;
	}

	public void setPartnerAccount(String partnerAccount) {
		this.partnerAccount = partnerAccount;
	}

	public String getPartnerAccountPwd() {
		return partnerAccountPwd;
	}

	public void setPartnerAccountPwd(String partnerAccountPwd) {
		this.partnerAccountPwd = partnerAccountPwd;
	}

	public String getHttpBasicAuthUser() {
		return httpBasicAuthUser;
	}

	public void setHttpBasicAuthUser(String httpBasicAuthUser) {
		this.httpBasicAuthUser = httpBasicAuthUser;
	}

	public String getHttpBasicAuthPwd() {
		return httpBasicAuthPwd;
	}

	public void setHttpBasicAuthPwd(String httpBasicAuthPwd) {
		this.httpBasicAuthPwd = httpBasicAuthPwd;
	}

	public Long getSignConfigId() {
		return signConfigId;
	}

	public void setSignConfigId(Long signConfigId) {
		this.signConfigId = signConfigId;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getAdvancedSigAllowed() {
		return advancedSigAllowed;
	}

	public void setAdvancedSigAllowed(Boolean advancedSigAllowed) {
		this.advancedSigAllowed = advancedSigAllowed;
	}

	public Boolean getQualSigAllowed() {
		return qualSigAllowed;
	}

	public void setQualSigAllowed(Boolean qualSigAllowed) {
		this.qualSigAllowed = qualSigAllowed;
	}

	public Boolean getDigSealSigAllowed() {
		return digSealSigAllowed;
	}

	public void setDigSealSigAllowed(Boolean digSealSigAllowed) {
		this.digSealSigAllowed = digSealSigAllowed;
	}

	public Boolean getMabEidas() {
		return mabEidas;
	}

	public void setMabEidas(Boolean mabEidas) {
		this.mabEidas = mabEidas;
	}

	public String getSignMeApiUrl() {
		return signMeApiUrl;
	}

	public void setSignMeApiUrl(String signMeApiUrl) {
		this.signMeApiUrl = signMeApiUrl;
	}

	public String getSignMeWebUrl() {
		return signMeWebUrl;
	}

	public void setSignMeWebUrl(String signMeWebUrl) {
		this.signMeWebUrl = signMeWebUrl;
	}

	public String getPrefIdentVerType() {
		return prefIdentVerType;
	}

	public void setPrefIdentVerType(String prefIdentVerType) {
		this.prefIdentVerType = prefIdentVerType;
	}

	public String getCloudSigCBaseUrl() {
		return cloudSigCBaseUrl;
	}

	public void setCloudSigCBaseUrl(String cloudSigCBaseUrl) {
		this.cloudSigCBaseUrl = cloudSigCBaseUrl;
	}

	public String getCloudSigCAccountId() {
		return cloudSigCAccountId;
	}

	public void setCloudSigCAccountId(String cloudSigCAccountId) {
		this.cloudSigCAccountId = cloudSigCAccountId;
	}

	public String getMabRedirectUri() {
		return mabRedirectUri;
	}

	public void setMabRedirectUri(String mabRedirectUri) {
		this.mabRedirectUri = mabRedirectUri;
	}

	public String getMabClientId() {
		return mabClientId;
	}

	public void setMabClientId(String mabClientId) {
		this.mabClientId = mabClientId;
	}

	public String getMabClientSecret() {
		return mabClientSecret;
	}

	public void setMabClientSecret(String mabClientSecret) {
		this.mabClientSecret = mabClientSecret;
	}

	public String getSignUrl() {
		return signUrl;
	}

	public void setSignUrl(String signUrl) {
		this.signUrl = signUrl;
	}

	public String getPendingUrl() {
		return pendingUrl;
	}

	public void setPendingUrl(String pendingUrl) {
		this.pendingUrl = pendingUrl;
	}

	public String getVerifyEvidenceUrl() {
		return verifyEvidenceUrl;
	}

	public void setVerifyEvidenceUrl(String verifyEvidenceUrl) {
		this.verifyEvidenceUrl = verifyEvidenceUrl;
	}

	public String getMabWellKnownUrl() {
		return mabWellKnownUrl;
	}

	public void setMabWellKnownUrl(String mabWellKnownUrl) {
		this.mabWellKnownUrl = mabWellKnownUrl;
	}

	public String getClaimedIdentity() {
		return claimedIdentity;
	}

	public void setClaimedIdentity(String claimedIdentity) {
		this.claimedIdentity = claimedIdentity;
	}

	public String getMissingFields() {
		// Returns the joined string, not the original array; splitting on commas gets the names
		// back only if none of them contained a comma.
		return missingFields;
	}

	/** Keeps the field names comma-separated. */
	public void setMissingFields(String... missingFields) {
		// String.join with a comma: ("email", "mobilePhone") gives "email,mobilePhone" and no
		// arguments give an empty string rather than null. A null array stores null, but a single
		// (String) null argument arrives as an array holding one null element, which String.join
		// writes out as the text null. Each call replaces the earlier value instead of appending
		// to it.
		this.missingFields = missingFields == null ? null : String.join(",", missingFields);
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getIgnoredFields() {
		return ignoredFields;
	}

	/** Keeps the field names comma-separated. */
	public void setIgnoredFields(String... ignoredFields) {
		// Joins exactly like setMissingFields: ("a") gives "a" and ("a", "b") gives "a,b"; the
		// result replaces any earlier list.
		this.ignoredFields = ignoredFields == null ? null : String.join(",", ignoredFields);
	}

	public Boolean getSigType8() {
		return sigType8;
	}

	public void setSigType8(Boolean sigType8) {
		this.sigType8 = sigType8;
	}

	public Boolean getSigType9() {
		return sigType9;
	}

	public void setSigType9(Boolean sigType9) {
		this.sigType9 = sigType9;
	}

	public Boolean getSigType17() {
		return sigType17;
	}

	public void setSigType17(Boolean sigType17) {
		this.sigType17 = sigType17;
	}

	public Boolean getSigType18() {
		return sigType18;
	}

	public void setSigType18(Boolean sigType18) {
		this.sigType18 = sigType18;
	}

	public String getBelongsToDifferentOrg() {
		return belongsToDifferentOrg;
	}

	public void setBelongsToDifferentOrg(String belongsToDifferentOrg) {
		this.belongsToDifferentOrg = belongsToDifferentOrg;
	}

	public Long getRemSigProvTypeId() {
		return remSigProvTypeId;
	}

	public void setRemSigProvTypeId(Long remSigProvTypeId) {
		this.remSigProvTypeId = remSigProvTypeId;
	}

	public Long getConfigById() {
		return configById;
	}

	public void setConfigById(Long configById) {
		this.configById = configById;
	}

	public String getLongValue() {
		return longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}

	public String getTenantVisibility() {
		return tenantVisibility;
	}

	public void setTenantVisibility(String tenantVisibility) {
		this.tenantVisibility = tenantVisibility;
	}

	public String getQbePattern() {
		return qbePattern;
	}

	public void setQbePattern(String qbePattern) {
		this.qbePattern = qbePattern;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	public String getAuthUrl() {
		return authUrl;
	}

	public void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Long getCertExpiry() {
		return certExpiry;
	}

	public void setCertExpiry(Long certExpiry) {
		this.certExpiry = certExpiry;
	}

	public String getSigHost() {
		return sigHost;
	}

	public void setSigHost(String sigHost) {
		this.sigHost = sigHost;
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getLocalCaPath() {
		return localCaPath;
	}

	public void setLocalCaPath(String localCaPath) {
		this.localCaPath = localCaPath;
	}

	public String getTrustedCaPath() {
		return trustedCaPath;
	}

	public void setTrustedCaPath(String trustedCaPath) {
		this.trustedCaPath = trustedCaPath;
	}

	public Long getIdentityId() {
		return identityId;
	}

	public void setIdentityId(Long identityId) {
		this.identityId = identityId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Nullable like the other three isXSupported getters; these flags are separate fields from
	 * advancedSigAllowed, qualSigAllowed and digSealSigAllowed, and setting one leaves the others
	 * as they were.
	 */
	public Boolean isSimpleSignatureSupported() {
		return simpleSignatureSupported;
	}

	public void setSimpleSignatureSupported(Boolean simpleSignatureSupported) {
		this.simpleSignatureSupported = simpleSignatureSupported;
	}

	public Boolean isAdvancedSignatureSupported() {
		return advancedSignatureSupported;
	}

	public void setAdvancedSignatureSupported(Boolean advancedSignatureSupported) {
		this.advancedSignatureSupported = advancedSignatureSupported;
	}

	public Boolean isQualifiedSignatureSupported() {
		return qualifiedSignatureSupported;
	}

	public void setQualifiedSignatureSupported(Boolean qualifiedSignatureSupported) {
		this.qualifiedSignatureSupported = qualifiedSignatureSupported;
	}

	public Boolean isDigitalSealSupported() {
		return digitalSealSupported;
	}

	public void setDigitalSealSupported(Boolean digitalSealSupported) {
		this.digitalSealSupported = digitalSealSupported;
	}

	public String getAccountStates() {
		return accountStates;
	}

	public void setAccountStates(String accountStates) {
		this.accountStates = accountStates;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getCloudEndpoint() {
		return cloudEndpoint;
	}

	public void setCloudEndpoint(String cloudEndpoint) {
		this.cloudEndpoint = cloudEndpoint;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getApiUser() {
		return apiUser;
	}

	public void setApiUser(String apiUser) {
		this.apiUser = apiUser;
	}

	public String getApiPassword() {
		return apiPassword;
	}

	public void setApiPassword(String apiPassword) {
		this.apiPassword = apiPassword;
	}

	public String getVerificationType() {
		return verificationType;
	}

	public void setVerificationType(String verificationType) {
		this.verificationType = verificationType;
	}

	public Long getAuthSealConfigId() {
		return authSealConfigId;
	}

	public void setAuthSealConfigId(Long authSealConfigId) {
		this.authSealConfigId = authSealConfigId;
	}

	public Long getAuthSignConfigId() {
		return authSignConfigId;
	}

	public void setAuthSignConfigId(Long authSignConfigId) {
		this.authSignConfigId = authSignConfigId;
	}

	public Boolean getAuthUse() {
		return authUse;
	}

	public void setAuthUse(Boolean authUse) {
		this.authUse = authUse;
	}

	public String getShortNames() {
		return shortNames;
	}

	public void setShortNames(String shortNames) {
		this.shortNames = shortNames;
	}

	public Boolean getPreferred() {
		return preferred;
	}

	public void setPreferred(Boolean preferred) {
		this.preferred = preferred;
	}

	/** @return whether the provider is the default one; false while its flag is unset */
	public Boolean isDefault() {
		// Boolean.TRUE.equals yields true only for TRUE; FALSE and null both yield false, so the
		// result is never null and can be unboxed without a NullPointerException.
		return Boolean.TRUE.equals(defaultValue);
	}

	public void setDefault(Boolean defaultValue) {
		// Stores null as is; isDefault later reports it as false, so null and FALSE cannot be told
		// apart through the getter.
		this.defaultValue = defaultValue;
	}
}
