package welroren.workflow.bo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.DocumentKind;
import welroren.secsignerext.Entity;
import welroren.secsignerext.SignableDocument;

/**
 * A document of a portfolio: the PDF bytes, its file and storage names, its external signature
 * and its invalidation state. As a {@link SignableDocument} its content is {@code content}, its
 * signed version {@code signature} and its name {@code fileName}.
 */
public class WorkflDocument extends Entity implements SignableDocument {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long patternId;
	private Long referenceId;
	private String revisionDocId;
	private Integer workflowDocIndex;
	private String fileName;
	private String documentType;
	private String mimeType;
	private String checksum;
	private String storagePath;
	private String sigStoredFileName;
	private byte[] content;
	/** The document as loaded for signing, kept with the row; not stored. */
	private transient welroren.secsignerext.SignableDocument signableDocument;
	private transient Long contextId;
	private transient Map<Long, WorkflPfDocAccess> docAccesses;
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
	/** The bulk signing document this document belongs to; cleared when the bulk signing process is deleted. */
	private Long bulkSignDoc;

	private static final String[] attributeNames = {
			"workflPortfolioId", "patternId", "referenceId", "revisionDocId", "workflowDocIndex",
			"fileName", "documentType", "mimeType", "checksum", "storagePath", "sigStoredFileName",
			"content", "signedContent", "signature", "signatureSize", "fileSize", "active",
			"invalidated", "invalidatedAt", "createdBy", "modifiedAt", "modifiedBy",
			"revokedAt", "revokedBy", "revocationType", "revocationReason", "bulkSignDoc" };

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

	public void setPatternId(Long patternId) {
		this.patternId = patternId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public void setRevisionDocId(String revisionDocId) {
		this.revisionDocId = revisionDocId;
	}

	public void setDocumentIndex(Integer documentIndex) {
		this.workflowDocIndex = documentIndex;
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

	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public String getMimeType() {
		return mimeType;
	}

	/** Whether the document is the portfolio's web form (document kind WEB_FORM). */
	public boolean isPrimaryForm() {
		return String.valueOf(DocumentKind.WEB_FORM.code).equals(documentType);
	}

	/** Whether the document is a PDF form the signer can fill: a PDF that is not the web form. */
	public boolean isDocumentForm() {
		return !isPrimaryForm() && "application/pdf".equalsIgnoreCase(mimeType);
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

	public byte[] getSignedContent() {
		return signedContent;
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

	@Override
	public SignableDocument getRelatedDocument() {
		return signableDocument;
	}

	@Override
	public void setRelatedDocument(welroren.secsignerext.SignableDocument signableDocument) {
		this.signableDocument = signableDocument;
	}

	@Override
	public Long getDocumentId() {
		return getId();
	}

	@Override
	public Long getContextId() {
		return contextId;
	}

	@Override
	public void setContextId(Long contextId) {
		this.contextId = contextId;
	}

	/** The position is the document's index in the portfolio. */
	@Override
	public void setPosition(Integer position) {
		this.workflowDocIndex = position;
	}

	@Override
	public byte[] getContentBytes() {
		return content;
	}

	/** Sets the content, as read by {@code DocumentDao.readDocumentBytes}. */
	public void setDocumentBytes(byte[] documentBytes) {
		this.content = documentBytes;
	}

	/** Sets the signed content, as read by {@code DocumentDao.readContentBytes}. */
	public void setContentBytes(byte[] contentBytes) {
		this.signedContent = contentBytes;
	}

	@Override
	public String getDocumentName() {
		return fileName;
	}

	@Override
	public Long getDocumentSize() {
		return fileSize;
	}

	@Override
	public String getOriginalName() {
		return fileName;
	}

	@Override
	public byte[] getOriginalBytes() {
		return content;
	}

	@Override
	public String getOriginalMimeType() {
		return mimeType;
	}

	@Override
	public String getFormat() {
		return documentType;
	}

	@Override
	public byte[] getSignatureData() {
		return signature;
	}

	public void setSignatureBytes(byte[] signatureBytes) {
		this.signature = signatureBytes;
	}

	/** The signed version is the document signed in place, so it keeps the document's type. */
	@Override
	public String getSignatureMimeType() {
		return getSigned() ? mimeType : null;
	}

	/** The signed version keeps the document's file name. */
	@Override
	public String getSignatureName() {
		return getSigned() ? fileName : null;
	}

	@Override
	public Long getSignatureSize() {
		return signatureSize;
	}

	@Override
	public WorkflPfDocAccess getDocAccess(Long portfolioStepId) {
		return docAccesses == null ? null : docAccesses.get(portfolioStepId);
	}

	@Override
	public Map<Long, WorkflPfDocAccess> getDocAccessMap() {
		return docAccesses;
	}

	/** Stores the access under its portfolio step; a later access of the same step replaces it. */
	public void setDocAccess(WorkflPfDocAccess docAccess) {
		if (docAccesses == null) docAccesses = new HashMap<>();
		docAccesses.put(docAccess.getWorkflPfStepId(), docAccess);
	}

	/** Every document of a workflow portfolio is there to be signed. */
	@Override
	public Boolean getToBeSigned() {
		return Boolean.TRUE;
	}

	@Override
	public Boolean getSigned() {
		return signature != null || sigStoredFileName != null;
	}

	/** An invalidated document is no longer changed. */
	@Override
	public boolean isReadOnly() {
		return Boolean.TRUE.equals(invalidated);
	}

	@Override
	public Boolean isInvalidated() {
		return Boolean.TRUE.equals(invalidated);
	}

	@Override
	public Long getPortfolioId() {
		return workflPortfolioId;
	}

	@Override
	public void setPortfolioId(Long portfolioId) {
		this.workflPortfolioId = portfolioId;
	}

	/** A portfolio document belongs to the portfolio, not to one of its steps. */
	@Override
	public Long getStepId() {
		return null;
	}

	/** The parent is the document this one refers to. */
	@Override
	public Long getParentId() {
		return referenceId;
	}
}
