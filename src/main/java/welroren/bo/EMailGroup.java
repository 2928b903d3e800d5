/*
 * Holds one stored e mail group as a plain data object. defAttributes hands a fixed list of
 * attribute names to the Entity base, and the getters and setters read and write the matching
 * fields without any check or conversion. Every field is a wrapper type that starts as null, so an
 * unset value reads back as null rather than zero or false.
 */
package welroren.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored e mail group (table EMailGroup).
 */
public class EMailGroup extends Entity {

	/**
	 * Version that Java serialization checks when it reads an instance back; changing it makes
	 * groups serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 20260101001L;

	/**
	 * The list also names name and description, for which this class declares no field. The same
	 * static array is returned on every call, so a caller that changes it changes it for every
	 * group.
	 */
	private static final String[] attributeNames = { "orgId", "name", "shortName", "description", "typeId", "internalName", "systemGroup", "creationDate", "modificationDate", "textFontSize", "footerFontSize", "headerFontSize", "supportEmail", "supportLink", "downloadLink" };

	private Long orgId;
	private String shortName;
	private Long typeId;
	private String internalName;
	private Boolean systemGroup;
	/**
	 * Both dates are mutable java.util.Date objects. The getters return the stored object itself,
	 * so a caller that changes it changes the group.
	 */
	private Date creationDate;
	private Date modificationDate;
	/**
	 * Font sizes are Integer, so null means a size that was never set, and unboxing it into an int
	 * throws NullPointerException.
	 */
	private Integer textFontSize;
	private Integer footerFontSize;
	private Integer headerFontSize;
	private String supportEmail;
	private String supportLink;
	private String downloadLink;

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

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public Boolean getSystemGroup() {
		return systemGroup;
	}

	public void setSystemGroup(Boolean systemGroup) {
		this.systemGroup = systemGroup;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public Integer getTextFontSize() {
		return textFontSize;
	}

	public void setTextFontSize(Integer textFontSize) {
		this.textFontSize = textFontSize;
	}

	public Integer getFooterFontSize() {
		return footerFontSize;
	}

	public void setFooterFontSize(Integer footerFontSize) {
		this.footerFontSize = footerFontSize;
	}

	public Integer getHeaderFontSize() {
		return headerFontSize;
	}

	public void setHeaderFontSize(Integer headerFontSize) {
		this.headerFontSize = headerFontSize;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}

	public String getSupportLink() {
		return supportLink;
	}

	public void setSupportLink(String supportLink) {
		this.supportLink = supportLink;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}
}
