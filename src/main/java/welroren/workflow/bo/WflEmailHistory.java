package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.DocumentKind;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * BO für WflEmailHistory
 *
 */
public class WflEmailHistory extends Entity {
	
	private static final long serialVersionUID = 20250728001L;
	
	//-----------------------------------------------------------------------------

	private Date dateSent;
	
	/**
	 * Only presence is checked; the address format and length are not validated.
	 */
	private String emailAddress;
	
	private String reason;
	
	private Long documentId;
	
	private Long userId;
	
	/**
	 * Filled only from DocumentKind.code through setDocumentType; there is no setter that takes
	 * an Integer.
	 */
	private Integer documentType;
	
	private String subject;
	
	private String status;

	private String documentName;

	private Long workflPortfolioId;

	private Long wflPfTransactionId;

	//-----------------------------------------------------------------------------
	
	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"dateSent", "emailAddress", "reason",
		"documentId", "userIdId", "documentType", "subject", "status", "documentName",
		"workflPortfolioId", "workflPfStepId", "wflPfTransactionId"
	};
		
	//-----------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
		// This list also holds names such as "documentName" and "workflPfStepId"; change it only
		// together with the code that reads these attributes.
		return attributeNames;
	}
	
	//-----------------------------------------------------------------------------
	
	/**
	 * Spez-Daten checken.
	 *
	 * @throws ValidationException
	 */
	@Override
	public void checkSpecificData() throws ValidationException {

		// Notnames checken
		if (getDateSent() == null) {
			// The checks run in order dateSent, emailAddress, reason, and the first missing one is
			// reported. All other fields are optional.
			throw new ValidationException(this, "dateSent", BoErrorType.REQUIRED);
		}
		if (getEmailAddress() == null) {
			throw new ValidationException(this, "emailAddress", BoErrorType.REQUIRED);
		}
		if (getReason() == null) {
			// Only null is rejected; an empty reason passes, and no length limit is enforced.
			throw new ValidationException(this, "reason", BoErrorType.REQUIRED);
		}
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets dateSent.
	 *
	 * @return Value of dateSent.
	 */
	public Date getDateSent() {
		// Returns the stored Date instance itself, so a caller that mutates it changes this
		// record.
		return dateSent;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new dateSent.
	 *
	 * @param dateSent New value of dateSent.
	 */
	public void setDateSent(Date dateSent) {
		// Stores the caller's Date reference without a copy; later changes to that Date show up
		// here.
		this.dateSent = dateSent;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets emailAddress.
	 *
	 * @return Value of emailAddress.
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new emailAddress.
	 *
	 * @param emailAddress New value of emailAddress.
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets reason.
	 *
	 * @return Value of reason.
	 */
	public String getReason() {
		return reason;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new reason.
	 *
	 * @param reason New value of reason.
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new documentId.
	 *
	 * @param documentId New value of documentId.
	 */
	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new userId.
	 *
	 * @param userId New value of userId.
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets documentType.
	 *
	 * @return Value of documentType.
	 */
	public Integer getDocumentType() {
		return documentType;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new documentType from the given document kind.
	 *
	 * @param documentKind Document kind whose value is stored as documentType.
	 */
	public void setDocumentType(DocumentKind documentKind) {
		// documentKind must be non-null; otherwise reading .code throws NullPointerException.
		this.documentType = documentKind.code;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets subject.
	 *
	 * @return Value of subject.
	 */
	public String getSubject() {
		return subject;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new subject.
	 *
	 * @param subject New value of subject.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets status.
	 *
	 * @return Value of status.
	 */
	public String getStatus() {
		return status;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new status.
	 *
	 * @param status New value of status.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets documentName.
	 *
	 * @return Value of documentName.
	 */
	public String getDocumentName() {
		return documentName;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new workflPortfolioId.
	 *
	 * @param workflPortfolioId New value of workflPortfolioId.
	 */
	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Gets wflPfTransactionId.
	 *
	 * @return Value of wflPfTransactionId.
	 */
	public Long getWflPfTransactionId() {
		return wflPfTransactionId;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new wflPfTransactionId.
	 *
	 * @param wflPfTransactionId New value of wflPfTransactionId.
	 */
	public void setWflPfTransactionId(Long wflPfTransactionId) {
		// Optional; checkSpecificData does not require it.
		this.wflPfTransactionId = wflPfTransactionId;
	}
	
	//-----------------------------------------------------------------------------
	
}
