/*
 * Reads and writes webhook configurations (WHook) through the query-by-example helpers of
 * AbstractDao, on a connection the caller supplies. New webhooks come from createWebhook and are
 * stored by save. The lookups, update and delete select rows by id, and all except update also by
 * org id. incrementFailureCount counts failures and switches a webhook off at ten, and
 * resetFailureCount clears the count. findSubscribedWebhooks picks the active webhooks of an org
 * for one event type that are subscribed, through WHookSub, to the given portfolio.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.webhook.bo.WHook;
import welroren.webhook.bo.WHookSub;

public class WebhookDao extends AbstractDao<WHook> {
    public WebhookDao(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected WHook newEntity() {
        return new WHook();
    }

    /**
     * Only builds an unsaved entity: active, zero failures, and created and changed dates set to
     * the same instant; save must be called to persist it.
     */
    public @NotNull
    static WHook createWebhook(@NotNull Long userId, @NotNull Long orgId) {
        Objects.requireNonNull(userId, "Cannot create a new webhook because userIdId is null.");
        Objects.requireNonNull(orgId, "Cannot create a new webhook because orgId is null.");
        Date now = new Date();
        WHook webhook = new WHook();
        webhook.setOrgId(orgId);
        webhook.setCreatedBy(userId);
        webhook.setDateCreated(now);
        webhook.setDateChanged(now);
        webhook.setActive(true);
        webhook.setFailureCount(0);
        return webhook;
    }

    public void save(@NotNull WHook webhook, Connection dbConn) throws ServiceException {
        Objects.requireNonNull(webhook, "Given webhook must not be null.");
        // The failure count is always reset to 0 on insert, even if the caller set one; active and
        // the creation date are defaulted only when null, so an explicit false stays false.
        webhook.setFailureCount(0);
        if (webhook.getActive() == null)
            webhook.setActive(true);
        if (webhook.getDateCreated() == null)
            webhook.setDateCreated(new Date());
        webhook.setDateChanged(new Date());
        try {
            insert(webhook, dbConn);
        } catch (ValidationException | SQLException | ServiceException e) {
            // Validation, SQL and service errors all surface as one ServiceException with the
            // cause attached.
            throw new ServiceException("Cannot insert webhook.", e);
        }
    }

    public List<WHook> findByOrgId(@NotNull Long orgId, @NotNull Connection dbConn) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get list of webhooks because OrgId is null.");
        Objects.requireNonNull(dbConn, "Cannot get list of webhooks because dbConn is null.");
        WHook webhook = this.newEntity();
        webhook.setOrgId(orgId);
        webhook.setOrderBy("dateCreated DESC");
        // Finds every webhook of the org, newest creation date first.
        return findByExample(webhook, dbConn);
    }

    public WHook findByIdAndOrgId(@NotNull Long wHookId, @NotNull Long orgId, @NotNull Connection dbConn) throws SQLException, ServiceException {
        Objects.requireNonNull(wHookId, "Cannot get webhook because wHookId is null.");
        Objects.requireNonNull(orgId, "Cannot get webhook because orgId is null.");
        Objects.requireNonNull(dbConn, "Cannot get webhook because dbConn is null.");
        WHook webhook = this.newEntity();
        webhook.setId(wHookId);
        webhook.setOrgId(orgId);
        List<WHook> webhooks = findByExample(webhook, dbConn);
        // Returns null when no webhook has both the id and the org id; the id alone is not enough.
        return webhooks.isEmpty() ? null : webhooks.get(0);
    }

    public void update(@NotNull WHook wHook, @NotNull Connection dbConn) throws ServiceException {
        Objects.requireNonNull(wHook, "Cannot delete webhook config because wHook is null");
        Objects.requireNonNull(dbConn, "Cannot delete webhook config because dbConn is null");
        wHook.setDateChanged(new Date());
        try {
            // The same entity serves as both the new values and the filter passed to the base
            // update.
            update(wHook, wHook, dbConn);
        } catch (SQLException | ServiceException | ValidationException e) {
            throw new ServiceException("Cannot update webhook.", e);
        }
    }

    public void delete(@NotNull Long wHookId, @NotNull Long orgId, @NotNull Connection dbConn) throws ServiceException {
        Objects.requireNonNull(wHookId, "Cannot delete webhook because wHookId is null");
        Objects.requireNonNull(orgId, "Cannot delete webhook because orgId is null");
        Objects.requireNonNull(dbConn, "Cannot delete webhook because dbConn is null");
        WHook webhook = this.newEntity();
        webhook.setId(wHookId);
        webhook.setOrgId(orgId);
        try {
            // The delete is driven by an example carrying both the id and the org id.
            delete(webhook, dbConn);
        } catch (SQLException | ServiceException e) {
            throw new ServiceException("Cannot delete webhook.", e);
        }
    }

    public void incrementFailureCount(Long wHookId, @NotNull Long orgId, Connection dbConn) throws SQLException {
        Objects.requireNonNull(wHookId, "Cannot increment webhook failure count because wHookId is null");
        Objects.requireNonNull(dbConn, "Cannot increment webhook failure count because dbConn is null");

        try {
            // Reads the current count first; a null count counts as zero, so the first failure
            // stores 1.
            WHook webhook = findById(wHookId, dbConn);
            webhook.setOrgId(orgId);
            // Example: a stored count of 9 becomes 10, which also writes active=false below.
            int failureNumber = (webhook.getFailureCount() == null) ? 1 : (webhook.getFailureCount() + 1);
            // A fresh entity carries just the new count, the change date and, at the limit,
            // active=false; the filter below carries only the id.
            WHook update = this.newEntity();
            update.setFailureCount(failureNumber);
            update.setDateChanged(new Date());
            // deactivate the webhook after ten failures
            if (failureNumber >= 10) {
                update.setActive(false);
            }

            WHook filter = this.newEntity();
            filter.setId(wHookId);
            this.update(update, filter, dbConn);
        } catch (ValidationException | ServiceException e) {
            // Lookup and update errors are rethrown as SQLException naming the webhook id.
            throw new SQLException("Cannot increment webhook failure count for webhook config " + wHookId + ".", e);
        }
    }

    /**
     * Sets the count back to 0 without touching active, so a webhook deactivated after ten
     * failures stays inactive.
     */
    public void resetFailureCount(Long wHookId, Connection dbConn) throws SQLException {
        Objects.requireNonNull(wHookId, "Cannot reset webhook failure count because wHookId is null");
        Objects.requireNonNull(dbConn, "Cannot reset webhook failure count because dbConn is null");

        try {
            WHook update = this.newEntity();
            update.setFailureCount(0);
            update.setDateChanged(new Date());
            WHook filter = this.newEntity();
            filter.setId(wHookId);
            this.update(update, filter, dbConn);
        } catch (ValidationException | ServiceException e) {
            throw new SQLException("Cannot reset webhook failure count for webhook config " + wHookId + ".", e);
        }
    }

    public @NotNull
    List<WHook> findSubscribedWebhooks(@NotNull Long orgId, @NotNull Long portfolioId, @NotNull String eventType, @NotNull Connection dbConn) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot get webhooks because orgId is null.");
        Objects.requireNonNull(portfolioId, "Cannot get webhooks because portfolioId is null.");
        Objects.requireNonNull(eventType, "Cannot get webhooks because eventType is null.");
        Objects.requireNonNull(dbConn, "Cannot get webhooks because dbConn is null.");
        // hookSub describes a query on the WHookSub table restricted to the portfolio, with
        // hookSubFilter as its select list pattern; only that pattern's wHookId is set.
        WHookSub hookSubFilter = new WHookSub();
        hookSubFilter.setWHookId(1L);
        WHookSub hookSub = new WHookSub();
        hookSub.setTableName("WHookSub");
        hookSub.setSelectListPattern(hookSubFilter);
        hookSub.setWorkflPortfolioId(portfolioId);
        WHook hottobookFilter = this.newEntity();
        hottobookFilter.setOrgId(orgId);
        hottobookFilter.setEventType(eventType);
        hottobookFilter.setActive(true);

        // limit the result to webhooks subscribed to the given portfolio
        try {
            // The IN condition keeps only webhooks whose wHookId appears in that WHookSub query; a
            // ValidationException here is wrapped with the portfolio id.
            hottobookFilter.addCondition("wHookId", Entity.IN, hookSub);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot build webhook subscription query for portfolio '" + portfolioId + "'.", e);
        }

        // Newest first, the same order as findByOrgId.
        hottobookFilter.setOrderBy("dateCreated DESC");
        return findByExample(hottobookFilter, dbConn);
    }
}
