/*
 * Builds a PortfolioData view for a transaction id, looking first among live workflow portfolios
 * and then in the archive. Both paths gather state, documents, name, creation date and grouped
 * history. The shared history step reads raw workflow history rows, groups them by group key and
 * condenses each group into one HistoryGroup. The loader is request-scoped, and its DAO calls use
 * the same injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioDataLoader {


    @Injected
    ArchDocumentRevoker portfolioService;

    @Injected
    PortfolioArchiver archivePortfolioRepository;

    @Injected
    DocumentService portfolioDocumentService;

    @Injected
    Connection connection;

    /**
     * Workflow portfolios take precedence: the archive is queried only when no live portfolio
     * matches. Optional.empty is returned when neither source has the transaction id for the given
     * org.
     */
    public Optional<PortfolioData> findPortfolioData(@NotNull String portfolioTransactionId,
                                                     @NotNull Long orgId) throws SQLException, ServiceException {
        Objects.requireNonNull(portfolioTransactionId, "portfolioTransactionId must not be null");
        Objects.requireNonNull(orgId, "orgId must not be null");

        Optional<WorkflPortfolio> workflowPortfolio = DaoFactory.getDao(WorkflowPortfolioService2.class)
                .findByTransactionId(portfolioTransactionId, orgId, connection);

        if (workflowPortfolio.isPresent()) {
            return Optional.of(buildFromWorkflow(workflowPortfolio.get()));
        }

        Optional<ArchPortfolio> archivePortfolio = this.archivePortfolioRepository
                .findPortfolioByTransactionId(portfolioTransactionId, orgId);

        return archivePortfolio.isPresent()
                ? Optional.of(buildFromArchive(archivePortfolio.get()))
                : Optional.empty();
    }

    /**
     * Any exception from the DAOs or the document service is rethrown as an unchecked
     * IllegalStateException naming the portfolio id, so no checked exception escapes from this
     * path.
     */
    private final PortfolioData buildFromWorkflow(@NotNull WorkflPortfolio model) {
        try {
            Long portfolioId = model.getId();
            model.getId();
            String portfolioName = model.getName();
            Integer stateId = model.getWorkflPfStatusId();
            Date portfolioDate = model.getDateCreated();

            List<WorkflPfStep> pfSteps = DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(portfolioId, connection);
            // The numeric status id is mapped to a PortfolioState before history is built, because
            // each history group's status is resolved against it.
            PortfolioState pfState = PortfolioState.fromStateId(stateId);

            for (WorkflPfStep step : pfSteps) {
                DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(step.getWorkflowActionId(), connection);
                DaoFactory.getDao(StepSignerDao.class).findByPortfolioAndStep(portfolioId, step.getId(), connection);
            }



            // History is looked up by getId() here, while the archive path passes
            // getWorkflPortfolioId().
            List<HistoryGroup> history = getHistoryGroups(portfolioId, pfState);
            List<PortfolioDocument> documents = this.portfolioDocumentService.getDocuments(portfolioId).stream()
                    .map(PortfolioDocument::of)
                    .collect(Collectors.toList());

            return new PortfolioData(pfState, documents, portfolioName, portfolioDate, history);
        } catch (Exception e) {
            throw new IllegalStateException("Error building PortfolioData for portfolio id=" + model.getId(), e);
        }
    }

    /**
     * Archived portfolios take their state from getState and their date from getDate. Unlike the
     * workflow path, checked exceptions from the revoker or history lookup propagate to the
     * caller.
     */
    private final PortfolioData buildFromArchive(@NotNull ArchPortfolio model) throws SQLException, ServiceException {
        List<ArchDocument> archDocuments = portfolioService.getDocumentsByPortfolio(model.getId());

        List<PortfolioDocument> signingDocuments = new ArrayList<>();
        for (ArchDocument doc : archDocuments) {
            signingDocuments.add(PortfolioDocument.of(doc));
        }

        List<HistoryGroup> history = getHistoryGroups(model.getWorkflPortfolioId(), 
                PortfolioState.fromStateId(model.getState()));

        return new PortfolioData(
                PortfolioState.fromStateId(model.getState()),
                signingDocuments,
                model.getName(),
                model.getDate(),
                history
        );
    }


    public List<HistoryGroup> getHistoryGroups(@NotNull Long portfolioId, @NotNull PortfolioState portfolioState)
            throws SQLException, ServiceException {

        Objects.requireNonNull(portfolioId, "portfolioId must not be null");
        Objects.requireNonNull(portfolioState, "portfolioState must not be null");

        List<WorkflowHistory> rawHistory = DaoFactory.getDao(PortfolioStateTransitioner.class)
                .loadByPortfolio(portfolioId, connection);

        // Rows with a null group key or null id are dropped before grouping. Every group therefore
        // holds at least one entry, and groupingBy imposes no particular order on the groups, so
        // the result list has no guaranteed order.
        Collection<List<WorkflowHistory>> historyGroups = rawHistory.stream()
                .filter(entry -> entry.getGroupKey() != null)
                .filter(entry -> entry.getId() != null)
                .collect(Collectors.groupingBy(WorkflowHistory::getGroupKey))
                .values();

        return historyGroups.stream()
                .map(group -> {
                    // Each group is sorted oldest first, in place, which fixes the order of the
                    // status labels built next. A null dateCreated here makes the comparator throw
                    // NullPointerException.
                    group.sort(Comparator.comparing(WorkflowHistory::getDateCreated));
                    return buildHistoryEntry(group, portfolioState);
                })
                .collect(Collectors.toList());
    }


    private final HistoryGroup buildHistoryEntry(List<WorkflowHistory> entries, PortfolioState portfolioState) {
        // The newest entry represents the group and supplies the user, signer type, note, status
        // and timestamp. On a tie in dateCreated, max keeps the earlier entry of the sorted list.
        // get cannot fail because no group is empty.
        WorkflowHistory representative = entries.stream()
                .max(Comparator.comparing(WorkflowHistory::getDateCreated))
                .get();

        SignerType2 signerType = new SignerType2(representative.getSignerTypeId().intValue());

        Map<String, String> statusMap = ActionCodeUtil.getStatusMap();
        // Status ids are turned into strings, looked up in the action-code status map and
        // de-duplicated in chronological order. For ids 3, 3, 5 the result holds the labels for
        // "3" and "5". An id missing from the map contributes a null label.
        List<String> statusLabels = entries.stream()
                .map(WorkflowHistory::getStatusId)
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .map(statusMap::get)
                .distinct()
                .collect(Collectors.toList());

        // The group's status comes from StatusResolver, using the representative entry and the
        // portfolio's overall state. Its timestamp is the representative's creation time converted
        // to an Instant.
        return new HistoryGroup(
                representative.getUserId(),
                signerType,
                StatusResolver.resolve(representative, portfolioState),
                representative.getNote(),
                statusLabels,
                Instant.ofEpochMilli(representative.getDateCreated().getTime())
        );
    }
}
