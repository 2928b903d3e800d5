package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * A refusal of a portfolio step: the reason, the page it refers to and an optional replacement
 * document.
 */
public class WorkflPfRefuse extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long clonePortfolioId;
	private Long documentId;
	private Long newDocumentId;
	private Boolean exchangeDocument;
	private Integer page;
	private String reason;

	private static final String[] attributeNames = {
			"workflPortfolioId", "clonePortfolioId", "documentId", "newDocumentId",
			"exchangeDocument", "page", "reason" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public void setClonePortfolioId(Long clonePortfolioId) {
		this.clonePortfolioId = clonePortfolioId;
	}

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public Long getNewDocumentId() {
		return newDocumentId;
	}

	public void setNewDocumentId(Long newDocumentId) {
		this.newDocumentId = newDocumentId;
	}

	public Boolean getExchangeDocument() {
		return exchangeDocument;
	}

	public void setExchangeDocument(Boolean exchangeDocument) {
		this.exchangeDocument = exchangeDocument;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
