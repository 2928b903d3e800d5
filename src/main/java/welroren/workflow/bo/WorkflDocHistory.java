/*
 * Snapshots one portfolio document as it stood at a history entry. It keeps the document's ids,
 * name, number, size and type, and its hash algorithm and value. It also keeps signature details:
 * name, type, status, signer, time, MIME type, hash and certificate. Last come the sign, view and
 * download permissions and a marked flag. Most attributes have either a setter or a getter here.
 * Only workflowHistoryId, documentId, documentName, viewAllowed and hashAlgorithm have both.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * The state of one portfolio document at one history entry: names, hash, signature and the access
 * the step had.
 */
public class WorkflDocHistory extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowHistoryId;
	private Long documentId;
	private String signatureMime;
	private String contentHash;
	private String pdfId;
	private String signatureHash;
	private String signerCert;
	private Long docPatternId;
	private Long contextId;
	private String documentName;
	private String documentNumber;
	private Long fileSize;
	private String fileType;
	private String hashAlgorithm;
	private String hashValue;
	private String signatureName;
	/**
	 * signatureType is a numeric code, while signatureStatus is free text; this class fixes no set
	 * of values for either.
	 */
	private Integer signatureType;
	private String signatureStatus;
	private String signerName;
	private Date signingTime;
	private Boolean signAllowed;
	private Boolean viewAllowed;
	private Boolean downloadAllowed;
	private Boolean marked;

	/**
	 * Lists 24 names. signatureMime is declared first among the fields but comes last here, so
	 * this list does not follow the field order.
	 */
	private static final String[] attributeNames = {
			"workflowHistoryId", "documentId", "contentHash", "pdfId", "signatureHash", "signerCert",
			"docPatternId", "contextId", "documentName", "documentNumber", "fileSize", "fileType",
			"hashAlgorithm", "hashValue", "signatureName", "signatureType", "signatureStatus",
			"signerName", "signingTime", "signAllowed", "viewAllowed", "downloadAllowed", "marked", "signatureMime" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public Long getWorkflowHistoryId() {
		return workflowHistoryId;
	}

	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setContentHash(String contentHash) {
		this.contentHash = contentHash;
	}

	public void setPdfId(String pdfId) {
		this.pdfId = pdfId;
	}

	public void setSignatureHash(String signatureHash) {
		this.signatureHash = signatureHash;
	}

	public void setSignerCert(String signerCert) {
		this.signerCert = signerCert;
	}

	public Long getDocPatternId() {
		return docPatternId;
	}

	public void setContextId(Long contextId) {
		this.contextId = contextId;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public String getHashValue() {
		return hashValue;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public void setSignatureType(Integer signatureType) {
		this.signatureType = signatureType;
	}

	public String getSignatureStatus() {
		return signatureStatus;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	/**
	 * The permission getters return the raw Boolean, so an unset value comes back as null, and
	 * unboxing it into a boolean would throw a NullPointerException.
	 */
	public Boolean getSignAllowed() {
		return signAllowed;
	}

	public Boolean getViewAllowed() {
		return viewAllowed;
	}

	public void setViewAllowed(Boolean viewAllowed) {
		this.viewAllowed = viewAllowed;
	}

	public void setDownloadAllowed(Boolean downloadAllowed) {
		this.downloadAllowed = downloadAllowed;
	}

	public void setMarked(Boolean marked) {
		this.marked = marked;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setSignatureMime(String signatureMime) {
		this.signatureMime = signatureMime;
	}
}
