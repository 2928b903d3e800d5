package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

/**
 * Data access for the steps of portfolios. Steps of one portfolio are read in their workflow order.
 */
public class WorkflPfStepDao extends AbstractDao<WorkflPfStep> {

    public WorkflPfStepDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WorkflPfStep newEntity() {
        return new WorkflPfStep();
    }

    /** @return the steps of the portfolio in workflow order */
    public List<WorkflPfStep> findByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        WorkflPfStep filter = new WorkflPfStep();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setOrderBy("workflowIndex, workflPfStepId");
        return findByExample(filter, con);
    }

    /** @return the first step of a single-step portfolio, or null if it has none */
    public WorkflPfStep findStepForPortfolio(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        List<WorkflPfStep> steps = findByPortfolioId(portfolioId, con);
        return steps.isEmpty() ? null : steps.get(0);
    }

    /** @return the steps of each given portfolio, keyed by portfolio id */
    public Map<Long, List<WorkflPfStep>> findStepsByPortfolioIds(@NotNull Set<Long> portfolioIds, @NotNull Connection con)
            throws SQLException, ValidationException {
        Map<Long, List<WorkflPfStep>> result = new LinkedHashMap<>();
        if (portfolioIds.isEmpty()) {
            return result;
        }
        WorkflPfStep filter = new WorkflPfStep();
        filter.addCondition("workflPortfolioId", Entity.IN, portfolioIds);
        filter.setOrderBy("workflowIndex, workflPfStepId");
        for (WorkflPfStep step : findByExample(filter, con)) {
            result.computeIfAbsent(step.getWorkflPortfolioId(), k -> new ArrayList<>()).add(step);
        }
        return result;
    }

    /** @return the steps of the portfolio not processed yet, in workflow order */
    public List<WorkflPfStep> getNextSteps(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        WorkflPfStep filter = new WorkflPfStep();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setProcessed(Boolean.FALSE);
        filter.setOrderBy("workflowIndex, workflPfStepId");
        return findByExample(filter, con);
    }

    /** @return true if no other step of the step's portfolio is still unprocessed */
    public boolean isLastPendingStep(@NotNull WorkflPfStep step, @NotNull Connection con) throws SQLException {
        for (WorkflPfStep pending : getNextSteps(step.getWorkflPortfolioId(), con)) {
            if (!pending.getId().equals(step.getId())) {
                return false;
            }
        }
        return true;
    }

    /** Sets the action the step runs. */
    public void setStepAction(@NotNull WorkflPfStep step, @NotNull Long actionId, @NotNull Connection con) throws SQLException, ServiceException {
        WorkflPfStep values = new WorkflPfStep();
        values.setWorkflowActionId(actionId);
        WorkflPfStep filter = new WorkflPfStep();
        filter.setId(step.getId());
        try {
            update(values, filter, con);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot set action " + actionId + " of step " + step.getId(), e);
        }
        step.setWorkflowActionId(actionId);
    }

    /** Marks the step as not processed. */
    public void markUnprocessed(@NotNull Long stepId, @NotNull Connection con) throws SQLException, ServiceException {
        WorkflPfStep values = new WorkflPfStep();
        values.setProcessed(Boolean.FALSE);
        WorkflPfStep filter = new WorkflPfStep();
        filter.setId(stepId);
        try {
            update(values, filter, con);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot mark step " + stepId + " as not processed", e);
        }
    }

    /** Marks the step as processed and finished by the user, now. */
    public void finishStep(@NotNull Long stepId, Long userId, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
        WorkflPfStep values = new WorkflPfStep();
        values.setProcessed(Boolean.TRUE);
        values.setFinished(Boolean.TRUE);
        values.setProcessedByUserIdId(userId);
        values.setProcessedAt(new Date());
        WorkflPfStep filter = new WorkflPfStep();
        filter.setId(stepId);
        update(values, filter, con);
    }

    /** Deletes the step with its signers. @return the number of deleted steps */
    public long deleteStep(@NotNull Long stepId, @NotNull Connection con) throws SQLException, ServiceException {
        WflPfStepSigner signers = new WflPfStepSigner();
        signers.setWorkflPfStepId(stepId);
        new StepSignerDao(requestContext, dbSessionConfig).delete(signers, con);
        WorkflPfStep filter = new WorkflPfStep();
        filter.setId(stepId);
        return delete(filter, con);
    }

    /**
     * Deletes all steps of the portfolio, and first their signers when {@code withSigners} is set.
     *
     * @return the number of deleted steps
     */
    public long deleteByPortfolio(@NotNull Long portfolioId, boolean withSigners, @NotNull Connection con) throws SQLException, ServiceException {
        if (withSigners) {
            WflPfStepSigner signers = new WflPfStepSigner();
            signers.setWorkflPortfolioId(portfolioId);
            new StepSignerDao(requestContext, dbSessionConfig).delete(signers, con);
        }
        WorkflPfStep filter = new WorkflPfStep();
        filter.setWorkflPortfolioId(portfolioId);
        return delete(filter, con);
    }
}
