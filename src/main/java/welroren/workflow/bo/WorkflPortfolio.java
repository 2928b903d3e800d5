/*
 * Holds the stored state of a signature workflow portfolio as an entity. This includes its
 * organisation, template, current step and transaction id, its preset options, reminder and
 * expiration settings, lifecycle state and creator and modifier data. defAttributes gives the base
 * entity the list of attribute names. validate throws a ValidationException for the first field
 * that breaks a length or day-range rule. A few methods compute answers from the fields instead of
 * storing them: getEffectiveStarter, the open and closed tests, getCurrentStepOnly and
 * getPortfolioInfoMap. Whether a portfolio is open or closed is decided by PortfolioStateUtil from
 * the numeric portfolioState.
 */
package welroren.workflow.bo;

import java.util.LinkedHashMap;
import java.util.Map;

import welroren.secsignerext.PortfolioStateUtil;

public class WorkflPortfolio extends welroren.secsignerext.Entity
{
	/**
	 * Java serialization compares this value, so changing it makes instances serialized under the
	 * current value fail to deserialize.
	 */
	private static final long serialVersionUID = 20250724001L;

	private Long orgId;
	private Long workflowTemplateId;
	private Long workflPfStepId;
	/**
	 * Required by validate and limited to 255 characters; it is also one of the five entries in
	 * getPortfolioInfoMap.
	 */
	private java.lang.String transactionId;
	private Long workflowContextId;
	private String workflowContxtName;
	private Long linkedPortfolioId;
	private Long eMailGroupId;
	private Long resubmissionID;
	private Boolean signerAreOrdered;
	private String workflowPresetName;
	private Boolean noteEdit;
	private String department;
	private Boolean departmentEdit;
	private Boolean sigPosBySigner;
	private Boolean pdfOnly;
	private Boolean sealDocsAtEnd;
	private String note;
	private Boolean sealProtclAtEnd;
	private String description;
	private Boolean reminderEnabled;
	private Boolean expirationEnabled;
	private Integer minNumOfDocs;
	private Integer maxNumOfDocs;
	/**
	 * When this is null, getEffectiveStarter falls back to createdBy.
	 */
	private Long startedBy;
	private String portfolioStatusMsg;
	private java.util.Date dateCreated;
	private Long createdBy;
	private java.util.Date dateChanged;
	private Integer workflPfStatusId;
	/**
	 * A numeric lifecycle state that isPortfolioOpen and isPortfolioClosed interpret through
	 * PortfolioStateUtil; null counts as neither open nor closed.
	 */
	private Integer portfolioState;
	private java.lang.String modifiedBy;
	private String startedByName;
	private Long workflowPresetId;
	private Boolean wflPresetDirectSig;
	/**
	 * validate accepts null or a value from 1 to 3650 for this and for reminderIntvlDays.
	 */
	private Integer reminderFirstDays;
	private Integer reminderIntvlDays;
	private Boolean informWlfStrtAtEnd;
	/**
	 * When both this and expirationWarnDays are set, validate requires the warning days to be no
	 * larger than this value.
	 */
	private Integer expirationDays;
	private Integer expirationWarnDays;
	private java.util.Date expirationDate;
	private Boolean replaceSignerName;
	/**
	 * getCurrentStepOnly exposes the inverse of this flag and keeps null as null.
	 */
	private Boolean stepIndependent;

	/**
	 * These attribute names are returned as they stand by defAttributes. The trailing numbers only
	 * label positions and are not read by any code. Some entries, such as name, are read through
	 * inherited getters like getName rather than through fields declared in this class.
	 */
	private static final String[] attributeNames = {
		"orgId",					/*  1 */
		"workflowTemplateId",		/*  2 */
		"workflPfStepId",			/*  3 */
		"transactionId",			/*  4 */
		"workflowContextId",		/*  5 */
		"workflowContxtName",		/*  6 */
		"eMailGroupId",				/*  7 */
		"name",						/*  8 */
		"description",				/*  9 */
		"note",						/* 10 */
		"noteEdit",					/* 11 */
		"department",				/* 12 */
		"departmentEdit",			/* 13 */
		"signerAreOrdered",			/* 14 */
		"sigPosBySigner",			/* 15 */
		"minNumOfDocs",				/* 16 */
		"maxNumOfDocs",				/* 17 */
		"pdfOnly",					/* 18 */
		"resubmissionID",			/* 19 */
		"createdBy",				/* 20 */
		"dateCreated",				/* 21 */
		"dateChanged",				/* 22 */
		"modifiedBy",				/* 23 */
		"workflPfStatusId",			/* 24 */
		"portfolioState",			/* 25 */
		"startedBy",				/* 26 */
		"startedByName",			/* 27 */
		"dateStarted",				/* 28 */
		"lockedBy",					/* 29 */
		"dateLocked",				/* 30 */
		"portfolioStatusMsg", 		/* 31 */
		"portfolioErrorMsg", 		/* 32 */
		"workflowPresetId", 		/* 33 */
		"wflPresetDirectSig", 		/* 34 */
		"workflowPresetName", 		/* 35 */
		"sealDocsAtEnd", 			/* 36 */
		"sealProtclAtEnd", 			/* 37 */
		"informWlfStrtAtEnd", 		/* 38 */
		"bulkSignProcessId",		/* 39 */
		"reminderEnabled",			/* 40 */
		"reminderFirstDays",		/* 41 */
		"reminderIntvlDays",		/* 42 */
		"expirationEnabled",		/* 43 */
		"expirationDays",			/* 44 */
		"expirationWarnDays",		/* 45 */
		"expirationDate",			/* 46 */
		"replaceSignerName",		/* 47 */
		"stepIndependent",		/* 48 */
		"qrCodeUri",				/* 49 */
		"settings",					/* 50 */
		"started",					/* 51 */
		"revision",					/* 52 */
	};

	private Long bulkSignProcessId;
	private Long lockedBy;
	private String portfolioErrorMsg;
	/** The user through whose manager entry a portfolio list found the portfolio; not stored. */
	private transient Long ownerUserIdForManager;
	/** The user through whose observer entry a portfolio list found the portfolio; not stored. */
	private transient Long ownerUserIdForObserver;
	/** The URI of the QR code view the finished portfolio is archived under. */
	private String qrCodeUri;
	/** The settings taken over from the workflow preset the portfolio was started from. */
	private String settings;
	private Boolean started;
	/** The revision of the portfolio's documents that external signatures are stored for. */
	private Integer revision;

	/**
	 * Returns the shared static array itself, not a copy, so every instance hands out the same
	 * array object.
	 */
	@Override
	public java.lang.String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * The checks run in a fixed order and throw at the first failure, so an object that breaks
	 * several rules reports only the earliest. The order is transaction id, name, description,
	 * note, preset name, then the four day counts.
	 */
	@Override
	public void validate() throws welroren.secsignerext.ValidationException
	{
		String transActionId = getTransactionId();
		// transactionId is the only field validate requires. A null value fails as REQUIRED, and
		// more than 255 characters fails as TOO_LONG with the limit 255 passed along.
		if (transActionId == null) {
			throw new welroren.secsignerext.ValidationException(this, "TransActionId", welroren.bo.BoErrorType.REQUIRED);
		} else if (transActionId.length() > 255) {
			throw new welroren.secsignerext.ValidationException(this, "TransActionId", welroren.bo.BoErrorType.TOO_LONG, 255);
		}

		// Name, description and workflowPresetName may be null but are capped at 255 characters; a
		// string of exactly 255 passes.
		String name = getName();
		if (name != null && name.length() > 255) {
			throw new welroren.secsignerext.ValidationException(this, "Name", welroren.bo.BoErrorType.TOO_LONG, 255);
		}

		String descr = getDescription();
		if (descr != null && descr.length() > 255) {
			throw new welroren.secsignerext.ValidationException(this, "Description", welroren.bo.BoErrorType.TOO_LONG, 255);
		}

		// The note gets a larger cap of 4000 characters and, like the other texts, may be null.
		String note = getNote();
		if (note != null && note.length() > 4000) {
			throw new welroren.secsignerext.ValidationException(this, "Note", welroren.bo.BoErrorType.TOO_LONG, 4000);
		}

		String wPresetName = getWorkflowPresetName(); 
		if (wPresetName != null && wPresetName.length() > 255) {
			throw new welroren.secsignerext.ValidationException(this, "workflowPresetName", welroren.bo.BoErrorType.TOO_LONG, 255);
		}

		// Reminder days must lie in 1..3650 (365*10) when set, and null means unset and passes.
		// For example 0 fails, 1 and 3650 pass, and 3651 fails. These failures pass only the field
		// name and no error type.
		Integer reminderFirstDays = getReminderFirstDays(); 
		if (reminderFirstDays != null && (reminderFirstDays <= 0 || reminderFirstDays > 365*10)) {
			throw new welroren.secsignerext.ValidationException(this, "reminderFirstDays");
		}

		Integer reminderIntvlDays = getReminderIntvlDays(); 
		if (reminderIntvlDays != null && (reminderIntvlDays <= 0 || reminderIntvlDays > 365*10)) {
			throw new welroren.secsignerext.ValidationException(this, "reminderIntvlDays");
		}

		// The expiration period uses the same 1..3650 range as the reminder days.
		Integer expirationDays = getExpirationDays(); 
		if (expirationDays != null && (expirationDays <= 0 || expirationDays > 365*10)) {
			throw new welroren.secsignerext.ValidationException(this, "expirationDays");
		}

		// Unlike the other day counts, the warning period may be 0, so its lower test is < 0
		// rather than <= 0.
		Integer expirationWarnDays = getExpirationWarnDays(); 
		if (expirationWarnDays != null && (expirationWarnDays < 0 || expirationWarnDays > 365*10)) {
			throw new welroren.secsignerext.ValidationException(this, "expirationWarnDays");
		}

		// the warning period must not be longer than the expiration period
		if (expirationDays != null && expirationWarnDays != null && expirationWarnDays > expirationDays) {
			// For example, expirationDays 10 with expirationWarnDays 14 throws here, while a
			// warning of exactly 10 days passes because only a larger value is rejected. The test
			// is skipped when either value is null.
			throw new welroren.secsignerext.ValidationException(this, "expirationWarnDays");
		}
	}

	public java.lang.Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(java.lang.Long orgId)
	{
		this.orgId = orgId;
	}

	public java.lang.Long getWorkflowTemplateId()
	{
		return workflowTemplateId;
	}

	public void setWorkflowTemplateId(java.lang.Long workflowTemplateId)
	{
		this.workflowTemplateId = workflowTemplateId;
	}
	
	public java.lang.Long getWorkflPfStepId()
	{
		return workflPfStepId;
	}

	public void setWorkflPfStepId(java.lang.Long workflPfStepId)
	{
		this.workflPfStepId = workflPfStepId;
	}

	public java.lang.String getTransactionId()
	{
		return transactionId;
	}

	public void setTransactionId(java.lang.String transactionId)
	{
		this.transactionId = transactionId;
	}

	public Long getWorkflowContextId()
	{
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId)
	{
		this.workflowContextId = workflowContextId;
	}
	
	public String getWorkflowContxtName()
	{
		return workflowContxtName;
	}

	public void setWorkflowContxtName(String workflowContxtName)
	{
		this.workflowContxtName = workflowContxtName;
	}

	public Long getEMailGroupId()
	{
		return eMailGroupId;
	}

	public void setEMailGroupId(Long eMailGroupId)
	{
		this.eMailGroupId = eMailGroupId;
	}

	public Long getResubmissionID()
	{
		return resubmissionID;
	}

	public void setResubmissionID(Long resubmissionID)
	{
		this.resubmissionID = resubmissionID;
	}

	public Boolean getSignerAreOrdered()
	{
		return signerAreOrdered;
	}

	public void setSignerAreOrdered(Boolean signerAreOrdered)
	{
		this.signerAreOrdered = signerAreOrdered;
	}
	
	public String getWorkflowPresetName()
	{
		return workflowPresetName;
	}

	public void setWorkflowPresetName(String workflowPresetName)
	{
		this.workflowPresetName = workflowPresetName;
	}
	
	public Boolean getNoteEdit()
	{
		return noteEdit;
	}

	public void setNoteEdit(Boolean noteEdit)
	{
		this.noteEdit = noteEdit;
	}
	
	public String getDepartment()
	{
		return department;
	}

	public Boolean getDepartmentEdit()
	{
		return departmentEdit;
	}

	public void setDepartmentEdit(Boolean departmentEdit)
	{
		this.departmentEdit = departmentEdit;
	}
	
	public Boolean getSigPosBySigner()
	{
		return sigPosBySigner;
	}

	public void setSigPosBySigner(Boolean sigPosBySigner)
	{
		this.sigPosBySigner = sigPosBySigner;
	}
	
	public Boolean getPdfOnly()
	{
		return pdfOnly;
	}

	public void setPdfOnly(Boolean pdfOnly)
	{
		this.pdfOnly = pdfOnly;
	}
	
	public Boolean getSealDocsAtEnd()
	{
		return sealDocsAtEnd;
	}

	public void setSealDocsAtEnd(Boolean sealDocsAtEnd)
	{
		this.sealDocsAtEnd = sealDocsAtEnd;
	}
	
	public String getQrCodeUri() {
		return qrCodeUri;
	}

	public void setQrCodeUri(String qrCodeUri) {
		this.qrCodeUri = qrCodeUri;
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	public Boolean getStarted() {
		return started;
	}

	public void setStarted(Boolean started) {
		this.started = started;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public Long getStartedBy() {
		return startedBy;
	}

	public void setStartedBy(Long startedBy) {
		this.startedBy = startedBy;
	}
	
	public String getPortfolioStatusMsg() {
		return portfolioStatusMsg;
	}

	public void setPortfolioStatusMsg(String portfolioStatusMsg) {
		this.portfolioStatusMsg = portfolioStatusMsg;
	}

	public java.util.Date getDateCreated()
	{
		return dateCreated;
	}

	public void setDateCreated(java.util.Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDateChanged(java.util.Date dateChanged)
	{
		this.dateChanged = dateChanged;
	}

	public Integer getWorkflPfStatusId()
	{
		return workflPfStatusId;
	}

	public void setWorkflPfStatusId(Integer workflPfStatusId)
	{
		this.workflPfStatusId = workflPfStatusId;
	}

	public Integer getPortfolioState()
	{
		return portfolioState;
	}

	public void setPortfolioState(Integer portfolioState)
	{
		this.portfolioState = portfolioState;
	}

	public java.lang.String getModifiedBy()
	{
		return modifiedBy;
	}

	public void setModifiedBy(java.lang.String modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}
	
	public String getStartedByName()
	{
		return startedByName;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setSealProtclAtEnd(Boolean sealProtclAtEnd) {
		this.sealProtclAtEnd = sealProtclAtEnd;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setReminderEnabled(Boolean reminderEnabled) {
		this.reminderEnabled = reminderEnabled;
	}

	public Boolean getExpirationEnabled() {
		return expirationEnabled;
	}

	public void setExpirationEnabled(Boolean expirationEnabled) {
		this.expirationEnabled = expirationEnabled;
	}

	public Integer getMinNumOfDocs() {
		return minNumOfDocs;
	}

	public void setMinNumOfDocs(Integer minNumOfDocs) {
		this.minNumOfDocs = minNumOfDocs;
	}

	public Integer getMaxNumOfDocs() {
		return maxNumOfDocs;
	}

	public void setMaxNumOfDocs(Integer maxNumOfDocs) {
		this.maxNumOfDocs = maxNumOfDocs;
	}

	public Long getBulkSignProcessId() {
		return bulkSignProcessId;
	}

	public void setBulkSignProcessId(Long bulkSignProcessId) {
		this.bulkSignProcessId = bulkSignProcessId;
	}

	public void setOwnerUserIdForManager(Long ownerUserIdForManager) {
		this.ownerUserIdForManager = ownerUserIdForManager;
	}

	public void setOwnerUserIdForObserver(Long ownerUserIdForObserver) {
		this.ownerUserIdForObserver = ownerUserIdForObserver;
	}

	public Long getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(Long lockedBy) {
		this.lockedBy = lockedBy;
	}

	public String getPortfolioErrorMsg() {
		return portfolioErrorMsg;
	}

	public void setPortfolioErrorMsg(String portfolioErrorMsg) {
		this.portfolioErrorMsg = portfolioErrorMsg;
	}
	
	/**
	 * Determine the user that actually started the workflow: startedBy if it
	 * is set, otherwise the creator.
	 * @return the id of the starting user
	 */
	public Long getEffectiveStarter() {
		// The result is null only when both startedBy and createdBy are null.
		if (getStartedBy() != null) return getStartedBy();
		return getCreatedBy();
	}
	
	/**
	 * A null portfolioState counts as neither open nor closed, so both this method and
	 * isPortfolioOpen answer false for it.
	 */
	public boolean isPortfolioClosed() {
		if (portfolioState != null) {
			return PortfolioStateUtil.isClosed(portfolioState);
		} else {
			return false;
		}
	}

	public boolean isPortfolioOpen() {
		if (portfolioState != null) {
			return PortfolioStateUtil.isOpen(portfolioState);
		} else {
			return false;
		}
	}

	/**
	 * Because of the null case above, this answers true for a portfolio that has no state yet. So
	 * it is not the same test as isPortfolioClosed, which answers false there.
	 */
	public boolean isPortfolioNotOpen() {
		return !isPortfolioOpen();
	}

	/**
	 * Answers true for every portfolio; no field affects the result.
	 */
	public boolean isSelfContained() {
		
		return true;
	}
	
	public Long getLinkedPortfolioId() {
		return linkedPortfolioId;
	}

	public void setLinkedPortfolioId(Long linkedPortfolioId) {
		this.linkedPortfolioId = linkedPortfolioId;
	}

	public Long getWorkflowPresetId() {
		return workflowPresetId;
	}

	public void setWorkflowPresetId(Long workflowPresetId) {
		this.workflowPresetId = workflowPresetId;
	}

	public Boolean getWflPresetDirectSig() {
		return wflPresetDirectSig;
	}

	public void setWflPresetDirectSig(Boolean wflPresetDirectSig) {
		this.wflPresetDirectSig = wflPresetDirectSig;
	}

	public Integer getReminderFirstDays() {
		return reminderFirstDays;
	}

	public void setReminderFirstDays(Integer reminderFirstDays) {
		this.reminderFirstDays = reminderFirstDays;
	}

	public Integer getReminderIntvlDays() {
		return reminderIntvlDays;
	}

	public void setReminderIntvlDays(Integer reminderIntvlDays) {
		this.reminderIntvlDays = reminderIntvlDays;
	}

	public Boolean getInformWlfStrtAtEnd() {
		return informWlfStrtAtEnd;
	}

	public void setInformWlfStrtAtEnd(Boolean informWlfStrtAtEnd) {
		this.informWlfStrtAtEnd = informWlfStrtAtEnd;
	}

	public Integer getExpirationDays() {
		return expirationDays;
	}

	public void setExpirationDays(Integer expirationDays) {
		this.expirationDays = expirationDays;
	}

	public Integer getExpirationWarnDays() {
		return expirationWarnDays;
	}

	public void setExpirationWarnDays(Integer expirationWarnDays) {
		this.expirationWarnDays = expirationWarnDays;
	}

	public java.util.Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(java.util.Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/** Whether signers added to steps of this portfolio are named by the resolved user instead of the given name. */
	public Boolean getReplaceSignerName() {
		return replaceSignerName;
	}

	public void setReplaceSignerName(Boolean replaceSignerName) {
		this.replaceSignerName = replaceSignerName;
	}

	/** Whether the portfolio's access checks (password, OTP) are not bound to one of its steps. */
	/** @return whether only the signers of the current step may act: the opposite of stepIndependent, null if that is unset */
	public Boolean getCurrentStepOnly() {
		// Unboxing happens only on the non-null branch, so an unset flag yields null instead of
		// throwing a NullPointerException. For example, stepIndependent false gives true, and true
		// gives false.
		return stepIndependent == null ? null : !stepIndependent;
	}

	public Boolean getStepIndependent() {
		return stepIndependent;
	}

	public void setStepIndependent(Boolean stepIndependent) {
		this.stepIndependent = stepIndependent;
	}

	/**
	 * Lists the info methods this entity offers through getInfoMethodNames; here that is only
	 * getPortfolioInfoMap.
	 */
	private static final String[] infoMethodNames = {
		"getPortfolioInfoMap",
	};

	/**
	 * Like defAttributes, this hands out the shared static array rather than a copy.
	 */
	public String[] getInfoMethodNames() {
		return infoMethodNames;
	}

	/**
	 * Builds a new LinkedHashMap on each call, so the five entries keep the order they are put in:
	 * portfolioid, transactionid, orgid, createdby, startedby. The values are the current field
	 * values and may be null, which LinkedHashMap accepts.
	 */
	public Map<String, Object> getPortfolioInfoMap() {
		Map<String, Object> infoMap = new LinkedHashMap<String, Object>();

		// getId is inherited from the base entity.
		infoMap.put("portfolioid", getId());
		infoMap.put("transactionid", getTransactionId());
		infoMap.put("orgid", getOrgId());
		infoMap.put("createdby", getCreatedBy());
		infoMap.put("startedby", getStartedBy());

		return infoMap;
	}

	@Override
	public String toString() {
		// A null name or id is rendered as the text null, so an unnamed portfolio with id 5 prints
		// as "null (Id=5)".
		return getName() + " (Id=" + getId() + ")";
	}
	
}
