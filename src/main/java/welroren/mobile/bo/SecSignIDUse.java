/*
 * Logs one use of a SecSign ID as a row of table SecSignIDUse. The row records which ID and user
 * were involved, which device, the use type, when the use happened and from where. It also keeps
 * client, server, service and identity-provider details of the request. defAttributes reports the
 * column names, and the accessors store and return each value as given. setUrl, getLoginAddress,
 * getCreationDate and getUseId are aliases onto serviceUrl, dateCreated and the inherited row id
 * rather than fields of their own.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored sec sign id use (table SecSignIDUse).
 */
public class SecSignIDUse extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * description is the one name in this list without a field or accessor in this class; every
	 * other name has a field of the same name.
	 */
	private static final String[] attributeNames = { "secSignIdKey", "useType", "serviceUrl", "protocol", "serviceName", "ipAddress", "hostName", "useDate", "secSignId", "value", "key", "secSignIdId", "parent", "mobileDeviceIndex", "userIdId", "userId", "deviceIndex", "userAgent", "host", "description", "dateCreated", "version", "info", "providerType", "authMethod", "providerName", "remoteAddress", "sourceIp", "accessMethod", "clientInfo", "clientAddress", "applicationName", "serverName", "remoteHost", "loginName", "pluginName", "secSignIdValue", "idType", "resource", "serverIp", "useTime", "idpCode", "idpLabel" };

	private Long secSignIdKey;
	/**
	 * useType holds a SecSignIDUseType.UseType enum constant directly rather than a numeric id, so
	 * the setter accepts any constant or null.
	 */
	private SecSignIDUseType.UseType useType;
	/**
	 * serviceUrl is written by both setServiceUrl and setUrl and read by both getServiceUrl and
	 * getLoginAddress, so the later write wins and all readers see it.
	 */
	private String serviceUrl;
	private String protocol;
	private String serviceName;
	/**
	 * ipAddress, remoteAddress, sourceIp, clientAddress and serverIp, like host, hostName,
	 * remoteHost and serverName, are separate Strings; none is derived from or checked against
	 * another.
	 */
	private String ipAddress;
	private String hostName;
	/**
	 * useDate, useTime and dateCreated are three separate Dates; getCreationDate reads only
	 * dateCreated, and nothing here fills one from another.
	 */
	private Date useDate;
	/**
	 * secSignId and secSignIdValue are separate Strings, and secSignIdId and secSignIdKey separate
	 * Longs; each is stored as set, with no check that they name the same ID.
	 */
	private String secSignId;
	/**
	 * value and key are plain Strings; getKey here returns this field, unlike SecSignID.getKey,
	 * which returns the row id.
	 */
	private String value;
	private String key;
	private Long secSignIdId;
	private String parent;
	/**
	 * mobileDeviceIndex and deviceIndex, like userIdId and userId, are pairs of independent Longs
	 * with their own columns.
	 */
	private Long mobileDeviceIndex;
	private Long userIdId;
	private Long userId;
	private Long deviceIndex;
	private String userAgent;
	private String host;
	private Date dateCreated;
	/**
	 * version is a plain Long stored as given; no method here increments it.
	 */
	private Long version;
	private String info;
	/**
	 * providerType and idType are Integer codes stored without a range check.
	 */
	private Integer providerType;
	private String authMethod;
	private String providerName;
	private String remoteAddress;
	private String sourceIp;
	private String accessMethod;
	private String clientInfo;
	private String clientAddress;
	private String applicationName;
	private String serverName;
	private String remoteHost;
	private String loginName;
	private String pluginName;
	private String secSignIdValue;
	private Integer idType;
	private String resource;
	private String serverIp;
	private Date useTime;
	private String idpCode;
	private String idpLabel;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getSecSignIdKey() {
		return secSignIdKey;
	}

	public void setSecSignIdKey(Long secSignIdKey) {
		this.secSignIdKey = secSignIdKey;
	}

	public SecSignIDUseType.UseType getUseType() {
		return useType;
	}

	public void setUseType(SecSignIDUseType.UseType useType) {
		this.useType = useType;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Date getUseDate() {
		return useDate;
	}

	public void setUseDate(Date useDate) {
		this.useDate = useDate;
	}

	public String getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public Long getMobileDeviceIndex() {
		return mobileDeviceIndex;
	}

	public void setMobileDeviceIndex(Long mobileDeviceIndex) {
		this.mobileDeviceIndex = mobileDeviceIndex;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public Integer getProviderType() {
		return providerType;
	}

	public void setProviderType(Integer providerType) {
		this.providerType = providerType;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public String getAccessMethod() {
		return accessMethod;
	}

	public void setAccessMethod(String accessMethod) {
		this.accessMethod = accessMethod;
	}

	public String getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(String clientInfo) {
		this.clientInfo = clientInfo;
	}

	public String getClientAddress() {
		return clientAddress;
	}

	public void setClientAddress(String clientAddress) {
		this.clientAddress = clientAddress;
	}

	/** @param url the address of the use, its service URL */
	public void setUrl(String url) {
		// Writes the same field as setServiceUrl, so whichever of the two is called last
		// determines the stored URL.
		this.serviceUrl = url;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/** @return when the use was recorded, its dateCreated */
	public Date getCreationDate() {
		// Hands back the stored Date itself, not a copy, so calling setTime on it changes this
		// entity's dateCreated.
		return dateCreated;
	}

	/** @return the address of the use, its service URL */
	public String getLoginAddress() {
		return serviceUrl;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	/** The id of the use: its row's key. */
	public Long getUseId() {
		// Forwards to the inherited getId, so it always matches the row's id; unlike SecSignID,
		// this class has no useId field that could differ.
		return getId();
	}

	public String getSecSignIdValue() {
		return secSignIdValue;
	}

	public void setSecSignIdValue(String secSignIdValue) {
		this.secSignIdValue = secSignIdValue;
	}

	public Integer getIdType() {
		return idType;
	}

	public void setIdType(Integer idType) {
		this.idType = idType;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public Date getUseTime() {
		return useTime;
	}

	public void setUseTime(Date useTime) {
		this.useTime = useTime;
	}

	public String getIdpCode() {
		return idpCode;
	}

	public void setIdpCode(String idpCode) {
		this.idpCode = idpCode;
	}

	public String getIdpLabel() {
		return idpLabel;
	}

	public void setIdpLabel(String idpLabel) {
		this.idpLabel = idpLabel;
	}
}
