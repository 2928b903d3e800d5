package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.jetbrains.annotations.Nullable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.xml.dsig.DsigSignature;

/**
 * One document of a signing process: its bytes, how it is prepared for signing, the hash sent to
 * the signer and the signed result that comes back.
 */
public class HashEntry {

	private String name;

	private byte[] documentBytes;

	/** The database ID of the workflow document. */
	private Long documentId;

	private Integer actionType;

	/** The portfolio, portfolio step and workflow action code (sort order) the entry is signed in. */
	private Long portfolioId;

	private Long stepId;

	private Integer sortOrder;

	/** What the remote signing of this entry was requested for. */
	private RemoteSignatureRequest request;

	private PortfolioRef workflowRefs;

	private NotificationSettings notificationSettings;

	private DeliverySettings deliverySettings;

	private Date signingDate;

	private PdfDocument pdfDocument;

	private PDFAnnotationDataItem[] pdfAnnotations;

	private FormFieldDataItem[] formFields;

	private Boolean formFieldsReadOnly = Boolean.FALSE;

	/** The bytes reserved for the signature in the prepared PDF. */
	private Integer estimatedSignatureLength;

	/** The XML signature prepared for an XML document and the ID of its reference. */
	private DsigSignature xmlSignature;

	private String referenceUri;

	/** The signature ID and the parameters of the XML signature; null takes the org's settings. */
	private String signatureId;

	private Map<String, Queue<String>> xmlDsigParams;

	/** The sign-me signature type of the document, e.g. "S_QES_DIG_CADES4PADES_LT_1". */
	private String signatureType;

	private byte[] hash;

	private Digest digest;

	private byte[] signedBytes;

	private String signatureFileName;

	public HashEntry() {
	}

	public HashEntry(byte[] documentBytes, String name) {
		this.documentBytes = documentBytes;
		this.name = name;
	}

	/** @return the sum of the document sizes in bytes */
	public static long totalSize(@Nullable List<HashEntry> entries) {
		long size = 0;
		if (entries != null) {
			for (HashEntry entry : entries) {
				if (entry.getDocumentBytes() != null) {
					size += entry.getDocumentBytes().length;
				}
			}
		}
		return size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getDocumentBytes() {
		return documentBytes;
	}

	public void setDocumentBytes(byte[] documentBytes) {
		this.documentBytes = documentBytes;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Integer getActionType() {
		return actionType;
	}

	public void setActionType(Integer actionType) {
		this.actionType = actionType;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setRequest(RemoteSignatureRequest request) {
		this.request = request;
	}

	public PortfolioRef getWorkflowRefs() {
		return workflowRefs;
	}

	public void setWorkflowRefs(PortfolioRef workflowRefs) {
		this.workflowRefs = workflowRefs;
	}

	public NotificationSettings getNotificationSettings() {
		return notificationSettings;
	}

	public void setNotificationSettings(NotificationSettings notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

	public DeliverySettings getDeliverySettings() {
		return deliverySettings;
	}

	public void setDeliverySettings(DeliverySettings deliverySettings) {
		this.deliverySettings = deliverySettings;
	}

	public Date getSigningDate() {
		return signingDate;
	}

	public void setSigningDate(Date signingDate) {
		this.signingDate = signingDate;
	}

	public PdfDocument getPdfDocument() {
		return pdfDocument;
	}

	public void setPdfDocument(PdfDocument pdfDocument) {
		this.pdfDocument = pdfDocument;
	}

	public PDFAnnotationDataItem[] getPdfAnnotations() {
		return pdfAnnotations;
	}

	public void setPdfAnnotations(PDFAnnotationDataItem[] pdfAnnotations) {
		this.pdfAnnotations = pdfAnnotations;
	}

	public FormFieldDataItem[] getFormFields() {
		return formFields;
	}

	public void setFormFields(FormFieldDataItem[] formFields) {
		this.formFields = formFields;
	}

	public Boolean isFormFieldsReadOnly() {
		return formFieldsReadOnly;
	}

	public void setFormFieldsReadOnly(Boolean formFieldsReadOnly) {
		this.formFieldsReadOnly = formFieldsReadOnly;
	}

	public Integer getEstimatedSignatureLength() {
		return estimatedSignatureLength;
	}

	public void setEstimatedSignatureLength(Integer estimatedSignatureLength) {
		this.estimatedSignatureLength = estimatedSignatureLength;
	}

	public DsigSignature getXmlSignature() {
		return xmlSignature;
	}

	public void setXmlSignature(DsigSignature xmlSignature, String referenceUri) {
		this.xmlSignature = xmlSignature;
		this.referenceUri = referenceUri;
	}

	public String getReferenceUri() {
		return referenceUri;
	}

	public String getSignatureId() {
		return signatureId;
	}

	public Map<String, Queue<String>> getXmlDsigParams() {
		return xmlDsigParams;
	}

	public String getSignatureType() {
		return signatureType;
	}

	public void setSignatureType(String signatureType) {
		this.signatureType = signatureType;
	}

	public byte[] getHash() {
		return hash;
	}

	/** @return the digest the hash was made with, null before hashing */
	public Digest getDigest() {
		return digest;
	}

	public void setHash(byte[] hash, Digest digest) {
		this.hash = hash;
		this.digest = digest;
	}

	public byte[] getSignedBytes() {
		return signedBytes;
	}

	public void setSignedBytes(byte[] signedBytes) {
		this.signedBytes = signedBytes;
	}

	public String getSignatureFileName() {
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName) {
		this.signatureFileName = signatureFileName;
	}
}
