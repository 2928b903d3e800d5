/*
 * Answers signature history requests for dashboard sessions. GET dispatches on the path segment
 * and on query parameters to a group search, action texts, filter state, the success filter, group
 * info, a CSV export, or the default entry listing. POST saves filter settings, and DELETE is
 * refused. The default listing goes through loadEntries, which fills columnNames and
 * aggregatedColumnNames via loadColumnConfig, then adds the date format and replacement entries to
 * responseData. render turns responseData into HTML. It takes the replacements and aggregated
 * values out of the map, builds the aggregation block and header, replaces page tokens, then
 * appends one row per map-valued entry from a shared template. render reads the column lists that
 * only loadColumnConfig sets.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigHstryConf;

/** Handler for requests to retrieve the results of signature history searches. */
public class SignatureHistoryListView extends LoginStepBase {

    /** Translation label codes for the column names of a non-aggregated signature history table. */
    private static final Map<String, String> labelCodes = new HashMap<>();
    static {
        // Keys are lowercase column names and values are translation codes; buildHeaderRow falls
        // back to the raw column name for any column not listed here.
        labelCodes.put("useridid", "94000027");
        labelCodes.put("username", "70000141");
        labelCodes.put("firstname", "70000188");
        labelCodes.put("surname", "70000189");
        labelCodes.put("mail", "81000013");
        labelCodes.put("orgid", "94000050");
        labelCodes.put("department", "70000179");
        labelCodes.put("portfolioid", "81000035");
        labelCodes.put("wflstepid", "70000749");
        labelCodes.put("wflaction", "81001122");
        labelCodes.put("datecreated", "94000073");
        labelCodes.put("wfldoc", "70000142");
        labelCodes.put("usedsoftkeyid", "94000121");
        labelCodes.put("doneaction", "81001123");
        labelCodes.put("doneactiondescription", "94000075");
        labelCodes.put("remotesigproviderid", "94000051");
        labelCodes.put("remotesigprocessstatus", "94000052");
        labelCodes.put("remotesigprovidername", "94000061");
        labelCodes.put("remotesigtype", "94000074");
        labelCodes.put("ipaddress", "94000048");
        labelCodes.put("useragent", "51012380");
        labelCodes.put("smscount", "51012561");
        labelCodes.put("identstatus", "94000123");
        labelCodes.put("identificationtype", "70000044");
        labelCodes.put("status", "94000122");
    }

    /** Translation label codes for the column names of an aggregated signature history table. */
    private static final Map<String, String> aggregatedLabelCodes = new HashMap<>();
    static {
        // Used only for the aggregation table header; a column missing here shows its raw name.
        aggregatedLabelCodes.put("department", "94000064");
        aggregatedLabelCodes.put("username", "94000063");
        aggregatedLabelCodes.put("mail", "94000062");
        aggregatedLabelCodes.put("portfolioid", "94000069");
        aggregatedLabelCodes.put("doneaction", "94000070");
        aggregatedLabelCodes.put("wfldoc", "94000065");
        aggregatedLabelCodes.put("remotesigprovidername", "94000066");
        aggregatedLabelCodes.put("ipaddress", "94000067");
        aggregatedLabelCodes.put("smscount", "94000068");
        aggregatedLabelCodes.put("id", "94000071");
    }

    /** List of column-names currently used. This list includes aggregation grouping columns. Filled in {@link #loadColumnConfig} */
    private List<String> columnNames;

    /** List of columns to aggregate */
    private List<String> aggregatedColumnNames;

    /** Returns a map of replacement pairs which can be used to replace placeholders in an HTML template.
     *
     * @return map of replacement pairs */
    @NotNull
    private Map<String, String> takeReplacements() {
        final Map<String, String> replacements = new HashMap<>();
        // Removing the entry matters: it is itself a Map, and buildEntryRows, which runs later in
        // render, would otherwise render it as a list row.
        if (this.responseData.containsKey("replacements")) {
            final Object value = this.responseData.remove("replacements");
            // A value that is not a Map is still removed from responseData but contributes
            // nothing.
            if (value instanceof Map) {
                replacements.putAll((Map<String, String>) value);
            }
        }
        return replacements;
    }

    @NotNull
    private Map<String, Object> getDateFormatParams(final Connection sqlConnection)
            throws ServiceException, WorkflowException, SecSignException {
        // A non-HTML request gets no dateFormat key at all, and render then uses its default
        // pattern.
        if (!this.isHtmlRequest()) {
            return Collections.emptyMap();
        }
        final Map<String, Object> dateFormatParams = new HashMap<>();

        final Long orgId = this.getOrgId();
        final RemSigHstryConf historyConf = ServiceLocator.getInstance().getSignatureHistoryService()
                .getSignatureHistoryConfig(orgId);
        final String uiDateFormat = historyConf.getUiDateFormat();
        // When the configuration has no UI date format, the key stays absent and render falls back
        // to "yyyy-MM-dd HH:mm:ss".
        if(uiDateFormat != null) {
            dateFormatParams.put("dateFormat", uiDateFormat);
        }
        return dateFormatParams;
    }

    private StringBuilder buildAggregationHtml(final String dateFormat) {
        // Without aggregated values the block is empty and nothing is added to the page.
        if (!this.responseData.containsKey("aggregatedValues")) {
            return new StringBuilder();
        }

        final StringBuilder aggregationBuilder = new StringBuilder();
        aggregationBuilder.append(buildAggregationContainer());

        // aggregatedValues is removed here for the same reason as the replacements: as a Map it
        // would otherwise become a list row in buildEntryRows. Each of its entries becomes a %key%
        // token for the aggregation template row.
        final Map<String, String> headRowTranslations =
                toReplacements(null, (Map<String, Object>) this.responseData.remove("aggregatedValues"), dateFormat);
        // A missing aggregationGroup renders as an empty string instead of failing.
        headRowTranslations.put("%aggregationGroup%", this.responseData.getOrDefault("aggregationGroup", "").toString());

        StringUtils.replaceTokens(aggregationBuilder, headRowTranslations, true);
        return aggregationBuilder;
    }

    private StringBuilder buildAggregationContainer() {
        final StringBuilder aggregationContainer = new StringBuilder();
        // localize is applied to the whole container at the end, so the codes written into this
        // markup, in the paragraph, button title and text, all pass through it.
        aggregationContainer.append("<div class=\"signature_history_aggregation-container\">");
        aggregationContainer.append("<div class=\"signature_history_aggregation-header\">");
        aggregationContainer.append("<p>94000072 <i><strong>%aggregationGroup%</strong></i></p>");
        aggregationContainer.append("<button type=\"button\" title=\"94000058\" class=\"signature_history_reset-group\" onclick=\"resetGrouping()\">" +
                "<i aria-hidden=\"true\" class=\"icon icon-cancel\"><!-- reset group --></i> 94000057</button>");
        aggregationContainer.append("</div>");
        aggregationContainer.append("<div id=\"listviewwrapper\" class=\"listviewwrapper\">");
        // These placeholders are filled only by the tokens buildAggregationHtml supplies, not by
        // the page-level replacement in render.
        aggregationContainer.append("<div id=\"listview\" class=\"listview %classname% %patternname%\" " +
                "page=\"0\" data-url=\"%resturl%\" data-meta=\"%meta%\" data-asc=\"%asc%\" data-sortbycolumn=\"%sortByColumn%\" " +
                "data-startindexlist=\"%resultListStartIndex%\" data-numofmaxentries=\"%resultListMaxLen%\" " +
                "data-numofentriesinlist=\"%overallResultCount%\">");
        // The aggregation header and row use the aggregated label map and the "_aggregated" class
        // suffix, which keeps them apart from the main table's classes.
        aggregationContainer.append(buildHeaderRow(this.aggregatedColumnNames, aggregatedLabelCodes, true));
        aggregationContainer.append(buildTemplateRow(this.aggregatedColumnNames, true));
        aggregationContainer.append("</div>");
        aggregationContainer.append("<div style=\"width:100%;clear:both;\"></div>");
        aggregationContainer.append("</div>");
        aggregationContainer.append("<p id=\"signature_history_table-description-text\">94000077</p>");
        aggregationContainer.append("</div>");
        return localize(aggregationContainer);
    }

    private StringBuilder buildHeaderRow(List<String> columnNames,
                                         Map<String, String> labels,
                                         boolean isAggregation) {
        // Writes one label div per column in list order. The class is the column name, with
        // "_aggregated" added for the aggregation table, and the label comes from the map or falls
        // back to the raw name. The finished row is localized.
        final StringBuilder headRowBuilder = new StringBuilder();
        headRowBuilder.append("<div class=\"li signature_history head nosort\" asc=\"%asc%\">");
        for (String columnName : columnNames) {
            headRowBuilder.append("<div class=\"label ")
                    .append(isAggregation ? columnName + "_aggregated" : columnName)
                    .append("\">")
                    .append(labels.getOrDefault(columnName, columnName))
                    .append("</div>");
        }
        headRowBuilder.append("</div>");
        return localize(headRowBuilder);
    }

    private static StringBuilder buildTemplateRow(final List<String> templateColumns, final boolean isAggregation) {
        // Each column appears twice as a %column% token: as an attribute on the row and as a cell
        // div with title and text. For example, "username" gives username="%username%" plus a div
        // with class "username", title "%username%" and text "%username%". The template is not
        // localized, since it is filled with data.
        final StringBuilder rowPlaceholder = new StringBuilder();

        // set row placeholders (%%) on container
        rowPlaceholder.append("<div class=\"li signature_history\"");
        for (String columnName : templateColumns) {
            rowPlaceholder.append(' ')
                    .append(isAggregation ? columnName + "_aggregated" : columnName)
                    .append("=\"%")
                    .append(columnName)
                    .append("%\"");
        }
        rowPlaceholder.append('>');

        // create a div for each value
        for (String columnName : templateColumns) {
            rowPlaceholder.append("<div class=\"")
                    .append(isAggregation ? columnName + "_aggregated" : columnName)
                    .append("\" title=\"%")
                    .append(columnName)
                    .append("%\">%")
                    .append(columnName)
                    .append("%</div>");
        }
        rowPlaceholder.append("</div>");

        return rowPlaceholder;
    }

    /** The entry's values as placeholders "%key%", put into tokens (a new map if null); dates in the date format. */
    @NotNull
    private static Map<String, String> toReplacements(Map<String, String> tokens, @NotNull Map<String, Object> values, @NotNull String dateFormat) {
        // If tokens is null a new map is made. A null value becomes "", a Date is formatted with
        // the pattern, and anything else uses toString; for example, key smscount with value 3
        // gives "%smscount%" mapped to "3". SimpleDateFormat throws IllegalArgumentException for
        // an invalid pattern.
        final Map<String, String> result = tokens == null ? new HashMap<>() : tokens;
        final SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        values.forEach((key, value) -> result.put("%" + key + "%",
                value == null ? "" : value instanceof Date ? format.format((Date) value) : value.toString()));
        return result;
    }

    private static List<SignatureHistoryGrouping> parseGroupings(final @NotNull String groupingString) {
        // The string is split on commas with no trimming, and each piece becomes one grouping; for
        // example, "a,b" yields two groupings and "a,,b" yields three, one from an empty string.
        Objects.requireNonNull(groupingString, "Cannot create List of Groupings. Given groupingString must not be null.");
        return Arrays.stream(groupingString.split(","))
                .map(SignatureHistoryGrouping::new)
                .collect(Collectors.toList());
    }

    /**
     * Load entries from DB
     * @return Map of entries and meta
     * @throws WorkflowException Exception in DB interaction
     * @throws ServiceException Exception in DB connection
     */
    private Map<String, Object> loadEntries()
            throws WorkflowException, ServiceException, SecSignException {

        // current column order/config needed for correct retrieval
        SignatureHistoryListOrder order = this.loadColumnConfig();

        final String clientTimezone = getLanguage();
        final String grouping = this.getParameter("grouping");
        final String filter = this.getParameter("filter");
        final SignatureSortParams sortParams = new SignatureSortParams(grouping,
                filter,
                this.getParameter("sort"),
                this.getParameter("order"),
                this.getParameter("search"));

        // Groupings are parsed only when the sort parameters report search text; otherwise an
        // empty list is passed. The assert is checked only with assertions enabled; without them,
        // a null grouping reaches requireNonNull in parseGroupings and throws
        // NullPointerException.
        List<SignatureHistoryGrouping> groupings = new ArrayList<>();
        if (sortParams.hasSearchText()) {
            assert grouping != null;
            groupings = parseGroupings(grouping);
        }
        return ServiceLocator.getInstance().getSignatureHistoryService2()
                .getHistoryEntries(sortParams, groupings, order, clientTimezone);
    }

    /**
     * Load configuration of displayed list columns and sets entry order attributes of this class accordingly
     *
     * @return Object including column configuration
     * @throws WorkflowException failed to access database
     * @throws ServiceException failed to access database
     */
    private SignatureHistoryListOrder loadColumnConfig()
            throws WorkflowException, ServiceException, SecSignException {
        // Storing the column lists in fields is a side effect that buildHeaderRow,
        // buildTemplateRow and buildEntryRows depend on during render.
        final SignatureHistoryListOrder order
                = ServiceLocator.getInstance().getSignatureHistoryService2().getListOrderOptions();
        this.columnNames = order.getTranslatedColumnOrder();
        this.aggregatedColumnNames = order.getTranslatedAggregationOrder();

        return order;
    }

    /** Returns div elements for each entry, or an empty-entries-div element if entries is empty.
     *
     * @return html representation of entry rows */
    private StringBuilder buildEntryRows(final String dateFormat) {
        final StringBuilder entryRowsBuilder = new StringBuilder();

        // The empty-list pattern appears only when responseData has no entries at all. A map
        // holding only non-Map values, such as dateFormat, yields neither rows nor the empty
        // pattern.
        if (this.responseData.isEmpty()) {
            entryRowsBuilder.append(this.loadPattern("pattern/pattern_listview_empty.html"));
            return entryRowsBuilder;
        }

        // The keys are copied first; rows follow the iteration order of the responseData map.
        final List<String> keyList = new ArrayList<>(this.responseData.keySet());
        // Create static body for list rows
        final StringBuilder staticBody = buildTemplateRow(this.columnNames, false);

        // Append entries to list rows
        final StringBuilder listviewBody = new StringBuilder(staticBody);
        for (final String key : keyList) {
            final Object entry = this.responseData.get(key);
            // Only Map values become rows, so scalar entries like dateFormat are skipped.
            if (entry instanceof Map<?, ?>) {
                final Map<String, String> rowTranslations =
                        toReplacements(null, (Map<String, Object>) this.responseData.get(key), dateFormat);
                // The buffer is reset to the untouched template for each entry, so tokens replaced
                // for one row never carry into the next.
                listviewBody.setLength(0);
                listviewBody.append(staticBody);
                StringUtils.replaceTokens(listviewBody, rowTranslations, true);
                entryRowsBuilder.append(listviewBody);
            }
        }

        return entryRowsBuilder;
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return DASHBOARD_SESSION_TYPES;
    }

    @Override
    protected void doGet(final RequestContext requestContext, final Connection sqlConnection)
            throws ServiceException, WorkflowException {

        // GET and POST check the same permission.
        if (!this.hasPermission("welroren.secsignid.rest.v1.SignatureHistory.getSignatureHistory")) {
            throw new WorkflowException("User '" + session.getUserName()
                    + "' is not allowed to view SignatureHistory.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        // Zero or one path segment is accepted; two or more fail as an unknown endpoint.
        final int requestType = this.getPathSegmentCount();
        if (requestType > 1) {
            throw this.unknownEndpoint();
        } else if (1 == requestType) {
            // One segment other than GroupSearch leaves responseData unchanged and raises no
            // error.
            if (this.hasPathSegment("GroupSearch")) {
                // The group search is limited to tenant groups.
                final EnumSet<EntityType> enumSet = EnumSet.of(EntityType.TENANT);
                responseData.putAll(ServiceLocator.getInstance().getUserSearchService()
                        .searchAllGroups(this.getParameter("name"),
                                null,
                                enumSet));
            }
        } else if (this.hasParameter("availableActions")) {
            responseData.putAll(ServiceLocator.getInstance().getSignatureHistoryService2()
                    .getActionTypeTexts(getLanguage()));
        } else if (this.hasParameter("filterState")) {
            try {
                responseData.putAll(ServiceLocator.getInstance().getSignatureHistoryService2()
                        .getFilterSettings());
            } catch (SecSignException exception) {
                throw new ServiceException("Error while retrieving SignatureHistory filterState from the database."
                        , exception);
            }
        } else if (this.hasParameter("additionalFilter")) {
            try {
                responseData.putAll(ServiceLocator.getInstance().getSignatureHistoryService2()
                        .getOnlySuccessfulSettings());
            } catch (SecSignException exception) {
                throw new ServiceException("Error while retrieving SignatureHistory additionalFilter map from the database."
                    , exception);
            }
        } else if (this.hasParameter("groupname")) {
            responseData.putAll(ServiceLocator.getInstance().getSignatureHistoryService2()
                    .getGroupInfo(this.getParameter("groupid"), this.getParameter("grouptypeid")));
        } else if (this.hasParameter("download")) {
            final Map<String, Object> attributeMap = new HashMap<>();

            try {

                // A missing from or until is left out of the attribute map. A null result from
                // getLongParameter becomes epoch millisecond 0. Any exception while parsing is
                // rethrown with both raw strings in the message.
                if (this.hasParameter("from")) {
                    final Long from = this.getLongParameter("from");
                    attributeMap.put("from", Date.from(Instant.ofEpochMilli(from != null ? from : 0L)));
                }

                if (this.hasParameter("until")) {
                    final Long until = this.getLongParameter("until");
                    attributeMap.put("until", Date.from(Instant.ofEpochMilli(until != null ? until : 0L)));
                }
            } catch (Exception exception) {
                final String fromString = this.getParameter("from");
                final String untilString = this.getParameter("until");
                throw new ServiceException("Error while parsing the epoch timestamps from the query parameters 'from'=" +
                        fromString + " and 'until'=" + untilString, exception);
            }
            responseData.putAll(ServiceLocator.getInstance().getSignatureHistoryService2()
                    .exportCsv(attributeMap, getLanguage(), this.getParameter("exportedfields")));
        } else {
            try {

                // responseData is replaced by the entries map, and the date format and
                // replacements are then merged into it.
                this.responseData = this.loadEntries();

                responseData.putAll(this.getDateFormatParams(sqlConnection));

                responseData.putAll(ServiceLocator.getInstance().getSignatureHistoryService2()
                        .getReplacements());
            } catch (WorkflowException | ServiceException | SQLException | SecSignException exception) {
                throw new ServiceException("Error while retrieving SignatureHistory entries from the database."
                    , exception);
            }
        }
    }

    @Override
    protected void doPost(final RequestContext requestContext, final Connection sqlConnection)
            throws WorkflowException, ServiceException {

        if (!this.hasPermission("welroren.secsignid.rest.v1.SignatureHistory.getSignatureHistory")) {
            throw new WorkflowException("User '" + session.getUserName()
                    + "' is not allowed to access SignatureHistory.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        }

        // Only the bare endpoint is served, and without a filter parameter the request changes
        // nothing. When it is present, all request parameters go to saveSettings.
        if (this.hasPathSegments()) {
            throw this.unknownEndpoint();
        } else if (this.hasParameter("filter")) {
            ServiceLocator.getInstance().getSignatureHistoryService2()
                    .saveSettings(this.getParameters());
        }
    }

    @Override
    protected void doDelete(final RequestContext requestContext, final Connection sqlConnection)
            throws WorkflowException {
        throw this.methodNotAllowed();
    }

    @Override
    public StringBuilder render() {
        final Map<String, String> m = new HashMap<>();
        // The default pattern applies when doGet added no dateFormat, for example on non-HTML
        // requests.
        final String dateFormat = this.responseData
                .getOrDefault("dateFormat", "yyyy-MM-dd HH:mm:ss").toString();

        // The translation map is built from responseData first; replacements merged afterwards win
        // on equal keys.
        buildTranslationMap(m, this.responseData);
        m.putAll(this.takeReplacements());

        final StringBuilder markup = new StringBuilder();
        markup.append("<div class=\"signature_history_container\">");
        markup.append(loadPattern("pattern/pattern_signature_history_list.html"));
        markup.append(loadPattern("pattern/pattern_signature_history_menu.html"));
        markup.append(loadPattern("pattern/pattern_signatureconfig_sighistoryconf_dialog.html"));
        markup.append(buildAggregationHtml(dateFormat));
        markup.append(loadPattern("pattern/pattern_listview_start.html"));
        markup.append(buildHeaderRow(this.columnNames, labelCodes, false));
        // Page tokens are replaced before the entry rows are appended, so row values are never
        // rewritten by page-level tokens. The aggregation block had its own tokens replaced
        // earlier.
        StringUtils.replaceTokens(markup, m);
        // By this point takeReplacements and buildAggregationHtml have removed their Map entries,
        // so only real entries become rows.
        markup.append(buildEntryRows(dateFormat));
        markup.append(loadPattern("pattern/pattern_listview_end.html"));
        markup.append("</div>");
        return markup;
    }
}
