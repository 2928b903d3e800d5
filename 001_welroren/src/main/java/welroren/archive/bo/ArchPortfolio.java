package welroren.archive.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored arch portfolio (table ArchPortfolio).
 */
public class ArchPortfolio extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "fetchUserId", "fetchCount", "apiVersion", "organisationId", "present", "orgId", "portfolioId", "transactionId", "state", "archivedBy", "fileId", "ownerId", "templateName", "status", "createdAt", "expiryDate", "name", "createdDate", "lastChangeDate", "stateId", "archiveId", "archiveDate", "workflPfStatusId", "date", "title", "workflPortfolioId", "starterUserId" };

	private Long fetchUserId;
	private Integer fetchCount;
	private Integer apiVersion;
	private Long organisationId;
	private Boolean present;
	private Long orgId;
	private Long portfolioId;
	private String transactionId;
	private Long state;
	private Long archivedBy;
	private String fileId;
	private Long ownerId;
	private String templateName;
	private Integer status;
	private Date createdAt;
	private Date expiryDate;
	private String createdDate;
	private String lastChangeDate;
	private Long stateId;
	private Long archiveId;
	private Date archiveDate;
	private Integer workflPfStatusId;
	private Date date;
	private String title;
	private Long workflPortfolioId;
	private Long starterUserId;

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

	public Integer getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(Integer apiVersion) {
		this.apiVersion = apiVersion;
	}

	public Long getOrganisationId() {
		return organisationId;
	}

	public void setOrganisationId(Long organisationId) {
		this.organisationId = organisationId;
	}

	public Boolean getPresent() {
		return present;
	}

	public void setPresent(Boolean present) {
		this.present = present;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Long getState() {
		return state;
	}

	public void setState(Long state) {
		this.state = state;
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

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getLastChangeDate() {
		return lastChangeDate;
	}

	public void setLastChangeDate(String lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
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

	public void setStarterUserId(Long starterUserId) {
		this.starterUserId = starterUserId;
	}
}
