/*
 * Holds one stored OIDC identity provider row of 64 fields: switches, endpoint URLs, client
 * credentials, attribute and claim names, and several IDs, all named by defAttributes for the
 * Entity base class. Every getter returns its field and every setter stores its argument, with no
 * parsing, defaults or checks. URLs, scopes and claim names therefore stay plain text whose
 * meaning lies with the callers. All fields start null on a new instance, including the Boolean
 * and Integer ones.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored oidc identity prov (table OidcIdentityProv).
 */
public class OidcIdentityProv extends Entity {

	/**
	 * Serialization version; instances serialized under another value are rejected when read back.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * Returned by defAttributes, so the same array object serves every instance and every call.
	 * Entries such as graphApi and onBoarding name Boolean fields, while most name String fields.
	 */
	private static final String[] attributeNames = { "enabled", "opName", "opType", "orgId", "serverUrl", "name", "providerId", "graphApi", "authorizationUrl", "tokenUrl", "clientId", "clientSecret", "redirectUri", "authPrompt", "authScope", "claimIdentity", "urlAfterLogin", "onBoarding", "resourceServer", "userInfoUrl", "extUserGroup", "active", "attrForGroups", "attrForLastName", "attrForFirstName", "attrForEmail", "attrForCountry", "attrForState", "attrForLocation", "attrForDepartmnt", "attrForCompany", "attrForPosition", "attrForUserPrincipalName", "attrForAdGuid", "attrForAdSid", "allowedNullFields", "tenantId", "graphApiUrl", "scope", "directoryServer", "firstNameClaim", "lastNameClaim", "departmentClaim", "emailClaim", "upnClaim", "companyNameClaim", "countryClaim", "stateClaim", "objectGuidClaim", "objectSidClaim", "positionClaim", "accountId", "primaryKey", "groupClaim", "authority", "groupProvider", "adObjectGuidClaim", "adObjectSidClaim", "usernameClaim", "targetPath", "userInfoEndpoint", "displayName", "providerType", "label", "code" };

	/**
	 * Boolean, so it can be null; code that tests it with if (getEnabled()) throws
	 * NullPointerException when no value is set.
	 */
	private Boolean enabled;
	private String opName;
	/**
	 * opName and opType are free text; this class enforces no set of allowed values.
	 */
	private String opType;
	private Long orgId;
	private String serverUrl;
	/**
	 * providerId is a Long while providerType below is an Integer; the two are set independently.
	 */
	private Long providerId;
	/**
	 * graphApi and graphApiUrl are set independently; turning on graphApi does not fill in
	 * graphApiUrl.
	 */
	private Boolean graphApi;
	/**
	 * The endpoint fields below hold URL text as given; nothing here checks syntax, scheme or
	 * reachability.
	 */
	private String authorizationUrl;
	private String tokenUrl;
	private String clientId;
	/**
	 * Held and returned as plain text, with no encoding or masking in this class.
	 */
	private String clientSecret;
	private String redirectUri;
	private String authPrompt;
	/**
	 * authScope and scope below are two independent String fields; neither setter touches the
	 * other.
	 */
	private String authScope;
	private String claimIdentity;
	private String urlAfterLogin;
	/**
	 * Another Boolean that reads null until set. Its getter is getOnBoarding, not isOnBoarding,
	 * unlike isGraphApi.
	 */
	private Boolean onBoarding;
	/**
	 * Plain text like the other settings; no default is filled in when it is null.
	 */
	private String resourceServer;
	private String userInfoUrl;
	/**
	 * A single String, not a list or an ID; this class does not parse it.
	 */
	private String extUserGroup;
	/**
	 * active and enabled are two distinct Boolean fields; setting one never changes the other.
	 */
	private Boolean active;
	/**
	 * Thirteen attrFor fields follow, each an independent String that is set and read on its own;
	 * null means no value is stored.
	 */
	private String attrForGroups;
	private String attrForLastName;
	private String attrForFirstName;
	private String attrForEmail;
	private String attrForCountry;
	private String attrForState;
	private String attrForLocation;
	/**
	 * The spelling attrForDepartmnt is used in the field, the accessors and the attribute names
	 * alike, so a rename must change all three.
	 */
	private String attrForDepartmnt;
	private String attrForCompany;
	private String attrForPosition;
	private String attrForUserPrincipalName;
	private String attrForAdGuid;
	private String attrForAdSid;
	/**
	 * A single String; this class does not split or interpret it, so any list format is up to its
	 * users.
	 */
	private String allowedNullFields;
	private String tenantId;
	private String graphApiUrl;
	private String scope;
	private String directoryServer;
	/**
	 * The Claim fields from firstNameClaim to positionClaim hold claim names as text. They are
	 * stored separately from the attrFor fields, and this class makes no link between the two
	 * groups.
	 */
	private String firstNameClaim;
	private String lastNameClaim;
	private String departmentClaim;
	private String emailClaim;
	private String upnClaim;
	private String companyNameClaim;
	private String countryClaim;
	private String stateClaim;
	private String objectGuidClaim;
	private String objectSidClaim;
	private String positionClaim;
	/**
	 * accountId and orgId are Long IDs set independently of each other.
	 */
	private Long accountId;
	/**
	 * primaryKey is a plain String attribute like the others; nothing in this class uses it as a
	 * key.
	 */
	private String primaryKey;
	private String groupClaim;
	private String authority;
	private String groupProvider;
	/**
	 * adObjectGuidClaim and adObjectSidClaim are separate from objectGuidClaim and objectSidClaim
	 * above; each pair is set on its own.
	 */
	private String adObjectGuidClaim;
	private String adObjectSidClaim;
	private String usernameClaim;
	private String targetPath;
	/**
	 * userInfoEndpoint and userInfoUrl are two independent String fields; setting one leaves the
	 * other unchanged.
	 */
	private String userInfoEndpoint;
	/**
	 * displayName, label and code are free text stored exactly as passed, including empty strings.
	 */
	private String displayName;
	/**
	 * Integer, so it may be null; unboxing it to int without a check throws NullPointerException.
	 */
	private Integer providerType;
	private String label;
	private String code;

	/**
	 * Gives the Entity base class the shared attribute name array. The same object is returned on
	 * every call, so a change to it affects all instances.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public Long getProviderId() {
		return providerId;
	}

	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	/**
	 * Named isGraphApi but returns Boolean, so it may return null rather than false.
	 */
	public Boolean isGraphApi() {
		return graphApi;
	}

	public void setGraphApi(Boolean graphApi) {
		this.graphApi = graphApi;
	}

	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	public void setAuthorizationUrl(String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public String getClientId() {
		return clientId;
	}

	/**
	 * Stores the value as passed, including null or an empty string; no trimming is done.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getAuthPrompt() {
		return authPrompt;
	}

	public void setAuthPrompt(String authPrompt) {
		this.authPrompt = authPrompt;
	}

	public String getAuthScope() {
		return authScope;
	}

	public void setAuthScope(String authScope) {
		this.authScope = authScope;
	}

	public String getClaimIdentity() {
		return claimIdentity;
	}

	public void setClaimIdentity(String claimIdentity) {
		this.claimIdentity = claimIdentity;
	}

	public String getUrlAfterLogin() {
		return urlAfterLogin;
	}

	public void setUrlAfterLogin(String urlAfterLogin) {
		this.urlAfterLogin = urlAfterLogin;
	}

	/**
	 * Returns null, not false, when no value is set.
	 */
	public Boolean getOnBoarding() {
		return onBoarding;
	}

	public void setOnBoarding(Boolean onBoarding) {
		this.onBoarding = onBoarding;
	}

	public String getResourceServer() {
		return resourceServer;
	}

	public void setResourceServer(String resourceServer) {
		this.resourceServer = resourceServer;
	}

	public String getUserInfoUrl() {
		return userInfoUrl;
	}

	public void setUserInfoUrl(String userInfoUrl) {
		this.userInfoUrl = userInfoUrl;
	}

	public String getExtUserGroup() {
		return extUserGroup;
	}

	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
	}

	/**
	 * Like getEnabled, this may return null; compare with Boolean.TRUE.equals to treat null as
	 * false.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getAttrForGroups() {
		return attrForGroups;
	}

	public void setAttrForGroups(String attrForGroups) {
		this.attrForGroups = attrForGroups;
	}

	public String getAttrForLastName() {
		return attrForLastName;
	}

	public void setAttrForLastName(String attrForLastName) {
		this.attrForLastName = attrForLastName;
	}

	public String getAttrForFirstName() {
		return attrForFirstName;
	}

	public void setAttrForFirstName(String attrForFirstName) {
		this.attrForFirstName = attrForFirstName;
	}

	public String getAttrForEmail() {
		return attrForEmail;
	}

	public void setAttrForEmail(String attrForEmail) {
		this.attrForEmail = attrForEmail;
	}

	public String getAttrForCountry() {
		return attrForCountry;
	}

	public void setAttrForCountry(String attrForCountry) {
		this.attrForCountry = attrForCountry;
	}

	public String getAttrForState() {
		return attrForState;
	}

	public void setAttrForState(String attrForState) {
		this.attrForState = attrForState;
	}

	public String getAttrForLocation() {
		return attrForLocation;
	}

	public void setAttrForLocation(String attrForLocation) {
		this.attrForLocation = attrForLocation;
	}

	public String getAttrForDepartmnt() {
		return attrForDepartmnt;
	}

	public void setAttrForDepartmnt(String attrForDepartmnt) {
		this.attrForDepartmnt = attrForDepartmnt;
	}

	public String getAttrForCompany() {
		return attrForCompany;
	}

	public void setAttrForCompany(String attrForCompany) {
		this.attrForCompany = attrForCompany;
	}

	public String getAttrForPosition() {
		return attrForPosition;
	}

	public void setAttrForPosition(String attrForPosition) {
		this.attrForPosition = attrForPosition;
	}

	public String getAttrForUserPrincipalName() {
		return attrForUserPrincipalName;
	}

	public void setAttrForUserPrincipalName(String attrForUserPrincipalName) {
		this.attrForUserPrincipalName = attrForUserPrincipalName;
	}

	public String getAttrForAdGuid() {
		return attrForAdGuid;
	}

	public void setAttrForAdGuid(String attrForAdGuid) {
		this.attrForAdGuid = attrForAdGuid;
	}

	public String getAttrForAdSid() {
		return attrForAdSid;
	}

	public void setAttrForAdSid(String attrForAdSid) {
		this.attrForAdSid = attrForAdSid;
	}

	public String getAllowedNullFields() {
		return allowedNullFields;
	}

	public void setAllowedNullFields(String allowedNullFields) {
		this.allowedNullFields = allowedNullFields;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getGraphApiUrl() {
		return graphApiUrl;
	}

	/**
	 * Does not change graphApi; the flag and the URL must be set separately.
	 */
	public void setGraphApiUrl(String graphApiUrl) {
		this.graphApiUrl = graphApiUrl;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getDirectoryServer() {
		return directoryServer;
	}

	public void setDirectoryServer(String directoryServer) {
		this.directoryServer = directoryServer;
	}

	public String getFirstNameClaim() {
		return firstNameClaim;
	}

	public void setFirstNameClaim(String firstNameClaim) {
		this.firstNameClaim = firstNameClaim;
	}

	public String getLastNameClaim() {
		return lastNameClaim;
	}

	public void setLastNameClaim(String lastNameClaim) {
		this.lastNameClaim = lastNameClaim;
	}

	public String getDepartmentClaim() {
		return departmentClaim;
	}

	public void setDepartmentClaim(String departmentClaim) {
		this.departmentClaim = departmentClaim;
	}

	public String getEmailClaim() {
		return emailClaim;
	}

	public void setEmailClaim(String emailClaim) {
		this.emailClaim = emailClaim;
	}

	public String getUpnClaim() {
		return upnClaim;
	}

	public void setUpnClaim(String upnClaim) {
		this.upnClaim = upnClaim;
	}

	public String getCompanyNameClaim() {
		return companyNameClaim;
	}

	public void setCompanyNameClaim(String companyNameClaim) {
		this.companyNameClaim = companyNameClaim;
	}

	public String getCountryClaim() {
		return countryClaim;
	}

	public void setCountryClaim(String countryClaim) {
		this.countryClaim = countryClaim;
	}

	public String getStateClaim() {
		return stateClaim;
	}

	public void setStateClaim(String stateClaim) {
		this.stateClaim = stateClaim;
	}

	public String getObjectGuidClaim() {
		return objectGuidClaim;
	}

	public void setObjectGuidClaim(String objectGuidClaim) {
		this.objectGuidClaim = objectGuidClaim;
	}

	public String getObjectSidClaim() {
		return objectSidClaim;
	}

	public void setObjectSidClaim(String objectSidClaim) {
		this.objectSidClaim = objectSidClaim;
	}

	public String getPositionClaim() {
		return positionClaim;
	}

	public void setPositionClaim(String positionClaim) {
		this.positionClaim = positionClaim;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getGroupClaim() {
		return groupClaim;
	}

	public void setGroupClaim(String groupClaim) {
		this.groupClaim = groupClaim;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public String getGroupProvider() {
		return groupProvider;
	}

	public void setGroupProvider(String groupProvider) {
		this.groupProvider = groupProvider;
	}

	public String getAdObjectGuidClaim() {
		return adObjectGuidClaim;
	}

	public void setAdObjectGuidClaim(String adObjectGuidClaim) {
		this.adObjectGuidClaim = adObjectGuidClaim;
	}

	public String getAdObjectSidClaim() {
		return adObjectSidClaim;
	}

	public void setAdObjectSidClaim(String adObjectSidClaim) {
		this.adObjectSidClaim = adObjectSidClaim;
	}

	public String getUsernameClaim() {
		return usernameClaim;
	}

	public void setUsernameClaim(String usernameClaim) {
		this.usernameClaim = usernameClaim;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getUserInfoEndpoint() {
		return userInfoEndpoint;
	}

	public void setUserInfoEndpoint(String userInfoEndpoint) {
		this.userInfoEndpoint = userInfoEndpoint;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Integer getProviderType() {
		return providerType;
	}

	public void setProviderType(Integer providerType) {
		this.providerType = providerType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
