package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * This class is responsible for managing WrkflSgnrPattern entries in database.
 */
public class SignerPatternDao extends AbstractDao<WrkflSgnrPattern> {

    /**
     * Create a SignerPatternDao instance.
     *
     * @param requestContext_ the RequestContext instance.
     * @param dbSessionConfig_ the DbSessionConfig instance.
     */
    public SignerPatternDao(final RequestContext requestContext_, final DbSessionConfig dbSessionConfig_) {
        super(requestContext_, dbSessionConfig_);
    }

    @Override
    protected WrkflSgnrPattern newEntity() {
        return new WrkflSgnrPattern();
    }

    /**
     * Delete a signer pattern by ID.
     *
     * Before deleting the WrkflSgnrPattern with the given ID, all referencing entries in WflPfStepSigner
     * and WorkflStepSigner are updated to remove the references to the given pattern. Afterwards the pattern
     * is deleted, and so is its workflow action.
     *
     * @param id ID of WrkflSgnrPattern that should be deleted. Must not be null.
     * @throws ServiceException Thrown, if an error occurs while updating the related entries or deleting the pattern.
     */
    public void deleteWithReferences(@NotNull final Long id, final Connection connection) throws ServiceException, SQLException {
        Objects.requireNonNull(id, "Cannot delete signer pattern. Given patternID must not be null.");

        final String[] updateNames = new String[] {"wrkflsgnrpatternid"};
        final WflPfStepSigner condition1 = new WflPfStepSigner();

        final long updateCount1;

        StepSignerDao signerDao = new StepSignerDao(requestContext, dbSessionConfig);
        final WflPfStepSigner update = new WflPfStepSigner();
        update.setNullColumns(updateNames);
        update.setSignerPatternId((Long) null);
        condition1.setSignerPatternId(id);

        try
        {
            updateCount1 = signerDao.update(update, condition1, connection);
            Logger.debug("Updated " + updateCount1 + " WflPfStepSigner entries in database to remove references to signer pattern with ID '" + id + "'.");
        }
        catch (final SQLException | ValidationException | ServiceException e)
        {
            throw new ServiceException("Cannot remove reference in WflPfStepSigner to signer pattern with ID '" + id + "': " + e.getMessage(), e);
        }

        final WorkflStepSigner condition2 = new WorkflStepSigner();

        final long updateCount2;

        WorkflStepSignerDao signerDao2 = new WorkflStepSignerDao(requestContext, dbSessionConfig);
        final WorkflStepSigner update2 = new WorkflStepSigner();
        update2.setNullColumns(updateNames);
        update2.setSignerPatternId((Long) null);
        condition2.setSignerPatternId(id);

        try
        {
            updateCount2 = signerDao2.update(update2, condition2, connection);
            Logger.debug("Updated " + updateCount2 + " WorkflStepSigner entries in database to remove references to signer pattern with ID '" + id + "'.");
        }
        catch (final SQLException | ValidationException | ServiceException e)
        {
            throw new ServiceException("Cannot remove reference in WorkflStepSigner to signer pattern with ID '" + id + "': " + e.getMessage(), e);
        }

        WrkflSgnrPattern act = findById(id, connection);
        Long actionId = act.getWorkflowActionId();
        final WrkflSgnrPattern condition3 = new WrkflSgnrPattern();
        condition3.setId(id);
        delete(condition3, connection);

        ActionDao dao = new ActionDao(RequestContext.getCurrent(), null);
        dao.deleteAction(actionId, connection);
    }

    /**
     * Insert the given WrkflSgnrPattern instance into database if the orgID of the instance matches the given one.
     *
     * If an WrkflSgnrPattern instance with the same ID and orgID already exists, a ServiceException is thrown.
     * If the patternID of the given instance is null, a new WrkflSgnrPattern entry with a generated ID is
     * inserted, otherwise the entry is inserted with the given ID.
     *
     * @param pattern The WrkflSgnrPattern instance that should be inserted.
     * @param orgId The org ID used for checking the orgID of the given instance against.
     * @throws ServiceException Thrown, if the orgID does not match, the entry already exists or an error
     *                          occurs while inserting the WrkflSgnrPattern entry.
     */
    public void insertPattern(@NotNull final WrkflSgnrPattern pattern, @NotNull final Long orgId, final Connection connection) throws ServiceException, SQLException, ValidationException {
        Objects.requireNonNull(pattern, "Cannot insert WrkflSgnrPattern. Given WrkflSgnrPattern must not be null.");
        Objects.requireNonNull(orgId, "Cannot insert WrkflSgnrPattern. Given orgID must not be null.");

        if (!pattern.getWorkflowContextId().equals(orgId))
        {
            throw new ServiceException("OrgID of given WrkflSgnrPattern doesn't match currently active OrgID. Insert process aborted.");
        }

        final WrkflSgnrPattern condition = new WrkflSgnrPattern();
        condition.setId(pattern.getId());
        condition.setWorkflowContextId(orgId);

        if (pattern.getId() == null || count(condition, connection) <= 0)
        {
            if (pattern.getId() == null)
            {
                insert(pattern, connection);
            }
            else
            {
                insert(pattern, connection);
            }
        }
        else
        {
            throw new ServiceException("Cannot insert WrkflSgnrPattern. WrkflSgnrPattern with ID " + pattern.getId() + " and orgID " + orgId + " already exists.");
        }
    }

    /**
     * Update the given WrkflSgnrPattern instance in database if the orgID of the instance matches the given one.
     *
     * A ServiceException is thrown, if no WrkflSgnrPattern entry is found for the given patternID and orgID.
     *
     * @param pattern The WrkflSgnrPattern instance that should be updated.
     * @param orgId The org ID used for checking the orgID of the given instance against.
     * @throws ServiceException Thrown, if the orgID does not match, no entry is found or an error occurs
     *                          while updating the WrkflSgnrPattern entry.
     */
    public void updatePattern(@NotNull final WrkflSgnrPattern pattern, @NotNull final Long orgId, final Connection connection) throws ServiceException, SQLException, ValidationException {
        Objects.requireNonNull(pattern, "Cannot update WrkflSgnrPattern. Given WrkflSgnrPattern must not be null.");
        Objects.requireNonNull(orgId, "Cannot update WrkflSgnrPattern. Given orgID must not be null.");

        if (!pattern.getWorkflowContextId().equals(orgId))
        {
            throw new ServiceException("OrgID of given WrkflSgnrPattern doesn't match currently active OrgID. Update process aborted.");
        }

        final WrkflSgnrPattern condition = new WrkflSgnrPattern();
        condition.setId(pattern.getId());
        condition.setWorkflowContextId(orgId);

        if (pattern.getId() != null && count(condition, connection) != 0)
        {
            update(pattern, condition, connection);
        }
        else
        {
            throw new ServiceException("Cannot update WrkflSgnrPattern. No WrkflSgnrPattern with ID " + pattern.getId() + " found for org with ID " + orgId + ".");
        }
    }

    /**
     * Get all WrkflSgnrPattern entries from database that are linked to the given orgID.
     *
     * @param orgId Org ID of workflow context to find linked WrkflSgnrPattern entries for.
     * @throws SQLException Thrown, if an error occurs while getting the matching WrkflSgnrPattern entries.
     */
    public List<WrkflSgnrPattern> findByOrg(Long orgId, final Connection connection) throws SQLException {
        WrkflSgnrPattern condition = new WrkflSgnrPattern();
        condition.setOrgId(orgId);
        return findByExample(condition, connection);
    }
}
