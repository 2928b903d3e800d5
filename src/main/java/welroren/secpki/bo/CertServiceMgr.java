/*
 * Holds one stored certificate service manager row: activity flag, owning organisation and sign
 * unit, type, URL, certificate product, profile and owner, creation time and labels. defAttributes
 * reports eleven stored names, and updatedFields travels with the object without being among them.
 * Labels are kept as one comma-separated string and read back as a parsed list by getTags.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored cert service mgr (table CertServiceMgr).
 */
public class CertServiceMgr extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Shared by all instances and returned without copying, so callers must treat it as read-only.
	 */
	private static final String[] attributeNames = { "active", "orgId", "signUnitId", "name", "typeId", "url", "certProductName", "certProfile", "certOwner", "creationTime", "tags" };

	private Boolean active;
	private Long orgId;
	private Long signUnitId;
	private Long typeId;
	/** The names of the fields an update sets; not stored. */
	private String[] updatedFields;
	private String url;
	private String certProductName;
	private String certProfile;
	private String certOwner;
	private Date creationTime;
	/** Comma-separated labels of the manager, e.g. "TEST" for a test environment. */
	private String tags;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** @return the labels of the manager, e.g. "TEST" for a test environment; empty without any */
	public java.util.List<String> getTags() {
		// Null or blank gives an empty list; otherwise the string is split on commas, each part
		// trimmed and empty parts dropped, keeping order and duplicates. Example: " TEST, ,prod "
		// splits into " TEST", " ", "prod " and becomes ["TEST", "prod"]. Both List.of() and
		// Stream.toList() return unmodifiable lists, so callers must copy before adding.
		return tags == null || tags.isBlank() ? java.util.List.of() : java.util.Arrays.stream(tags.split(",")).map(String::trim).filter(t -> !t.isEmpty()).toList();
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public String[] getUpdatedFields() {
		return updatedFields;
	}

	public void setUpdatedFields(String[] updatedFields) {
		this.updatedFields = updatedFields;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCertProductName() {
		return certProductName;
	}

	public void setCertProductName(String certProductName) {
		this.certProductName = certProductName;
	}

	public String getCertProfile() {
		return certProfile;
	}

	public void setCertProfile(String certProfile) {
		this.certProfile = certProfile;
	}

	public String getCertOwner() {
		return certOwner;
	}

	public void setCertOwner(String certOwner) {
		this.certOwner = certOwner;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}
}
