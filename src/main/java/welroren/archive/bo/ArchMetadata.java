/*
 * Holds one ArchMetadata record: a key and a string value, a metadataType number, a creation date
 * and an ordering index, tied to an org and a portfolio by id. getIndex and setIndex access the
 * metaDataIndex field, while every other accessor shares its field's name.
 */
package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored arch metadata (table ArchMetadata).
 */
public class ArchMetadata extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "archPortfolioId", "metadataType", "value", "createdAt", "metaDataIndex", "key" };

	private Long orgId;
	private Long archPortfolioId;
	private Integer metadataType;
	/**
	 * Every value is kept as a String whatever metadataType says; the class does no conversion.
	 */
	private String value;
	private Date createdAt;
	private Long metaDataIndex;
	private String key;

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

	public Long getArchPortfolioId() {
		return archPortfolioId;
	}

	public void setArchPortfolioId(Long archPortfolioId) {
		this.archPortfolioId = archPortfolioId;
	}

	public Integer getMetadataType() {
		return metadataType;
	}

	public void setMetadataType(Integer metadataType) {
		this.metadataType = metadataType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/** The order of the entry among the archive's entries of its type (column metaDataIndex). */
	public Long getIndex() {
		return metaDataIndex;
	}

	/**
	 * Writes metaDataIndex; a null index is accepted and stored as is.
	 */
	public void setIndex(Long index) {
		this.metaDataIndex = index;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
