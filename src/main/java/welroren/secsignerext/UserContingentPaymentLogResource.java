/*
 * Serves user contingent payment logs in a dashboard session. A GET with the single path segment
 * "orgs" returns the org and tenant choices, any other single segment returns one log record by
 * ID, and any other number of segments returns a filtered, paged list. doGet stores its result in
 * responseData and render reads it later, using the same path-segment test to pick the detail page
 * or the list. Both the list and the detail turn each log into a map through toRawMap and
 * toDisplayMap. POST and DELETE are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.UcPayLog;

/**
 * Page to get an overview and the details for user contingent payment logs.
 */
public class UserContingentPaymentLogResource extends LoginStepBase {

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection connection) throws WorkflowException {
        // This check runs before any path handling, so even the org list needs the permission. A
        // refusal is a 403 that names the session user.
        if(!hasPermission("welroren.secsignid.rest.v2.StripeTransaction.getTransactions")) {
            throw new WorkflowException("User " + session.getUserName() + " is not allowed to read user contingent payment logs", 403);
        }
        
        // This test must come before the generic single-segment branch, because "orgs" is also one
        // segment and would otherwise be read as a payment log ID.
        if (getPathSegmentCount() == 1 && "orgs".equals(getPathSegment(0))) {
            // org and tenant ids of the login with their short names
            responseData = Collections.singletonMap("orglist", OrgTenantHelper.getOrgAndTenantIdsWithShortnames(getOrgId(),connection));
            return;
        }
        
        if (getPathSegmentCount() == 1) {
            // Get the details of a payment log record.
            try {
                // A SecSignException from the lookup becomes a 500. A WorkflowException thrown
                // inside, such as the 400 for a log of another org, passes through unchanged.
                responseData = buildPaymentLogDetail();
            } catch (SecSignException sse) {
                throw new WorkflowException("Can't get user contingent payment log details", 500, sse);
            }
            return;
        }

        // Get the list of user contingent payment logs.
        try {
            // Reached with zero path segments and with two or more. SQL, validation and SecSign
            // failures become a 500, while a WorkflowException such as the 403 for a foreign org
            // passes through.
            responseData = buildPaymentLogList();
        } catch (SQLException | ValidationException | SecSignException e) {
            throw new WorkflowException("Can't get user contingent payment log list", 500, e);
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection connection) throws
                                                                          SQLException, ServiceException, WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection connection) throws SQLException, ServiceException, WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder render() {
        // Uses the same branch test as doGet, so the detail page is rendered exactly when
        // responseData holds the "paymentlog" entry. The org list and the payment log list both go
        // through renderList.
        if (getPathSegmentCount() == 1 && !"orgs".equals(getPathSegment(0))) {
            return renderDetailPage();
        }
        return renderList(responseData, "usercontingentpaymentlog", true);
    }

    @NotNull
    private final Map<String, Object> buildPaymentLogList() throws SQLException, ValidationException, SecSignException, WorkflowException {
        Logger.info("Get the list of user contingent payment logs.");
        // This UcPayLog serves as the filter for both findMatching and countMatches, and each
        // setter and addCondition below narrows both queries.
        UcPayLog match = new UcPayLog();
        match.setLoginName( // userName
            getParameter(new String[]{"userName"}));
        match.setStripeCustomerId( // stripeCustId
            getParameter(new String[]{"stripeCustId"}));
        match.setStripeSubscriptionId( // stripeSubId
            getParameter(new String[]{"stripeSubId"}));
        // A date given alone opens the range on its side, both dates give a closed range, and
        // neither adds no date condition. A badly formatted date ends the request with a 400 from
        // parseDateParam.
        Date datebegin = parseDateParam("dateCreatedBegin");
        Date dateend = parseDateParam("dateCreatedEnd");
        if (dateend != null) {
            if (datebegin != null) {
                match.addCondition("dateCreated", 10, datebegin, dateend); // dateCreated between those values
            } else {
                match.addCondition("dateCreated", 9, dateend); // dateCreated less equal
            }
        } else if (datebegin != null) {
            match.addCondition("dateCreated", 7, datebegin); // dateCreated greater equal
        }
        
        // With no org parameter the search covers the login org, plus its child orgs when there
        // are any. An explicit org must be the login org or one of its children, or the request
        // gets a 403. Example: login org 5 with children [7, 8] and no parameter matches orgId in
        // [7, 8, 5], while org=9 is refused.
        Long orgId = getLongParameter(new String[]{"org"}); // orgid or tenantId depending on login
        List<Long> childOrgIdList = OrgManager.getChildOrgIds(getOrgId());
        if (orgId == null) {
            if (childOrgIdList.isEmpty()) {
                match.setOrgId(
                        getOrgId());
            } else {
                childOrgIdList.add(getOrgId()); // for the next line, allow also matches for the parent org
                match.addCondition("orgId", 12, childOrgIdList); // orgId in ...
            }
        } else {
            if (orgId.equals(getOrgId()) || childOrgIdList.contains(orgId)) {
                match.setOrgId(orgId);
            } else {
                throw new WorkflowException("The orgid " + orgId + " is not allowed for this user.", 403);
            }
        }

        // Newest first, 50 rows per page, starting at the requested start index or at 0. Example:
        // a start index of 100 returns rows 101 to 150 of the sorted matches.
        match.setOrderBy("dateCreated DESC");
        Long startIndex = getStartIndex();
        Long maxLen = 50L;
        match.setLimit(maxLen.longValue());
        match.setOffset(startIndex != null ? startIndex.longValue() : 0L);
        List<UcPayLog> matchingObjs = ServiceLocator.getInstance().resolve(UcPayLogRepository.class).findMatching(match);
        Map<String, Object> objMap = new LinkedHashMap<>();
        // Entries are keyed by log ID and stay in query order because the map is a LinkedHashMap.
        // A cart text longer than 120 characters is shortened for the list view.
        for (UcPayLog nopl : matchingObjs) {
            Map<String, Object> nopm = toDisplayMap(nopl);
            Object cart = nopm.get("cart");
            if (cart instanceof String) {
                nopm.put("cart", StringUtils.truncate(((String) cart), 120));
            }
            objMap.put(nopl.getId().toString(), nopm);
        }
        // reset paging and ordering for the count query
        match.setLimit(0L);
        match.setOrderBy(null);
        match.setOffset(0L);
        // Because paging and ordering were cleared, this count covers every matching log and not
        // just the current page, which lets clients page using overallResultCount.
        long overallResCount = ServiceLocator.getInstance().resolve(UcPayLogRepository.class).countMatches(match);
        // Only non-HTML callers get the paging metadata. resultListStartIndex is null when no
        // start index was given.
        if (!isHtmlRequest()) {
            objMap.put("overallResultCount", overallResCount);
            objMap.put("resultListMaxLen", maxLen);
            objMap.put("resultListStartIndex", startIndex);
        }
        return objMap;
    }

    /**
     * Returns null for an absent parameter, so the caller can tell an open range from a closed
     * one.
     */
    private final Date parseDateParam(@NotNull String valueName) throws WorkflowException {
        Objects.requireNonNull(valueName, "valueName is null");
        String dateText = getParameter(new String[]{valueName});
        if (dateText == null) {
            return null;
        } else {
            try {
                return parseDate(dateText);
            } catch (ParseException pex) {
                throw new WorkflowException("Could not parse the specified " + valueName
                                            + " date to filter user contingent payment logs", 400, pex);
            }
        }
    }

    @NotNull
    private final Map<String, Object> buildPaymentLogDetail() throws SecSignException, WorkflowException {
        Long paymentLogId = getPathSegmentAsLong(0);
        Objects.requireNonNull(paymentLogId, "User contingent payment log ID is null");
        // The record is fetched before the org check. A log belonging to another org or tenant
        // gets the same "Unknown ID" 400 answer.
        UcPayLog nopl = ServiceLocator.getInstance().resolve(UcPayLogRepository.class).getById(paymentLogId);
        if (!OrgTenantHelper.isSameOrgOrTenant(getOrgId(), nopl.getOrgId())) {
            throw new WorkflowException("Unknown ID", 400);
        }
        
        // API callers get the raw attribute values. HTML pages get the display map with the
        // derived boolean flags, which renderDetailPage turns into labels.
        return Collections.singletonMap("paymentlog", !isHtmlRequest() ? toRawMap(nopl) : toDisplayMap(nopl));
    }

    /** The log's stored values under their lower-case attribute names, with "id". */
    @NotNull
    private static Map<String, Object> toRawMap(@NotNull UcPayLog log) {
        return AbstractDao.toAttributeMap(log, log.defAttributes(), false, true, true);
    }

    /**
     * The raw values plus the flags the pages show: consents given (a non-empty value other than
     * "false"), migration to a tenant, new subscription (else one-time checkout) and fulfilment.
     */
    @NotNull
    private static Map<String, Object> toDisplayMap(@NotNull UcPayLog log) {
        Map<String, Object> map = toRawMap(log);
        map.put("agbagreed", isAgreed(log.getAgbAgreed()));
        map.put("avvagreed", isAgreed(log.getAvvAgreed()));
        map.put("withdrawstart", isAgreed(log.getWithdrawalStartAgreed()));
        map.put("withdrawloss", isAgreed(log.getWithdrawalLossAgreed()));
        map.put("migrtotenant", log.getMigrate());
        map.put("checkoutorsub", log.getNewSubscription());
        map.put("fulfilled", log.getFulfilled());
        return map;
    }

    private static boolean isAgreed(@Nullable String value) {
        // Example: null, "" and "FALSE" give false, while "true", "1" or any other text gives
        // true.
        return StringUtils.isNotEmpty(value) && !"false".equalsIgnoreCase(value);
    }

    @NotNull
    private final StringBuilder renderDetailPage() {
        StringBuilder sb = loadPattern("pattern/pattern_usercontingentpaymentlog_details.html");
        // The cast is unchecked. For HTML requests this entry is the toDisplayMap output from
        // doGet, so the flag keys read below are present.
        Map<String, Object> cntnr = (Map<String, Object>) responseData.get("paymentlog");
        Map placeholders = toPlaceholderMap(cntnr);
        // These entries replace the placeholders derived from the same map, so raw boolean values
        // are swapped for localized labels.
        placeholders.put("%migrtotenant%", toBoolLabel(cntnr.get("migrtotenant")));
        placeholders.put("%checkoutorsub%", toBoolTextLabel(cntnr.get("checkoutorsub")));
        placeholders.put("%agbagreed%", toBoolLabel(cntnr.get("agbagreed")));
        placeholders.put("%avvagreed%", toBoolLabel(cntnr.get("avvagreed")));
        placeholders.put("%withdrawstart%", toBoolLabel(cntnr.get("withdrawstart")));
        placeholders.put("%withdrawloss%", toBoolLabel(cntnr.get("withdrawloss")));
        placeholders.put("%fulfilled%", toBoolLabel(cntnr.get("fulfilled")));
        StringUtils.replaceTokens(sb, placeholders, false);
        return sb;
    }

    @NotNull
    private final String toBoolLabel(@Nullable Object objVal) {
        // A value that is not a Boolean, including null, renders as an empty string, which leaves
        // the field blank on the page.
        if (!(objVal instanceof Boolean)) {
            return "";
        }

        return localize(((boolean) objVal) == true ? "50010939" : "50010940");
    }
    
    @NotNull 
    private final String toBoolTextLabel(@Nullable Object objVal) { 
        if (!(objVal instanceof Boolean)) {
            return "";
        }

        // Uses a different pair of localized texts than toBoolLabel, for the subscription versus
        // one-time checkout field.
        return localize(((boolean) objVal) == true ? "71000839" : "71000840");
    }
}
