/*
 * Serves the signature history of the current organisation. Table filters, groupings and search
 * text become a RemSigHstryView query pattern, which queryHistory runs; the entries come back as
 * maps keyed by position, with aggregated counts and a group description when a filter asks for
 * them, and the same history can be exported as CSV. Write paths build history entries from the
 * current user's identity and insert them with the organisation's logging options applied, and a
 * scheduled cleanup deletes old rows from three history tables. Organisation and user ids are read
 * from the injected sessionContext on each call, and DAO calls in this class run on the injected
 * connection.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.LongStream;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.RemSigHstryView;
import welroren.secpki.bo.RemoteSigHstry;
import welroren.secpki.bo.SigHistSettings;
import welroren.secpki.bo.SmsHistory;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignatureHistoryService2 {
    
    /**
     * Applied forward (key to value) by renameEntryKeys and translateColumnNames, and backward
     * (value to key) by setSortOrder, so one entry must hold for both directions; for example
     * lastname is returned as surname, and a sort on surname is ordered by lastname.
     */
    private static final Map<String, String> fieldNameMap = new HashMap<String, String>(); // Translation between field names in table-header and field names in table
    static {
        fieldNameMap.put("lastname", "surname");
        fieldNameMap.put("emailaddress", "mail");
        fieldNameMap.put("actiontypedesc", "doneactiondescription");
        fieldNameMap.put("actiontypeid", "doneaction");
        fieldNameMap.put("workflowstepid", "wflstepid");
        fieldNameMap.put("wflactiontypeid", "wflaction");
        fieldNameMap.put("documentname", "wfldoc");
        fieldNameMap.put("remsigprovtypeid", "remotesigproviderid");
        fieldNameMap.put("remsigactiontypeid", "remotesigprocessstatus");
        fieldNameMap.put("shortname", "remotesigprovidername");
        fieldNameMap.put("signaturetype", "remotesigtype");
        fieldNameMap.put("browseripaddr", "ipaddress");
        fieldNameMap.put("browseruseragent", "useragent");
    }
    
    /**
     * Only the keys are read here: buildSearchPattern puts one LIKE condition on each key column
     * and joins them with OR.
     */
    private static final Map<String, String> searchFieldTypes = new HashMap<String, String>(); // Translation between fields and their respectively expected type
    static {
        searchFieldTypes.put("username", "string");
        searchFieldTypes.put("firstname", "string");
        searchFieldTypes.put("lastname", "string");
        searchFieldTypes.put("emailaddress", "string");
        searchFieldTypes.put("department", "string");
        searchFieldTypes.put("browseripaddr", "string");
        searchFieldTypes.put("shortname", "string");
        searchFieldTypes.put("documentname", "string");
    }

    /**
     * Lets only a single identifier through, so the ORDER BY text built in setSortOrder holds just
     * a column name plus an optional ASC or DESC.
     */
    private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * The value selects the counting mode in populateAggregationValues: countEntries adds one for
     * each non-null value, and countEntryValues adds the value itself. Columns not listed here are
     * counted as distinct values instead.
     */
    private static final Map<String, String> aggregationFieldTypes = new HashMap<String, String>(); // Translation of aggregation fields and their method for counting
    static {
        aggregationFieldTypes.put("smscount", "countEntryValues");
        aggregationFieldTypes.put("id", "countEntries");
    }

    @Injected
    private RemoteSigHistoryRepository sigHistoryDao;

    @Injected
    private IdentVerifyHistoryRepository identVerifyHstryDao;

    @Injected
    private SmsHistoryRepository2 smsHistoryDao;

    @Injected
    private RemSigHstryViewDao remSigHstryDao;

    @Injected
    private SigHistSettingsRepository2 settingsDao;

    @Injected
    private SignatureHistoryService historyConfigService;

    @Injected
    private SecSignIdService2 secSignIdService;
    
    @Injected
    private ConfigService userIdService;
    
    @Injected
    private PinService pinService;
    
    /**
     * Shared by the DAO lookups in this class, including the ones reached through DaoFactory.
     */
    @Injected
    private Connection connection;

    @Injected
    private ServerConfig sessionContext;

    @NotNull
    private final Long getOrgId() {
        // The organisation id is taken from the injected ServerConfig through getPort; every query
        // pattern and settings call in this class is scoped by it.
        return sessionContext.getPort();
    }

    private final Long getCurrentUserId() {
        // The current user id is taken from getLifetime; it is stored as modifiedBy on saved
        // settings and selects the identity used in createHistoryEntry.
        return sessionContext.getLifetime();
    }

    /**
     * Date bounds come from params as java.util.Date values under from and until, and
     * selectedFieldsString is a comma list of field names; a null list keeps every configured
     * field. The CSV is fully written before the chosen fields are saved back to the
     * configuration, and the bytes are returned under the key download. Each stage wraps its own
     * failure in a ServiceException with its own message.
     */
    public Map<String, Object> exportCsv(Map<String, Object> params, String userLocale, String selectedFieldsString) throws ServiceException {
        RemSigHstryConf signatureHistoryConfig;
        try {
            signatureHistoryConfig = historyConfigService.getSignatureHistoryConfig(getOrgId());
        } catch (ServiceException | SecSignException ex) {
            throw new ServiceException("Error while determining the remote signature provider history configuration for download. Reason: " + ex.getLocalizedMessage(), ex);
        }

        // Compact date, literal T, time and numeric zone offset; used only for the file name,
        // which takes the shape prefix_from_<stamp>_until_<stamp>_exported_at_<stamp>.csv, with
        // each bound part present only when that parameter is set.
        SimpleDateFormat dF = new SimpleDateFormat("yyyyMMdd'T'HHmmssXX");
        String fileName = "secsign_signaturehistory_export";
        Date fromDate = null;
        Date untilDate = null;

        try {
            if (params.get("from") != null) {
                // A value that is not a Date fails this cast with ClassCastException, and the
                // catch below turns that into a ServiceException naming both bounds.
                fromDate = (Date) params.get("from");
                String from = dF.format(fromDate);

                fileName += "_from_" + from;
            }

            if (params.get("until") != null) {
                untilDate = (Date) params.get("until");
                String until = dF.format(untilDate);

                fileName += "_until_" + until;
            }

            String timeStampe = dF.format(new Date());
            fileName += "_exported_at_" + timeStampe + ".csv";

        } catch (Exception ex) {
            throw new ServiceException("Error formatting timestamps for csv export filename 'fromDate'=" + fromDate + " and 'untilDate'=" + untilDate + " Reason: "
                                           + ex.getLocalizedMessage(), ex);
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The writer is closed when this block ends, before outStream's bytes are read for the
        // download further down.
        try (CsvWriter writer = new CsvWriter(outStream)) {
            String[] historyFields = historyConfigService.getSignatureHistoryFieldArray(signatureHistoryConfig);

            if (selectedFieldsString != null) {
                List<String> selectedFields = Arrays.asList(selectedFieldsString.split(","));
                List<String> filteredList = new ArrayList<>();

                // The filter walks the configured fields, not the selection, so configured order
                // wins and unknown names are dropped; configured [a, b, c] with selection "c,a,x"
                // gives [a, c].
                for (String history : historyFields) {
                    if (selectedFields.contains(history)) {
                        filteredList.add(history);
                    }
                }

                historyFields = filteredList.toArray(new String[0]);
            }

            writer.writeHeader(historyFields);

            // When the configuration has an export header, it is passed to writeHeader as well,
            // after the field names.
            if (signatureHistoryConfig.getExportHeader() != null) {
                writer.writeHeader(signatureHistoryConfig.getExportHeader());
            }

            RemSigHstryView viewPattern = buildSelectPattern(signatureHistoryConfig);

            // At most one of the three branches applies: both bounds give BETWEEN, only from gives
            // GREATER_EQUAL, and only until gives a strict LESS on dateCreated.
            if (params.containsKey("from") && params.containsKey("until")) {
                viewPattern.addCondition("dateCreated", Entity.BETWEEN, fromDate, untilDate);
            }

            if (params.containsKey("from") && params.containsKey("until") == false) {
                viewPattern.addCondition("dateCreated", Entity.GREATER_EQUAL, fromDate);
            }

            if (params.containsKey("until") && params.containsKey("from") == false) {
                viewPattern.addCondition("dateCreated", Entity.LESS, untilDate);
            }

            List<RemSigHstryView> history = queryHistory(viewPattern, userLocale);

            writer.writeRows(history);

        } catch (Exception ex) {
            throw new ServiceException("Error while preparing CSV export. Reason: " + ex.getLocalizedMessage(), ex);
        }

        try {
            RemSigHstryConfDao configDao = DaoFactory.getDao(RemSigHstryConfDao.class);
            RemSigHstryConf conditionSignatureHistoryConfig = new RemSigHstryConf();
            // The condition object carries only the id, so the update below targets exactly this
            // configuration row.
            conditionSignatureHistoryConfig.setId(signatureHistoryConfig.getId());

            // The selection is stored as given, including null when the caller made no selection.
            signatureHistoryConfig.setExportFields(selectedFieldsString);

            configDao.update(signatureHistoryConfig, conditionSignatureHistoryConfig, connection);
        } catch (ServiceException | SQLException | ValidationException ex) {
            throw new ServiceException("Error while saving the remote signature provider history configuration for export. Reason: " + ex.getLocalizedMessage(), ex);
        }

        UploadedFile download = new UploadedFile(outStream.toByteArray(), fileName);
        Map<String, Object> returnValue = new HashMap<String, Object>();
        returnValue.put("download", download);

        return returnValue;
    }

    /**
     * Builds the query pattern for the export: org id, the default select list and, when the
     * configuration has an action type filter, an inner pattern matching rows with a null
     * remSigActionTypeId or any listed id. For the filter "1,,3" the empty piece is skipped and
     * the inner pattern allows null, 1 or 3. A piece that is not a number makes Long.valueOf throw
     * NumberFormatException.
     */
    private final RemSigHstryView buildSelectPattern(@NotNull RemSigHstryConf signatureHistoryConfig) throws ConditionException {
        Objects.requireNonNull(signatureHistoryConfig, "Cannot generate view select pattern. Given SignatureHistory configuration must not be null.");

        // The default view only defines which columns are selected; the conditions sit on aView.
        RemSigHstryView patternView = SignatureHistoryService.createDefaultView();
        RemSigHstryView aView = new RemSigHstryView();
        aView.setOrgId(getOrgId());

        RemSigHstryView innerAView;
        if (StringUtils.isNotEmpty(signatureHistoryConfig.getActionTypeFilter())) {
            innerAView = new RemSigHstryView();
            innerAView.setNullColumns(new String[]{ "remSigActionTypeId" });
            aView.addAndPattern(innerAView);

            for (String remSigActionId : signatureHistoryConfig.getActionTypeFilter().split(",")) {
                if (!StringUtils.isEmpty(remSigActionId)) {
                    Long remSigActionTypeId = Long.valueOf(remSigActionId);

                    RemSigHstryView orView = new RemSigHstryView();
                    orView.setRemSigActionTypeId(remSigActionTypeId);
                    innerAView.addOrCondition(orView);
                }

            }
        }

        aView.setSelectListPattern(patternView);

        return aView;
    }

    /**
     * All three TOs must be non-null. The method reads the configuration, scopes the pattern to
     * the organisation, then adds sort order, configuration filters, grouping filters and search.
     * Condition failures from these steps become a ServiceException. The result holds one map per
     * entry under keys "0", "1" and so on, and may also hold aggregatedValues and
     * aggregationGroup.
     */
    @NotNull
    public Map<String, Object> getHistoryEntries(@NotNull SignatureSortParams filterTO,
                                                 @NotNull List<SignatureHistoryGrouping> groupingTOs,
                                                 @NotNull SignatureHistoryListOrder listOrderTO,
                                                 String userLocale) throws WorkflowException, ServiceException, SecSignException {
        Objects.requireNonNull(filterTO, "Cannot retrieve signature history entries. Given filterTO must not be null.");
        Objects.requireNonNull(groupingTOs, "Cannot retrieve signature history entries. Given groupingTOs must not be null.");
        Objects.requireNonNull(listOrderTO, "Cannot retrieve signature history entries. Given listOrderTO must not be null.");

        RemSigHstryView constraintView = new RemSigHstryView();

        RemSigHstryConf signatureHistoryConfig = historyConfigService.getSignatureHistoryConfig(getOrgId());

        constraintView.setOrgId(getOrgId());
        
        // Only the ORDER BY is set here; the filter steps below add conditions to the same view.
        setSortOrder(constraintView, filterTO);
        try {
            addConfigFilters(constraintView, signatureHistoryConfig);
            
            addGroupingFilters(constraintView, filterTO, groupingTOs);
            
            addSearchFilter(constraintView, filterTO);

        } catch (ValidationException | SecSignException | SQLException | ServiceException e) {
            throw new ServiceException("Could not retrieve entries from database. Condition invalid.", e);
        }
        // Entries come back with the view's own attribute names, which addAggregation needs
        // because listOrderTO's untranslated order uses those names.
        Map<String, Object> outer = collectEntries(constraintView, userLocale);
        
        addAggregation(outer, filterTO, groupingTOs, listOrderTO, signatureHistoryConfig, userLocale);
        
        // Must run after aggregation and before addDoneActionDescriptions: aggregation reads the
        // untranslated names, and the description step reads doneaction, which exists only once
        // actiontypeid has been renamed.
        renameEntryKeys(outer);

        // Overwrites doneactiondescription, the renamed actiontypedesc, with the text for
        // doneaction.
        addDoneActionDescriptions(outer, userLocale);
        
        return outer;
    }

    /**
     * Runs the query, then turns each view into an attribute map stored in a LinkedHashMap under
     * its position as a string ("0", "1", ...), so the query's order is kept.
     */
    private final Map<String, Object> collectEntries(@NotNull RemSigHstryView selectPatternView, String userLocale) throws SecSignException, WorkflowException {
        Objects.requireNonNull(selectPatternView, "Cannot retrieve history entries. Given select pattern must not be null.");
        Objects.requireNonNull(selectPatternView, "Cannot retrieve history entries. Given RemSigHstryConf must not be null.");
        
        List<RemSigHstryView> history = queryHistory(selectPatternView, userLocale);
        Map<String, Object> writtenValue = new LinkedHashMap<String, Object>();
        AtomicInteger index = new AtomicInteger();
        for (RemSigHstryView entry : history) {
            // Clear workflow step and workflow action for all other action types
            if (LongStream.of(9, 17, 101).noneMatch(i -> entry.getActionTypeId().equals(i))) {
                entry.setWorkflowStepId((Long) null);
                entry.setWorkflowAction((String) null);
            }
            
            // The flags passed to toMap decide how attributes are represented; the result is the
            // map that the rename and aggregation steps modify in place.
            Map<String, Object> entryValues = AbstractDao.toMap(entry, entry.defAttributes(), false, true);
            writtenValue.put(String.valueOf(index.getAndIncrement()), entryValues);
        }

        return writtenValue;
    }

    /**
     * Returns the configured field list and the visible field list, each once translated through
     * fieldNameMap and once as stored.
     */
    @NotNull
    public SignatureHistoryListOrder getListOrderOptions() throws ServiceException, SecSignException {
        RemSigHstryConf signatureHistoryConfig =  historyConfigService.getSignatureHistoryConfig(getOrgId());
        List<String> historyFields = historyConfigService.getSignatureHistoryFields(signatureHistoryConfig);
        List<String> visibleFields = historyConfigService.getVisibleFields(signatureHistoryConfig);

        return new SignatureHistoryListOrder(translateColumnNames(historyFields),
                                             translateColumnNames(visibleFields),
                                             historyFields,
                                             visibleFields);
    }

    /**
     * Defaults to newest first. The sort column is mapped back through fieldNameMap before use.
     * Sort column surname with sort order "asc" gives "lastname asc"; order " DESC " trims to
     * "lastname DESC"; an empty order gives just "lastname". Any other order value, or a column
     * that fails SORT_COLUMN_PATTERN such as "a;b", keeps the default. The column is only
     * considered when hasStatusFilter is true.
     */
    private static void setSortOrder(@NotNull RemSigHstryView constraintView,  @NotNull SignatureSortParams filterTO) {
        Objects.requireNonNull(constraintView, "Cannot set sort order. Given select pattern must not be null.");
        Objects.requireNonNull(filterTO, "Cannot set sort order. Given filterTO must not be null.");
        
        String order = "datecreated DESC";

        if (filterTO.hasStatusFilter()) {
            // Get the key for the value of the filter-Object, to compare in DB
            String key = fieldNameMap.entrySet().stream()
                    .filter(pair -> pair.getValue().equals(filterTO.getSortColumn()))
                    .findFirst()
                    .map(Map.Entry::getKey)
                    .orElseGet(filterTO::getSortColumn);

            // A null sort order becomes the text "null", which is neither ASC, DESC nor empty, so
            // the default order stays.
            String direction = String.valueOf(filterTO.getSortOrder()).trim();

            if (key != null && SORT_COLUMN_PATTERN.matcher(key).matches()) {
                if (direction.equalsIgnoreCase("ASC") || direction.equalsIgnoreCase("DESC")) {
                    order = key + ' ' + direction;
                } else if (direction.isEmpty()) {
                    order = key;
                }
            }
        }

        constraintView.setOrderBy(order);        
    }
    
    /**
     * Works on a copy, so the caller's list is not changed; names without a mapping are kept.
     * [lastname, department] becomes [surname, department].
     */
    private static List<String> translateColumnNames(@NotNull List<String> names) {
        Objects.requireNonNull(names, "Cannot translate ordered list. Given list must not be null.");
        names = new ArrayList<String>(names);
        for (int i = 0; i < names.size(); i++) {
            String value = names.get(i);
            if (fieldNameMap.containsKey(value)) {
                names.set(i, fieldNameMap.get(value));
            }
        }
        
        return names;
    }
    
    /**
     * Renames, in place, every key found in fieldNameMap inside each Map value of the outer map;
     * values that are not maps, such as the aggregationGroup string, are skipped.
     */
    private static void renameEntryKeys(Map<String, Object> outer) {

        ArrayList<String> keysToReplace = new ArrayList<String>(fieldNameMap.keySet());

        for (Map.Entry<String, Object> outerMapEntry : outer.entrySet()) {
            if(!(outerMapEntry.getValue() instanceof Map)) {
                continue;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> entryAttributes = (Map<String, Object>) outerMapEntry.getValue();
            List<String> oldAttributeKeys = new ArrayList<String>();
            HashMap<String, Object> newAttributes = new HashMap<String, Object>();

            // Renamed pairs are first gathered in separate collections and applied after the loop,
            // because removing from or adding to entryAttributes during forEach would throw
            // ConcurrentModificationException for the standard map types.
            entryAttributes.forEach((key, value) -> {
                if (keysToReplace.contains(key)) {
                    newAttributes.put(fieldNameMap.get(key), value);
                    oldAttributeKeys.add(key);
                }
            });

            for (String oldKey : oldAttributeKeys) {
                entryAttributes.remove(oldKey);
            }

            entryAttributes.putAll(newAttributes);
        }
    }

    /**
     * Adds the two only-successful filters and the configured action type filter. A setting that
     * is missing from the key-value map counts as switched on, so both filters apply when nothing
     * was ever saved; only a stored value other than "1" turns a filter off.
     */
    private final void addConfigFilters(@NotNull RemSigHstryView constraintView, @NotNull RemSigHstryConf signatureHistoryConfig) throws ValidationException, SecSignException {
        Objects.requireNonNull(constraintView, "Given select pattern must not be null.");
        Objects.requireNonNull(signatureHistoryConfig, "Given configuration must not be null.");
        
        Map<String, Object> onlySuccessfulSettings = settingsDao.getKeyValueMap(getOrgId());

        if (!onlySuccessfulSettings.containsKey("onlysuccessfulident")
                || Objects.equals(MapUtil.getString(onlySuccessfulSettings, new String[]{"onlysuccessfulident"}), "1")) {
            addConfigFilter(constraintView, "onlysuccessfulident");
        }

        if (!onlySuccessfulSettings.containsKey("onlysuccessfulsms")
                || Objects.equals(MapUtil.getString(onlySuccessfulSettings, new String[]{"onlysuccessfulsms"}), "1")) {
            addConfigFilter(constraintView, "onlysuccessfulsms");
        }

        String actionTypeIDs = signatureHistoryConfig.getActionTypeFilter();
        if (StringUtils.isEmpty(actionTypeIDs)) {
            return;
        }
        // buildActionTypePattern returns an empty view for an empty list, but the early return
        // above already skips that case.
        constraintView.addAndPattern(buildActionTypePattern(actionTypeIDs));
    }
    
    /**
     * For onlysuccessfulident the pattern is: action type 101 with identity state
     * LAWFULLY_VERIFIED_HIGH, OR action type not 101. For onlysuccessfulsms it is: SMS count 1
     * with status OK, OR SMS count not 1, OR SMS count null. Any other filter name adds an AND
     * pattern with just the empty OR view attached.
     */
    private static void addConfigFilter(@NotNull RemSigHstryView constraintView, @NotNull String filterBy) throws ValidationException {
        Objects.requireNonNull(constraintView, "Cannot add AND pattern for config filter. Given select pattern must not be null.");
        Objects.requireNonNull(filterBy, "Cannot add AND pattern for config filter. Given config filter name must not be null.");
        
        // Keeps only the successful entries of the filtered kind, together with all entries of other kinds
        RemSigHstryView aNDView = new RemSigHstryView();
        RemSigHstryView identityConditionView = new RemSigHstryView();
        if (filterBy.equals("onlysuccessfulident")) {
            aNDView.setActionTypeId(Long.valueOf(101L));
            aNDView.setIdentVerifyState(IdentityVerificationState.LAWFULLY_VERIFIED_HIGH.getName());
            identityConditionView.addCondition("actiontypeid", Entity.NOT_EQUAL, Long.valueOf(101L));
        }
        else if (filterBy.equals("onlysuccessfulsms")){
            aNDView.setSmsCount(1);
            aNDView.setSmsStatus("OK");
            identityConditionView.addCondition("smscount", Entity.NOT_EQUAL, 1);
            // The separate null-column view is needed because a NOT_EQUAL condition does not match
            // rows whose smsCount is null in SQL.
            RemSigHstryView smsCountOrView = new RemSigHstryView();
            smsCountOrView.setNullColumns(new String[] { "smsCount" });
            identityConditionView.addOrCondition(smsCountOrView);
        }
        aNDView.addOrCondition(identityConditionView);
        constraintView.addAndPattern(aNDView);
    }

    /**
     * Builds an entry from the current user's template without storing it; insertEntries does the
     * insert. The arguments are copied onto the entry exactly as mapped below, for example
     * extUserID into the IP address field and sealId into the user agent field. remSigActionTypeID
     * is unboxed in the comparison with 5, so it must not be null. Failures from the template
     * lookup become a ServiceException.
     */
    @NotNull
    public RemoteSigHstry createHistoryEntry(String extUserID,
                                            String sealId,
                                            String name,
                                            @NotNull String remSigProcessID,
                                            @NotNull Long remSigProviderTypeID,
                                            String statusMessage,
                                            Long actionTypeID,
                                            String signatureType,
                                            Integer remSigActionTypeID,
                                            Long remSigActionId,
                                            Long remSigActionIdType) throws ServiceException {
        Objects.requireNonNull(remSigProcessID, "Cannot generate SignatureHistory entry. Given process ID must not be null.");
        Objects.requireNonNull(remSigProviderTypeID, "Cannot generate SignatureHistory entry. Given provider type ID must not be null.");
        
        try {
            RemoteSigHstry sigHistory = getUserHistoryTemplate(getCurrentUserId());

            sigHistory.setOrgId(getOrgId());
            sigHistory.setIpAddress(extUserID);

            sigHistory.setUserAgent(sealId);

            // The name is stored as mail only for entries without a user id; for a known user the
            // template keeps the mail from the profile.
            if(sigHistory.getUserId() == null) {
                sigHistory.setMail(name);
            }

            sigHistory.setProcessId(remSigProcessID);

            sigHistory.setProviderTypeId(remSigProviderTypeID);

            sigHistory.setWorkflowAction(statusMessage);
            
            sigHistory.setWorkflowStepId((Long) null);

            // The action type is set only for remote action type 5, using -1 when actionTypeID is
            // null; for any other value the template leaves it unset.
            if (remSigActionTypeID == 5) {

                sigHistory.setActionTypeId(actionTypeID == null ? -1: actionTypeID);
            }

            sigHistory.setDateCreated(new java.util.Date());

            sigHistory.setDocumentName(signatureType);

            sigHistory.setRemSigActionTypeId(remSigActionTypeID);

            sigHistory.setRemSigActionId(remSigActionId);

            sigHistory.setRemSigActionIdType(remSigActionIdType);

            return sigHistory;
        } catch (ServiceException | SecSignException | WorkflowException e) {
            throw new ServiceException("Error while generating SignatureHistory base entry. Reason: " + e.getLocalizedMessage(), e);//NOSONAR
        }

    }
    
    /**
     * Returns without inserting anything when the organisation's history is disabled. Otherwise
     * each entry is copied into a new RemoteSigHstry, the fields the configuration says not to log
     * are set to null on that copy, and all copies are inserted in one insertAll call. The
     * caller's entries only receive the copy step, none of the nulling setters.
     */
    public void insertEntries(@NotNull List<RemoteSigHstry> historyEntries, @NotNull Long orgID) throws ServiceException {
        Objects.requireNonNull(historyEntries, "Cannot insert SignatureHistory log entries. Given historyEntries list must not be null.");
        Objects.requireNonNull(orgID, "Cannot insert SignatureHistory log entries. Given orgID must not be null.");
        
        try {
            RemSigHstryConf signatureHistoryConfig = historyConfigService.getSignatureHistoryConfig(orgID);
            if (!signatureHistoryConfig.isEnabled()) {
                return;
            }

            List<RemoteSigHstry> sigHistoryToInsert = new LinkedList<>();

            for (RemoteSigHstry sigHistoryEntry : historyEntries) {
                RemoteSigHstry newRemoteSigHstry = new RemoteSigHstry();
                AbstractDao.copyFields(sigHistoryEntry, newRemoteSigHstry);

                // Each flag is checked on its own; a field that is switched off is stored as null,
                // not as an empty string.
                if (!signatureHistoryConfig.isLogUsername()) {
                    newRemoteSigHstry.setUsername((String) null);
                }

                if (!signatureHistoryConfig.isLogFirstname()) {
                    newRemoteSigHstry.setFirstname((String) null);
                }

                if (!signatureHistoryConfig.isLogSurname()) {
                    newRemoteSigHstry.setSurname((String) null);
                }

                if (!signatureHistoryConfig.isLogMail()) {
                    newRemoteSigHstry.setMail((String) null);
                }

                if (!signatureHistoryConfig.isLogDepartment()) {
                    newRemoteSigHstry.setDepartment((String) null);
                }

                if (!signatureHistoryConfig.isLogIpAddress()) {
                    newRemoteSigHstry.setIpAddress((String) null);
                }

                if (!signatureHistoryConfig.isLogUserAgent()) {
                    newRemoteSigHstry.setUserAgent((String) null);
                }

                if (!signatureHistoryConfig.isLogWorkflowDoc()) {
                    newRemoteSigHstry.setDocumentName((String) null);
                }

                if (!signatureHistoryConfig.isLogWorkflowAction()) {
                    newRemoteSigHstry.setWorkflowAction((String) null);
                }
                
                sigHistoryToInsert.add(newRemoteSigHstry);
            }
            sigHistoryDao.insertAll(sigHistoryToInsert);

        } catch (ServiceException | SecSignException e) {
            throw new ServiceException("Error while inserting SignatureHistory log entry. Reason: " + e.getLocalizedMessage(), e);//NOSONAR
        }
    }
    
    /**
     * Deletes rows with dateCreated at or before the cutoff from the remote signature history, the
     * identity verification history and the SMS history, in that order, each scoped to the
     * schedule's organisation. Nothing is deleted when the configuration or its day count is null.
     * Rows deleted in an earlier table stay deleted if a later delete throws.
     */
    public void deleteExpiredEntries(@NotNull OrgSchedule orgSchedule, Connection conn) throws ServiceException, ValidationException, SecSignException {
        Objects.requireNonNull(orgSchedule, "Cannot delete SignatureHistory. Given orgSchedule must not be null.");
        Long orgID = orgSchedule.getOrgId();

        RemSigHstryConf signatureHistoryConfig = historyConfigService.getSignatureHistoryConfig(orgID);
        if(signatureHistoryConfig != null && signatureHistoryConfig.getDeleteAfterDays() != null) {
            int deleteAfterDays = signatureHistoryConfig.getDeleteAfterDays();

            // Only counts above 1 delete anything; 0 and 1 leave all three tables unchanged. With
            // 30, DateUtils.addDays receives -30 to compute the cutoff.
            if(deleteAfterDays > 1) {
                Date deleteDate = DateUtils.addDays(-1 * deleteAfterDays);

                Logger.debug("Delete all entries in remote signature history before " + deleteDate + ".");
                
                RemoteSigHstry condition = new RemoteSigHstry();
                condition.setOrgId(orgID);
                condition.addCondition("dateCreated", Entity.LESS_EQUAL, deleteDate);
                long rowsAffected;
                rowsAffected = sigHistoryDao.deleteByExample(condition);
                Logger.debug(rowsAffected + " entries in remote signature history deleted as they were older than "+ deleteDate + ".");


                IdentVerifyHstry condition2 = new IdentVerifyHstry();
                condition2.setOrgId(orgID);
                condition2.addCondition("dateCreated", Entity.LESS_EQUAL, deleteDate);
                rowsAffected = identVerifyHstryDao.deleteByExample(condition2);
                Logger.debug(rowsAffected + " entries in identity history for remote signature provider deleted as they were older than "+ deleteDate + ".");


                SmsHistory condition3 = new SmsHistory();
                condition3.setOrgId(orgID);
                condition3.addCondition("dateCreated", Entity.LESS_EQUAL, deleteDate);
                rowsAffected = smsHistoryDao.deleteByExample(condition3);
                Logger.debug(rowsAffected + " entries in SMS history deleted as they were older than "+ deleteDate + ".");
            }
        }

    }

    /**
     * Turns a comma list of remote action type ids into one OR pattern: "0" matches a null
     * remSigActionTypeId and "1" to "3" match that id. "0,2" gives null OR 2. Other pieces, such
     * as "7" or " 2" with a space, are skipped.
     */
    @NotNull
    private static RemSigHstryView buildActionTypePattern(String actionTypeIDString) throws ConditionException {
        RemSigHstryView outerView = new RemSigHstryView();

        if (StringUtils.isEmpty(actionTypeIDString)) {
            return outerView;
        }
        
        String[] actionTypeIDs = actionTypeIDString.split(",");
        for (int i = 0; i < actionTypeIDs.length; i++) {
            String count = actionTypeIDs[i];
            // The first id fills outerView itself and later ids are attached to it as OR views, so
            // no empty wrapper view is created.
            RemSigHstryView orView = (i == 0 ? outerView: new RemSigHstryView());

            switch (count) {
            case "0":
                orView.setNullColumns(new String[] { "remSigActionTypeId" });
                break;
            case "1" : 
                orView.setRemSigActionTypeId(1L);
                break;
            case "2" : 
                orView.setRemSigActionTypeId(2L);
                break;
            case "3" : 
                orView.setRemSigActionTypeId(3L);
            break;
            default:
                // continue skips the OR attachment as well; when the first piece is unknown,
                // outerView holds no condition of its own and only later ids add OR views.
                continue;
            }

            if(i != 0) {
                outerView.addOrCondition(orView);
            }
        }
        
        return outerView;
    }
    
    /**
     * Runs only when hasSortDirection is true, and takes the search text from getGroupColumn.
     */
    private static void addSearchFilter(@NotNull RemSigHstryView constraintView, @NotNull SignatureSortParams filterTO) throws ValidationException {
        Objects.requireNonNull(constraintView, "Cannot process search as filter. Given select pattern must not be null.");
        Objects.requireNonNull(filterTO, "Cannot process search as filter. Given filterTO must not be null.");
        
        if (!filterTO.hasSortDirection()) {
            return;
        }
        
        constraintView.addAndPattern(buildSearchPattern(filterTO.getGroupColumn()));
    }

    @NotNull
    private static RemSigHstryView buildSearchPattern(@NotNull String webFilter) throws ValidationException {
        Objects.requireNonNull(webFilter, "Cannot generate AND pattern for search. Given search string must not be null.");
        
        if (webFilter.isEmpty()) {
            return new RemSigHstryView();
        }

        List<String> columnNames = new ArrayList<String>(SignatureHistoryService2.searchFieldTypes.keySet());
        RemSigHstryView outerView = new RemSigHstryView();

        for (int i = 0; i < columnNames.size(); i++) {
            String columnName = columnNames.get(i);
            RemSigHstryView orView = (i == 0 ? outerView: new RemSigHstryView());
            orView.addCondition(columnName, Entity.LIKE, '%' + webFilter + '%');

            if(i != 0) {
                outerView.addOrCondition(orView);
            }
        }
        return outerView;
    }
    /**
     * Does nothing unless hasSearchText is true; otherwise each grouping adds its restriction to
     * the same view. A grouping without its id is logged and skipped, so the result is wider
     * instead of empty. A part that is not a number makes Long.parseLong or Long.valueOf throw
     * NumberFormatException, which the catch in getHistoryEntries does not cover.
     */
    private final void addGroupingFilters(@NotNull RemSigHstryView constraintView, @NotNull SignatureSortParams filterTO, @NotNull List<SignatureHistoryGrouping> groupingTOs) throws ValidationException, ServiceException, SQLException, SecSignException {
        Objects.requireNonNull(constraintView, "Cannot process grouping filter. Given select pattern must not be null.");
        Objects.requireNonNull(filterTO, "Cannot process grouping filter. Given filterTO must not be null.");
        Objects.requireNonNull(groupingTOs, "Cannot process grouping filter. Given groupingTOs must not be null.");
        
        if (!filterTO.hasSearchText()) {
            return;
        }

        // Test for all possible groupings 
        for (SignatureHistoryGrouping grouping: groupingTOs) {
            switch (grouping.getGroupingType()) {
            case ORG: {
                constraintView.setOrgId(getOrgId());
                break;
            }
            case INTERNAL: {
                constraintView.setNotNullColumns(new String[]{ "useridid" });
                break;
            }
            case EXTERNAL: {
                constraintView.setNullColumns(new String[]{ "useridid" });
                break;
            }
            case GROUP: {
                addUserGroupFilter(constraintView, grouping);
                break;
            }
            case ACTION: {
                String actionIDStr = grouping.getGroupingPart(0);
                if (StringUtils.isEmpty(actionIDStr)) {
                    Logger.error("No action type given for grouping by action type. Grouping impossible.");
                    Logger.info("Entries without ActionType grouping will be returned.");
                    break;
                }
                long actionID = Long.parseLong(actionIDStr);
                constraintView.setActionTypeId(actionID);
                break;
            }
            case SEAL: {
                String sealIDStr = grouping.getGroupingPart(0);
                if (StringUtils.isEmpty(sealIDStr)) {
                    Logger.error("No sealID given for grouping by seal. Grouping impossible.");
                    Logger.info("Entries without Seal grouping will be returned.");
                    break;
                }
                long sealID = Long.parseLong(sealIDStr);
                constraintView.setSealId(sealID);
                break;
            }
            case FROM: {
                String fromDateStr = grouping.getGroupingPart(0);
                // An empty from value becomes epoch millisecond 0, so the condition keeps every
                // entry dated from the epoch on.
                long fromDate = StringUtils.isEmpty(fromDateStr) ? 0 : Long.valueOf(fromDateStr);
                constraintView.addCondition("dateCreated", Entity.GREATER_EQUAL, new Date(fromDate));
                break;
            }
            case UNTIL: {
                String untilDateStr = grouping.getGroupingPart(0);
                // An empty until value becomes the current time; the bound is exclusive, like the
                // CSV export's until bound.
                long untilDate = StringUtils.isEmpty(untilDateStr) ? Instant.now().toEpochMilli() : Long.valueOf(untilDateStr);
                constraintView.addCondition("dateCreated", Entity.LESS, new Date(untilDate));
                break;
            }
            default: {
                Logger.debug("Unknown grouping option '" + grouping.getGroupingType() + "'. Grouping skipped for this option.");
            } break;
            }        
        }
    }
    
    /**
     * The grouping carries the group id in part 0 and the group type id in part 1. For an internal
     * group, the member ids from UserGroupMemberDao become the condition on useridid. For an
     * external directory group, each ID of the organisation is checked for membership and the
     * matching user id ids are kept. Any lookup that finds nothing logs and leaves the view
     * unfiltered.
     */
    private final void addUserGroupFilter(@NotNull RemSigHstryView constraintView, @NotNull SignatureHistoryGrouping grouping) throws SQLException, ValidationException, ServiceException, SecSignException {
        Objects.requireNonNull(constraintView, "Cannot process grouping by UserGroup. Given select pattern must not be null.");
        Objects.requireNonNull(grouping, "Cannot process grouping by UserGroup. Given grouping option must not be null.");
        
        String groupIDStr = grouping.getGroupingPart(0);
        String groupTypeIDStr = grouping.getGroupingPart(1);
        
        if (StringUtils.isEmpty(groupIDStr) || StringUtils.isEmpty(groupTypeIDStr) ) {
            Logger.error("No groupID or no groupTypeID given for grouping by UserGroup. Grouping impossible.");
            Logger.info("Entries without UserGroup grouping will be returned.");
            return;
        }
        
        Long userGroupID = Long.valueOf(groupIDStr);
        Long groupTypeID = Long.valueOf(groupTypeIDStr);

        if (groupTypeID.equals((long) SignerType.GROUP.getTypeId())) {
        
            constraintView.addCondition("useridid",
                         12,
                         DaoFactory.getDao(UserGroupMemberDao.class).findMemberIds(userGroupID, connection)
                         );
        }
        
        if (groupTypeID.equals((long) SignerType.LDAP_REMOTE_USER_GROUP.getTypeId())) {

            if (DaoFactory.getDao(ExtUserGroupProviderDao.class).findById(userGroupID, connection) == null) {
                Logger.error("Could not find ExtUserGroup with ID " + userGroupID + " for grouping. Grouping impossible.");
                Logger.info("Entries without ExtUserGroup grouping will be returned.");
                return;
            }
            
            // Only the first generic group returned is used, and only its external group name is
            // looked up in the directory.
            List<GenericUserGroup> userGroups = List.of(DaoFactory.getDao(GenericUserGroupDao.class).getByUserGroup(Long.valueOf(GenericUserGroupDao.TYPE_EXTERNAL), userGroupID, getOrgId(), connection));
            List<String> groups = new ArrayList<>();
            groups.add(userGroups.get(0).getExternalGroupName());
            
            Map<String, Set<ExternalGroup>> extGroups = ExternalDirectory.forOrg(getOrgId()).findGroups(groups);
            ExternalGroup exgroup = null;
            // Each set contributes its first element, and an empty set keeps the previous choice,
            // so the group kept is the first one of the last non-empty set.
            for (Map.Entry<String, Set<ExternalGroup>> entry: extGroups.entrySet()) {
                exgroup = entry.getValue().stream().findFirst().orElse(exgroup);
            }

            if (exgroup == null) {
                Logger.error("Could not find DirectoryServiceGroup for ExtUserGroup with ID " + userGroupID + " for grouping. Grouping impossible.");
                Logger.info("Entries without DirectoryServiceGroup grouping will be returned.");
                return;
            }

            List<Object> externalUserIDsToRetain = new ArrayList<Object>();
            // One membership check per ID of the organisation, so the work grows with the
            // organisation's ID count.
            for (SecSignID id: DaoFactory.getDao(SecSignIdLookup.class).findAllByOrg(getOrgId(), connection)) {
                if (exgroup.isMember(id.getIdName(), null, connection)) {
                    externalUserIDsToRetain.add(id.getUserIdId());
                }    
            }
            
            // With no members found, no condition is added and all entries pass this grouping.
            if (externalUserIDsToRetain.isEmpty()) {
                return;
            }
            
            constraintView.addCondition("useridid", Entity.IN, externalUserIDsToRetain);             
        }
    }

    /**
     * Runs only when hasSearchText or hasSortDirection is true. The untranslated aggregation order
     * is split into columns counted by distinct values and columns listed in
     * aggregationFieldTypes; the order [department, smscount, id, username] gives distinct
     * [department, username] and counted [smscount, id]. Results go under aggregatedValues, and a
     * text of the active groupings under aggregationGroup.
     */
    private final void addAggregation(@NotNull Map<String, Object> historyEntries,
                                      @NotNull SignatureSortParams filterTO,
                                      @NotNull List<SignatureHistoryGrouping> groupingTOs,
                                      @NotNull SignatureHistoryListOrder listOrderTO,
                                      @NotNull RemSigHstryConf signatureHistoryConfig, String userLocale) {

        Objects.requireNonNull(historyEntries, "Cannot process aggregation of SignatureHistory entries. Given history entries map must not be null.");
        Objects.requireNonNull(filterTO, "Cannot process aggregation of SignatureHistory entries. Given filterTO must not be null.");
        Objects.requireNonNull(groupingTOs, "Cannot process aggregation of SignatureHistory entries. Given groupingTOs must not be null.");
        Objects.requireNonNull(listOrderTO, "Cannot process aggregation of SignatureHistory entries. Given listOrderTO must not be null.");
        Objects.requireNonNull(signatureHistoryConfig, "Cannot process aggregation of SignatureHistory entries. Given configuration must not be null.");

        if (!filterTO.hasSearchText() && !filterTO.hasSortDirection()) {
            return;
        }

        LinkedHashMap<String, Integer> aggregationResults = new LinkedHashMap<String, Integer>();

        Map<String, Set<Object>> uniqueCounts = new LinkedHashMap<>();
        List<String> columnsForUnique = new ArrayList<>(listOrderTO.getUntranslatedAggregationOrder());
        columnsForUnique.removeAll(aggregationFieldTypes.keySet());
        columnsForUnique.forEach(key -> uniqueCounts.put(key, new HashSet<>()));

        List<String> columnsForCounting = new ArrayList<>(listOrderTO.getUntranslatedAggregationOrder());
        columnsForCounting.retainAll(aggregationFieldTypes.keySet());

        populateAggregationValues(historyEntries, uniqueCounts, aggregationResults, columnsForUnique, columnsForCounting);    
        
        historyEntries.put("aggregatedValues", aggregationResults);

        // The text from getGroupColumn is added to the description only when hasSortDirection is
        // true, matching the condition that addSearchFilter uses for the search.
        addAggregationGroupDescription(historyEntries, groupingTOs, filterTO.hasSortDirection() ? filterTO.getGroupColumn() : "" , signatureHistoryConfig, userLocale);
    }
    
    /**
     * Expects every value of historyEntries to be an entry map, so it must run before
     * aggregatedValues or aggregationGroup are added. Distinct columns get the size of their set
     * of non-null values; counted columns get a running sum; id is always the number of entries.
     */
    private static void populateAggregationValues(@NotNull Map<String, Object> historyEntries,
                                                  @NotNull Map<String, Set<Object>> uniqueCounts,
                                                  @NotNull Map<String, Integer> aggregationResults,
                                                  @NotNull List<String> columnsForUnique, 
                                                  @NotNull List<String> columnsForCounting) {

        Objects.requireNonNull(historyEntries, "Cannot populate aggregation values. Given map of history entries must not be null.");
        Objects.requireNonNull(uniqueCounts, "Cannot populate aggregation values. Given value sets must not be null.");
        Objects.requireNonNull(aggregationResults, "Cannot populate aggregation values. Given aggregated values map must not be null.");
        Objects.requireNonNull(columnsForUnique, "Cannot populate aggregation values. Given uniquely counted keys list must not be null.");
        Objects.requireNonNull(columnsForCounting, "Cannot populate aggregation values. Given not uniquely counted keys list must not be null.");
        
        for (Map.Entry<String, Object> outerMapEntry : historyEntries.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> entryValueMap = (Map<String, Object>) outerMapEntry.getValue();
            
            // Collect unique values
            for (String aggregationKey: columnsForUnique) {
                // Entries with department A, A and null give department 1: the null is skipped and
                // the two As collapse in the set.
                if (entryValueMap.containsKey(aggregationKey)
                    && entryValueMap.get(aggregationKey) != null ) {
                    uniqueCounts.get(aggregationKey).add(entryValueMap.get(aggregationKey));
                }
            }
    
            // Increase Count-Values
            for (String aggregationKey: columnsForCounting) {
                if (!entryValueMap.containsKey(aggregationKey)) {
                    continue;
                }
                
                if (aggregationFieldTypes.get(aggregationKey).equals("countEntries")) {
                    aggregationResults.put(aggregationKey, aggregationResults.getOrDefault(aggregationKey, 0) + (entryValueMap.get(aggregationKey) == null ? 0 : 1));
                }
                else if (aggregationFieldTypes.get(aggregationKey).equals("countEntryValues")) {
                    // smscount values 2, null and 1 sum to 3; the value is cast to int, so it must
                    // be stored as an Integer.
                    aggregationResults.put(aggregationKey, aggregationResults.getOrDefault(aggregationKey, 0) + (entryValueMap.get(aggregationKey) == null ? 0 : (int) entryValueMap.get(aggregationKey)));
                }
            }
        }

        uniqueCounts.forEach((uniqueKey, countEntry) -> {
            aggregationResults.put(uniqueKey, countEntry.size());
        });
 
        // With no entries the loop adds nothing, so every counted column is set to 0 here to keep
        // the keys present.
        if (historyEntries.isEmpty()) {
            for (String key: columnsForCounting) {
                aggregationResults.put(key, 0);
            }
        }

        // Replaces whatever the countEntries branch summed for id with the total number of
        // entries, and adds id even when it was not requested.
        aggregationResults.put("id", historyEntries.size());        
    }
    
    /**
     * Collects one text per grouping (group name, action text, seal id, or the localized grouping
     * code) plus the search text, and turns from and until into one duration text. A single text
     * is used as is and several are joined with ", ". The set removes duplicates, and its
     * iteration order decides the join order.
     */
    private final void addAggregationGroupDescription(@NotNull Map<String, Object> historyEntries,
                                                      @NotNull List<SignatureHistoryGrouping> groupingTOs,
                                                      String additionalGrouping,
                                                      @NotNull RemSigHstryConf signatureHistoryConfig,
                                                      String userLocale) {
        Objects.requireNonNull(historyEntries, "Cannot add aggregation description. Given history entries map must not be null.");
        Objects.requireNonNull(groupingTOs, "Cannot add aggregation description. Given groupingTOs must not be null.");
        Objects.requireNonNull(signatureHistoryConfig, "Cannot add aggregation description. Given configuration must not be null.");

        Set<String> groupings = new HashSet<>();

        if (!StringUtils.isEmpty(additionalGrouping)) {
            groupings.add(additionalGrouping);
        }

        Long fromDate = null;
        Long untilDate = null;
        
        for(SignatureHistoryGrouping groupingTO: groupingTOs){
            switch (groupingTO.getGroupingType()) {
            case GROUP: {
                // Long.parseLong and Integer.parseInt throw NumberFormatException when a part is
                // missing or not a number; addGroupingFilters logs that case, but this step does
                // not.
                long userGroupID = Long.parseLong(groupingTO.getGroupingPart(0));
                int userGroupTypeID = Integer.parseInt(groupingTO.getGroupingPart(1));
                String groupName = getGroupName(userGroupID, userGroupTypeID);
                groupings.add(getLocalizedText(groupingTO.getGroupingType().getCode(), userLocale) + ": " + groupName);
                break;
            }
            case ACTION: {
                long actionID = Long.parseLong(groupingTO.getGroupingPart(0));
                groupings.add(translateActionId(actionID, userLocale));
                break;
            }
            case SEAL: {
                String sealID = groupingTO.getGroupingPart(0);
                groupings.add(getLocalizedText(groupingTO.getGroupingType().getCode(), userLocale) + ": " + sealID);
                break;
            }
            case FROM: {
                fromDate = Long.parseLong(groupingTO.getGroupingPart(0));
                break;
            }
            case UNTIL: {
                untilDate = Long.parseLong(groupingTO.getGroupingPart(0));
                break;
            }
            default:
                groupings.add(getLocalizedText(groupingTO.getGroupingType().getCode(), userLocale));
            }
        }

        // FROM and UNTIL are only remembered in the loop, so both bounds end up in one combined
        // description.
        if (fromDate != null || untilDate != null) {
            groupings.add(buildDurationDescription(fromDate, untilDate, signatureHistoryConfig, userLocale));
        }
        
        String aggreagtionGroup = "";
        if (groupings.size()==1) {
            aggreagtionGroup = groupings.iterator().next();
        } else if (groupings.size() > 1) {
            aggreagtionGroup = String.join(", ", groupings);
        }

        historyEntries.put("aggregationGroup", aggreagtionGroup);     
    }

    /**
     * The configured format is used, or "yyyyMMdd HHmmss" when none is set. With both bounds the
     * result is the from text, the from date, the until text and the until date; with only from, a
     * different text and the from date; with only until, just the until part; with neither, the
     * localized FROM code.
     */
    private final String buildDurationDescription(Long fromDate, Long untilDate, @NotNull RemSigHstryConf signatureHistoryConfig, String userLocale) {
        Objects.requireNonNull(signatureHistoryConfig, "Cannot generate duration description. Given configuration must not be null.");
        
        String dateTimeFormatString = signatureHistoryConfig.getDateTimeFormat();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(StringUtils.isEmpty(dateTimeFormatString) ? "yyyyMMdd HHmmss" : dateTimeFormatString);

        StringBuilder description = new StringBuilder();
        if (fromDate != null) {
            description.append(getLocalizedText("50010922", userLocale)).append(' ').append(dateTimeFormat.format(new Date(fromDate))).append(' ');
        }
        if (untilDate != null) {
            description.append(getLocalizedText("50010807", userLocale)).append(' ').append(dateTimeFormat.format(new Date(untilDate)));
        } else if (fromDate != null) {
            // Starts a new builder, so the from part appended above is replaced by this
            // single-bound wording.
            description = new StringBuilder(getLocalizedText("94000082", userLocale)).append(' ').append(dateTimeFormat.format(new Date(fromDate)));
        } else {
            description.append(getLocalizedText(SignatureHistoryGrouping.GroupingType.FROM.getCode(), userLocale));
        }
        
        return description.toString();
    }
   
    /**
     * Walks every Map value of the outer map and writes doneactiondescription from the doneaction
     * id, using the same lookup as queryHistory.
     */
    private final void addDoneActionDescriptions(@NotNull Map<String, Object> historyEntries, String userLocale) {
        Objects.requireNonNull(historyEntries, "Given history entries map must not be null.");
        
        for (Map.Entry<String, Object> outerMapEntry : historyEntries.entrySet()) {
            
            if(!(outerMapEntry.getValue() instanceof Map)) {
                continue;
            }
            
            @SuppressWarnings("unchecked")
            Map<String, Object> entryAttributes = (Map<String, Object>) outerMapEntry.getValue();
            
            Long doneAction = MapUtil.getLong(entryAttributes, new String[]{"doneaction"});

            String actionTypeText = translateActionId(doneAction, userLocale);

            entryAttributes.put("doneactiondescription", actionTypeText);
        }
    }

    /**
     * Wraps the placeholder map under the key replacements.
     */
    public Map<String, Object> getReplacements() throws ServiceException, SQLException, SecSignException {
      HashMap<String, String> replacements = new HashMap<String, String>(buildReplacementMap());

      Map<String, Object> returnValue = new HashMap<String, Object>();
      returnValue.put("replacements", replacements);

      return returnValue;
    }

    /**
     * Each placeholder gets the string form of one configuration value, for example "true" or
     * "false" for the logging flags; a null deleteAfterDays becomes "null", since String.valueOf
     * of a null object gives that text.
     */
    private final Map<String, String> buildReplacementMap() throws ServiceException, SecSignException {
        RemSigHstryConf sHConfig = historyConfigService.getSignatureHistoryConfig(getOrgId());
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%enableRemSigHstry%", String.valueOf(sHConfig.isEnabled()));
        replacements.put("%deleteAfterDays%", String.valueOf(sHConfig.getDeleteAfterDays()));

        replacements.put("%username%", String.valueOf(sHConfig.isLogUsername()));

        replacements.put("%firstname%", String.valueOf(sHConfig.isLogFirstname()));
        replacements.put("%surname%", String.valueOf(sHConfig.isLogSurname()));
        replacements.put("%mail%", String.valueOf(sHConfig.isLogMail()));
        replacements.put("%smscount%", String.valueOf(sHConfig.isLogSmsCount()));

        replacements.put("%department%", String.valueOf(sHConfig.isLogDepartment()));

        replacements.put("%ipaddress%", String.valueOf(sHConfig.isLogIpAddress()));
        replacements.put("%useragent%", String.valueOf(sHConfig.isLogUserAgent()));

        replacements.put("%wlfdoc%", String.valueOf(sHConfig.isLogWorkflowDoc()));
        replacements.put("%wflaction%", String.valueOf(sHConfig.isLogWorkflowAction()));

        return replacements;
    }

    /**
     * Base texts are returned under wflactions, and the legacy and extra texts together under
     * otheractions; each text id is localized for userLocale.
     */
    @NotNull
    public Map<String, Object> getActionTypeTexts(String userLocale) {
        Map<Long, String> wflActionTexts = new HashMap<Long, String>();
        Map<Long, String> otherActionTexts = new HashMap<Long, String>();
        
        ActionTextLookup.getBaseTexts().forEach(
                 (k,v) -> wflActionTexts.put(k, localizeBuilder(new StringBuilder(v), userLocale).toString())       
        );
        ActionTextLookup.getLegacyTexts().forEach(
                 (k,v) -> otherActionTexts.put(k, localizeBuilder(new StringBuilder(v), userLocale).toString())
        );
        ActionTextLookup.getExtraTexts().forEach( 
                 (k,v) -> otherActionTexts.put(k, localizeBuilder(new StringBuilder(v), userLocale).toString())
        );
        
        Map<String, Object> outer = new HashMap<String, Object>();
        
        outer.put("wflactions", wflActionTexts);
        outer.put("otheractions", otherActionTexts);

        return outer;
    }

    /**
     * Returns only the stored filter value, and an empty immutable map when there are no settings
     * or no filter entry.
     */
    public Map<String, Object> getFilterSettings() throws SecSignException {
        Map<String, Object> settings = settingsDao.getKeyValueMap(getOrgId());

        if (settings.isEmpty() || !settings.containsKey("filter")) {
            return Collections.emptyMap();
        }

        Map<String, Object> filterSettings = new HashMap<String, Object>();
        filterSettings.put("filter", settings.get("filter"));

        return filterSettings;
    }

    /**
     * An empty settings map gives an empty map. Otherwise a missing key counts as "1"; "1" becomes
     * TRUE and any other stored value FALSE.
     */
    public Map<String, Object> getOnlySuccessfulSettings() throws SecSignException {
        Map<String, Object> settings = settingsDao.getKeyValueMap(getOrgId());
        
        if (settings.isEmpty()) {
            return Collections.emptyMap();
        } 
        
        Map<String, Object> onlySuccessfulSettings = new HashMap<>();
        onlySuccessfulSettings.put(
            "onlysuccessfulident",
            settings.getOrDefault("onlysuccessfulident", "1").toString().equals("1") ? Boolean.TRUE : Boolean.FALSE
        );
        onlySuccessfulSettings.put(
            "onlysuccessfulsms",
            settings.getOrDefault("onlysuccessfulsms", "1").toString().equals("1") ? Boolean.TRUE : Boolean.FALSE
        );
        
        return onlySuccessfulSettings;
    }

    /**
     * Empty ids or the text "undefined" return an empty map instead of failing; other non-numeric
     * ids make Long.valueOf or Integer.valueOf throw NumberFormatException.
     */
    public Map<String, Object> getGroupInfo(String groupID, String groupTypeID) {
        
        if((StringUtils.isEmpty(groupID)
             || StringUtils.isEmpty(groupTypeID))
           || groupID.equals("undefined")
           || groupTypeID.equals("undefined")){
            Logger.debug("No groupID or groupTypeID was given. Couldn't retrieve group information. Only for comfort. REST-Request shall continue as normal.");
            return Collections.emptyMap();
        }
        
        long groupIdLong = Long.valueOf(groupID);
        int groupTypeIdLong = Integer.valueOf(groupTypeID);
        
        Map<String, Object> groupInfo = new HashMap<>();
        groupInfo.put("groupname", getGroupName(groupIdLong, groupTypeIdLong));
        return groupInfo;
    }

    /**
     * Looks the name up for the external directory group type or the internal group type; any
     * other type gives "". SQLException and ServiceException are logged and also give "", so a
     * missing name never stops the request.
     */
    @NotNull
    private final String getGroupName(@NotNull Long groupId, @NotNull Integer groupType) {
        Objects.requireNonNull(groupId, "Cannot retrieve name of group. Given groupID must not be null.");
        Objects.requireNonNull(groupId, "Cannot retrieve name of group. Given groupTypeID must not be null.");
        
        String name;
        try {
            name = "";
            // groupType is unboxed for the comparison with the int type id, so it must not be
            // null.
            if (groupType == SignerType.LDAP_REMOTE_USER_GROUP.getTypeId()) {
                name = DaoFactory.getDao(ExtUserGroupProviderDao.class).findById(groupId, connection).getName();
            }
            else if (groupType == SignerType.GROUP.getTypeId()) {
                name = DaoFactory.getDao(UserGroupDao.class).findById(groupId, connection).getName();
            } 
            return name;
        } catch (SQLException | ServiceException e) {
            Logger.debug("Could not retrieve group information for group ID '"+ groupId +"'. Reason: " +e.getLocalizedMessage());
        }
        Logger.debug("Only used for comfort. REST-Request shall continue as normal.");
        return "";
    }

    /**
     * A null or empty map saves nothing. Otherwise the filter is saved when present and non-empty,
     * and both only-successful flags are always saved.
     */
    public void saveSettings(Map<String, Object> settings) throws ServiceException {
        
        if (MapUtil.isEmpty(settings)) {
            return;
        }

        saveFilterSetting((String) settings.get("filter"));
        saveOnlySuccessfulSettings(settings);
    }

    private final void saveFilterSetting(String filter) throws ServiceException {
        if (StringUtils.isEmpty(filter)) {
            return;
        }
        
        SigHistSettings settings = new SigHistSettings();

        settings.setOrgId(getOrgId());
        settings.setName("filter");
        settings.setValue(filter);
        settings.setModifiedBy(getCurrentUserId());

        settingsDao.saveEntry(settings, getOrgId());
    }

    /**
     * A missing key counts as checked, so it is saved as "1"; only a value equal to Boolean.TRUE
     * gives "1", so Boolean.FALSE or the string "true" both give "0". The two settings are saved
     * one after the other.
     */
    private final void saveOnlySuccessfulSettings(Map<String, Object> settings) throws ServiceException {
        if (MapUtil.isEmpty(settings)) {
            return;
        }

        final Object checkedObject = Boolean.TRUE;
        
        String onlySuccessfulIdentVerification = settings.getOrDefault("onlysuccessfulident", checkedObject).equals(checkedObject) ? "1" : "0";
        String onlySuccessfulSms = settings.getOrDefault("onlysuccessfulsms", checkedObject).equals(checkedObject) ? "1" : "0";

        SigHistSettings settingsBO1 = new SigHistSettings();

        settingsBO1.setOrgId(getOrgId());
        settingsBO1.setName("onlysuccessfulident");
        settingsBO1.setValue(onlySuccessfulIdentVerification);
        settingsBO1.setModifiedBy(getCurrentUserId());

        SigHistSettings settingsBO2 = new SigHistSettings();

        settingsBO2.setOrgId(getOrgId());
        settingsBO2.setName("onlysuccessfulsms");
        settingsBO2.setValue(onlySuccessfulSms);
        settingsBO2.setModifiedBy(getCurrentUserId());

        settingsDao.saveEntry(settingsBO1, getOrgId());
        settingsDao.saveEntry(settingsBO2, getOrgId());
    }

    /**
     * Refuses a pattern without an org id, so no query reads across organisations. SQLException is
     * wrapped in a SecSignException. An empty result is returned as an immutable empty list;
     * otherwise each entry gets its localized action description.
     */
    private final List<RemSigHstryView> queryHistory(@NotNull RemSigHstryView selector, String userLocale) throws SecSignException, WorkflowException  {
        Objects.requireNonNull(selector, "Given RemSigHstryView pattern must not be null.");
        
        if (selector.getOrgId() == null) {
        	throw new WorkflowException("Cannot get list of remote signature entries: OrgID is null.");
        }

        List<RemSigHstryView> history;
        try {
            history = remSigHstryDao.findByExample(selector, connection);
        } catch (SQLException e) {
            throw new SecSignException("Cannot read the remote signature history: " + e.getMessage(), e);
        }

        if (history.isEmpty()) {
            return Collections.emptyList();
        }

        for (RemSigHstryView entry : history) {
            entry.setActionTypeDesc(translateActionId(entry.getActionTypeId(), userLocale));
        }

        return history;
    }
    
    /**
     * A null userID gives an empty template without a user id. A user with an ID gets the ID name
     * and, when a profile exists, first name, surname, department and mail. Otherwise, only when
     * the user id record has type id 4, the PIN account name is used as user name. The user id is
     * set whenever userID is given.
     */
    @NotNull
    public RemoteSigHstry getUserHistoryTemplate(Long userID) throws ServiceException, SecSignException, WorkflowException {
        RemoteSigHstry sigHistory = new RemoteSigHstry();

        if(userID != null){
            SecSignID secSignID = secSignIdService.findSecSignId(userID, getOrgId());
            if(secSignID != null) {
                sigHistory.setUsername(secSignID.getIdName());
                IdProfile profile;
                try {
                    // A read failure is wrapped in a ServiceException naming the user id.
                    profile = DaoFactory.getDao(IdProfileUpdater.class).getProfile(userID, connection);
                } catch (SQLException e) {
                    throw new ServiceException("Cannot read the profile of user " + userID, e);
                }
                if(profile != null) {
                    sigHistory.setFirstname(profile.getFirstName());
                    sigHistory.setSurname(profile.getLastName());
                    sigHistory.setDepartment(profile.getDepartment());
                    sigHistory.setMail(profile.getEmailAddress());
                }
            }
            
            else {
                UserId userIdRecord = userIdService.findUserId(userID, getOrgId());
            	if (userIdRecord != null && userIdRecord.getUserIdTypeId().equals(4L)) {
	            	Pin pinIdentity = pinService.findPinAccount(userIdRecord.getId(), userIdRecord.getOrgId());
	            	if (pinIdentity != null) {
	            		sigHistory.setUsername(pinIdentity.getExtAccountName());
	            	}
            	}
            }
            sigHistory.setUserId(userID);
        }

        return sigHistory;
    }

    /**
     * Texts shorter than two characters come back unchanged, so the "" returned for a null action
     * id is never translated.
     */
    private final String getLocalizedText(@NotNull String textId, String localeString) {
        Objects.requireNonNull(textId, "Cannot get localized String. Given ID must not be null.");
        
        StringBuilder textToLocalize = new StringBuilder(textId);
        if (textToLocalize.length() < 2) {
            return textToLocalize.toString();
        }
        return localizeBuilder(textToLocalize, localeString).toString(); 
    }
    
    private final StringBuilder localizeBuilder(StringBuilder textToLocalize, String localeString) {
        if (textToLocalize == null || textToLocalize.length() < 2) {
            return textToLocalize;
        }
        
        // A new OrgTheme for the current organisation is built on each call and translates the
        // text id for the locale.
        return new StringBuilder(new OrgTheme(getOrgId()).translate(textToLocalize.toString(), localeString));
    }
    
    /**
     * Maps the id to a text id through ActionTextLookup and localizes it; a null id gives "".
     */
    private final String translateActionId(Long actionId, String locale) {
        return getLocalizedText(ActionTextLookup.getActionText(actionId), locale);
    }
    
    /**
     * Holds the merged action text ids, built once when the class is first used: the base texts
     * from ActionCodeUtil, then ids 101 and 1001 with their own text ids.
     */
    private static class ActionTextLookup {
        private static final Map<Long, String> ACTION_TEXTS = new HashMap<Long, String>();

        static {
            // putAll runs in this order, so the legacy and extra entries replace base entries with
            // the same id.
            ACTION_TEXTS.putAll(getBaseTexts());
            ACTION_TEXTS.putAll(getLegacyTexts());
            ACTION_TEXTS.putAll(getExtraTexts());
        }
        
        private static Map<Long, String> getActionTexts() {
            return ACTION_TEXTS; 
        }

        static Map<Long, String> getBaseTexts() {
            return ActionCodeUtil.getActionTexts();
        }

        static Map<Long, String> getLegacyTexts() {
            Map<Long, String> legacyTexts = new HashMap<Long, String>();
            legacyTexts.put(101L, "82010000");
            return legacyTexts;
        }

        static Map<Long, String> getExtraTexts() {
            Map<Long, String> extraTexts = new HashMap<Long, String>();
            extraTexts.put(1001L, "82010001");
            return extraTexts;
        }

        /**
         * An unknown id falls back to its own digits, so 42 yields "42", which getLocalizedText
         * then passes to the translator like any text id.
         */
        static String getActionText(Long actionId) {
            if (actionId == null) {
                return "";
            }

            final Map<Long, String> actionTexts = getActionTexts();
            return actionTexts.getOrDefault(actionId, actionId.toString());
        }
    }
}
