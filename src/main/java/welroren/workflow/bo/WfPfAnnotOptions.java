/*
 * Holds display options for a signature annotation: whether to show the name, the date and the
 * reason, and an optional reason text. checkSpecificData requires the annotation id and all three
 * show flags, and limits the reason to 255 characters. The fields are only stored and checked
 * here; nothing in this class uses them for display.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * BO für WfPfAnnotOptions
 *
 */
public class WfPfAnnotOptions extends Entity {
	
	/**
	 * Changing this number makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 20240619001L;
	
	
	//-----------------------------------------------------------------------------
	
	private Long sigAnnotationId;
	
	/**
	 * All three show flags are Boolean objects, so null means unset and fails validation, while
	 * false is a valid choice.
	 */
	private Boolean showName;
	
	private Boolean showDate;
	
	private Boolean showReason;
	
	/**
	 * The reason may be null; a non-null reason is capped at 255 characters.
	 */
	private String reason;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"sigAnnotationID", "showDate",
		"showName", "showReason", "reason"
	};
		
	//-----------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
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
		
		String reason = getReason();
		// A null reason skips the length check, so a missing reason is allowed.
		if (reason != null) {
			if (reason.length() > 255) {
				// The limit of 255 is passed as an extra argument to the exception, unlike the
				// plain TOO_LONG errors elsewhere. A 256-character reason fails here.
				throw new ValidationException(this, "Reason", BoErrorType.TOO_LONG, 255);
			}	
		}
		
		// The reason length is checked before the required fields, so an overlong reason is
		// reported even when the id and the flags are also missing.
		if (getSigAnnotationId() == null) {
			throw new ValidationException(this, "sigAnnotationID", BoErrorType.REQUIRED);
		}
		// The flags are checked in this order: showName, then showDate, then showReason. The first
		// null flag found is the one reported.
		if (getShowName() == null) {
			throw new ValidationException(this, "showName", BoErrorType.REQUIRED);
		}
		if (getShowDate() == null) {
			throw new ValidationException(this, "showDate", BoErrorType.REQUIRED);
		}
		if (getShowReason() == null) {
			throw new ValidationException(this, "showReason", BoErrorType.REQUIRED);
		}
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * @return the sigAnnotationId
	 */
	public Long getSigAnnotationId() {
		return sigAnnotationId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param sigAnnotationId the sigAnnotationId to set
	 */
	public void setSigAnnotationId(Long sigAnnotationId) {
		this.sigAnnotationId = sigAnnotationId;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * @return the showName
	 */
	public Boolean getShowName() {
		return showName;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param showName the showName to set
	 */
	public void setShowName(Boolean showName) {
		// Storing null here makes the next checkSpecificData fail on showName.
		this.showName = showName;
	}
	
	//-----------------------------------------------------------------------------
	
	/**
	 * @return the showDate
	 */
	public Boolean getShowDate() {
		return showDate;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param showDate the showDate to set
	 */
	public void setShowDate(Boolean showDate) {
		this.showDate = showDate;
	}
	
	//-----------------------------------------------------------------------------
	
	/**
	 * @return the showReason
	 */
	public Boolean getShowReason() {
		return showReason;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param showReason the showReason to set
	 */
	public void setShowReason(Boolean showReason) {
		this.showReason = showReason;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param reason the reason to set
	 */
	public void setReason(String reason) {
		// No length check happens here; a reason over 255 characters is only rejected at
		// validation.
		this.reason = reason;
	}
	
	//-----------------------------------------------------------------------------

}
