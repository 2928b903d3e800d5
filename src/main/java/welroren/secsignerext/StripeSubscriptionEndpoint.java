/*
 * Serves Stripe subscriptions to the dashboard: a filtered, paged list, the details of one
 * subscription, the organization list, and for users without the transactions permission only
 * their own subscription. PUT re-syncs the latest invoice of one subscription with Stripe and
 * DELETE removes several subscriptions at once. The GET handlers replace or fill responseData, and
 * render chooses the page by the keys found there: "nosub" gives a fixed text, "stripesub" the
 * details page, anything else the generic list. A subscription loaded by id is used only after its
 * org id passes a check against the current org: OrgTenantHelper in the details path, the current
 * org plus OrgManager's child orgs in the list, sync and delete paths.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSub;

/**
 * The endpoint for Stripe subscriptions.
 *
 * <p> A <tt>GET</tt> returns the list of Stripe subscriptions, the details of a single
 * subscription, the known organizations (<tt>orgs</tt>) or, for users without the permission to
 * see all transactions, their own subscription. A <tt>PUT</tt> syncs the latest invoice of a
 * subscription. A <tt>DELETE</tt> removes the given subscriptions.
 *
 * <P>Allowed HTTP-Methods for this endpoint: <ul> <li>GET <li>PUT <li>DELETE </ul>
 */
public class StripeSubscriptionEndpoint extends LoginStepBase {

    /**
     * Get the allowed REST methods.
     *
     * @return Allowed REST methods.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    /**
     * Returns the details of a single subscription, the list of subscriptions or the list of
     * organizations.
     */
    @Override
    protected void doGet(RequestContext axeContext, Connection conn)
            throws WorkflowException {

        // Users lacking the transactions permission never reach the orgs, detail or list branches:
        // they get the subscription bound to their own user id, or the "nosub" marker that makes
        // render show the no-subscription text. Their details come back restricted, because
        // getSubscriptionDetails tests the same permission.
        if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions")) {
            // for Customers this will give the status of their sub.
            try {
                StripeSub stripeSubscription = ServiceLocator.getInstance().getStripeSubRepository()
                        .getByUserId(session.getUserId().getId());
                if (stripeSubscription != null) {
                    // The details map replaces responseData as a whole, so render finds its
                    // "stripesub" key.
                    responseData = getSubscriptionDetails(stripeSubscription.getId(), axeContext,
                                                      conn);
                } else {
                    // no subscription for this user.
                    responseData.put("nosub", true);
                }
            } catch (WorkflowException | SQLException | SecSignException | ServiceException e) {
                // A WorkflowException from getSubscriptionDetails, such as its 400 Unknown ID, is
                // caught here too and rethrown as 500.
                throw new WorkflowException("Can't get stripe sub details for user", 500, e);
            }
        } else if (getPathSegmentCount() == 1 && "orgs".equals(getPathSegment(0))) {
            responseData = Collections
                    .singletonMap("orglist", OrgTenantHelper.getOrgAndTenantIdsWithShortnames(getOrgId(), conn));
        } else if (getPathSegmentCount() == 1) {
            try {
                // Any other single segment is read as a numeric subscription id.
                responseData = getSubscriptionDetails(getPathSegmentAsLong(0), axeContext,
                                                  conn);
            } catch (SQLException | ServiceException | SecSignException e) {
                throw new WorkflowException("Can't get stripe sub details", 500, e);
            }
        } else {
            try {
                // No path segment, or more than one, produces the list.
                responseData = listSubscriptions(axeContext, conn);
            } catch (SQLException | ValidationException | SecSignException e) {
                throw new WorkflowException("Can't get stripe sub list", 500, e);
            }
        }


    }

    /**
     * Sync the latest invoice of the Stripe subscription given in the path.
     *
     * <P>Allowed Accept-Header: <ul> <li>application/json</li> </ul>
     */
    @Override
    protected void doPut(RequestContext axeContext, Connection conn) throws SQLException,
                                                                             ServiceException,
                                                                             WorkflowException {
        // Updating needs the permission that allows reading transactions, not a separate change
        // permission.
        if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions")) {
            throw new WorkflowException("User " + session.getUserName() + " is not allowed to update the Stripe sub", 403);
        }

        // Without exactly one path segment the request does nothing and reports no error.
        if (getPathSegmentCount() == 1) {
            try {
                syncSubscriptionInvoice(conn);
            } catch (SQLException | ServiceException | SecSignException | JsonParseException e) {
                throw new WorkflowException("Can't update sub details", 500, e);
            }
        }
    }

    /**
     * Delete the comma-separated Stripe subscriptions given in the path together with their
     * items and user contingent packages.
     */
    @Override
    protected void doDelete(RequestContext axeContext, Connection conn) throws SQLException,
                                                                                ServiceException,
                                                                                WorkflowException {
        // Deleting has its own permission, separate from the one that allows reading.
        if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.deleteTransactions")) {
            throw new WorkflowException("User " + session.getUserName() + " is not"
                    + " allowed to delete the Stripe transactions", 403);
        }
        // Orgs whose subscriptions may be deleted: the sub orgs and the host org

        final List<Long> allowedOrgIDs = OrgManager.getChildOrgIds(getOrgId());
        // The host org is added to the child org list so its own subscriptions can be deleted too;
        // the list returned by getChildOrgIds has to accept add for this.
        allowedOrgIDs.add(getOrgId());
        // Path segment 0 holds a comma-separated id list such as "12,15,40", handled one id at a
        // time; each part goes through Long.valueOf, so it must be plain digits without spaces.
        final String[] ids = getPathSegment(0)
                .split("\\,");
        final StripeSubRepository stripeSubRepo = ServiceLocator.getInstance().getStripeSubRepository();
        final StripeSubUsrTypeRepository stripeSubUsrTypeRepo = ServiceLocator.getInstance().getStripeSubUsrTypeRepository();
        final UserContingentPackageDao packageDao = DaoFactory.getDao(UserContingentPackageDao.class);
        for (String idString : ids) {
            try {
                final StripeSub stripeSub = stripeSubRepo.getById(Long.valueOf(idString));
                // Unknown ids and subscriptions of orgs outside the allowed list are logged and
                // skipped, and the loop continues with the next id.
                if (stripeSub == null || !allowedOrgIDs.contains(stripeSub.getOrgId())) {
                    Logger.error("The host org id " + getOrgId()
                            + " does not match the orgid of Stripe sub " + idString);
                    continue;
                }
                // Dependent records go first: the user contingent packages through the request
                // connection, then the user type items, then the subscription itself, whose delete
                // also receives the allowed org list.
                packageDao.deleteByStripeSubId(Long.valueOf(idString), conn);
                stripeSubUsrTypeRepo.deleteByStripeSubId(Long.valueOf(idString));
                stripeSubRepo.deleteByStripeSubId(allowedOrgIDs, Long.valueOf(idString));
            } catch (SecSignException e) {
                // A SecSignException ends the request with 500; ids later in the list are not
                // processed.
                throw new WorkflowException("Can't delete Stripe sub " + idString, 500, e);
            }

        }
    }

    /**
     * Generate the page.
     *
     * @return String builder with xml page
     */
    @Override
    public StringBuilder render() {
        // The keys are tested in this order: "nosub" is put only by the own-subscription path,
        // "stripesub" only by getSubscriptionDetails; list and orgs results fall through to
        // renderList.
        if (responseData.containsKey("nosub")) {
            return buildNoSubscriptionPage();
        } else if (responseData.containsKey("stripesub")) {
            return buildDetailsPage();
        }
        return renderList(responseData, "stripesubscription", true);
    }

    /**
     * List the stripe subscriptions with all the filters
     *
     * @param axeContext context of this object
     * @param conn       db connection
     * @return map of fetched subscriptions
     * @throws WorkflowException if there is some issue
     */
    private Map<String, Object> listSubscriptions(RequestContext axeContext, Connection conn)
            throws WorkflowException, SQLException, ValidationException, SecSignException {
        if (!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions")) {
            throw new WorkflowException("User '" + session
                    .getUserName() + "' is not allowed to " + "get list of stripe subscriptions.", 403);
        }
        Logger.debug("Get the list of Stripe Subscriptions.");
        // get all the params from the request
        final StripeSub stripeSubExample = new StripeSub();
        stripeSubExample.setCancelAtPeriodEnd(getBooleanParameter("cancelAtPeriodEnd"));
        stripeSubExample.setStatus(getParameter("status"));
        stripeSubExample.setUserName(getParameter("userName"));
        stripeSubExample.setSubscriptionId(getParameter("subscriptionId"));
        stripeSubExample.setPaymentType(getParameter("paymentType"));
        stripeSubExample.setCardBrand(getParameter("cardBrand"));
        stripeSubExample.setCardFingerprint(getParameter("cardFingerprint"));

        // Each of the three date fields has a begin and an end parameter: both together add one
        // condition with code 10 and both dates, only an end adds code 9, only a begin adds code
        // 7, and neither adds no condition. A value that parseDate rejects ends in 400.
        String dateStr = getParameter("dateCreatedBegin");
        Date dateBegin = null;
        Date dateEnd = null;
        if (null != dateStr) {
            try {
                dateBegin = parseDate(dateStr);
            } catch (ParseException ex) {
                throw new WorkflowException(
                        "Could not parse the specified dateCreatedBegin date to filter Stripe Transactions",
                        400, ex);
            }
        }
        dateStr = getParameter("dateCreatedEnd");
        if (null != dateStr) {
            try {
                dateEnd = parseDate(dateStr);
            } catch (ParseException ex) {
                throw new WorkflowException(
                        "Could not parse the specified dateCreatedEnd date to filter Stripe Transactions",
                        400, ex);
            }
        }
        if (null != dateEnd) {
            if (null != dateBegin) {
                stripeSubExample.addCondition("dateCreated", 10
                        , dateBegin, dateEnd);
            } else {
                stripeSubExample.addCondition("dateCreated", 9
                        , dateEnd);
            }
        } else if (null != dateBegin) {
            stripeSubExample.addCondition("dateCreated", 7
                    , dateBegin);
        }


        // dateBegin and dateEnd are reset before each field so a value from the previous field
        // cannot leak into this field's condition.
        dateStr = getParameter("currentPeriodStartBegin");
        dateBegin = null;
        dateEnd = null;
        if (null != dateStr) {
            try {
                dateBegin = parseDate(dateStr);
            } catch (ParseException ex) {
                throw new WorkflowException(
                        "Could not parse the specified currentPeriodStartBegin date to filter " +
                                "Stripe Subs",
                        400, ex);
            }
        }
        dateStr = getParameter("currentPeriodStartEnd");
        if (null != dateStr) {
            try {
                dateEnd = parseDate(dateStr);
            } catch (ParseException ex) {
                throw new WorkflowException(
                        "Could not parse the specified currentPeriodStartEnd date to " +
                                "filter Stripe Subs",
                        400, ex);
            }
        }
        if (null != dateEnd) {
            if (null != dateBegin) {
                stripeSubExample
                        .addCondition("currentPeriodStart", 10,
                                         dateBegin, dateEnd);
            } else {
                stripeSubExample
                        .addCondition("currentPeriodStart", 9,
                                         dateEnd);
            }
        } else if (null != dateBegin) {
            stripeSubExample.addCondition("currentPeriodStart", 7,
                                                             dateBegin);
        }


        dateStr = getParameter("currentPeriodEndBegin");
        dateBegin = null;
        dateEnd = null;
        if (null != dateStr) {
            try {
                dateBegin = parseDate(dateStr);
            } catch (ParseException ex) {
                throw new WorkflowException(
                        "Could not parse the specified currentPeriodEndBegin date to filter Stripe Subs",
                        400, ex);
            }
        }
        dateStr = getParameter("currentPeriodEndEnd");
        if (null != dateStr) {
            try {
                dateEnd = parseDate(dateStr);
            } catch (ParseException ex) {
                throw new WorkflowException(
                        "Could not parse the specified currentPeriodEndEnd date to filter Stripe Subs",
                        400, ex);
            }
        }
        if (null != dateEnd) {
            if (null != dateBegin) {
                stripeSubExample
                        .addCondition("currentPeriodEnd", 10, dateBegin, dateEnd);
            } else {
                stripeSubExample
                        .addCondition("currentPeriodEnd", 9, dateEnd);
            }
        } else if (null != dateBegin) {
            stripeSubExample.addCondition("currentPeriodEnd", 7,
                                                             dateBegin);
        }
        // Newest first for the page query; the ordering is cleared again before counting.
        stripeSubExample.setOrderBy("dateCreated DESC");
        // Org scope: without an org parameter a user whose org has no child orgs sees only their
        // own org, while one with child orgs gets a code 12 condition over the children plus the
        // own org. An explicit org must be the own org or one of its children, otherwise 403.
        final Long orgIDFromURI = getLongParameter("org");
        List<Long> allowedOrgIDs = OrgManager.getChildOrgIds(getOrgId());
        if (orgIDFromURI == null) {
            if (allowedOrgIDs.isEmpty()) {
                // normal user
                stripeSubExample.setOrgId(getOrgId());
            } else {
                allowedOrgIDs.add(getOrgId());
                stripeSubExample.addCondition("orgId", 12,
                                                                 allowedOrgIDs);
            }
        } else if (orgIDFromURI.equals(getOrgId()) || allowedOrgIDs
                .contains(orgIDFromURI)) {
            stripeSubExample.setOrgId(orgIDFromURI);
        } else {
            throw new WorkflowException(
                    "The orgid " + orgIDFromURI + " is not allowed for this user.", 403);
        }

        // Pages hold a fixed 50 rows and a missing start index means offset 0; a start index of
        // 100, for example, asks for the 50 rows after the first 100.
        Long startPos = getStartIndex();
        Long pageSize = 50L;
        stripeSubExample.setLimit(pageSize.longValue());
        if (null != startPos) {
            stripeSubExample.setOffset(startPos.longValue());
        } else {
            stripeSubExample.setOffset(0L);
        }

        // run the query
        final List<StripeSub> stripeSubscriptions = ServiceLocator.getInstance().getStripeSubRepository()
                .findMatching(stripeSubExample);
        // The LinkedHashMap keeps the query's newest-first order, keyed by the subscription id as
        // a string.
        final Map<String, Object> result = new LinkedHashMap<>();
        for (StripeSub stripeSub : stripeSubscriptions) {
            Map<String, Object> stripeSubMap = toMap(stripeSub);
            // getAmountTotal must not be null here, because it is unboxed to int for formatPrice.
            stripeSubMap.put("pricestring", StripeApi
                    .formatPrice(stripeSub.getAmountTotal().intValue(), stripeSub.getCurrency()));
            result.put(stripeSub.getId().toString(), stripeSubMap);
        }
        // add count
        stripeSubExample.setLimit(0L);
        stripeSubExample.setOrderBy(null);
        stripeSubExample.setOffset(0L);
        long overallResultCount = ServiceLocator.getInstance().getStripeSubRepository().countMatches(stripeSubExample);
        // The paging figures go only into non-HTML responses; startPos is null there when no start
        // index was given.
        if (!isHtmlRequest()) {
            result.put("overallResultCount", overallResultCount);
            result.put("resultListMaxLen", pageSize);
            result.put("resultListStartIndex", startPos);
        }
        return result;
    }

    /**
     * Retrieve additional information and put it in subMap.
     *
     * @param subID stripe subscription id to get the information about.
     */
    private Map<String, Object> getSubscriptionDetails(Long subID, RequestContext axeContext,
                                                             Connection conn)
            throws SQLException, ServiceException, WorkflowException, SecSignException {
        // A null id ends in NullPointerException rather than a WorkflowException.
        Objects.requireNonNull(subID, "Stripe Sub ID is null");

        StripeSub currentSubscription = ServiceLocator.getInstance().getStripeSubRepository().getById(subID);
        if (currentSubscription == null) {
            throw new WorkflowException("Unknown ID", 400);
        }

        // A subscription outside the current org or tenant gets the same 400 Unknown ID as a
        // missing one; the real mismatch appears only in the log.
        if (!OrgTenantHelper.isSameOrgOrTenant(getOrgId(), currentSubscription.getOrgId())) {
            Logger.error("The host org id " + getOrgId() + " does not match the BO orgid " + currentSubscription
                    .getOrgId());
            throw new WorkflowException("Unknown ID", 400);
        }

        // Full details need both the transactions permission and axeContext.isOrgOfCurrentUser for
        // the current org; failing either gives the restricted map.
        boolean allowFullDetails = hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions") && axeContext
                .isOrgOfCurrentUser(getOrgId(), conn);
        final Map<String, Object> subMap = new HashMap<>();
        // JSON responses get dates as epoch milliseconds through toJsonMap, while HTML keeps Date
        // values for the placeholder map.
        Map<String, Object> stripeSubMap = !isHtmlRequest() ? toJsonMap(currentSubscription) : toMap(currentSubscription);
        if (!allowFullDetails) {
            removeRestrictedDetails(stripeSubMap);
        }

        subMap.put("stripesub", stripeSubMap);
        subMap.put("showfulldetails", allowFullDetails);
        // Item titles use the German form only when the language is exactly "de"; any other
        // language passes false.
        subMap.put("subitems", getItemQuantities(ServiceLocator.getInstance().getStripeSubUsrTypeRepository().getUserTypeCounts(subID),
                                   "de".equals(getLanguage())));
        return subMap;
    }

    /**
     * Retrieve the latest invoice of the subscription and hand the subscription over for
     * fulfillment, unless its payment needs an action of the user.
     *
     * @param conn db connection
     * @throws SQLException           in case database error
     * @throws ServiceException       in case servicing issue
     * @throws WorkflowException      in case service error
     * @throws SecSignException       in case of error
     * @throws JsonParseException     in case of parsing issue
     */
    private void syncSubscriptionInvoice(Connection conn)
            throws SQLException, ServiceException, WorkflowException, SecSignException, JsonParseException {
        Long subId = getPathSegmentAsLong(0);
        Objects.requireNonNull(subId, "Stripe Subscription ID is null");
        StripeSub stripeSub = ServiceLocator.getInstance().getStripeSubRepository().getById(subId);
        if (stripeSub == null) {
            throw new WorkflowException("Unknown ID", 400);
        }
        // Unlike getSubscriptionDetails, the allowed orgs here are the current org and its child
        // orgs from OrgManager, not the org-or-tenant test.
        if (!getOrgId().equals(stripeSub.getOrgId()) &&
                !OrgManager.getChildOrgIds(getOrgId()).contains(stripeSub.getOrgId())) {
            Logger.error("The host org id " + getOrgId() + " does not match the BO orgid " + stripeSub
                    .getOrgId());
            throw new WorkflowException("Unknown ID", 400);
        }

        // The subscription is fetched from Stripe using the stored subscription id and the
        // subscription's own org, not the current org.
        final JsonObject sub = StripeApi.getSubscription(stripeSub.getSubscriptionId(),
                stripeSub.getOrgId());

        // latestInvoice may be null; the payment intent lookup receives it as is, and the hosted
        // URL lookup below checks for null.
        final JsonObject latestInvoice = sub.getObject("latest_invoice");
        final JsonObject paymentIntent = StripeApi.getPaymentIntentFromInvoice(latestInvoice,
                stripeSub.getOrgId());

        // A missing payment intent gives a null status, which is treated like any status other
        // than the two below and leads to fulfillment.
        final String paymentIntentStatus = paymentIntent != null ? paymentIntent.getString("status")
                : null;

        if ("requires_action".equals(paymentIntentStatus) ||
                "requires_confirmation".equals(paymentIntentStatus)) {
            // User interaction is needed, so the invoice can't be finalized. Return an error
            // with the link to the hosted invoice.
            String hostedInvoiceUrl = latestInvoice != null ? latestInvoice.getString("hosted_invoice_url")
                    : null;
            // The error text is the localized message, followed by a space and the hosted invoice
            // URL when the invoice has one.
            String message = localize("71000802");
            if (hostedInvoiceUrl != null) {
                message = message + " " + hostedInvoiceUrl;
            }
            throw new WorkflowException(message, 400);
        } else {
            // Fulfillment is offered with the id read from the fetched Stripe object and the
            // request connection.
            StripeFulfillmentQueue.offerFulfillment(sub.getString("id"), true, conn);
        }
    }

    /**
     * Generate the details page of a single subscription.
     *
     * @return builder with xhtml code
     */
    private StringBuilder buildDetailsPage() {

        StringBuilder pageBuilder = loadPattern(
                "pattern/pattern_stripesubscription_details.html");
        // The casts expect amounttotal as a Long and currency as a String in the "stripesub" map;
        // render calls this only when that key is present.
        Map<String, Object> stripeSubMap = (Map<String, Object>) responseData.get("stripesub");
        Map<String, String> resultMap = toPlaceholderMap(stripeSubMap);
        resultMap.put("%pricestring%", StripeApi
                .formatPrice(((Long) stripeSubMap.get("amounttotal")).intValue(),
                             (String) stripeSubMap.get("currency")));
        // The org id becomes a link only with full details; otherwise the full-details section is
        // cut out of the pattern before the tokens are replaced.
        if (isFullDetailsShown()) {
            resultMap.put("%orgid%",
                                "<a href=\"/rest/v1/Organization/" + resultMap.get("%orgid%") + "\">" + resultMap
                                        .get("%orgid%") + "</a>");
        } else {
            // don't show sensitive details to the user
            StringUtils.removeSection(pageBuilder, "%full-stripe-details%");
        }

        resultMap.put("%paymentcontent%", buildItemsHtml());
        StringUtils.replaceTokens(pageBuilder, resultMap, false);

        return pageBuilder;
    }

    /**
     * The removed keys are the lower-case attribute names that toMap produces, so renaming one of
     * these attributes requires a change here.
     */
    private void removeRestrictedDetails(@NotNull Map<String, Object> stripeSubMap) {
        Objects.requireNonNull(stripeSubMap,
                                     "Cannot remove restricted Stripe details because stripeSubMap is null");
        stripeSubMap.remove("id");
        stripeSubMap.remove("orgid");
        stripeSubMap.remove("useridid");
        stripeSubMap.remove("cardfingerprint");
    }

    /**
     * Only Boolean.TRUE stored by getSubscriptionDetails counts; a missing entry counts as false.
     */
    private boolean isFullDetailsShown() {
        return Boolean.TRUE.equals(
                responseData.get("showfulldetails"));
    }

    /**
     * Fills one copy of the item pattern per entry of "subitems", in the map's insertion order,
     * and joins them; an empty map gives an empty string.
     */
    @NotNull
    private String buildItemsHtml() {
        @SuppressWarnings("unchecked") Map<String, Integer> subitems =
                (Map<String, Integer>) responseData.get("subitems");
        StringBuilder itemHtmlBuilder = new StringBuilder();
        for (String subName : subitems.keySet()) {
            StringBuilder itemXhtmlBuilder = loadPattern(
                    "pattern/pattern_stripesubscription_item.html");
            Map<String, String> itemMap = new HashMap<>();
            itemMap.put("%type%", subName);
            itemMap.put("%quantity%", subitems.get(subName).toString());
            StringUtils.replaceTokens(itemXhtmlBuilder, itemMap);
            itemHtmlBuilder.append(itemXhtmlBuilder);
        }
        return itemHtmlBuilder.toString();
    }

    /** The subscription's attributes under their lower-case names, with "id". */
    @NotNull
    private static Map<String, Object> toMap(@NotNull StripeSub stripeSub) {
        return AbstractDao.toAttributeMap(stripeSub, stripeSub.defAttributes(), false, true, true);
    }

    /** As {@link #toMap}, with dates as milliseconds since 1970. */
    @NotNull
    private static Map<String, Object> toJsonMap(@NotNull StripeSub stripeSub) {
        Map<String, Object> map = toMap(stripeSub);
        // Dates are replaced in place by epoch milliseconds, so a Date one second after the epoch
        // becomes 1000L; other values stay unchanged.
        map.replaceAll((key, value) -> value instanceof Date ? ((Date) value).getTime() : value);
        return map;
    }

    /** The user type titles of the subscription items with their quantities. */
    @NotNull
    private static Map<String, Integer> getItemQuantities(@NotNull Map<Long, Integer> userTypeCounts, boolean german)
            throws SecSignException {
        // Keeps the iteration order of userTypeCounts. A user type id the service does not find is
        // shown as its number, and if two user types yield the same title the later count replaces
        // the earlier one.
        Map<String, Integer> quantities = new LinkedHashMap<>();
        UserTypeService userTypeService = ServiceLocator.getInstance().getUserTypeService();
        for (Map.Entry<Long, Integer> entry : userTypeCounts.entrySet()) {
            ContingentUserType userType = userTypeService.getUserType(entry.getKey());
            quantities.put(userType == null ? String.valueOf(entry.getKey())
                    : UserContingentManager.getUserTypeTitle(userType, german), entry.getValue());
        }
        return quantities;
    }

    /**
     * Generate the page with 'no subscription' message.
     *
     * @return builder with xhtml code
     */
    private StringBuilder buildNoSubscriptionPage() {
        // A plain text, not built from a pattern and not localized.
        return new StringBuilder().append("You don't have a subscription yet.");
    }

}
