package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * --------------------------------------------------------------------------
 *
 * PortfolioReminderFilter helps to filter already reminded portfolios from the list of portfolios to be
 * reminded about.
 *
 * --------------------------------------------------------------------------
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioReminderFilter {

  /**
   * Removes portfolios that have already received the specified type of reminder.
   * <p>
   * For each portfolio in the given list the method checks whether a reminder of the
   * given type has already been sent for the portfolio's current step. If a reminder
   * was already sent, or no step is found for the portfolio, the portfolio is removed
   * from the list. Otherwise a reminder entry with the increased count is stored and
   * the portfolio remains in the list.
   * </p>
   * @param portfoliosToBeRemindedAbout The portfolios to be reminded about. Filtered in place.
   * @param type The type of reminder notification to check and record.
   * @param conn The database connection.
   * @throws ServiceException If the service fails while accessing reminder data.
   * @throws SQLException If a database error occurs.
   * @throws NullPointerException If the portfolios or the type are null.
   */
  public void filterAlreadyReminded(@NotNull final List<WorkflPortfolio> portfoliosToBeRemindedAbout,
      @NotNull final ReminderType type, @NotNull final Connection conn) throws ServiceException, SQLException {
    Objects.requireNonNull(portfoliosToBeRemindedAbout,
        "Cannot filter already reminded portfolios. Given portfoliosToBeRemindedAbout must not be null.");
    Objects.requireNonNull(type,
        "Cannot filter already reminded portfolios. Given type must not be null.");

    final PortfolioSignerReminderDao portfolioSignerReminderDao = DaoFactory.getDao(PortfolioSignerReminderDao.class);
    final WorkflPfStepDao workflPfStepDao = DaoFactory.getDao(WorkflPfStepDao.class);

    // The iterator lets it.remove() drop entries during the walk; removing through the list itself
    // would throw ConcurrentModificationException. The caller's list must therefore support
    // remove.
    for (final Iterator<WorkflPortfolio> it = portfoliosToBeRemindedAbout.iterator(); it.hasNext(); ) {
      final WorkflPortfolio portfolio = it.next();
      final WrkflPfSgnrRmdr portfolioReminder =
          portfolioSignerReminderDao.findReminder(portfolio, portfolio.getWorkflPfStepId(), conn);
      // A count above zero for this type means reminded. A missing row, or a null or zero count,
      // means not yet reminded.
      if (hasReceivedReminder(portfolioReminder, type)) {
        Logger.debug("Portfolio with ID " + portfolio.getId()
            + " and stepID " + portfolio.getWorkflPfStepId()
            + " has already received a " + type + " notification. Skipping.");
        it.remove();
        continue;
      }
      Logger.debug("Portfolio with ID " + portfolio.getId()
          + " and stepID " + portfolio.getWorkflPfStepId()
          + " has not yet received a " + type
          + " notification. Will send.");

      // The step is looked up only after the reminder check, so portfolios that were already
      // reminded cost no step query.
      final WorkflPfStep workflPfStep = workflPfStepDao.findById(portfolio.getWorkflPfStepId(), conn);
      if (workflPfStep == null) {
        Logger.warn("No WorkflPfStep found for portfolio with ID "
            + portfolio.getId() + " (stepID=" + portfolio.getWorkflPfStepId() + "). Skipping.");
        it.remove();
        continue;
      }

      // Only the counter of this type grows, by one from the stored value. For example, a null or
      // 0 count is stored as 1, and a count of 2 becomes 3. The entry is saved while the portfolio
      // stays in the list, so a second call for the same step and type drops it.
      final int reminderCount = portfolioReminder == null ? 0 : getReminderCount(portfolioReminder, type);
      portfolioSignerReminderDao.
          saveReminder(portfolio, workflPfStep, new Date(), reminderCount + 1, type, conn);
    }
  }

  /**
   * Any type other than the two expiration kinds is judged by the notification count.
   */
  private boolean hasReceivedReminder(WrkflPfSgnrRmdr portfolioReminder, @NotNull final ReminderType type) {
    if (portfolioReminder == null) {
      return false;
    }

    switch (type) {
      case EXPIRATION_WARNING:
        return portfolioReminder.getExpWarnCount() != null
            && portfolioReminder.getExpWarnCount() > 0;
      case STEP_EXPIRATION_WARNING:
        return portfolioReminder.getStepExpWarnCount() != null
            && portfolioReminder.getStepExpWarnCount() > 0;
      default:
        return portfolioReminder.getReminderCount() != null && portfolioReminder.getReminderCount() > 0;
    }
  }

  /**
   * This uses the same type-to-counter mapping as hasReceivedReminder. Both switches must change
   * together, or the check and the stored count will refer to different counters.
   */
  private int getReminderCount(@NotNull final WrkflPfSgnrRmdr portfolioReminder, @NotNull final ReminderType type) {
    switch (type) {
      case EXPIRATION_WARNING:
        return portfolioReminder.getExpWarnCount() != null
            ? portfolioReminder.getExpWarnCount() : 0;
      case STEP_EXPIRATION_WARNING:
        return portfolioReminder.getStepExpWarnCount() != null
            ? portfolioReminder.getStepExpWarnCount() : 0;
      default:
        return portfolioReminder.getReminderCount() != null ? portfolioReminder.getReminderCount() : 0;
    }
  }
}
