/*
 * Declares assigning managers and observers to a portfolio under a template, looking up one
 * template by template, organization and user IDs, and fetching templates in bulk by a set of IDs;
 * failures surface as WorkflowException or SQLException.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowTemplate;

public interface WorkflowPortfolioService  {

	void assignManagers(Long templateId, Long portfolioId, List<WorkflowManager> managers) throws SQLException, WorkflowException;

	void assignObservers(Long templateId, @NotNull Long portfolioId, @NotNull List<WorkflowObserver> observers) throws SQLException, WorkflowException;

	WorkflowTemplate findTemplate(Long templateId, Long orgId, Long userId) throws SQLException, WorkflowException;

	/**
	 * Declared never to return null, so a caller can iterate the result without a null check.
	 */
	@NotNull
	public List<WorkflowTemplate> findTemplates(@NotNull Set<Long> templateIds) throws WorkflowException;
}
