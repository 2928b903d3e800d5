package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored arch document (table ArchDocument).
 */
public class ArchDocument extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "workflowDocumentId", "content", "fileName", "signatureChecked", "signatureValid", "signersJson", "verificationReport", "archPortfolioId", "signatureData", "signatureName", "signatureMime", "documentName", "archivedPortfolioId", "documentId", "name", "revokedAt", "revokedByUserId", "revocationTypeId", "revocationReason", "permanentlyRevoked", "revokedBy", "revocationType", "title" };

	private Long workflowDocumentId;
	private byte[] content;
	private String fileName;
	private Boolean signatureChecked;
	private Boolean signatureValid;
	private byte[] signersJson;
	private byte[] verificationReport;
	private Long archPortfolioId;
	private String signatureData;
	private String signatureName;
	private String signatureMime;
	private String documentName;
	private Long archivedPortfolioId;
	private Long documentId;
	private Date revokedAt;
	private Long revokedByUserId;
	private Long revocationTypeId;
	private String revocationReason;
	private Boolean permanentlyRevoked;
	private Long revokedBy;
	private Long revocationType;
	private String title;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflowDocumentId() {
		return workflowDocumentId;
	}

	public void setWorkflowDocumentId(Long workflowDocumentId) {
		this.workflowDocumentId = workflowDocumentId;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Boolean getSignatureChecked() {
		return signatureChecked;
	}

	public void setSignatureChecked(Boolean signatureChecked) {
		this.signatureChecked = signatureChecked;
	}

	public Boolean getSignatureValid() {
		return signatureValid;
	}

	public void setSignatureValid(Boolean signatureValid) {
		this.signatureValid = signatureValid;
	}

	public byte[] getSignersJson() {
		return signersJson;
	}

	public void setSignersJson(byte[] signersJson) {
		this.signersJson = signersJson;
	}

	public byte[] getVerificationReport() {
		return verificationReport;
	}

	public void setVerificationReport(byte[] verificationReport) {
		this.verificationReport = verificationReport;
	}

	public Long getArchPortfolioId() {
		return archPortfolioId;
	}

	public void setArchPortfolioId(Long archPortfolioId) {
		this.archPortfolioId = archPortfolioId;
	}

	public String getSignatureData() {
		return signatureData;
	}

	public void setSignatureData(String signatureData) {
		this.signatureData = signatureData;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public void setSignatureName(String signatureName) {
		this.signatureName = signatureName;
	}

	public String getSignatureMime() {
		return signatureMime;
	}

	public void setSignatureMime(String signatureMime) {
		this.signatureMime = signatureMime;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public Long getArchivedPortfolioId() {
		return archivedPortfolioId;
	}

	public void setArchivedPortfolioId(Long archivedPortfolioId) {
		this.archivedPortfolioId = archivedPortfolioId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Date getRevokedAt() {
		return revokedAt;
	}

	public void setRevokedAt(Date revokedAt) {
		this.revokedAt = revokedAt;
	}

	public Long getRevokedByUserId() {
		return revokedByUserId;
	}

	public void setRevokedByUserId(Long revokedByUserId) {
		this.revokedByUserId = revokedByUserId;
	}

	public Long getRevocationTypeId() {
		return revocationTypeId;
	}

	public void setRevocationTypeId(Long revocationTypeId) {
		this.revocationTypeId = revocationTypeId;
	}

	public String getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason) {
		this.revocationReason = revocationReason;
	}

	public Boolean isPermanentlyRevoked() {
		return permanentlyRevoked;
	}

	public void setPermanentlyRevoked(Boolean permanentlyRevoked) {
		this.permanentlyRevoked = permanentlyRevoked;
	}

	public Long getRevokedBy() {
		return revokedBy;
	}

	public void setRevokedBy(Long revokedBy) {
		this.revokedBy = revokedBy;
	}

	public Long getRevocationType() {
		return revocationType;
	}

	public void setRevocationType(Long revocationType) {
		this.revocationType = revocationType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
