/*
 * Describes a workflow signer pattern: the context and index it belongs to, the action it
 * triggers, the signer type, the organisation, an inform type and several Boolean switches for
 * notes, external placeholders and signer selection. defAttributes reports seventeen attribute
 * names, three of which (shortName, dateCreated and createdBy) are not fields declared in this
 * class. validate enforces length limits on the three text values before anything else uses them.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class WrkflSgnrPattern extends Entity {
	
	  private static final long serialVersionUID = 20260108001L;
	  private String note;
	  private Long workflowContextId;
	  private Long wrkflContextIndex;
	  private Long workflowActionId;
	  /**
	   * Boxed Booleans like this one can be null, which is a third state besides true and false.
	   */
	  private Boolean active;
	  private Boolean mustSetNote;
	  private Integer wflSignerType;
	  private Boolean placeHolderExtern;
	  private String   altWflActionName;
	  private Long orgId;
	  private Boolean signerSelectAccess;
	  private Boolean accessEqualsSigApp;
	  private Boolean signerSelectAction;
	  private Long sgnPatInformTypeId;
	 

	  /**
	   * Fourteen names match the fields below and the first three do not, so a rename of any field
	   * has to be mirrored here by hand.
	   */
	  private static final String[] attributeNames = {
	    "shortName", "dateCreated", "createdBy", 
	    	"orgId","active", "workflowContextId", "wrkflContextIndex", "note", "mustSetNote", "wflSignerType", 
	    	"placeHolderExtern", "workflowActionId", "altWflActionName","signerSelectAccess",
	    	"signerSelectAction","accessEqualsSigApp","sgnPatInformTypeId" 
	  };

	  public String[] defAttributes() { return attributeNames; }

	  /**
	   * Checks shortName against 255 characters, then note against 4000, then altWflActionName
	   * against 255, and throws on the first one that is too long, so later checks are skipped. A
	   * null value passes. For example, a 256-character short name throws with ShortName, TOO_LONG
	   * and 255 even when the note is also too long.
	   */
	  public void validate() throws ValidationException
	  {
	    // getShortName is not declared in this class, so it comes from Entity.
	    String str = getShortName();
	    if ((str != null) && (str.length() > 255)) throw new ValidationException(this, "ShortName", BoErrorType.TOO_LONG, 255);

	    str = getNote();
	    // The note gets a much larger limit than the two name-like values.
	    if ((str != null) && (str.length() > 4000)) throw new ValidationException(this, "Note", BoErrorType.TOO_LONG, 4000);

	    str = getAltWflActionName();
	    if ((str != null) && (str.length() > 255)) throw new ValidationException(this, "AltWflActionName", BoErrorType.TOO_LONG, 255);
	  }

	  public String getNote() {
	    return this.note;
	  }

	  public void setNote(String note)
	  {
	    this.note = note;
	  }

	  public Long getWorkflowContextId()
	  {
	    return this.workflowContextId;
	  }

	  public void setWorkflowContextId(Long workflowContextId)
	  {
	    this.workflowContextId = workflowContextId;
	  }

	  public Long getWrkflContextIndex()
	  {
	    return this.wrkflContextIndex;
	  }

	  public void setWrkflContextIndex(Long wrkflContextIndex)
	  {
	    this.wrkflContextIndex = wrkflContextIndex;
	  }

	  public Long getWorkflowActionId()
	  {
	    return this.workflowActionId;
	  }
	  public void setWorkflowActionId(Long workflowActionId)
	  {
	    this.workflowActionId = workflowActionId;
	  }

	  public void setActive(Boolean active)
	  {
	    this.active = active;
	  }

	  public void setMustSetNote(Boolean mustSetNote)
	  {
	    this.mustSetNote = mustSetNote;
	  }

	  public Integer getWflSignerType()
	  {
	    return this.wflSignerType;
	  }

	  public void setWflSignerType(Integer wflSignerType)
	  {
	    this.wflSignerType = wflSignerType;
	  }

	  public Boolean getPlaceHolderExtern()
	  {
	    return this.placeHolderExtern;
	  }

	  public void setPlaceHolderExtern(Boolean placeHolderExtern)
	  {
	    this.placeHolderExtern = placeHolderExtern;
	  }

	  public String getAltWflActionName()
	  {
	    return this.altWflActionName;
	  }

	/**
	 * orgId is listed among the attributes early, straight after the three inherited names.
	 */
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public void setSignerSelectAccess(Boolean signerSelectAccess) {
		this.signerSelectAccess = signerSelectAccess;
	}

	public void setAccessEqualsSigApp(Boolean accessEqualsSigApp) {
		this.accessEqualsSigApp = accessEqualsSigApp;
	}

	public void setSignerSelectAction(Boolean signerSelectAction) {
		this.signerSelectAction = signerSelectAction;
	}

	public Long getSgnPatInformTypeId() {
		return sgnPatInformTypeId;
	}

	public void setSgnPatInformTypeId(Long sgnPatInformTypeId) {
		this.sgnPatInformTypeId = sgnPatInformTypeId;
	}
	
	

}
