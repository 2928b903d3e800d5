package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * Data access for the signers of portfolio steps.
 */
public class StepSignerDao extends AbstractDao<WflPfStepSigner> {

    public StepSignerDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WflPfStepSigner newEntity() {
        return new WflPfStepSigner();
    }

    /** @return all signers of all steps of the portfolio */
    public List<WflPfStepSigner> findByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setOrderBy("workflPfStepId, wflPfStepSignerId");
        return findByExample(filter, con);
    }

    /** @return the signers of one step of the portfolio */
    public List<WflPfStepSigner> findByPortfolioAndStep(@NotNull Long portfolioId, @NotNull Long stepId, @NotNull Connection con)
            throws SQLException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setWorkflPfStepId(stepId);
        filter.setOrderBy("wflPfStepSignerId");
        return findByExample(filter, con);
    }

    /** @return the first signer of the step, or null if it has none */
    @Nullable
    public WflPfStepSigner getSigner(@NotNull Long stepId, @NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
        List<WflPfStepSigner> signers = findByPortfolioAndStep(portfolioId, stepId, con);
        return signers.isEmpty() ? null : signers.get(0);
    }

    /** @return the external signer holding this secret, or null if there is none */
    @Nullable
    public WflPfStepSigner findBySecret(@NotNull String secret, @NotNull Connection con) throws SQLException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setExternalSecret(secret);
        List<WflPfStepSigner> found = findByExample(filter, con);
        return found.isEmpty() ? null : found.get(0);
    }

    /** @return the signers' names (or e-mail addresses), comma separated */
    public static String describeSigners(@NotNull List<WflPfStepSigner> signers) {
        return signers.stream().map(s -> s.getSignerName() != null ? s.getSignerName() : s.getEmailAddress())
                .collect(Collectors.joining(", "));
    }

    /** Sets the non-null attributes of {@code values} on the signer with this id. @return the number of changed rows */
    public long updateById(@NotNull WflPfStepSigner values, @NotNull Long id, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
        WflPfStepSigner filter = new WflPfStepSigner();
        filter.setId(id);
        return update(values, filter, con);
    }

    /** Turns the signers that name the contact directory group into placeholders without the group. @return the number of changed rows */
    public long replaceContactDirGroupWithPlaceholder(@NotNull Long contactDirGroupId, @NotNull Connection con)
        throws ValidationException, SQLException, ServiceException {
        WflPfStepSigner filter = newEntity();
        filter.setContactDirGroupId(contactDirGroupId);
        WflPfStepSigner values = newEntity();
        values.setIsPlaceholder(Boolean.TRUE);
        values.setNullColumns("contactDirGroupId");
        return update(values, filter, con);
    }
}
