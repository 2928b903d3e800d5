package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Sends warning emails for active portfolios that are about to expire. Warnings are sent
 * on portfolio level and for active steps approaching their deadline. Portfolios that
 * have already been warned are filtered out before sending.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class ExpirationWarningSender {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    /** The service for loading the conf. */
    @Injected
    private WorkflowConfigService2 configService;

    /** The service for sending mail notifications. */
    @Injected
    private WorkflowMailer notificationService;

    /** The selector for the applicable expiration date and days of a portfolio. */
    @Injected
    private ExpirationCalculator expirationSelector;

    /** The service for resolving portfolios with a previous reminder email. */
    @Injected
    private PortfolioReminderFilter warningDeduplicator;

    // ------------------------------------------------------------------------
    // Public Logic
    // ------------------------------------------------------------------------

    /**
     * Sends warning emails for expiring portfolios.
     *
     * @param schedule Reference to the database schedule object.
     * @param connection Current database connection.
     * @throws ServiceException For configuration loading or other problems.
     * @throws SQLException For database access errors.
     * @throws RestException Implicit server-side errors.
     * @throws ValidationException For database access errors.
     */
    public void sendExpirationWarnings(final @NotNull OrgSchedule schedule, final @NotNull Connection connection)
            throws ServiceException, SQLException, RestException, ValidationException {

        // Validate given parameters.
        Objects.requireNonNull(schedule,
                "Cannot send expiration warning emails. Given OrgSchedule must not be null.");
        final Long orgId = schedule.getOrgId();
        Objects.requireNonNull(orgId,
                "Cannot send expiration warning emails. OrgId is not set in given OrgSchedule.");

        // The two values read below are used only in the log line. The windows applied later come
        // per portfolio from the calculator and the step data.
        final WorkflowConf conf = configService.getWorkflowConf(orgId);
        final Integer defaultExpirationDays = conf.getInfrmPartOnExpiry();
        // A missing setting is logged as 0 warn days.
        final int expirationWarnDays = conf.getSettingKeys() != null ? conf.getSettingKeys() : 0;

        Logger.info("Checking expiration warning emails for org '"
                + orgId + "' with defaultExpirationDays=" + defaultExpirationDays + ", expirationWarnDays=" + expirationWarnDays
                + ". Per-workflow overrides will be applied where configured.");

        // Read once and shared by both phases, so both send with the same recipient rule.
        final boolean expireNotifyManagerOnly = conf.getSettingBoolean("expire_notify_manager_only");

        // Load all active portfolios for this org.
        final List<WorkflPortfolio> activePortfolios = findActivePortfolios(orgId, connection);

        // With no active portfolios, neither phase runs.
        if (CollectionUtil.isEmpty(activePortfolios)) {
            Logger.debug("No active portfolios in org '" + orgId + "' found.");
            return;
        }

        // Phase 1: portfolio-level expiration warnings.
        // Wrapped in try-catch so that a failure here does not prevent Phase 2 from running.
        try {
            // Errors are logged and swallowed, so phase 2 still runs. ValidationException is not caught
            // here.
            sendPortfolioExpirationWarnings(orgId, activePortfolios, conf, expireNotifyManagerOnly, connection);
        } catch (final SQLException | ServiceException | RestException e) {
            Logger.error(e, "Error sending portfolio-level expiration warning emails for org '" + orgId
                    + "'. Continuing with per-step expiration warnings.");
        }

        // Phase 2: per-step expiration warnings based on the step days.
        try {
            // The method returns normally even if both phases failed. Failures show only in the
            // log. A portfolio can get mail from both phases in one run, because each phase uses
            // its own reminder type.
            sendPerStepExpirationWarnings(orgId, activePortfolios, expireNotifyManagerOnly, connection);
        } catch (final SQLException | ServiceException | ValidationException | RestException e) {
            Logger.error(e, "Error sending per-step expiration warning emails for org '" + orgId + "'.");
        }
    }

    // ------------------------------------------------------------------------
    // Private Logic
    // ------------------------------------------------------------------------

    /**
     * Finds all active portfolios for the given organization.
     *
     * @param orgId The organization id.
     * @param connection The database connection.
     * @return The list of active portfolios.
     * @throws SQLException For database access errors.
     * @throws ValidationException for database access errors.
     */
    final List<WorkflPortfolio> findActivePortfolios(final @NotNull Long orgId,
            final @NotNull Connection connection) throws SQLException, ValidationException {

        final WorkflPortfolio example = new WorkflPortfolio();
        example.setOrgId(orgId);
        // Restricts the search to this org's portfolios whose state is in
        // PortfolioStateUtil.ACTIVE_STATES.
        example.addCondition("portfolioState", 12,
                Arrays.asList(PortfolioStateUtil.ACTIVE_STATES));
        return DaoFactory.getDao(WorkflowPortfolioService2.class)
                .findByExample(example, connection);
    }

    /**
     * Filters the portfolios to those inside the expiration warning window and sends a warning email.
     *
     * @param orgId The organization id.
     * @param activePortfolios The active portfolios.
     * @param conf The workflow configuration.
     * @param expireNotifyManagerOnly Whether all notifications go to the portfolio manager.
     * @param connection The database connection.
     * @throws ServiceException For configuration loading or other problems.
     * @throws SQLException For database access errors.
     * @throws RestException Implicit server side errors.
     */
    final void sendPortfolioExpirationWarnings(final @NotNull Long orgId,
            final @NotNull List<WorkflPortfolio> activePortfolios,
            final @NotNull WorkflowConf conf,
            final boolean expireNotifyManagerOnly,
            final @NotNull Connection connection)
            throws ServiceException, SQLException, RestException {

        final int activeCount = activePortfolios.size();
        int removedByExpirationDisabled = 0;
        int removedWithoutWarnConfig = 0;
        int removedNotYetInWindow = 0;
        final int missingDateChanged = 0;

        // Identify all expiring portfolios.
        final List<WorkflPortfolio> expiringPortfolios = new ArrayList<>(activeCount);
        // Taken once, so every portfolio is measured against the same instant.
        final Date today = new Date();
        for (final WorkflPortfolio portfolio : activePortfolios) {

            // Determine the applicable expiration date.
            final Optional<Date> expirationDate = ExpirationCalculator.getExpirationDate(portfolio, conf);
            // Counted as removedByExpirationDisabled in the summary log.
            if (!expirationDate.isPresent()) {
                // No expiration date applies to this portfolio.
                removedByExpirationDisabled++;
                continue;
            }

            // Determine how many days before expiration the warning should be sent.
            final int warnDays = expirationSelector.getExpirationDays(portfolio, conf).orElse(0);
            // Missing, zero or negative warn days mean this portfolio is never warned at portfolio
            // level.
            if (warnDays <= 0) {
                removedWithoutWarnConfig++;
                continue;
            }

            // Skip portfolios whose warning window has not started yet.
            final Date warningStartDate = DateUtil.addDays(expirationDate.get(), -warnDays);
            // The window starts warnDays before expiry. For example, expiry on the 20th with 5
            // days starts it on the 15th. Only the start is checked here, not whether expiry has
            // passed.
            if (today.before(warningStartDate)) {
                removedNotYetInWindow++;
                continue;
            }

            expiringPortfolios.add(portfolio);
        }

        Logger.debug("Expiration warning candidate selection for org '" + orgId
                + "': activePortfolios=" + activeCount
                + ", inWarningWindow=" + expiringPortfolios.size()
                + ", removedExpirationDisabled=" + removedByExpirationDisabled
                + ", removedWithoutWarnConfig=" + removedWithoutWarnConfig
                + ", removedNotYetInWindow=" + removedNotYetInWindow
                + ", missingDateChanged=" + missingDateChanged + ".");

        if (expiringPortfolios.isEmpty()) {
            Logger.debug("No portfolios in org '" + orgId + "' are currently inside the expiration warning window.");
            return;
        }

        // Filter out portfolios that have already been warned.
        final int beforeDeduplication = expiringPortfolios.size();
        // The list is narrowed in place. The removed count below is read from the size difference.
        warningDeduplicator.filterAlreadyReminded(
                expiringPortfolios, ReminderType.EXPIRATION_WARNING, connection);
        final int removedAlreadyWarned = beforeDeduplication - expiringPortfolios.size();

        Logger.debug("Expiration warning deduplication for org '" + orgId
                + "': alreadyWarned=" + removedAlreadyWarned
                + ", remainingToNotify=" + expiringPortfolios.size() + ".");

        if (expiringPortfolios.isEmpty()) {
            Logger.debug("All portfolios in the expiration warning window for org '" + orgId
                    + "' have already been warned.");
            return;
        }

        Logger.info("Sending expiration warning emails for " + expiringPortfolios.size()
                + " portfolio(s) in org '" + orgId
                + "'. notifyManagerOnly=" + expireNotifyManagerOnly
                + ". PortfolioIds="
                + expiringPortfolios.stream().map(WorkflPortfolio::getId).collect(Collectors.toList()) + ".");

        notificationService.sendExpirationWarnings(expiringPortfolios, expireNotifyManagerOnly);
    }

    /**
     * Sends per-step expiration warning emails for portfolios with active steps approaching their deadline
     * based on the step days of each workflow step.
     *
     * @param orgId The organization id.
     * @param activePortfolios The active portfolios.
     * @param expireNotifyManagerOnly Whether all notifications go to the portfolio manager.
     * @param connection The database connection.
     * @throws ServiceException For configuration loading or other problems.
     * @throws SQLException For database access errors.
     * @throws ValidationException For database access errors.
     * @throws RestException Implicit server side errors.
     */
    final void sendPerStepExpirationWarnings(final @NotNull Long orgId,
            final @NotNull List<WorkflPortfolio> activePortfolios,
            final boolean expireNotifyManagerOnly,
            final @NotNull Connection connection)
            throws ServiceException, SQLException, ValidationException, RestException {

        // One DAO instance serves every step lookup in this run.
        final WorkflPfStepDao stepDao = DaoFactory.getDao(WorkflPfStepDao.class);
        final Date today = new Date();

        // Select portfolios that have an active step approaching its deadline.
        final List<WorkflPortfolio> stepWarningCandidates = new ArrayList<>();
        for (final WorkflPortfolio portfolio : activePortfolios) {

            // Skip portfolios without an active step.
            if (portfolio.getWorkflPfStepId() == null) {
                continue;
            }

            // A failure for one portfolio is logged and skipped, so the remaining portfolios are
            // still checked.
            try {
                if (isStepInWarningWindow(portfolio, stepDao, today, connection)) {
                    stepWarningCandidates.add(portfolio);
                }
            } catch (final ServiceException | SQLException e) {
                Logger.error(e, "Error checking per-step expiration warning for portfolio "
                        + portfolio.getId());
            }
        }

        if (stepWarningCandidates.isEmpty()) {
            Logger.debug("No portfolios in org '" + orgId
                    + "' have an active step approaching its deadline.");
            return;
        }

        // Deduplicate using STEP_EXPIRATION_WARNING — separate from portfolio-level warnings.
        final int candidateCount = stepWarningCandidates.size();
        // Uses its own reminder type, so a portfolio-level warning does not suppress a step
        // warning, and the reverse.
        warningDeduplicator.filterAlreadyReminded(
                stepWarningCandidates, ReminderType.STEP_EXPIRATION_WARNING, connection);

        Logger.debug("Per-step expiration warning deduplication for org '" + orgId
                + "': candidates=" + candidateCount
                + ", remainingToNotify=" + stepWarningCandidates.size() + ".");

        if (stepWarningCandidates.isEmpty()) {
            return;
        }

        Logger.info("Sending per-step expiration warning emails for "
                + stepWarningCandidates.size() + " portfolio(s) in org '" + orgId + "'.");

        // Uses the same mailer call as phase 1, with the same recipient flag.
        notificationService.sendExpirationWarnings(stepWarningCandidates, expireNotifyManagerOnly);
    }

    /**
     * Checks whether the active step of the given portfolio is inside its expiration warning window,
     * i.e. within the step days before the step's expire date but not yet past the expire date.
     *
     * @param portfolio The portfolio being checked.
     * @param stepDao The portfolio step DAO.
     * @param today The current date.
     * @param connection The database connection.
     * @return True if the step is approaching its deadline within the warning window.
     * @throws ServiceException For service-level errors.
     * @throws SQLException For database access errors.
     */
    final boolean isStepInWarningWindow(final @NotNull WorkflPortfolio portfolio,
            final @NotNull WorkflPfStepDao stepDao,
            final @NotNull Date today,
            final @NotNull Connection connection)
            throws ServiceException, SQLException {

        // Load the active step.
        final WorkflPfStep activeStep = stepDao.findById(portfolio.getWorkflPfStepId(), connection);
        // No step or no step expiry means no step warning.
        if (activeStep == null || activeStep.getStepExpirationDate() == null) {
            return false;
        }

        // Step warning is always derived from the step expiry and the step days.
        if (activeStep.getStepExpWarnDays() == null || activeStep.getStepExpWarnDays() <= 0) {
            // Null or non-positive step days mean the step never warns.
            return false;
        }
        final int stepWarnDays = activeStep.getStepExpWarnDays();

        // expiringDate = step expire date - step days
        // inside window iff today >= expiringDate AND today < step expire date
        final Date stepExpireDate = activeStep.getStepExpirationDate();
        // For example, expiry on the 10th with 3 step days gives a window from the 7th, inclusive,
        // to the 10th, exclusive. Date compares full instants, so the time of day counts.
        final Date expiringDate = DateUtil.addDays(stepExpireDate, -stepWarnDays);
        return !today.before(expiringDate) && today.before(stepExpireDate);
    }
}
