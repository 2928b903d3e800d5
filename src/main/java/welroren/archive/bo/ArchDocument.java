/*
 * Holds one ArchDocument record: the document bytes and file name, signature-check results, a
 * separate signature given as data, name and MIME type, and revocation details. Each of the
 * eighteen attribute names maps to one field, and defAttributes returns them in declaration order.
 * The getters for revokedBy and revocationType sit apart from their setters, which appear further
 * down.
 */
package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored arch document (table ArchDocument).
 */
public class ArchDocument extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "workflowDocumentId", "content", "fileName", "signatureChecked", "signatureValid", "signersJson", "verificationReport", "archPortfolioId", "signatureData", "signatureName", "signatureMime", "documentName", "revokedAt", "revocationReason", "permanentlyRevoked", "revokedBy", "revocationType", "title" };

	private Long workflowDocumentId;
	/**
	 * Raw file bytes. The getter hands out the stored array itself, so writes into that array
	 * change this entity.
	 */
	private byte[] content;
	private String fileName;
	/**
	 * signatureChecked and signatureValid are two independent nullable Booleans. Nothing here
	 * keeps them consistent, so read both.
	 */
	private Boolean signatureChecked;
	private Boolean signatureValid;
	/**
	 * signersJson and verificationReport are byte arrays, not strings, so the reader must decode
	 * any text with a charset of its own choosing.
	 */
	private byte[] signersJson;
	private byte[] verificationReport;
	private Long archPortfolioId;
	/**
	 * signatureData is a String while content holds bytes; the class neither encodes nor decodes
	 * between them.
	 */
	private String signatureData;
	private String signatureName;
	private String signatureMime;
	private String documentName;
	/**
	 * Null until a date is set; the getter returns the stored Date object, not a copy.
	 */
	private Date revokedAt;
	private String revocationReason;
	private Boolean permanentlyRevoked;
	private Long revokedBy;
	/**
	 * A Long id rather than an enum, so any value is accepted, and its meaning lies outside this
	 * class.
	 */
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

	public Date getRevokedAt() {
		return revokedAt;
	}

	public void setRevokedAt(Date revokedAt) {
		this.revokedAt = revokedAt;
	}

	/** The user who revoked the document (column revokedBy). */
	public Long getRevokedBy() {
		return revokedBy;
	}

	/** The revocation type's database id (column revocationType). */
	public Long getRevocationType() {
		return revocationType;
	}

	public String getRevocationReason() {
		return revocationReason;
	}

	public void setRevocationReason(String revocationReason) {
		this.revocationReason = revocationReason;
	}

	/**
	 * A nullable Boolean despite the is-prefix; test it with Boolean.TRUE.equals(...) to avoid a
	 * NullPointerException.
	 */
	public Boolean isPermanentlyRevoked() {
		return permanentlyRevoked;
	}

	public void setPermanentlyRevoked(Boolean permanentlyRevoked) {
		this.permanentlyRevoked = permanentlyRevoked;
	}

	/**
	 * This is the setter for the field read by getRevokedBy above.
	 */
	public void setRevokedBy(Long revokedBy) {
		this.revokedBy = revokedBy;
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
