/*
 * Checks an org's active portfolios for expiry, moves the expired ones to EXPIRED and sends one
 * batch of mails for them. markExpiredPortfolios loads the org configuration and the active
 * portfolios, then asks isExpired for each one. isExpired tries the portfolio-level date first and
 * looks at the current step's date only when that is not reached. A portfolio whose check throws
 * ServiceException or SQLException is logged and skipped, so the rest are still checked. Mails are
 * sent once, after all transitions, and only when at least one portfolio expired.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Findet {@link WorkflPortfolio Portfolios}, deren Ablaufdatum erreicht ist.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class PortfolioExpiryChecker {

  @Injected
  private WorkflowConfigService2 orgConfService;

  @Injected
  private WorkflowMailer workflowMailer;

  /**
   * Sucht Portfolios, für die das Ablaufdatum bereits erreicht ist, überführt sie in den Zustand EXPIRED und versendet
   * dazu Mails. Die Ablaufdaten auf Portfolioebene werden gemäß {@link ExpirationCalculator#getExpirationDate(WorkflPortfolio,
   * WorkflowConf)} berechnet.
   */
  public void markExpiredPortfolios(@NotNull OrgSchedule orgSchedule, Connection connection)
          throws ServiceException, SQLException, ValidationException, WorkflowException {

    // The schedule and its org ID must both be set. requireNonNull fails here with a clear message
    // instead of later in the configuration lookup.
    Objects.requireNonNull(orgSchedule, "Cannot mark expired portfolios. Given OrgSchedule must not be null.");
    Long orgId = orgSchedule.getOrgId();
    Objects.requireNonNull(orgId, "Cannot mark expired portfolios. OrgId is not set in given OrgSchedule.");

    WorkflowConf orgConfig = orgConfService.getWorkflowConf(orgId);
    // The OTP flag counts as allowed only when it is exactly Boolean.TRUE. A null or false flag
    // gives isDedicatedOtpNotAllowed = true, which is passed on to the mailer.
    boolean isDedicatedOtpNotAllowed = !Boolean.TRUE.equals(orgConfig.getAllowAccessSmsOtpFlag());

    List<WorkflPortfolio> portfolios = findActivePortfolios(orgId, connection);
    if (CollectionUtil.isEmpty(portfolios)) {
      Logger.debug("No active portfolios found in org '" + orgId + "' to check for expiration.");
      return;
    }
    Logger.debug("Checking " + portfolios.size() + " active portfolio(s) in org '" + orgId + "' for expiration.");

    // One timestamp is taken before the loop, so every portfolio in this run is compared against
    // the same instant.
    Date currentDate = new Date();
    List<WorkflPortfolio> portfoliosToMarkAsExpired = new ArrayList<>();
    WorkflPfStepDao portfolioStepDao = DaoFactory.getDao(WorkflPfStepDao.class);

    for (WorkflPortfolio portfolio : portfolios) {
      boolean expired;
      try {
        expired = isExpired(portfolio, orgConfig, portfolioStepDao, currentDate, connection);
      } catch (ServiceException | SQLException e) {
        // The portfolio is left in its state and is not included in the mails. Other exception
        // types are not caught and end the whole run.
        Logger.error(e, "Error while checking expiration for portfolio " + portfolio.getId());
        continue;
      }
      if (!expired) {
        continue;
      }

      WorkflowPortfolioService2 portfolioService = DaoFactory.getDao(WorkflowPortfolioService2.class);

      portfolioService.transitionToExpired(portfolio, connection);

      // A portfolio is added only after transitionToExpired returns. If that call throws, the
      // method ends and no mails are sent for any portfolio in this run.
      portfoliosToMarkAsExpired.add(portfolio);
    }
    if (portfoliosToMarkAsExpired.isEmpty()) {
      Logger.debug("No portfolios in org '" + orgId + "' have reached their expiration date.");
      return;
    }
    Logger.notice("Transitioned " + portfoliosToMarkAsExpired.size() + " portfolio(s) in org '" + orgId + "' to EXPIRED state.");

    workflowMailer.sendWorkflowExpiredMails(portfoliosToMarkAsExpired, isDedicatedOtpNotAllowed);
  }

  /**
   * Fragt in der Datenbank alle aktiven Portfolios ab.
   */
  final List<WorkflPortfolio> findActivePortfolios(
      @NotNull Long orgId, @NotNull Connection connection)
      throws SQLException, ValidationException {

    WorkflPortfolio patternWorkflPortfolio = new WorkflPortfolio();
    patternWorkflPortfolio.setOrgId(orgId);
    // The pattern matches the org ID plus a portfolioState condition that accepts any of the
    // ACTIVE_STATES values, compared as VARCHAR.
    patternWorkflPortfolio.addCondition(
        "portfolioState", Types.VARCHAR, Arrays.asList(PortfolioStateUtil.ACTIVE_STATES));

    WorkflowPortfolioService2 portfolioService = DaoFactory.getDao(WorkflowPortfolioService2.class);
    return portfolioService.findByExample(patternWorkflPortfolio, connection);
  }

  /**
   * Prüft, ob für das gegebene Portfolio das Ablaufdatum bereits erreicht ist.
   */
  final boolean isExpired(
      @NotNull WorkflPortfolio portfolio,
      @NotNull WorkflowConf orgConfig,
      @NotNull WorkflPfStepDao stepDao,
      @NotNull Date currentDate,
      @NotNull Connection connection)
      throws ServiceException, SQLException {

    // The checks short-circuit, so the step is loaded from the database only when the
    // portfolio-level date is not reached.
    if (isPortfolioExpired(portfolio, orgConfig, currentDate)) {
      return true;
    }
    if (isStepExpired(portfolio, stepDao, currentDate, connection)) {
      return true;
    }
    return false;
  }

  /**
   * Prüft auf Portfolioebene, ob das Ablaufdatum bereits erreicht ist. Berechnet dazu das Portfolioablaufdatum und gleicht
   * es mit dem aktuellen Datum ab.
   */
  final boolean isPortfolioExpired(
      @NotNull WorkflPortfolio portfolio,
      @NotNull WorkflowConf orgConfig,
      @NotNull Date currentDate) {

    Optional<Date> expirationDate = ExpirationCalculator.getExpirationDate(portfolio, orgConfig);
    // A portfolio counts as expired when a date exists and now is not before it, so the boundary
    // is inclusive. With an expiry of 10:00 and a current time of 10:00, before() is false and the
    // portfolio is expired. An empty Optional means no portfolio-level expiry applies.
    if (!(expirationDate.isPresent() && !currentDate.before(expirationDate.get()))) {
      return false;
    }
    Logger.debug("Portfolio " + portfolio.getId() + " has exceeded portfolio-level expiration date " + expirationDate.get() + ".");
    return true;
  }

  /**
   * Prüft auf Stepebene, ob das Ablaufdatum bereits erreicht ist. Lädt dazu den aktuellen Step und gleicht dessen
   * Ablaufdatum mit dem aktuellen Datum ab.
   */
  final boolean isStepExpired(
      @NotNull WorkflPortfolio portfolio,
      @NotNull WorkflPfStepDao stepDao,
      @NotNull Date currentDate,
      @NotNull Connection connection)
      throws ServiceException, SQLException {

    // Without a current step ID there is no step to load, so no step expiry applies.
    if (portfolio.getWorkflPfStepId() == null) {
      return false;
    }

    WorkflPfStep currentStep = stepDao.findById(portfolio.getWorkflPfStepId(), connection);
    // A missing step, or a step without an expiration date, counts as not expired. Otherwise the
    // same inclusive comparison as the portfolio level applies.
    if (!(currentStep != null && currentStep.getStepExpirationDate() != null && !currentDate.before(currentStep.getStepExpirationDate()))) {
      return false;
    }
    Logger.debug(
        "Portfolio " + portfolio.getId() + " has exceeded per-step expiration date " + currentStep.getStepExpirationDate() + " for step ID "
            + currentStep.getId() + ".");
    return true;

  }

}
