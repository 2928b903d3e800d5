package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Resolves and computes expiration dates for workflow portfolios and their
 * individual steps.
 *
 * <h2>Fallback priority</h2>
 * <ol>
 *   <li>{@code portfolio.informWlfStrtAtEnd = false} — no expiration at all.</li>
 *   <li>{@code portfolio.expirationDate} — explicit absolute date.</li>
 *   <li>{@code portfolio.expirationDays} — positive integer, used when
 *       {@code informWlfStrtAtEnd = true}, resolved to an absolute date against
 *       {@code portfolio.dateCreated}.</li>
 *   <li>{@code conf.mailDefaultLangId} — org-level fallback for the days value.</li>
 *   <li>{@link Optional#empty()} — no expiration configured.</li>
 * </ol>
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ExpirationCalculator {

    // =========================================================================
    // Static utilities (no DI required)
    // =========================================================================

    /**
     * Resolves the effective expiration days for a portfolio, applying the
     * portfolio-level value first and falling back to the org-level default.
     *
     * @param portfolio    the portfolio; must not be null
     * @param workflowConf org-level workflow conf; must not be null
     * @return Optional with the resolved expiration days, empty when
     * {@code informWlfStrtAtEnd} is false or no value is configured
     * @throws NullPointerException if either argument is null
     */
    @NotNull
    public static Optional<Integer> getEffectiveExpirationDays(@NotNull WorkflPortfolio portfolio,
                                                               @NotNull WorkflowConf workflowConf) {
        Objects.requireNonNull(portfolio, "portfolio must not be null");
        Objects.requireNonNull(workflowConf, "workflowConf must not be null");

        // Only an explicit FALSE disables expiration. A null flag falls through to the
        // organisation value, the same as TRUE without positive portfolio days.
        if (Boolean.FALSE.equals(portfolio.getInformWlfStrtAtEnd()))
            return Optional.empty();
        else if (Boolean.TRUE.equals(portfolio.getInformWlfStrtAtEnd())
                && portfolio.getExpirationDays() != null && portfolio.getExpirationDays() > 0)
            return Optional.of(portfolio.getExpirationDays());
        else
            return Optional.ofNullable(workflowConf.getInfrmPartOnExpiry());
    }

    /**
     * Resolves the effective expiration date for a portfolio, applying the
     * priority chain documented on this class.
     *
     * @param portfolio    the portfolio; must not be null
     * @param workflowConf org-level workflow conf; must not be null
     * @return Optional with the resolved expiration date, empty when not configured
     * @throws NullPointerException if either argument is null
     */
    @NotNull
    public static Optional<Date> getExpirationDate(@NotNull WorkflPortfolio portfolio,
                                                   @NotNull WorkflowConf workflowConf) {
        Objects.requireNonNull(portfolio, "portfolio must not be null");
        Objects.requireNonNull(workflowConf, "workflowConf must not be null");

        // This check comes before the explicit date, so FALSE suppresses even a stored
        // expirationDate.
        if (Boolean.FALSE.equals(portfolio.getInformWlfStrtAtEnd()))
            return Optional.empty();

        // Priority 1: explicit absolute date takes precedence
        if (portfolio.getExpirationDate() != null) {
            return Optional.of(portfolio.getExpirationDate());
        }

        // Priority 2+3: resolve expiration days with org-level fallback
        return getEffectiveExpirationDays(portfolio, workflowConf)
                .filter(days -> days > 0)
                .filter(days -> portfolio.getDateCreated() != null)
                .map(days -> DateUtils.addDays(portfolio.getDateCreated(), days));
    }

    /**
     * Returns whichever of the portfolio expiration date and the step
     * expiration date arrives first chronologically.
     * <p>
     * Either or both dates may be {@code null}; when both are non-null the
     * earlier instant is returned.
     * </p>
     *
     * @param portfolio    the portfolio holding the overall expiration; must not be null
     * @param step         the step holding the step-level expiration; may be null
     * @param workflowConf org-level workflow conf; must not be null
     * @return the earlier of the two expiration dates, or {@code null} when
     * neither is configured
     * @throws NullPointerException if {@code portfolio} or {@code workflowConf} is null
     */
    @Nullable
    public static Date resolveEarliestDate(@NotNull WorkflPortfolio portfolio,
                                           @Nullable WorkflPfStep step,
                                           @NotNull WorkflowConf workflowConf) {
        Objects.requireNonNull(portfolio, "portfolio must not be null");
        Objects.requireNonNull(workflowConf, "workflowConf must not be null");

        // Already applies the full priority chain, including the FALSE disable.
        Date portfolioDate = getExpirationDate(portfolio, workflowConf).orElse(null);
        // Only the step's stored date is used; stepExpirationDays is not resolved into a date
        // here.
        Date stepDate = (step != null) ? step.getStepExpirationDate() : null;

        // No portfolio date: use the step date, if any
        if (portfolioDate == null) return stepDate;

        // Only the portfolio date configured
        if (stepDate == null) return portfolioDate;

        // Both dates present — return whichever arrives first chronologically
        return stepDate.before(portfolioDate) ? stepDate : portfolioDate;
    }

    // =========================================================================
    // Instance methods
    // =========================================================================

    /**
     * Returns the expiration warn-days value, preferring the portfolio-level
     * value over the org-level one, or {@link Optional#empty()} when no
     * warn-days value is configured at either level.
     *
     * @param portfolio    the portfolio; must not be null
     * @param workflowConf org-level workflow conf; must not be null
     * @return Optional with the warn-days value, empty when not configured
     * @throws NullPointerException if either argument is null
     */
    @NotNull
    public Optional<Integer> getExpirationDays(@NotNull WorkflPortfolio portfolio,
                                               @NotNull WorkflowConf workflowConf) {
        Objects.requireNonNull(portfolio, "portfolio must not be null");
        Objects.requireNonNull(workflowConf, "workflowConf must not be null");

        // A portfolio-level warn-days value wins even when zero or negative; no range check is
        // applied at either level.
        if (portfolio.getExpirationWarnDays() != null) {
            return Optional.of(portfolio.getExpirationWarnDays());
        }
        if (workflowConf.getSettingKeys() != null) {
            return Optional.of(workflowConf.getSettingKeys());
        }
        return Optional.empty();
    }

    /**
     * Returns the explicit or days-derived expiration date for a single step.
     * Returns {@link Optional#empty()} when neither {@code stepExpirationDate}
     * nor a positive {@code stepExpirationDays} (requires non-null
     * {@code portfolioCreated}) is available.
     *
     * @param pfStep           the step; must not be null
     * @param portfolioCreated the creation date of the parent portfolio
     * @return Optional with the computed expiration date, empty when not
     * calculable
     * @throws NullPointerException if {@code pfStep} is null
     */
    @NotNull
    public Optional<Date> getStepExpirationDate(@NotNull WorkflPfStep pfStep,
                                                @Nullable Date portfolioCreated) {
        Objects.requireNonNull(pfStep, "pfStep must not be null");

        // An explicit step date takes precedence over any days value.
        if (pfStep.getStepExpirationDate() != null) {
            return Optional.of(pfStep.getStepExpirationDate());
        }
        Integer days = pfStep.getStepExpirationDays();
        // Days are counted from portfolioCreated. Example: created on the 1st with 5 days gives
        // the 6th.
        if (days != null && days > 0 && portfolioCreated != null) {
            return Optional.of(DateUtils.addDays(portfolioCreated, days));
        }
        return Optional.empty();
    }

    /**
     * Validates the step-level expiration fields for a collection of steps
     * before they are saved.
     * <p>
     * The following criteria are checked in order; the first failing step
     * returns immediately:
     * <ol>
     *   <li>{@code stepExpirationDays > 0}.</li>
     *   <li>{@code stepExpWarnDays < stepExpirationDays}.</li>
     *   <li>{@code stepExpirationDays <= workflow expirationDays}
     *       (per-step deadline must fit inside the overall workflow deadline).</li>
     *   <li>Cumulative sum of all {@code stepExpirationDays ≤ workflow
     *       expirationDays} (sequential chain constraint;
     *       only enforced when NoteEdit=true or workflow is null).</li>
     * </ol>
     *
     * @param steps        the steps to validate; must not be null
     * @param workflow     the parent workflow (carries the portfolio-level
     *                     expirationDays); may be null when unknown
     * @param workflowConf the organisation-level workflow conf (carries the
     *                     mailDefaultLangId org-level fallback); may be null
     *                     when unknown
     * @return an {@link OptionalString} that is empty when all steps pass,
     * or present with a human-readable description of the first
     * violation found
     * @throws NullPointerException if {@code steps} is null
     */
    @NotNull
    public OptionalString validateStepExpirations(@NotNull List<WorkflPfStep> steps,
                                                  @Nullable WorkflPortfolio workflow,
                                                  @Nullable WorkflowConf workflowConf) {
        // Stays null unless both workflow and workflowConf are given, and guards 3 and 4 are
        // skipped while it is null.
        final Integer workflowDays = (workflow != null && workflowConf != null)
                ? getEffectiveExpirationDays(workflow, workflowConf).filter(days -> days > 0).orElse(null)
                : null;
        // With a null workflow, workflowDays is also null, so guard 4 only takes effect when
        // NoteEdit is TRUE.
        final boolean isServerMode = workflow == null
                || Boolean.TRUE.equals(workflow.getNoteEdit());
        int cumulativeDays = 0;

        // Steps with null stepExpirationDays are skipped entirely, including the warn-days check.
        // Messages number steps from 1.
        for (int idx = 0; idx < steps.size(); idx++) {
            WorkflPfStep step = steps.get(idx);
            Integer expDays = step.getStepExpirationDays();
            Integer warnDays = step.getStepExpWarnDays();

            if (expDays != null) {
                // Guard 1: must be positive
                if (expDays <= 0) {
                    return OptionalString.of(
                            "Step " + (idx + 1) + ": stepExpirationDays must be greater than 0.");
                }
                // Guard 2: warn-days must be strictly less than expiration-days
                if (warnDays != null && warnDays >= expDays) {
                    return OptionalString.of(
                            "Step " + (idx + 1) + ": stepExpWarnDays (" + warnDays
                                    + ") must be less than stepExpirationDays (" + expDays + ").");
                }
                // Guard 3: step-days must fit inside the overall workflow deadline
                if (workflowDays != null && expDays > workflowDays) {
                    return OptionalString.of(
                            "Step " + (idx + 1) + ": stepExpirationDays (" + expDays
                                    + ") must not exceed the overall workflow expiration ("
                                    + workflowDays + " days).");
                }
                // Only values that passed guards 1 to 3 are summed. Example: steps of 5, 7 and 4
                // days with a workflow of 15 each pass guard 3, but the sum of 16 fails guard 4.
                cumulativeDays += expDays;
            }
        }

        // Guard 4: cumulative constraint — steps run sequentially, the sum must fit in the window
        if (isServerMode && workflowDays != null && cumulativeDays > workflowDays) {
            return OptionalString.of(
                    "The combined step expiration (" + cumulativeDays
                            + " days) exceeds the overall workflow expiration ("
                            + workflowDays + " days). Steps run sequentially.");
        }

        return OptionalString.empty();
    }

    // =========================================================================
    // Persistence helper
    // =========================================================================

    /**
     * Resolves {@code stepExpirationDate} from {@code stepExpirationDays}, counted
     * from the current date, when the latter is set but the former is null,
     * and writes the computed date back to the database.
     * <p>
     * No-op if {@code step.stepExpirationDays} is null or non-positive, or if
     * {@code stepExpirationDate} is already set.
     * </p>
     *
     * @param workflowStepId the ID of the step; must not be null
     * @param connection     an open DB connection
     */
    public void persistStepExpiration(@NotNull Long workflowStepId,
                                      @NotNull Connection connection)
            throws ValidationException, ServiceException, SQLException {
        // The connection is not null-checked.
        Objects.requireNonNull(workflowStepId, "workflowStepId must not be null");

        WorkflPfStepDao workflPfStepDao = DaoFactory.getDao(WorkflPfStepDao.class);
        WorkflPfStep savedStep = workflPfStepDao.findById(workflowStepId, connection);

        if (savedStep != null
                && savedStep.getStepExpirationDays() != null
                && savedStep.getStepExpirationDays() > 0
                && savedStep.getStepExpirationDate() == null) {

            // get() cannot be empty here: the condition above guarantees positive days and no
            // explicit date, and the start date is non-null. Days count from now, not from
            // portfolio creation.
            Date computed = getStepExpirationDate(savedStep, new Date()).get();

            // The new value and the match criterion are carried by separate objects. No other
            // field of the saved step is copied into either.
            WorkflPfStep setter = new WorkflPfStep();
            setter.setStepExpirationDate(computed);
            WorkflPfStep where = new WorkflPfStep();
            where.setId(workflowStepId);
            workflPfStepDao.update(setter, where, connection);

            Logger.info("Computed and persisted stepExpirationDate=" + computed
                    + " for portfolio step ID " + workflowStepId
                    + " (stepExpirationDays=" + savedStep.getStepExpirationDays() + ").");
        }
    }
}
