/*
 * Reads and writes the reminder record kept for each pair of portfolio and workflow step. Records
 * are found by example, through a filter that holds only the portfolio and step IDs. Saving looks
 * the record up first, then either inserts a new one that carries those IDs or updates the found
 * one with the date and count of one reminder type.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Data access for the signer reminders of portfolios.
 */
public class PortfolioSignerReminderDao extends AbstractDao<WrkflPfSgnrRmdr> {

    public PortfolioSignerReminderDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WrkflPfSgnrRmdr newEntity() {
        return new WrkflPfSgnrRmdr();
    }

    /**
     * Builds an entity with only the portfolio and step IDs set; it serves as the example for
     * lookups and as the row condition for updates.
     */
    @NotNull
    private static WrkflPfSgnrRmdr key(Long portfolioId, Long stepId) {
        WrkflPfSgnrRmdr filter = new WrkflPfSgnrRmdr();
        filter.setPortfolioId(portfolioId);
        filter.setWorkflPfStepId(stepId);
        return filter;
    }

    /** @return the reminder entry of the portfolio's step, or null if none was sent yet */
    @Nullable
    public WrkflPfSgnrRmdr findReminder(@NotNull WorkflPortfolio portfolio, Long stepId, @NotNull Connection con) throws SQLException {
        List<WrkflPfSgnrRmdr> found = findByExample(key(portfolio.getId(), stepId), con);
        // If several rows match, the first one found is returned.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Stores the date and count of the reminder type for the portfolio's step. */
    public void saveReminder(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPfStep step, Date date, int count, @NotNull ReminderType type, @NotNull Connection con)
            throws SQLException, ServiceException {
        WrkflPfSgnrRmdr filter = key(portfolio.getId(), step.getId());
        // This lookup must come before the write, because it decides between insert and update.
        boolean isNew = findReminder(portfolio, step.getId(), con) == null;
        // A new row starts from the key so that the insert carries its identifying IDs. An update
        // gets a blank entity and holds only the fields of the chosen type, because the filter
        // already selects the row.
        WrkflPfSgnrRmdr values = isNew ? key(portfolio.getId(), step.getId()) : new WrkflPfSgnrRmdr();
        switch (type) {
            case REMINDER: values.setLastReminderDate(date); values.setReminderCount(count); break;
            case INFORM: values.setLastInformDate(date); values.setInformCount(count); break;
            case EXPIRATION_WARNING: values.setLastExpWarnDate(date); values.setExpWarnCount(count); break;
            // STEP_EXPIRATION_WARNING is the only constant left for this branch.
            default: values.setLstStepExpWarnDate(date); values.setStepExpWarnCount(count); break;
        }
        try {
            if (isNew) {
                insert(values, con);
            } else {
                update(values, filter, con);
            }
        } catch (ValidationException e) {
            // Validation failures are wrapped with the portfolio ID, while SQLException passes
            // through unchanged.
            throw new ServiceException("The reminder of portfolio " + portfolio.getId() + " could not be stored: " + e.getMessage(), e);
        }
    }
}
