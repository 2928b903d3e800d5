/*
 * Carries one RegAuthPinLetter record: ids, names, two byte arrays (document and fileContent), two
 * dates and modifiedBy, each behind a plain getter and setter with no checks. defAttributes
 * returns the static attributeNames array, which lists thirteen names in the order the record's
 * attributes are kept.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored reg auth pin letter (table RegAuthPinLetter).
 */
public class RegAuthPinLetter extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "primaryKey", "document", "documentName", "orgId", "pinLetterId", "name", "pinLetterName", "createdBy", "modifiedBy", "createdDate", "modifiedDate", "fileContent", "fileName" };

	private String primaryKey;
	/**
	 * The document and fileContent arrays are stored and returned as the same reference, so a
	 * caller changing the bytes after setDocument or getFileContent changes this record too.
	 */
	private byte[] document;
	private String documentName;
	private Long orgId;
	private Long pinLetterId;
	private String pinLetterName;
	private Long modifiedBy;
	/**
	 * createdDate and modifiedDate are mutable Date objects returned as stored; calling setTime on
	 * a returned Date alters the record, so copy it before changing it.
	 */
	private Date createdDate;
	private Date modifiedDate;
	private byte[] fileContent;
	private String fileName;

	@Override
	public String[] defAttributes() {
		// Returns the shared array itself, not a copy.
		return attributeNames;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPinLetterId() {
		return pinLetterId;
	}

	public void setPinLetterId(Long pinLetterId) {
		this.pinLetterId = pinLetterId;
	}

	public String getPinLetterName() {
		return pinLetterName;
	}

	public void setPinLetterName(String pinLetterName) {
		this.pinLetterName = pinLetterName;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
