/*
 * Carries one document through a signing or verifying call. It holds an id and description, either
 * the full bytes or a hash with its algorithm name, the signature and its file name, and a
 * signature format code. It also holds OCSP responses, PDF annotations, and form fields with a
 * read-only flag. Unlike the table records, it is a plain Serializable bean, not an Entity, and
 * its accessors pass every value through, arrays included, without copying or checks.
 */
package welroren.secpki.bo;

import java.io.Serializable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.FormFieldDataItem;

/**
 * A document (or only its hash) with its signature, as sent to and returned from the signature
 * server: what to sign or verify, the signature format and, for PDF, the annotations to apply.
 */
public class DocumentSig implements Serializable {
	private static final long serialVersionUID = 20260301001L;

	/**
	 * Boxed, so null means no id was set.
	 */
	private Long documentID;
	private String description;
	private byte[] document;
	private byte[] documentHash;
	/**
	 * Names the algorithm of documentHash. The two are set separately, so nothing here keeps them
	 * matching.
	 */
	private String docHashAlgName;
	private byte[] signature;
	private String signatureFileName;
	/**
	 * A primitive int, so it reads 0 until set.
	 */
	private int signatureFormatType;
	/**
	 * One byte array per response, and the outer array may be null.
	 */
	private byte[][] ocspResponses;
	private PDFAnnotationDataItem[] pdfAnnotations;
	private FormFieldDataItem[] pdfFormFields;
	/**
	 * Primitive booleans default to false, so a new instance starts with form fields not read-only
	 * and the legacy format off.
	 */
	private boolean pdfFormFieldsReadOnly;
	private boolean useLegacyEtsiTs101903Format;

	public Long getDocumentID() {
		return documentID;
	}

	public void setDocumentID(Long documentID) {
		this.documentID = documentID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public byte[] getDocumentHash() {
		return documentHash;
	}

	public void setDocumentHash(byte[] documentHash) {
		this.documentHash = documentHash;
	}

	public String getDocHashAlgName() {
		return docHashAlgName;
	}

	public void setDocHashAlgName(String docHashAlgName) {
		this.docHashAlgName = docHashAlgName;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getSignatureFileName() {
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName) {
		this.signatureFileName = signatureFileName;
	}

	public int getSignatureFormatType() {
		return signatureFormatType;
	}

	public void setSignatureFormatType(int signatureFormatType) {
		this.signatureFormatType = signatureFormatType;
	}

	/**
	 * Returns the stored outer array itself, so changes the caller makes to it or its inner arrays
	 * change this object.
	 */
	public byte[][] getOcspResponses() {
		return ocspResponses;
	}

	public void setOcspResponses(byte[][] ocspResponses) {
		this.ocspResponses = ocspResponses;
	}

	public PDFAnnotationDataItem[] getPDFAnnotations() {
		return pdfAnnotations;
	}

	public void setPDFAnnotations(PDFAnnotationDataItem[] pdfAnnotations) {
		this.pdfAnnotations = pdfAnnotations;
	}

	public FormFieldDataItem[] getPdfFormFields() {
		return pdfFormFields;
	}

	public void setPdfFormFields(FormFieldDataItem[] pdfFormFields) {
		this.pdfFormFields = pdfFormFields;
	}

	public boolean getPdfFormFieldsReadOnly() {
		return pdfFormFieldsReadOnly;
	}

	public void setPdfFormFieldsReadOnly(boolean pdfFormFieldsReadOnly) {
		this.pdfFormFieldsReadOnly = pdfFormFieldsReadOnly;
	}

	public boolean isUseLegacyEtsiTs101903Format() {
		return useLegacyEtsiTs101903Format;
	}

	public void setUseLegacyEtsiTs101903Format(boolean useLegacyEtsiTs101903Format) {
		this.useLegacyEtsiTs101903Format = useLegacyEtsiTs101903Format;
	}
}
