/*
 * Entity for a user group entry with organization, reference, user, object, group and type ids, a
 * directory service name, an IP-allowed flag, and an external id and group name. Its accessors
 * store and return fields unchanged, with no checks.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored generic user group (table GenericUserGroup).
 */
public class GenericUserGroup extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * defAttributes returns this one static array itself; callers must not modify it, and a new
	 * field needs its name added here.
	 */
	private static final String[] attributeNames = { "orgId", "name", "referenceType", "userId", "organizationId", "directoryService", "referenceId", "objectId", "groupId", "typeId", "ipAllowed", "externalId", "externalGroupName" };

	/**
	 * orgId and organizationId are two distinct attributes, and setting one leaves the other
	 * untouched.
	 */
	private Long orgId;
	/**
	 * referenceType is an Integer and referenceId is a Long; nothing here keeps them consistent
	 * with each other.
	 */
	private Integer referenceType;
	private Long userId;
	private Long organizationId;
	private String directoryService;
	private Long referenceId;
	private Long objectId;
	private Long groupId;
	private Long typeId;
	/**
	 * isIpAllowed returns this Boolean as stored, so it is null when unset, and unboxing it throws
	 * NullPointerException.
	 */
	private Boolean ipAllowed;
	/**
	 * A Long here, while ExtUserGroup keeps externalId as a String; the group name is kept
	 * separately in externalGroupName.
	 */
	private Long externalId;
	private String externalGroupName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getReferenceType() {
		return referenceType;
	}

	public void setReferenceType(Integer referenceType) {
		this.referenceType = referenceType;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	public String getDirectoryService() {
		return directoryService;
	}

	public void setDirectoryService(String directoryService) {
		this.directoryService = directoryService;
	}

	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public Boolean isIpAllowed() {
		return ipAllowed;
	}

	public void setIpAllowed(Boolean ipAllowed) {
		this.ipAllowed = ipAllowed;
	}

	public Long getExternalId() {
		return externalId;
	}

	public void setExternalId(Long externalId) {
		this.externalId = externalId;
	}

	public String getExternalGroupName() {
		return externalGroupName;
	}

	public void setExternalGroupName(String externalGroupName) {
		this.externalGroupName = externalGroupName;
	}
}
