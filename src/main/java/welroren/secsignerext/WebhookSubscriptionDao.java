/*
 * Manages the rows that subscribe webhooks to portfolios through the generic DAO base: building,
 * inserting, finding, updating and deleting them, and replacing a portfolio's whole set. Lookups
 * pass an example entity with the wanted ids set to findByExample. Writes stamp the change date,
 * and insert, update and single delete failures are wrapped in ServiceException or
 * WorkflowException with the cause attached.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.webhook.bo.WHookSub;

public class WebhookSubscriptionDao extends AbstractDao<WHookSub> {
    public WebhookSubscriptionDao(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected WHookSub newEntity() {
        return new WHookSub();
    }

    /**
     * Builds an active subscription in memory with both dates set to now; nothing is stored until
     * insertSubscription runs. The declared SQLException and ServiceException are never thrown by
     * this body.
     */
    @NotNull
    public static WHookSub createSubscription(@NotNull Long wHookId, @NotNull Long workflPortfolioId) throws SQLException, ServiceException {
        Objects.requireNonNull(wHookId, "Cannot create webhook subscriptions because wHookId is null.");
        Objects.requireNonNull(workflPortfolioId, "Cannot create webhook subscriptions because portfolioId is null.");

        WHookSub wHookSub = new WHookSub();
        wHookSub.setWorkflPortfolioId(workflPortfolioId);
        wHookSub.setWHookId(wHookId);
        wHookSub.setSubscribedAt(new java.util.Date());
        wHookSub.setActive(Boolean.TRUE);
        wHookSub.setDateChanged(new java.util.Date());
        return wHookSub;
    }

    public void insertSubscription(@NotNull WHookSub wHookSub, @NotNull Connection dbConn) throws ServiceException {
        Objects.requireNonNull(wHookSub, "Cannot insert webhook subscription because WHookSub is null");
        // An explicit false is kept and only a missing flag defaults to active, while the change
        // date is always reset to now.
        if (wHookSub.getActive() == null) {
            wHookSub.setActive(Boolean.TRUE);
        }
        wHookSub.setDateChanged(new java.util.Date());
        try {
            insert(wHookSub, dbConn);
        } catch (ValidationException | SQLException | ServiceException e) {
            // Validation, SQL and service failures all surface as one ServiceException carrying
            // the cause.
            throw new ServiceException("Cannot insert webhook subscription.", e);
        }
    }

    /**
     * Helper for loadWebhookIds that asks for rows ordered by webhook id ascending.
     */
    @NotNull
    private final List<WHookSub> findByPortfolio(@NotNull Long workflPortfolioId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(workflPortfolioId, "Cannot load webhook subscriptions because portfolioId is null.");
        Objects.requireNonNull(dbConn, "Cannot load webhook subscriptions because dbConn is null.");
        WHookSub filter = newEntity();
        filter.setWorkflPortfolioId(workflPortfolioId);
        filter.setOrderBy("wHookId ASC");
        return findByExample(filter, dbConn);
    }

    @NotNull
    public Set<Long> loadWebhookIds(@NotNull Long workflPortfolioId, @NotNull Connection dbConn) throws SQLException, ServiceException {
        Objects.requireNonNull(workflPortfolioId, "Cannot load webhooks because portfolioId is null.");
        Objects.requireNonNull(dbConn, "Cannot load webhooks because dbConn is null.");
        // The LinkedHashSet keeps the order the rows arrive in, drops null ids and collapses
        // duplicates; rows with ids 3, 3, 5 and null yield {3, 5}.
        return findByPortfolio(workflPortfolioId, dbConn)
                .stream()
                .map(WHookSub::getWHookId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @NotNull
    public List<WHookSub> findByWebhook(@NotNull Long wHookId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(wHookId, "Cannot load webhook subscriptions because wHookId is null.");
        Objects.requireNonNull(dbConn, "Cannot load webhook subscriptions because dbConn is null.");
        WHookSub filter = newEntity();
        filter.setWHookId(wHookId);
        // Rows are ordered by portfolio id ascending; an empty list means no portfolio is
        // subscribed to this webhook.
        filter.setOrderBy("workflPortfolioId ASC");
        return findByExample(filter, dbConn);
    }

    public WHookSub findSubscription(@NotNull Long wHookId, @NotNull Long workflPortfolioId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(wHookId, "Cannot load webhook subscription because wHookId is null.");
        Objects.requireNonNull(workflPortfolioId, "Cannot load webhook subscription because portfolioId is null.");
        Objects.requireNonNull(dbConn, "Cannot load webhook subscription because dbConn is null.");
        WHookSub filter = newEntity();
        filter.setWHookId(wHookId);
        filter.setWorkflPortfolioId(workflPortfolioId);
        List<WHookSub> result = findByExample(filter, dbConn);
        // Returns null when no row matches; when several match, the first returned row wins.
        return result.isEmpty() ? null : result.get(0);
    }

    public void updateSubscription(@NotNull WHookSub wHookSub, @NotNull Connection dbConn) throws ServiceException {
        Objects.requireNonNull(wHookSub, "Cannot update webhook subscription because WHookSub is null");
        Objects.requireNonNull(dbConn, "Cannot update webhook subscription because dbConn is null");
        // The change date is set on the passed object before the write, so it stays changed even
        // if the update fails.
        wHookSub.setDateChanged(new java.util.Date());
        try {
            update(wHookSub, wHookSub, dbConn);
        } catch (SQLException | ServiceException | ValidationException e) {
            throw new ServiceException("Cannot update webhook subscription.", e);
        }
    }

    public long deleteByPortfolio(@NotNull Long workflPortfolioId, @NotNull Connection dbConn) throws SQLException, ServiceException {
        Objects.requireNonNull(workflPortfolioId, "Cannot delete webhook subscriptions because portfolioId is null.");
        Objects.requireNonNull(dbConn, "Cannot delete webhook subscriptions because dbConn is null.");
        WHookSub filter = newEntity();
        filter.setWorkflPortfolioId(workflPortfolioId);
        // The filter holds only the portfolio id, so every subscription of that portfolio matches.
        return delete(filter, dbConn);
    }

    public void deleteSubscription(@NotNull WHookSub wHookSub, @NotNull Connection dbConn) throws WorkflowException {
        Objects.requireNonNull(wHookSub, "Cannot delete webhook subscription because wHookSub is null.");
        Objects.requireNonNull(dbConn, "Cannot delete webhook subscription because dbConn is null.");
        try {
            // The success log runs only after delete returns; SQL and service failures become a
            // WorkflowException and skip it.
            delete(wHookSub, dbConn);
        } catch (SQLException | ServiceException e) {
            throw new WorkflowException("Error while deleting the webhook subscription.", e);
        }
        Logger.info("Webhook subscription with wHookId " + wHookSub.getWHookId() + " and portfolioId " + wHookSub.getWorkflPortfolioId() + " successfully deleted.");
    }

    public void replaceSubscriptions(@NotNull Long workflPortfolioId, @NotNull Set<Long> wHookIds, @NotNull Connection dbConn) throws SQLException, ServiceException {
        Objects.requireNonNull(workflPortfolioId, "Cannot replace webhook subscriptions because portfolioId is null.");
        Objects.requireNonNull(wHookIds, "Cannot replace webhook subscriptions because wHookIds is null.");
        Objects.requireNonNull(dbConn, "Cannot replace webhook subscriptions because dbConn is null.");
        // Existing rows are removed first, so the new set fully replaces the old one; an empty set
        // leaves the portfolio with no subscriptions. If a later insert fails, earlier deletes and
        // inserts on dbConn are not undone here.
        deleteByPortfolio(workflPortfolioId, dbConn);
        // Null ids are dropped and the rest are inserted in ascending order; {9, null, 2} inserts
        // 2, then 9.
        for (Long wHookId : wHookIds
                .stream()
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.toList())) {
            WHookSub wHookSub = newEntity();
            wHookSub.setWorkflPortfolioId(workflPortfolioId);
            wHookSub.setWHookId(wHookId);
            // Fills subscribedAt and active only if the new entity left them unset, giving the
            // same defaults as createSubscription.
            if (wHookSub.getSubscribedAt() == null) {
                wHookSub.setSubscribedAt(new java.util.Date());
            }
            if (wHookSub.getActive() == null) {
                wHookSub.setActive(Boolean.TRUE);
            }
            wHookSub.setDateChanged(new java.util.Date());
            try {
                insert(wHookSub, dbConn);
            } catch (ValidationException e) {
                throw new ServiceException("Cannot insert webhook subscription for portfolio " + workflPortfolioId + " and webhook " + wHookId + ".", e);
            }
        }
    }
}
