/*
 * Builds and stores webhook delivery records through the generic DAO base, and lists a webhook's
 * deliveries newest first. createDelivery and insertDelivery apply the same defaults: first
 * attempt, current time and a random UUID. A delivery built by hand can therefore be inserted with
 * these left unset.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import welroren.webhook.bo.WHookDelivery;

public class WebhookDeliveryDao extends AbstractDao<WHookDelivery> {
    public WebhookDeliveryDao(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected WHookDelivery newEntity() {
        return new WHookDelivery();
    }

    /**
     * Static, so it needs no DAO instance; the result exists only in memory until insertDelivery
     * stores it.
     */
    public static WHookDelivery createDelivery(@NotNull Long wHookId, @NotNull Long workflPortfolioId, @NotNull String event) {
        Objects.requireNonNull(wHookId, "Cannot create webhook delivery because wHookId is null.");
        Objects.requireNonNull(workflPortfolioId, "Cannot create webhook delivery because portfolioId is null.");
        Objects.requireNonNull(event, "Cannot create webhook delivery because event is null.");

        WHookDelivery delivery = new WHookDelivery();
        delivery.setWHookId(wHookId);
        delivery.setWorkflPortfolioId(workflPortfolioId);
        delivery.setEvent(event);
        delivery.setDeliveryUuid(UUID.randomUUID().toString());
        delivery.setAttemptNumber(1);
        delivery.setDeliveredAt(new java.util.Date());
        return delivery;
    }

    public void insertDelivery(@NotNull WHookDelivery wHookDelivery, @NotNull Connection dbConn) throws ValidationException, SQLException, ServiceException {
        Objects.requireNonNull(wHookDelivery, "Cannot insert webhook delivery. Given wHookDelivery must not be null.");
        Objects.requireNonNull(dbConn, "dbConn must be not null");
        // Fills only fields that are still null, so values the caller already set, such as a later
        // attempt number, are kept.
        if (wHookDelivery.getDeliveredAt() == null) {
            wHookDelivery.setDeliveredAt(new java.util.Date());
        }
        if (wHookDelivery.getAttemptNumber() == null) {
            wHookDelivery.setAttemptNumber(1);
        }
        if (wHookDelivery.getDeliveryUuid() == null) {
            wHookDelivery.setDeliveryUuid(UUID.randomUUID().toString());
        }
        insert(wHookDelivery, dbConn);
    }

    public List<WHookDelivery> listDeliveries(@NotNull Long wHookId, int limit, Connection dbConn) throws SQLException {
        WHookDelivery filter = newEntity();
        filter.setWHookId(wHookId);
        // The order names the delivery time descending, so the first entry is the latest; the
        // limit travels on the filter to cap how many rows come back.
        filter.setOrderBy("deliveredAt DESC");
        filter.setLimit(limit);
        return findByExample(filter, dbConn);
    }
}
