/*
 * Replaces an organization's stored email encryption conditions with an edited list of condition
 * DTOs and keeps a history of what changed. updateConditions drops DTOs with a blank value. It
 * first archives and deletes stored conditions whose ids are no longer listed. Existing conditions
 * then get only their changed fields updated, after their old state is written to history. Id-less
 * DTOs are inserted in one batch with their list position as index. Before every delete or update,
 * the old rows go to the history service. getSortedConditions reads conditions back in index
 * order, and deleteAllConditions removes all of an organization's conditions.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

/**
 * This class provides methods for interacting with the user defined email
 * encryption conditions.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EmailEncrConService {

    /**
     * DAO for the live condition rows; every query here filters it by organization or id.
     */
    @Injected
    private EmailEncrConDao conditionDao;

    /**
     * Receives the pre-change state of conditions before they are updated or deleted.
     */
    @Injected
    private EmailEncrConHistService historyService;

    public List<EmailEncrCon> updateConditions(@NotNull List<ConditionDto> conditions, @NotNull Long orgId, @NotNull Long userIdId) throws SecSignException, ServiceException {
        Objects.requireNonNull(conditions, "Cannot update condition list: list is null");
        Objects.requireNonNull(orgId, "Cannot update condition list: orgId is null");
        Objects.requireNonNull(userIdId, "Cannot update condition list: userIdId is null");

        // Filter on organization only; it is reused at the end to re-read the result.
        EmailEncrCon searchCriteria = new EmailEncrCon();
        searchCriteria.setOrgId(orgId);
        // Indexes the stored conditions by id for lookup during updates; Collectors.toMap throws
        // IllegalStateException if two stored rows share an id.
        final Map<Long, EmailEncrCon> currentEmailEncrConsWithIds = conditionDao
            .find(searchCriteria)
            .stream()
            .collect(Collectors.toMap(EmailEncrCon::getId, Function.identity()));

        // The condition dtos with a non-empty condition strings are the ones to be stored
        List<ConditionDto> cons = conditions
            .stream()
            .filter(con -> !StringUtils.isBlank(con.getValue()))
            .collect(Collectors.toList());

        // New DTOs contribute null ids here. They match no stored condition, so they never keep a
        // stored row alive.
        final List<Long> idsOfUpdates = cons
            .stream()
            .map(ConditionDto::getId)
            .collect(Collectors.toList());

        // Example: stored ids {1, 2, 3} and DTOs with ids 1 and 3 plus one new DTO, so condition 2
        // is archived and deleted before any insert or update.
        deleteRemovedConditions(currentEmailEncrConsWithIds.values(), idsOfUpdates);

        final List<EmailEncrCon> newEmailEncrCons = new ArrayList<>();
        // i counts only the non-blank DTOs and becomes the condition index. Example: DTOs [a,
        // blank, b] give a index 0 and b index 1.
        for (int i = 0, consSize = cons.size(); i < consSize; i++) {
            ConditionDto con = cons.get(i);
            final EmailEncrCon newEmailEncrCon = con.toEmailEncrCon();

            // A DTO without id is new and is stamped with organization, user and position. It is
            // saved later in one batch, while existing ones are updated immediately.
            if(newEmailEncrCon.getId() == null) {
                newEmailEncrCon.setOrgId(orgId);
                newEmailEncrCon.setUserIdId(userIdId);
                newEmailEncrCon.setConditionIndex(i);
                newEmailEncrCons.add(newEmailEncrCon);
            } else {
                // An id missing from this organization's stored set is refused. Deletions and
                // earlier updates of this call have already been issued when the exception is
                // thrown.
                EmailEncrCon oldEmailEncrCon = currentEmailEncrConsWithIds.getOrDefault(newEmailEncrCon.getId(), null);
                if (oldEmailEncrCon == null) {
                    throw new ServiceException("Error while trying to update EmailEncrCon: " +
                        "Update provided a condition with id " + newEmailEncrCon.getId() +
                        ", but id was not found in the database");
                }
                updateCondition(oldEmailEncrCon, newEmailEncrCon, i);
            }
        }
        conditionDao.saveAll(newEmailEncrCons);

        // Re-reads the organization's conditions without the orderBy that getSortedConditions
        // sets.
        return conditionDao.find(searchCriteria);
    }

    /**
     * Builds a partial entity holding only changed fields, with null meaning unchanged, and writes
     * it only if something differs. The new pattern and action must be non-null, since equals is
     * called on them.
     */
    private void updateCondition(@NotNull EmailEncrCon oldEmailEncrCon, @NotNull EmailEncrCon newEmailEncrCon,int index) throws ServiceException {
        Objects.requireNonNull(oldEmailEncrCon, "updateCondition: oldCondition must not be null");
        Objects.requireNonNull(newEmailEncrCon, "updateCondition: newCondition must not be null");
        if (index < 0) {
            throw new ServiceException("Could not update encryption condition: " +
                "given index " + index + " cannot be negative");
        }

        final EmailEncrCon fieldsToBeUpdated = new EmailEncrCon();
        fieldsToBeUpdated.setPattern(
            newEmailEncrCon.getPattern().equals(oldEmailEncrCon.getPattern()) ?
                null : newEmailEncrCon.getPattern());
        // Boxing the index lets a null stored index compare as changed. Example: stored 2 and
        // index 2 leave it null, while stored 2 and index 0 set it to 0.
        fieldsToBeUpdated.setConditionIndex(Integer.valueOf(index).equals(oldEmailEncrCon.getConditionIndex()) ?
            null : index);
        fieldsToBeUpdated.setAction(newEmailEncrCon.getAction().equals(oldEmailEncrCon.getAction()) ?
            null : newEmailEncrCon.getAction());
        // When nothing differs, neither a history entry nor an update is written.
        if (fieldsToBeUpdated.getPattern() == null && fieldsToBeUpdated.getConditionIndex() == null && fieldsToBeUpdated.getAction() == null) {
            Logger.debug("Will not update EmailEncrCon " + oldEmailEncrCon.getId() + " because no value was changed");
            return;
        }
        // The old state is archived before the update, so the history row keeps the previous
        // values.
        try {
            // Write old condition into history
            this.historyService.saveInHistory(oldEmailEncrCon);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to write encryption condition " +
                "with id " + oldEmailEncrCon.getId() + " into history", e);
        }
        // The filter selects the row by id, and fieldsToBeUpdated carries only the columns to
        // overwrite.
        EmailEncrCon filter = new EmailEncrCon();
        filter.setId(oldEmailEncrCon.getId());
        try {
            Logger.debug("Updating encryption condition with id " + oldEmailEncrCon.getId());
            // Update new condition
            conditionDao.update(filter, fieldsToBeUpdated);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to update encryption condition " +
                "with id " + oldEmailEncrCon.getId(), e);
        }
    }

    /**
     * Archives and deletes each current condition whose id is absent from updatedConditions. An
     * empty update list removes all of them.
     */
    private void deleteRemovedConditions(@NotNull final Collection<EmailEncrCon> currentEmailEncrCons, @NotNull final List<Long> updatedConditions) throws ServiceException {
        // ***  Delete all deleted conditions
        Objects.requireNonNull(currentEmailEncrCons, "deleteRemovedConditions: currentEmailEncrCons must not be null");
        Objects.requireNonNull(updatedConditions, "deleteRemovedConditions: updatedConditions must not be null");
        final List<EmailEncrCon> conditionsToBeDeleted = currentEmailEncrCons
            .stream()
            .filter(emailEncrCon -> !updatedConditions.contains(emailEncrCon.getId()))
            .collect(Collectors.toList());
        if(conditionsToBeDeleted.isEmpty()) {
            return;
        }

        Set<Long> deletedIds = conditionsToBeDeleted.stream().map(Entity::getId).collect(Collectors.toSet());
        Logger.debug("Remove deleted encryption conditions from database with ids " + deletedIds);

        try {
            // History is written before the delete, so a failed history save leaves the conditions
            // in place.
            historyService.saveAllInHistory(conditionsToBeDeleted);

            final EmailEncrCon filter = new EmailEncrCon();
            // A single IN filter over the collected ids removes all obsolete rows with one delete
            // call.
            filter.addCondition("emailEncrConId", Entity.IN, deletedIds);
            conditionDao.delete(filter);
        } catch (ValidationException |SecSignException e1) {
            throw new ServiceException("Could not remove deleted encryption conditions " +
                "from the database", e1);
        }
    }

    public List<EmailEncrCon> getSortedConditions(@NotNull Long orgId) throws SecSignException {
        Objects.requireNonNull(orgId, "Cannot get sorted list: orgId is null");

        EmailEncrCon con = new EmailEncrCon();
        con.setOrgId(orgId);
        // Ascending conditionIndex reproduces the order of the list last passed to
        // updateConditions.
        con.setOrderBy("conditionIndex ASC");
        return conditionDao.find(con);
    }

    /**
     * Delete all conditions for the organization with the given id
     *
     * @param orgId Given the institute
     * @return The number of deleted objects
     * @throws ServiceException if the delete operation fails
     */
    public long deleteAllConditions(@NotNull Long orgId) throws ServiceException {
        // Returns the number of rows the DAO reports as deleted. History rows are handled
        // separately by the history service.
        Objects.requireNonNull(orgId, "Cannot delete all EmailEncrCon objects for null orgId");

        EmailEncrCon emailEncrCon = new EmailEncrCon();
        emailEncrCon.setOrgId(orgId);
        try {
            return conditionDao.delete(emailEncrCon);
        } catch (SecSignException e) {
            throw new ServiceException("Could not delete EmailEncrCon objects for orgId " + orgId, e);
        }
    }
}
