package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * A document of a portfolio: the PDF bytes, its file and storage names, its external signature
 * and its invalidation state.
 */
public class WorkflDocument extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long patternId;
	private Long referenceId;
	private String revisionDocId;
	private Integer documentIndex;
	private String fileName;
	private String documentType;
	private String mimeType;
	private String checksum;
	private String storagePath;
	private String sigStoredFileName;
	private byte[] content;
	/** The document as loaded for signing, kept with the row; not stored. */
	private transient welroren.secsignerext.SignableDocument signableDocument;
	private byte[] signedContent;
	private byte[] signature;
	private Long signatureSize;
	private Long fileSize;
	private Boolean active;
	private Boolean invalidated;
	private Date invalidatedAt;
	private Date modifiedAt;
	private Date revokedAt;
	private Long revokedBy;
	private Long revocationType;
	private String revocationReason;

	private static final String[] attributeNames = {
			"workflPortfolioId", "patternId", "referenceId", "revisionDocId", "documentIndex",
			"fileName", "documentType", "mimeType", "checksum", "storagePath", "sigStoredFileName",
			"content", "signedContent", "signature", "signatureSize", "fileSize", "active",
			"invalidated", "invalidatedAt", "createdBy", "modifiedAt", "modifiedBy",
			"revokedAt", "revokedBy", "revocationType", "revocationReason" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getPatternId() {
		return patternId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public void setRevisionDocId(String revisionDocId) {
		this.revisionDocId = revisionDocId;
	}

	public void setDocumentIndex(Integer documentIndex) {
		this.documentIndex = documentIndex;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDocumentType() {
		return documentType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getSigStoredFileName() {
		return sigStoredFileName;
	}

	public void setSigStoredFileName(String sigStoredFileName) {
		this.sigStoredFileName = sigStoredFileName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setSignedContent(byte[] signedContent) {
		this.signedContent = signedContent;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setSignatureSize(Long signatureSize) {
		this.signatureSize = signatureSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getInvalidated() {
		return invalidated;
	}

	public void setInvalidated(Boolean invalidated) {
		this.invalidated = invalidated;
	}

	public void setInvalidatedAt(Date invalidatedAt) {
		this.invalidatedAt = invalidatedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public Date getRevokedAt() {
		return revokedAt;
	}

	public void setRevokedAt(Date revokedAt) {
		this.revokedAt = revokedAt;
	}

	public Long getRevokedBy() {
		return revokedBy;
	}

	public void setRevokedBy(Long revokedBy) {
		this.revokedBy = revokedBy;
	}

	/** @return the database id of the {@code RevocationType} */
	public Long getRevocationType() {
		return revocationType;
	}

	public void setRevocationType(Long revocationType) {
		this.revocationType = revocationType;
	}

	public String getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason) {
		this.revocationReason = revocationReason;
	}

	public void setSignableDocument(welroren.secsignerext.SignableDocument signableDocument) {
		this.signableDocument = signableDocument;
	}
}
