package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * BO für WflDocSigAnnot
 *
 */
public class WflDocSigAnnot extends Entity {
	
	//-----------------------------------------------------------------------------
	
	private static final long serialVersionUID = 20250828001L;
	
	//-----------------------------------------------------------------------------
	
	private static final String [] attributeNames = {"workflowStepId",
	  "workflDocTmpltId", "endorsement", "initials", "signInStack",
	  "sigAnnotation", "sigAnnotationEdit", "qrcode", "signPageStack"
	};
		
	//-----------------------------------------------------------------------------
	
	/**
	 * Step-ID.
	 */
	private Long workflowStepId;

	/**
	 * Dokumentvorlagen-ID.
	 */
	private Long workflDocTmpltId;
	
	//-----------------------------------------------------------------------------
	
	private Boolean endorsement;

	/**
	 * The display flags are Boolean wrappers and are never validated, so null is allowed and
	 * differs from false.
	 */
	private Boolean initials;

	private Boolean signInStack;

	private Boolean sigAnnotationEdit;

	private Boolean signPageStack;

	/**
	 * The only text field of this class, and the only attribute besides workflowStepId that
	 * checkSpecificData requires.
	 */
	private String sigAnnotation;

	/**
	 * Not validated; null is allowed.
	 */
	private Boolean qrcode;

	//-----------------------------------------------------------------------------
	
	/**
	 * Attributnamen definieren.
	 *
	 * @return Namen der Attribute.
	 */
	@Override
	public String[] defAttributes() {
	  // The attribute order in the list differs from the field declaration order; the list is what
	  // defAttributes returns.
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
		String msg = getSigAnnotation();
		// Null is checked before length so the length call cannot throw NullPointerException; an
		// empty annotation passes.
		if (msg == null) {
			throw new ValidationException(this, "sigAnnotation", BoErrorType.REQUIRED);
		}
		// The limit here is 1024 characters, not 255 as in the other classes: 1024 passes, 1025 is
		// TOO_LONG.
		if (msg.length() > 1024) {
			throw new ValidationException(this, "sigAnnotation", BoErrorType.TOO_LONG);
		}		
		
		// The annotation is checked before the step id, so a record missing both reports
		// sigAnnotation. workflDocTmpltId is never checked and may stay null.
		if (getWorkflowStepId() == null) {
			throw new ValidationException(this, "workflowStepId", BoErrorType.REQUIRED);
		}
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets workflowStepId.
	 *
	 * @return Value of workflowStepId.
	 */
	public Long getWorkflowStepId() {
		return workflowStepId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Sets new workflowStepId.
	 *
	 * @param workflowStepId New value of workflowStepId.
	 */
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets workflDocTmpltId.
	 *
	 * @return Value of workflDocTmpltId.
	 */
	public Long getWorkflDocTmpltId() {
		// Not validated in checkSpecificData; null is possible.
		return workflDocTmpltId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Sets new workflDocTmpltId.
	 *
	 * @param workflDocTmpltId New value of workflDocTmpltId.
	 */
	public void setWorkflDocTmpltId(Long workflDocTmpltId) {
		this.workflDocTmpltId = workflDocTmpltId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets endorsement.
	 *
	 * @return Value of endorsement.
	 */
	public Boolean getEndorsement() {
		// Nullable; null is not the same as false.
		return endorsement;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new endorsement.
	 *
	 * @param endorsement New value of endorsement.
	 */
	public void setEndorsement(Boolean endorsement) {
		this.endorsement = endorsement;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets initials.
	 *
	 * @return Value of initials.
	 */
	public Boolean getInitials() {
		return initials;
	}

	//-----------------------------------------------------------------------------

	/**
	 * Sets new initials.
	 *
	 * @param initials New value of initials.
	 */
	public void setInitials(Boolean initials) {
		this.initials = initials;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets signInStack.
	 *
	 * @return Value of signInStack.
	 */
	public Boolean getSignInStack() {
		return signInStack;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Sets new signInStack.
	 *
	 * @param signInStack New value of signInStack.
	 */
	public void setSignInStack(Boolean signInStack) {
		this.signInStack = signInStack;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets signPageStack.
	 *
	 * @return Value of signPageStack.
	 */
	public Boolean getSignPageStack() {
		return sigAnnotationEdit;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Sets new signPageStack.
	 *
	 * @param signPageStack New value of signPageStack.
	 */
	public void setSignPageStack(Boolean signPageStack) {
		this.sigAnnotationEdit = signPageStack;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets sigAnnotation.
	 *
	 * @return Value of sigAnnotation.
	 */
	public String getSigAnnotation() {
		return sigAnnotation;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Sets new sigAnnotation.
	 *
	 * @param sigAnnotation New value of sigAnnotation.
	 */
	public void setSigAnnotation(String sigAnnotation) {
		this.sigAnnotation = sigAnnotation;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets sigAnnotationEdit.
	 *
	 * @return Value of sigAnnotationEdit.
	 */
	public Boolean getSigAnnotationEdit() {
		return signPageStack;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Sets new sigAnnotationEdit.
	 *
	 * @param sigAnnotationEdit New value of sigAnnotationEdit.
	 */
	public void setSigAnnotationEdit(Boolean sigAnnotationEdit) {
		this.signPageStack = sigAnnotationEdit;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Gets qrcode.
	 *
	 * @return Value of qrcode.
	 */
	public Boolean getQrcode() {
		// Nullable; null is not the same as false.
		return qrcode;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * Sets new qrcode.
	 *
	 * @param qrcode New value of qrcode.
	 */
	public void setQrcode(Boolean qrcode) {
		this.qrcode = qrcode;
	}
	
	//-----------------------------------------------------------------------------
}
