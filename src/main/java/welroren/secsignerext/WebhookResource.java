/*
 * Serves an organisation's webhooks, their delivery records and their subscriptions to workflow
 * portfolios over HTTP, choosing the action from the HTTP method and the number of path segments.
 * Where a webhook id is needed it is read from path segment 0, and where a portfolio id is needed
 * it is read from segment 2. Most handlers check a named permission, look the webhook up by id
 * together with the caller's org id, and then read or write through DAOs obtained from DaoFactory.
 * Each handler stores its result in the inherited responseData field. render later turns
 * responseData into HTML, so it relies on doGet having run first for the same path. The request
 * parameters url, eventType, secret, active, update and status drive creation and updates, and
 * validateWebhook is shared by create, which requires every field, and update, which replaces only
 * the fields supplied.
 */
package welroren.secsignerext;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.webhook.bo.WHook;
import welroren.webhook.bo.WHookDelivery;
import welroren.webhook.bo.WHookSub;

public class WebhookResource extends AbstractWorkflowPortfolioPreparer {

    /**
     * Limits this resource to the session types in the PORTAL_SESSION_TYPES set.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return PORTAL_SESSION_TYPES;
    }

    /**
     * Routes reads by segment count. No segments lists the org's webhooks and one segment returns
     * a single webhook. Two segments return deliveries or subscriptions, depending on which
     * keyword segment is present. Three segments with "subscriptions" return one subscription; for
     * example, 12/subscriptions/34 reads webhook 12's subscription to portfolio 34. Any other
     * shape, such as 12/foo, raises unknownEndpoint. Whatever map is chosen is stored in
     * responseData for render.
     */
    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
        int pathLength = getPathSegmentCount();
        if (pathLength == 0) {
            responseData = getWebhookList(connection);
        }
        else if (pathLength == 1 ) {
            responseData = getWebhook(connection);
        }
        else if (pathLength == 2 && hasPathSegment("deliveries")) {
            responseData = getWebhookDeliveries(requestContext, connection);
        } else if (pathLength == 2 && hasPathSegment("subscriptions")) {
                responseData = getWebhookSubscriptions(requestContext, connection);
            }
        else if (pathLength == 3 && hasPathSegment("subscriptions")) {
                responseData = getWebhookSubscription(requestContext, connection);
            }
         else {
            throw unknownEndpoint();
        }
    }

    /**
     * Returns every webhook of the caller's org, keyed by the webhook id as a string. An org with
     * no webhooks yields an empty map rather than an error.
     */
    protected Map<String, Object> getWebhookList(@NotNull Connection connection) throws WorkflowException, SQLException {
        Objects.requireNonNull(connection, "Cannot get list of webhooks because dbConn is null");
        WebhookDao webhookDao = DaoFactory.getDao(WebhookDao.class);

        // Instead of requirePermission, this endpoint runs the workflow access check with the
        // optional templateid and portfolioid request parameters and two permission names. It runs
        // before any data is read, so a failing check returns nothing.
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(getLongParameter("templateid"), getLongParameter("portfolioid"), null, "welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookList", "welroren." +
                "secsignid.rest.signatureportal.v1.SPWebhook.getWebhookListForWorkflows");

        // Filtering by org id here is what keeps one organisation's webhooks out of another's
        // list.
        List<WHook> hooks = webhookDao.findByOrgId(getOrgId(), connection);
        Map<String, Object> returnMap = new HashMap<>();
        for (WHook hook : hooks) {
            returnMap.put(String.valueOf(hook.getId()), webhookToMap(hook));
        }
        return returnMap;
    }

    protected Map<String, Object>  getWebhook(@NotNull Connection connection) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(connection, "Cannot get webhook because dbConn is null");
        WebhookDao webhookDao = DaoFactory.getDao(WebhookDao.class);
        // The permission is checked before the lookup, so a caller without it gets the permission
        // error even for ids that do not exist.
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookDetails");

        Long wHookId = getPathSegmentAsLong(0);
        // The lookup is scoped to the caller's org, so an id that belongs to another org gets the
        // same not-found error as an unknown id.
        WHook hook = webhookDao.findByIdAndOrgId(wHookId, getOrgId(), connection);
        if (hook == null) {
            throw notFound("Webhook not found: ", wHookId);
        } else {
            return webhookToMap(hook);
        }
    }
    protected Map<String, Object>  getWebhookDeliveries(@NotNull RequestContext requestContext, @NotNull Connection connection) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(requestContext, "Cannot get webhook deliveries because secService is null");
        Objects.requireNonNull(connection, "Cannot get webhook deliveries because dbConn is null");
        WebhookDao webhookDao = DaoFactory.getDao(WebhookDao.class);
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookDeliveries");

        Long wHookId = getPathSegmentAsLong(0);
        // The webhook is resolved in the caller's org first, so deliveries are only listed for a
        // webhook this org owns.
        WHook hook = webhookDao.findByIdAndOrgId(wHookId, getOrgId(), connection);
        if (hook == null) {
            throw notFound("Webhook not found: ", wHookId);
        } else {
            WebhookDeliveryDao webhookDeliveryDao = DaoFactory.getDao(WebhookDeliveryDao.class);
            // The fixed value 50 is passed to listDeliveries along with the webhook id. Each
            // delivery is stored under its own id as a string key.
            List<WHookDelivery> deliveries = webhookDeliveryDao.listDeliveries(wHookId, 50, connection);
            Map<String, Object> returnMap = new HashMap<>();
            for (WHookDelivery delivery: deliveries) {
                returnMap.put(String.valueOf(delivery.getId()), toMap(delivery));
            }
            return returnMap;
        }
    }

    protected Map<String, Object>  getWebhookSubscriptions(@NotNull RequestContext requestContext, @NotNull Connection connection) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(requestContext, "Cannot get webhook subscriptions because secService is null");
        Objects.requireNonNull(connection, "Cannot get webhook subscriptions because dbConn is null");
        WebhookDao webhookDao = DaoFactory.getDao(WebhookDao.class);
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookSubscriptions");


        Long wHookId = getPathSegmentAsLong(0);
        // As with deliveries, the ownership check on the webhook comes before any subscription is
        // read.
        WHook hook = webhookDao.findByIdAndOrgId(wHookId, getOrgId(), connection);
        if (hook == null) {
            throw notFound("Webhook not found: ", wHookId);
        } else {
            WebhookSubscriptionDao webhookSubscriptionDao = DaoFactory.getDao(WebhookSubscriptionDao.class);
            List<WHookSub> subs = webhookSubscriptionDao.findByWebhook(wHookId, connection);
            Map<String, Object> returnMap = new HashMap<>();
            for (WHookSub sub: subs) {
                // Subscriptions are keyed by portfolio id rather than by subscription id. If two
                // subscriptions shared a portfolio id, the HashMap would keep only the one added
                // last.
                returnMap.put(String.valueOf(sub.getWorkflPortfolioId()), subscriptionToMap(sub));
            }
            return returnMap;
        }
    }


    protected Map<String, Object> getWebhookSubscription(@NotNull RequestContext requestContext, @NotNull Connection connection) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(requestContext, "Cannot get webhook subscription because secService is null");
        Objects.requireNonNull(connection, "Cannot get webhook subscription because dbConn is null");
        WebhookDao webhookDao = DaoFactory.getDao(WebhookDao.class);
        // This endpoint reuses the permission of the subscription list endpoint.
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookSubscriptions");

        Long wHookId = getPathSegmentAsLong(0);
        // Segment 1 holds the "subscriptions" keyword, so the portfolio id is taken from segment
        // 2.
        Long workflowPortfolioId = getPathSegmentAsLong(2);
        WHook hook = webhookDao.findByIdAndOrgId(wHookId, getOrgId(), connection);
        if (hook == null) {
            throw notFound("Webhook not found: ", wHookId);
        } else {
            WebhookSubscriptionDao webhookSubscriptionDao = DaoFactory.getDao(WebhookSubscriptionDao.class);
            // A missing subscription raises notFound with the webhook id in the message.
            WHookSub sub = webhookSubscriptionDao.findSubscription(wHookId, workflowPortfolioId, connection);
            if (sub == null) {
                throw notFound("Webhook not found: ", wHookId);
            }
            return subscriptionToMap(sub);
        }
    }
    /**
     * Routes writes by segment count. No segments creates a webhook from request parameters. One
     * segment with update=status sets the webhook's active flag. Three segments either set a
     * subscription's flag (update=status) or create a subscription (no update parameter). Any
     * other value of update is rejected with status 400.
     */
    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
        int pathLength = getPathSegmentCount();
        if (pathLength == 0) {
            requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhook");

            try {
                // Errors from creation are rethrown wrapped with a context message. SQLException
                // is not caught on this branch and propagates unchanged.
                responseData = createWebhook(connection);
            } catch (WorkflowException | ServiceException e) {
                throw new WorkflowException("Error while creating the webhook.", e);
            }
        } else if (pathLength == 1) {
            Long wHookId = getPathSegmentAsLong(0);
            // update names the operation; status is its only supported value on this path.
            String operation = getParameter("update");
            if ("status".equals(operation)) {
                try {
                    // Because requirePermission sits inside the try here, a permission failure is
                    // also rethrown wrapped in the status-update message.
                    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.updateWebhook");
                    // Only the exact string "1" activates. A status of "0", "true" or an absent
                    // status all deactivate.
                    responseData = updateWebhook(wHookId, "1".equals(getParameter("status")), connection);
                } catch (WorkflowException | SQLException | ServiceException e) {
                    throw new WorkflowException("Error while updating the webhook status.", e);
                }
            } else {
                throw new WorkflowException("Unknown webhook update operation. Supported operation is 'status'.", 400);
            }

        } else if (pathLength == 3) {
            Long wHookId = getPathSegmentAsLong(0);
            Long portfolioId = getPathSegmentAsLong(2);

            String operation = getParameter("update");
            if ("status".equals(operation)) {
                try {
                    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhookSubscription");
                    // Both the activate and deactivate permissions are demanded, whichever way the
                    // flag is being set.
                    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhookSubscription");
                    responseData = updateWebhookSubscription(wHookId, portfolioId, "1".equals(getParameter("status")), connection);
                } catch (WorkflowException | SQLException | ServiceException e) {
                    throw new WorkflowException("Error while updating the webhook status.", e);
                }
            } else if (operation == null || operation.isEmpty()) {
                // This permission check sits outside the try, so its failure propagates unwrapped.
                // createWebhookSubscription also runs the workflow access check on the portfolio.
                requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhookSubscription");
                try {
                    responseData = createWebhookSubscription(connection);
                } catch (SQLException | ServiceException e) {
                    throw new WorkflowException("Error while creating the webhook.", e);
                }
            } else {
                throw new WorkflowException("Unknown webhook update operation. Supported operation is 'status'.", 400);
            }
        } else {
            throw unknownEndpoint();
        }
    }

    /**
     * Updates webhooks and subscriptions. One segment replaces the attributes that were supplied,
     * two segments with activate or deactivate switch the webhook, and four segments switch a
     * subscription, such as 12/subscriptions/34/activate. A three-segment path is rejected as an
     * unknown endpoint.
     */
    @Override
    protected void doPut(RequestContext requestContext, Connection connection) throws WorkflowException {
        // This general update permission is required for every PUT path, before the narrower
        // activate or deactivate permission is checked.
        requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.updateWebhook");
        int pathLength = getPathSegmentCount();
        if (pathLength == 1 || pathLength == 2 || pathLength == 4) {
            Long wHookId = getPathSegmentAsLong(0);

            if (pathLength == 1) {
                try {
                    // The cast picks the nullable Boolean overload. A null flag makes
                    // updateWebhook take the partial-validation path instead of only setting the
                    // status.
                    responseData = updateWebhook(wHookId, (Boolean) null, connection);
                } catch (WorkflowException | SQLException | ServiceException e) {
                    throw new WorkflowException("Error while updating the webhook.", e);
                }
            } else if (pathLength == 2) {
                if (hasPathSegment("activate")) {
                    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhook");
                    try {
                        responseData = updateWebhook(wHookId, true, connection);
                    } catch (WorkflowException | SQLException | ServiceException e) {
                        throw new WorkflowException("Error while activating the webhook.", e);
                    }
                } else if (hasPathSegment("deactivate")) {
                    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhook");
                    try {
                        responseData = updateWebhook(wHookId, false, connection);
                    } catch (WorkflowException | SQLException | ServiceException e) {
                        throw new WorkflowException("Error while deactivating the webhook.", e);
                    }
                } else {
                    throw new WorkflowException("Unknown webhook action. Supported actions are 'activate' and 'deactivate'.", 400);
                }
            } else {
                // On a four-segment path, segment 1 is the keyword and segment 2 the portfolio id;
                // the action keyword is found by hasPathSegment.
                Long portfolioId =getPathSegmentAsLong(2);
                if (hasPathSegment("activate")) {
                    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.activateWebhookSubscription");
                    try {
                        responseData = updateWebhookSubscription(wHookId, portfolioId,true, connection);
                    } catch (WorkflowException | SQLException | ServiceException e) {
                        throw new WorkflowException("Error while activating the webhook.", e);
                    }
                } else if (hasPathSegment("deactivate")) {
                    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deactivateWebhookSubscription");
                    try {
                        responseData = updateWebhookSubscription(wHookId, portfolioId, false, connection);
                    } catch (WorkflowException | SQLException | ServiceException e) {
                        throw new WorkflowException("Error while deactivating the webhook.", e);
                    }
                } else {
                    throw new WorkflowException("Unknown webhook subscription action. Supported actions are 'activate' and 'deactivate'.", 400);
                }
            }
        } else {
            throw unknownEndpoint();
        }
    }

    /**
     * Deletes either webhooks (one segment) or subscriptions of one webhook (three segments with
     * "subscriptions"). Any other shape raises unknownEndpoint. No responseData is set on these
     * paths.
     */
    @Override
    protected void doDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
        int pathLength = getPathSegmentCount();
        if (pathLength == 1 || pathLength == 3) {
            if (pathLength == 1) {
                requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deleteWebhook");
                // The single segment may carry several ids, which getIdsFromPath splits into the
                // array that deleteWebhooks loops over.
                Long[] wHookIdArray = getIdsFromPath(0).toArray(new Long[0]);
                try {
                    deleteWebhooks(wHookIdArray, connection);
                } catch (WorkflowException | SQLException | ServiceException e) {
                    throw new WorkflowException("Error while deleting the webhook.", e);
                }
            } else if (hasPathSegment("subscriptions")) {
                requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWebhook.deleteWebhookSubscription");

                Long wHookId = getPathSegmentAsLong(0);
                Long[] portfolioIdArray = getIdsFromPath(2).toArray(new Long[0]);
                // The webhook must exist in the caller's org before any of its subscriptions are
                // touched; otherwise notFound is raised before any delete runs.
                WHook hook = DaoFactory.getDao(WebhookDao.class).findByIdAndOrgId(wHookId, getOrgId(), connection);
                if (hook == null) {
                    throw notFound("Webhook not found: ", wHookId);
                }
                try {
                    // ServiceException is not caught here, so it propagates unwrapped.
                    deleteWebhookSubscriptions(wHookId, portfolioIdArray, connection);
                } catch (WorkflowException | SQLException e) {
                    throw new WorkflowException("Error while deleting the webhook subscription.", e);
                }

            } else {
                throw unknownEndpoint();
            }
        } else {
            throw unknownEndpoint();
        }
    }

    /**
     * @param connection Database connection
     * @return A map with the webhook attributes
     * @throws WorkflowException If any error occurs while trying to create the webhook.
     */
    private final Map<String, Object> createWebhook(@NotNull final Connection connection) throws WorkflowException, ServiceException {
        // Builds a webhook owned by the current user and org, fills and fully validates it from
        // the request, stores it, and returns its map view.
        Objects.requireNonNull(connection, "Cannot create webhook because dbConn is null");

        WHook wHook = WebhookDao.createWebhook(getUserId().getId(), getOrgId());
        // Validation runs before save, so a request missing url, eventType or secret never reaches
        // the database.
        validateWebhook(wHook, false);
        Logger.info("Creating a webhook with the following event type: '" + wHook.getEventType() + "'.");
        // The returned map is built from the same object just saved, so it shows the values taken
        // from the request.
        DaoFactory.getDao(WebhookDao.class).save(wHook,connection);
        return webhookToMap(wHook);
    }

    /**
     * @param wHookId    The id of the webhook to update
     * @param activated The status to set the webhook to or null to just update the attributes.
     * @param connection Database connection
     * @return A map with the updated webhook attributes
     * @throws WorkflowException If the specified webhook does not exist or any error occurs while trying to update it.
     */
    private final Map<String, Object> updateWebhook(@NotNull final Long wHookId, @Nullable final Boolean activated, @NotNull final Connection connection) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(wHookId, "Cannot update webhook because wHookId is null");
        Objects.requireNonNull(connection, "Cannot update webhook because dbConn is null");

        // The lookup is scoped to the caller's org, so only the org's own webhooks can be changed.
        WHook wHook = DaoFactory.getDao(WebhookDao.class).findByIdAndOrgId(wHookId, getOrgId(), connection);
        if (wHook == null) {
            throw notFound("Webhook not found: ", wHookId);
        }

        // A non-null flag changes only the active state and ignores url, eventType and secret. A
        // null flag re-reads those parameters and replaces only the ones supplied.
        if(activated != null) {
            wHook.setActive(activated);
        } else {
            validateWebhook(wHook, true);
        }
        DaoFactory.getDao(WebhookDao.class).update(wHook, connection);
        return webhookToMap(wHook);
    }

    private final Map<String, Object> createWebhookSubscription(@NotNull final Connection connection) throws  SQLException,ServiceException, WorkflowException {
        Objects.requireNonNull(connection, "Cannot create webhook subscription because dbConn is null");
        // createWebhookSub reads the ids from the path and runs the portfolio access check before
        // this method confirms the webhook belongs to the org.
        WHookSub wHookSub = createWebhookSub();
        WHook wHook = DaoFactory.getDao(WebhookDao.class).findByIdAndOrgId(wHookSub.getWHookId(), getOrgId(), connection);
        if (wHook == null) {
            // This check prevents subscribing a portfolio to another org's webhook; it runs before
            // the insert.
            throw notFound("Webhook not found: ", wHookSub.getWHookId());
        }
        Logger.info("Creating a webhook subscription with wHookId " + wHookSub.getWHookId() + " and portfolioId " + wHookSub.getWorkflPortfolioId() + '.');
        DaoFactory.getDao(WebhookSubscriptionDao.class).insertSubscription(wHookSub, connection);
        return subscriptionToMap(wHookSub);
    }

    private final Map<String, Object> updateWebhookSubscription(@NotNull final Long wHookId, @NotNull final Long portfolioId, @Nullable final Boolean activated, @NotNull final Connection connection) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(wHookId, "Cannot update webhook subscription because wHookId is null");
        Objects.requireNonNull(portfolioId, "Cannot update webhook subscription because portfolioId is null");
        Objects.requireNonNull(connection, "Cannot update webhook subscription because dbConn is null");

        // The webhook is checked against the caller's org before the subscription is looked up, so
        // a subscription can only be changed through a webhook this org owns.
        WHook wHook = DaoFactory.getDao(WebhookDao.class).findByIdAndOrgId(wHookId, getOrgId(), connection);
        if (wHook == null) {
            throw notFound("Webhook not found: ", wHookId);
        }

        WHookSub wHookSub = DaoFactory.getDao(WebhookSubscriptionDao.class).findSubscription(wHookId, portfolioId, connection);
        if (wHookSub == null) {
            throw notFound("Webhook not found: ", wHookId);
        }

        // Every caller in this class passes a non-null flag. With null, the active parameter would
        // be used if present; Boolean.valueOf gives true only for "true" in any letter case.
        if(activated != null) {
            wHookSub.setActive(activated);
        } else {
            String active = getParameter("active");
            if(StringUtils.isNotEmpty(active)) {
                wHookSub.setActive(Boolean.valueOf(active));
            }
        }
        DaoFactory.getDao(WebhookSubscriptionDao.class).updateSubscription(wHookSub, connection);
        return subscriptionToMap(wHookSub);
    }


    /**
     * @param wHookIdArray The array of ids of the webhooks to delete.
     * @param connection   Database connection
     * @throws WorkflowException If any error occurs while trying to delete the webhooks.
     */
    private final void deleteWebhooks(@NotNull final Long[] wHookIdArray, @NotNull final Connection connection) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(wHookIdArray, "Cannot delete webhook because wHookIdArray is null");
        Objects.requireNonNull(connection, "Cannot delete webhook because dbConn is null");
        // Each id is deleted with the caller's org id passed along. No existence check is made
        // beforehand, so the outcome for unknown ids depends on the DAO's delete.
        for (Long wHookId : wHookIdArray) {
            DaoFactory.getDao(WebhookDao.class).delete(wHookId, getOrgId(), connection);
        }
    }

    private final void deleteWebhookSubscriptions(@NotNull final Long wHookId, @NotNull final Long[] portfolioIdArray, @NotNull final Connection connection) throws WorkflowException, SQLException {
        Objects.requireNonNull(wHookId, "Cannot delete webhook subscriptions because wHookId is null");
        Objects.requireNonNull(portfolioIdArray, "Cannot delete webhook subscriptions because portfolioIdArray is null");
        Objects.requireNonNull(connection, "Cannot delete webhook subscriptions because dbConn is null");

        // Portfolio ids with no matching subscription are skipped silently, so deleting 34,35
        // where only 34 exists still succeeds.
        for (Long portfolioId : portfolioIdArray) {
            WHookSub wHookSub = DaoFactory.getDao(WebhookSubscriptionDao.class).findSubscription(wHookId, portfolioId, connection);
            if (wHookSub != null) {
                DaoFactory.getDao(WebhookSubscriptionDao.class).deleteSubscription(wHookSub, connection);
            }
        }
    }

    /**
     * Copies url, eventType, secret and active from the request onto the webhook. When partial is
     * false, url, eventType and secret are validated and applied even if empty, so an empty one
     * fails. When partial is true, only non-empty parameters are applied, and the stored values
     * remain for the rest.
     */
    private final void validateWebhook(@NotNull WHook wHook, boolean partial) throws WorkflowException {
        Objects.requireNonNull(wHook, "Cannot validate webhook because WHook is null.");
        String url = getParameter("url");
        // On create, an absent url goes to validateCallbackUrl and fails there with status 400.
        if (!partial || StringUtils.isNotEmpty(url)) {
            validateCallbackUrl(url);
            wHook.setUrl(url);
        }

        String eventType = getParameter("eventType");
        if (!partial || StringUtils.isNotEmpty(eventType)) {
            // The trimmed event type is stored, not the raw parameter.
            eventType = validateEventType(eventType);
            wHook.setEventType(eventType);

        }

        String secret = getParameter("secret");
        if (!partial || StringUtils.isNotEmpty(secret)) {
            // This inner check only matters when partial is false, since in partial mode the
            // branch is entered only for a non-empty secret.
            if (StringUtils.isEmpty(secret)) {
                throw new WorkflowException("Cannot save webhook. A secret is required.", 400);
            }
            wHook.setSecret(secret);
        }

        // active is applied in both modes whenever it is non-empty; any value other than "true" in
        // any letter case sets it to false.
        String active = getParameter("active");
        if (StringUtils.isNotEmpty(active)) {
            wHook.setActive(Boolean.valueOf(active));
        }

        // These final checks test the merged object. A partial update must still leave url, event
        // type and secret set, so a stored webhook with no secret cannot be updated without
        // supplying one.
        if (StringUtils.isEmpty(wHook.getUrl())) {
            throw new WorkflowException("Cannot save webhook. A callback URL is required.", 400);
        }
        if (StringUtils.isEmpty(wHook.getEventType())) {
            throw new WorkflowException("Cannot save webhook. Exactly one event type must be configured.", 400);
        }
        if (StringUtils.isEmpty(wHook.getSecret())) {
            throw new WorkflowException("Cannot save webhook. A secret is required.", 400);
        }
    }

    private final void validateCallbackUrl(String callbackUrl) throws WorkflowException {
        if (StringUtils.isEmpty(callbackUrl)) {
            throw new WorkflowException("Cannot validate webhook. A callback URL is required.", 400);
        }
        try {
            // The UrlHelper instance is discarded; constructing it serves only to make malformed
            // URLs throw, which becomes a 400 error.
            new UrlHelper(callbackUrl);
        } catch (MalformedURLException e) {
            throw new WorkflowException("Cannot validate webhook. The callback URL is malformed", 400, e);
        }
    }

    private final String validateEventType(String eventTypeStr) throws WorkflowException {
        if (StringUtils.isEmpty(eventTypeStr)) {
            throw new WorkflowException("Cannot save webhook. Exactly one event type must be configured.", 400);
        }
        // Surrounding whitespace is removed before the membership test, so " x " is checked and
        // returned as "x".
        String eventType = eventTypeStr.trim();
        if(!PortfolioEvents.isPortfolioEvent(eventType)){
            // The error message lists the full EVENT_TYPES array so the client can see the
            // accepted values.
            throw new WorkflowException("Unsupported webhook event type '" + eventType+ "'. Supported event types are " + Arrays.toString(PortfolioEvents.EVENT_TYPES) +".", 400);
        }
        return eventType;
    }

    private final Map<String, Object> webhookToMap(@NotNull WHook wHook) {
        Objects.requireNonNull(wHook, "Cannot convert webhook to a map because wHook is null.");

        // secret is not in the attribute list. Instead, only the secretconfigured flag below
        // records whether a secret is set.
        String[] includeAttrs = {
                "orgId",
                "url",
                "eventType",
                "active",
                "createdBy",
                "dateCreated",
                "dateChanged",
                "failureCount"};
        // The attribute values are copied from the webhook using the include list above and three
        // boolean options.
        Map<String, Object> map = AbstractDao.toAttributeMap(wHook, includeAttrs, false, true, false);

        // status is added as text, so a null active value is shown as "inactive".
        putStatus(wHook.getActive(), "status", map);

        map.put("secretconfigured", StringUtils.isNotEmpty(wHook.getSecret()));
        // whookid is added explicitly because the id is not in the include list.
        map.put("whookid", wHook.getId());

        return map;
    }

    private final Map<String, Object> subscriptionToMap(@NotNull WHookSub wHookSub) {
        Objects.requireNonNull(wHookSub, "Cannot convert webhook subscription to a map because wHookSub is null.");

        String[] includeAttrs = {
                "workflPortfolioId",
                "wHookId",
                "subscribedAt",
                "active",
                "dateChanged"};
        // The attribute values are copied from the subscription in the same way as for webhooks.
        Map<String, Object> map = AbstractDao.toAttributeMap(wHookSub, includeAttrs, false, true, false);

        putStatus(wHookSub.getActive(), "status", map);

        // whookid is set here as well so webhook and subscription maps share a key for the webhook
        // id.
        map.put("whookid", wHookSub.getWHookId());
        return map;
    }


    /** The delivery's attributes, keys in lower case. */
    private final Map<String, Object> toMap(@NotNull WHookDelivery delivery) {
        // Unlike the webhook and subscription maps, the attributes here come from the delivery's
        // own defAttributes list instead of a fixed list.
        Map<String, Object> map = AbstractDao.toAttributeMap(delivery, delivery.defAttributes(), false, true, false);
        map.put("deliveryid", delivery.getId());
        return map;
    }

    /** Puts the flag under the key as "active" or "inactive" ("inactive" also for null). */
    private final void putStatus(@Nullable Boolean active, @NotNull String key, @NotNull Map<String, Object> map) {
        map.put(key, Boolean.TRUE.equals(active) ? "active" : "inactive");
    }

    /**
     * A new active subscription of the webhook (path element 0) to the portfolio (path element 2),
     * which the user must have access to.
     */
    private final WHookSub createWebhookSub() throws WorkflowException {
        Long wHookId = getPathSegmentAsLong(0);
        Long portfolioId = getPathSegmentAsLong(2);
        // Both ids are checked together; if either segment does not yield a number, the request
        // fails with a bad-request error before any access check or DAO call.
        if (wHookId == null || portfolioId == null) {
            throw badRequest("Webhook id and portfolio id are required.");
        }
        // The access check receives only the portfolio id and the create-subscription permission
        // name. If the caller lacks access, no subscription object is built.
        ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(null, portfolioId, null,
                "welroren.secsignid.rest.signatureportal.v1.SPWebhook.createWebhookSubscription");
        WHookSub sub = new WHookSub();
        sub.setWHookId(wHookId);
        sub.setWorkflPortfolioId(portfolioId);
        // subscribedAt is set to the current time when the object is built; the insert happens
        // later in createWebhookSubscription.
        sub.setSubscribedAt(new java.util.Date());
        sub.setActive(Boolean.TRUE);
        return sub;
    }

    /**
     * Renders the HTML for whatever doGet placed in responseData, using the same path-shape tests
     * as doGet so each view matches its data. For example, one segment loads the create/update
     * dialog and the details pattern and fills their placeholders from the webhook map. Unmatched
     * shapes render an empty builder. Every branch then receives the event-type options.
     */
    @Override
    public StringBuilder render() {
        StringBuilder html;
        int pathLength = getPathSegmentCount();
        if (pathLength == 0) {
            html = new StringBuilder(loadPattern("pattern/pattern_webhook_create_update_dialog.html"));
            // The list view needs no placeholder map of its own; renderList builds the rows from
            // responseData.
            html.append(renderList(responseData, "webhook", true));
        } else if (pathLength == 1) {
            html = new StringBuilder(loadPattern("pattern/pattern_webhook_create_update_dialog.html"));
            html.append(loadPattern("pattern/pattern_webhook_details.html"));
            // toPlaceholderMap turns the response map into placeholder keys, and replaceEverywhere
            // substitutes them in the loaded patterns.
            Map<String, String> map = toPlaceholderMap(responseData);
            StringUtils.replaceEverywhere(html, map, true);
        } else if (pathLength == 2 && hasPathSegment("deliveries")) {
            html = renderList(responseData, "webhook_delivery", true);
            Map<String, String> map = toPlaceholderMap(responseData);
            // The deliveries and subscriptions maps are keyed by delivery or portfolio id and
            // carry no top-level whookid, so it is taken from path segment 0 instead.
            map.put("%whookid%", String.valueOf(getPathSegmentAsLong(0)));
            StringUtils.replaceEverywhere(html, map, true);
        } else if (pathLength == 2 && hasPathSegment("subscriptions")) {
            html = new StringBuilder(loadPattern("pattern/pattern_webhook_subscription_create_update_dialog.html"));
            html.append(renderList(responseData, "webhook_subscription", true));
            Map<String, String> map = toPlaceholderMap(responseData);
            map.put("%whookid%", String.valueOf(getPathSegmentAsLong(0)));
            StringUtils.replaceEverywhere(html, map, true);
        } else if (pathLength == 3 && hasPathSegment("subscriptions")) {
            html = new StringBuilder(loadPattern("pattern/pattern_webhook_subscription_create_update_dialog.html"));
            html.append(loadPattern("pattern/pattern_webhook_subscription_details.html"));
            Map<String, String> map = toPlaceholderMap(responseData);
            StringUtils.replaceEverywhere(html, map, true);
        } else {
            html = new StringBuilder();
        }

        //Set the options for the event type select tag
        Map<String, String> templateAttrs = new HashMap<>();
        // This runs after the branch-specific replacement, so %eventtypeoptions% is filled in
        // every view that contains it, including the create dialog on the list page.
        templateAttrs.put("%eventtypeoptions%", buildEventTypeOptions());

        StringUtils.replaceEverywhere(html, templateAttrs, false);
        return html;
    }

    /**
     * Builds one option tag per supported event type, with the value the same as the label. For
     * types "a" and "b" the result is <option value="a">a</option><option value="b">b</option>.
     */
    private final String buildEventTypeOptions(){
        StringBuilder eventTypeOption = new StringBuilder();

        // The loop follows the order of EVENT_TYPES, so the drop-down shows the types in that
        // order.
        for (String eventType : PortfolioEvents.EVENT_TYPES) {
            eventTypeOption.append("<option value=\"");
            eventTypeOption.append(eventType);
            eventTypeOption.append("\">");
            eventTypeOption.append(eventType);
            eventTypeOption.append("</option>");
        }

        return eventTypeOption.toString();
    }
}
