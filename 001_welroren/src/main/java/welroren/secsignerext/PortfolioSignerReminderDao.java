package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * This class is responsible for reading, creating and updating
 * WrkflPfSgnrRmdr entries in database.
 */
public class PortfolioSignerReminderDao extends AbstractDao<WrkflPfSgnrRmdr> {

    /**
     * Create a PortfolioSignerReminderDao instance.
     *
     * @param requestContext_ the RequestContext instance.
     * @param dbSessionConfig_ the DbSessionConfig instance.
     */
    public PortfolioSignerReminderDao(final RequestContext requestContext_, final DbSessionConfig dbSessionConfig_) {
        super(requestContext_, dbSessionConfig_);
    }

    @Override
    protected WrkflPfSgnrRmdr newEntity() {
        return new WrkflPfSgnrRmdr();
    }

    /**
     * Get a specific WrkflPfSgnrRmdr entry from the database.
     *
     * @param portfolio the WorkflPortfolio instance the related WrkflPfSgnrRmdr entry belongs to. Must not be null.
     * @param workflowStepId the ID of the workflow step the entry belongs to. Must not be null.
     * @param connection the DB Connection that should be used.
     * @return Returns the existing WrkflPfSgnrRmdr linked to the given portfolio and workflow step ID or null,
     *          if there is no entry for these.
     * @throws ServiceException Thrown, if an error occurs while getting the WrkflPfSgnrRmdr.
     */
    public WrkflPfSgnrRmdr findReminder(@NotNull final WorkflPortfolio portfolio, @NotNull final Long workflowStepId, final Connection connection) throws ServiceException
    {
        Objects.requireNonNull(portfolio, "Cannot retrieve WorkflowPortfolioSignerReminder. Given portfolio must not be null.");
        Objects.requireNonNull(workflowStepId, "Cannot retrieve WorkflowPortfolioSignerReminder. Given workflowStepID must not be null.");

        final WrkflPfSgnrRmdr condition = new WrkflPfSgnrRmdr();
        condition.setPortfolioId(portfolio.getId());
        condition.setWorkflPfStepId(workflowStepId);

        try
        {
            return CollectionUtil.first(findByExample(condition, connection));
        }
        catch (final SQLException e)
        {
            throw new ServiceException("Error while getting signer reminder entry for workflow portfolio with ID " + portfolio.getId(), e);
        }
    }

    /**
     * Update the appropriate counter value for portfolio and active workflow step in database.
     * If there is no existing entry the WrkflPfSgnrRmdr entry is created.
     *
     * @param portfolio the Workflow Portfolio instance the related WrkflPfSgnrRmdr is linked to. Must not be null.
     * @param activeStep the Workflow Step the counter belongs to. Must not be null.
     * @param sentDate Date of sending notification.
     * @param counterValue Value of counter to save.
     * @param reminderType Type of counter that should be updated. Must not be null.
     * @param connection the DB Connection that should be used.
     * @throws ServiceException Thrown, if an error occurs while creating the new WrkflPfSgnrRmdr, getting the existing one
     *          or update it.
     */
    public void saveCounter(@NotNull final WorkflPortfolio portfolio,
                              @NotNull final WorkflPfStep activeStep,
                              final Date sentDate,
                              final int counterValue,
                              @NotNull final ReminderType reminderType,
                              final Connection connection) throws ServiceException {
        Objects.requireNonNull(portfolio, "Cannot create or update WorkflowPortfolioSignerReminder. Given portfolio must not be null.");
        Objects.requireNonNull(activeStep, "Cannot create or update WorkflowPortfolioSignerReminder. Given step must not be null.");
        Objects.requireNonNull(reminderType, "Cannot create or update WorkflowPortfolioSignerReminder. Given type must not be null.");

        WrkflPfSgnrRmdr existingReminder = findReminder(portfolio, activeStep.getId(), connection);
        if (existingReminder == null)
        {
            Logger.debug("Reminder for portfolio with ID '" + portfolio.getId() + "' and step with ID '" + activeStep.getId() + "' does not exist yet. Creating new entry.");
            final WrkflPfSgnrRmdr reminder = new WrkflPfSgnrRmdr();
            reminder.setPortfolioId(portfolio.getId());
            reminder.setWorkflPfStepId(activeStep.getId());
            reminder.setReminderCount(0);
            reminder.setInformCount(0);
            reminder.setExpWarnCount(0);
            reminder.setStepExpWarnCount(0);

            try
            {
                insert(reminder, connection);
            }
            catch (ValidationException | ServiceException | SQLException e)
            {
                throw new ServiceException("Error while inserting new reminder entry in WrkflPfSgnrRmdr: " + reminder, e);
            }
        }

        final WrkflPfSgnrRmdr reminder = new WrkflPfSgnrRmdr();

        switch (reminderType)
        {
            case REMINDER :
                Logger.debug("Update REMINDER counter for portfolio with ID '" + portfolio.getId() + "' and step with ID '" + activeStep.getId() + "" + counterValue + ".");
                reminder.setLastReminderDate(sentDate);
                reminder.setReminderCount(counterValue);
                break;
            case INFORM :
                Logger.debug("Update INFORM counter for portfolio with ID '" + portfolio.getId() + "' and step with ID '" + activeStep.getId() + "" + counterValue + ".");
                reminder.setLastInformDate(sentDate);
                reminder.setInformCount(counterValue);
                break;
            case EXPIRATION_WARNING :
                Logger.debug("Update EXPIRATION_WARNING counter for portfolio with ID '" + portfolio.getId() + "' and step with ID '" + activeStep.getId() + "" + counterValue + ".");
                reminder.setLastExpWarnDate(sentDate);
                reminder.setExpWarnCount(counterValue);
                break;
            case STEP_EXPIRATION_WARNING :
                Logger.debug("Update STEP_EXPIRATION_WARNING counter for portfolio with ID '" + portfolio.getId() + "' and step with ID '" + activeStep.getId() + "" + counterValue + ".");
                reminder.setLstStepExpWarnDate(sentDate);
                reminder.setStepExpWarnCount(counterValue);
                break;
            default :
                throw new ServiceException(reminderType + "");
        }

        final WrkflPfSgnrRmdr condition = new WrkflPfSgnrRmdr();
        condition.setPortfolioId(portfolio.getId());
        condition.setWorkflPfStepId(activeStep.getId());

        try
        {
            update(reminder, condition, connection);
        }
        catch (ValidationException | ServiceException | SQLException e)
        {
            throw new ServiceException("Error while updating reminder entry in WrkflPfSgnrRmdr: " + reminder, e);
        }
    }
}
