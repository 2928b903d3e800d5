/*
 * Holds one ArchPortfolio record: ids for org, owner, archiver, state, archive, workflow portfolio
 * and starting user, plus fetch counters, status fields and several dates. Most accessors read and
 * write a field of the same name. The exceptions are getCreatedAt/setCreatedAt, which use
 * startedDate, getLastChangeDate/setLastChangeDate, which use lastModified, and the read-only
 * getCreatedDate, which returns the inherited dateCreated value. No method checks or derives
 * values.
 */
package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored arch portfolio (table ArchPortfolio).
 */
public class ArchPortfolio extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The array holds twenty-five names. name and dateCreated are not declared as fields here, and
	 * dateCreated is read back through the inherited getDateCreated().
	 */
	private static final String[] attributeNames = { "fetchUserId", "fetchCount", "apiVersion", "orgId", "transactionId", "state", "present", "archivedBy", "fileId", "ownerId", "templateName", "status", "expiryDate", "name", "dateCreated", "lastModified", "stateId", "archiveId", "archiveDate", "workflPfStatusId", "date", "title", "workflPortfolioId", "starterUserId", "startedDate" };

	private Long fetchUserId;
	/**
	 * A nullable Integer; fetchCount + 1 throws NullPointerException while it is null.
	 */
	private Integer fetchCount;
	private String apiVersion;
	private Long orgId;
	private String transactionId;
	/**
	 * state (Integer), stateId (Long), status (String) and workflPfStatusId (Integer) are four
	 * independent fields, and no accessor keeps them in step.
	 */
	private Integer state;
	/**
	 * A nullable Boolean despite the is-prefix getter; test it with
	 * Boolean.TRUE.equals(isPresent()).
	 */
	private Boolean present;
	private Long archivedBy;
	private String fileId;
	private Long ownerId;
	private String templateName;
	private String status;
	/**
	 * expiryDate, archiveDate, date and startedDate are separate Date fields, and no ordering
	 * between them is enforced.
	 */
	private Date expiryDate;
	private Date lastModified;
	private Long stateId;
	private Long archiveId;
	private Date archiveDate;
	private Integer workflPfStatusId;
	private Date date;
	private String title;
	private Long workflPortfolioId;
	private Long starterUserId;
	/**
	 * This field is exposed only through getCreatedAt/setCreatedAt; no accessor carries its own
	 * name.
	 */
	private Date startedDate;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getFetchUserId() {
		return fetchUserId;
	}

	public void setFetchUserId(Long fetchUserId) {
		this.fetchUserId = fetchUserId;
	}

	public Integer getFetchCount() {
		return fetchCount;
	}

	public void setFetchCount(Integer fetchCount) {
		this.fetchCount = fetchCount;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Boolean isPresent() {
		return present;
	}

	public void setPresent(Boolean present) {
		this.present = present;
	}

	public Long getArchivedBy() {
		return archivedBy;
	}

	public void setArchivedBy(Long archivedBy) {
		this.archivedBy = archivedBy;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** The date the workflow portfolio was started (column startedDate), which the archive search bounds. */
	public Date getCreatedAt() {
		return startedDate;
	}

	public void setCreatedAt(Date createdAt) {
		this.startedDate = createdAt;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	/** The date the portfolio was archived (column dateCreated, set on insert). */
	public Date getCreatedDate() {
		// Null passes through the cast, but a non-null inherited value that is not a Date fails
		// with ClassCastException.
		return (Date) getDateCreated();
	}

	/** The date of the archive's last change (column lastModified). */
	public Date getLastChangeDate() {
		return lastModified;
	}

	/**
	 * Writes lastModified; nothing here updates it when the other setters run.
	 */
	public void setLastChangeDate(Date lastChangeDate) {
		this.lastModified = lastChangeDate;
	}

	public Long getStateId() {
		return stateId;
	}

	public void setStateId(Long stateId) {
		this.stateId = stateId;
	}

	public Long getArchiveId() {
		return archiveId;
	}

	public void setArchiveId(Long archiveId) {
		this.archiveId = archiveId;
	}

	public Date getArchiveDate() {
		return archiveDate;
	}

	public void setArchiveDate(Date archiveDate) {
		this.archiveDate = archiveDate;
	}

	public Integer getWorkflPfStatusId() {
		return workflPfStatusId;
	}

	public void setWorkflPfStatusId(Integer workflPfStatusId) {
		this.workflPfStatusId = workflPfStatusId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getStarterUserId() {
		return starterUserId;
	}

	/**
	 * A bare Long id; compare ids with equals, since == on Long matches by value only between -128
	 * and 127.
	 */
	public void setStarterUserId(Long starterUserId) {
		this.starterUserId = starterUserId;
	}
}
