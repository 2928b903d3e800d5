/*
 * Turns request values into workflow portfolio filters and then adds them to a WorkflPortfolio
 * query template as nested condition patterns. extractFilters reads fixed request keys into a set
 * of PortfolioFilter objects, each named with a FilterType label. addFilters reads each filter's
 * name back through FilterType.fromLabel and sends it to one add*Filter method. Each add*Filter
 * method builds its own sub-pattern and adds it to the template with addAndPattern. Several of
 * these methods build nested ID subqueries: a pattern whose select list is one ID attribute, used
 * as the right-hand side of an IN condition. The static ENTITY_DESCRIPTORS table is read-only and
 * shared by the handler and signer filters.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Filter builder that extracts workflow filter-values from request parameters and adds them to the given portfolio
 * template.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowFilterBuilder {

    /**
     * Lookup table of the four principal kinds a handler or signer may refer to, in this order:
     * SecSignID, UserGroup, GenericUserGroup and ContactDirGroup. Each entry gives a factory for a
     * fresh pattern, the ID attribute used in the IN condition, the name attribute matched with
     * LIKE, and the table of the nested query. addHandlerFilter treats entry 0 differently from
     * the others, so the order matters.
     */
    private static final EntityDescriptor[] ENTITY_DESCRIPTORS = { new EntityDescriptor(SecSignID::new,
                    "UserIdId", "UserName", "SecSignID"),
            new EntityDescriptor(UserGroup::new, "UserGroupId", "name", "UserGroup"),
            new EntityDescriptor(GenericUserGroup::new, "GenericUserGroupId", "name", "GenericUserGroup"),
            new EntityDescriptor(ContactDirGroup::new, "ContactDirGroupId", "name", "ContactDirGroup") };

    /**
     * Adds portfolio filter-conditions to the given workflow portfolio pattern based on the given filters.
     *
     * @param filters Set with workflow filters. If empty, no conditions will be added.
     * @param portfolio Workflow portfolio template to which the filter-conditions are added.
     * @throws WorkflowException If adding filter-conditions to the template fails.
     * @throws ValidationException If adding filter-conditions to the template fails.
     */
    public void addFilters(Set<PortfolioFilter<?>> filters, @NotNull WorkflPortfolio portfolio)
                    throws WorkflowException, ValidationException {
        // A null portfolio fails here even when there are no filters, because this check runs
        // before the empty check.
        Objects.requireNonNull(portfolio, "Cannot add portfolio filters. Given portfolio pattern must not be null.");
        // With no filters the method returns before the orgId check, so a template without an
        // orgId is accepted as long as nothing is added to it.
        if (CollectionUtil.isEmpty(filters)) {
            return;
        }
        // The orgId is required here because addMetadataFilter copies it into its nested query.
        if (portfolio.getOrgId() == null) {
            throw new WorkflowException(
                            "Cannot add portfolio filter. The workflow portfolio pattern has no orgID set.");
        }
        try {
            for (PortfolioFilter<?> filter : filters) {
                // The filter name must exactly match a FilterType label. Unknown or empty names
                // give null and are skipped silently, so a filter whose name has a typo has no
                // effect.
                FilterType type = FilterType.fromLabel(filter.getName());
                if (type == null) {
                    continue;
                }
                switch (type) {
                    case WORKFLOW_TEMPLATE_ID:
                        addTemplateFilter(filter, portfolio);
                        break;
                    case WORKFLOW_STATUS_ID:
                        addStatusFilter(filter, portfolio);
                        break;
                    // The workflow name is matched as a case-insensitive substring directly on the
                    // template itself, not through a nested pattern.
                    case WORKFLOW_NAME:
                        addLikeFilter(portfolio, "name", extractStringValue(filter));
                        break;
                    case WORKFLOW_STARTER:
                        addStarterFilter(extractStringValue(filter), portfolio);
                        break;
                    case WORKFLOW_MANAGER:
                        addManagerFilter(extractStringValue(filter), portfolio);
                        break;
                    case WORKFLOW_OBSERVER:
                        addObserverFilter(extractStringValue(filter), portfolio);
                        break;
                    case SIGNER:
                        addSignerFilter(extractStringValue(filter), portfolio);
                        break;
                    // DATE_START bounds dateStarted and places no limit on the portfolio state.
                    case DATE_START:
                        addDateRangeFilter(portfolio, "dateStarted",
                                        extractStringValue(filter), false);
                        break;
                    // DATE_END bounds dateChanged and also restricts the result to closed
                    // portfolio states, because closedConditions is true.
                    case DATE_END:
                        addDateRangeFilter(portfolio, "dateChanged",
                                        extractStringValue(filter), true);
                        break;
                    case METADATA:
                        addMetadataFilter(extractStringValue(filter), portfolio);
                        break;
                    default:
                        break;
                }
            }
            // The log line is written only after every filter has been added without an exception.
            Logger.info(portfolio + " has been enriched with filter conditions based on workflow filters: " + filters);
        } catch (ConditionException | ServiceException e) {
            // Parse and condition failures from the helpers are wrapped into a WorkflowException.
            // A ValidationException is not caught here and reaches the caller unchanged.
            throw new WorkflowException("Cannot add portfolio filters to portfolio pattern. "
                            + "One or more filter values are invalid.", e);
        }
    }

    /**
     * Extracts filter-values for portfolio filtering from the given requests values map.
     *
     * @param values Request values map.
     * @param signerValue The value for a signer filter. Can be {@code null}.
     * @return Set with portfolio filter-values.
     */
    @NotNull
    public Set<PortfolioFilter<?>> extractFilters(@NotNull Map<String, String> values, String signerValue) {
        // Each request key that is present becomes one filter, named with the matching FilterType
        // label. The request key can differ from the label: "TemplateId" is stored under the label
        // "WorkflowTemplateId". Absent keys add nothing, so an empty map gives an empty set.
        Objects.requireNonNull(values, "Cannot return workflow filters. Given request values map must not be null.");
        Set<PortfolioFilter<?>> portfolioFilters = new HashSet<>();
        // The template ID is read as a Long. Every other value is kept as a string and parsed
        // later, inside addFilters.
        Long templateId = MapUtil.getLong(values, new String[] { "TemplateId" });
        if (templateId != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.WORKFLOW_TEMPLATE_ID.getLabel(), templateId));
        }
        String statusId = MapUtil.getString(values, new String[] { "WorkflPfStatusId" });
        if (statusId != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.WORKFLOW_STATUS_ID.getLabel(), statusId));
        }
        String workflowName = MapUtil.getString(values, new String[] { "WorkflowName" });
        if (workflowName != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.WORKFLOW_NAME.getLabel(), workflowName));
        }
        String starter = MapUtil.getString(values, new String[] { "WorkflowStarter" });
        if (starter != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.WORKFLOW_STARTER.getLabel(), starter));
        }
        String manager = MapUtil.getString(values, new String[] { "WorkflowManager" });
        if (manager != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.WORKFLOW_MANAGER.getLabel(), manager));
        }
        String observer = MapUtil.getString(values, new String[] { "WorkflowObserver" });
        if (observer != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.WORKFLOW_OBSERVER.getLabel(), observer));
        }
        // The signer filter does not come from the map. The caller passes it in as a separate
        // value.
        if (signerValue != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.SIGNER.getLabel(), signerValue));
        }
        String start = MapUtil.getString(values, new String[] { "DateStart" });
        if (start != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.DATE_START.getLabel(), start));
        }
        String end = MapUtil.getString(values, new String[] { "DateEnd" });
        if (end != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.DATE_END.getLabel(), end));
        }
        String metaData = MapUtil.getString(values, new String[] { "Metadata" });
        if (metaData != null) {
            portfolioFilters.add(new PortfolioFilter<>(FilterType.METADATA.getLabel(), metaData));
        }
        // A HashSet gives no iteration order, so addFilters may add the patterns in any order.
        return portfolioFilters;
    }

    /**
     * Adds a template-ID condition as its own AND pattern. The value -2 is a special case: it asks
     * for rows whose WorkflowTemplateId column is null, instead of matching a template ID. A value
     * that cannot be parsed as a number throws NumberFormatException from extractLongValue, and
     * that exception is not one addFilters wraps.
     */
    private static void addTemplateFilter(@NotNull PortfolioFilter<?> filter, @NotNull WorkflPortfolio portfolio)
                    throws ConditionException {
        Objects.requireNonNull(filter,
                        "Cannot add template filter to portfolio pattern. Given filter must not be null.");
        Objects.requireNonNull(portfolio,
                        "Cannot add template filter to portfolio pattern. Given portfolio pattern must not be null.");
        WorkflPortfolio pathLevel = new WorkflPortfolio();
        Long templateId = extractLongValue(filter);
        if (Long.valueOf(-2).equals(templateId)) {
            pathLevel.setNullColumns(new String[] { FilterType.WORKFLOW_TEMPLATE_ID.getLabel() });
        } else {
            pathLevel.setWorkflowTemplateId(templateId);
        }
        portfolio.addAndPattern(pathLevel);
    }

    /**
     * Splits the requested status values into workflow status IDs and portfolio states, then adds
     * one AND pattern. When both kinds are present, the pattern matches workflPfStatusId, with the
     * portfolioState match attached as an OR condition. For example, "1,2,6" gives
     * workflPfStatusId IN {1,2}, OR portfolioState EQUAL 6.
     */
    private static void addStatusFilter(@NotNull PortfolioFilter<?> filter, @NotNull WorkflPortfolio portfolio)
                    throws ValidationException, ServiceException {
        Objects.requireNonNull(filter,
                        "Cannot add portfolio status filter to portfolio pattern. Given filter must not be null.");
        Objects.requireNonNull(portfolio,
                        "Cannot add portfolio status filter to portfolio pattern. "
                                +
                                "Given portfolio pattern must not be null.");
        StatusFilter statusFilter = parseStatusFilter(filter);
        // Nothing is added when the value is empty or "-1", or when it holds only empty tokens
        // such as ",".
        if (statusFilter == null || statusFilter.statusIds.isEmpty() && statusFilter.portfolioStates.isEmpty()) {
            return;
        }
        WorkflPortfolio pathLevel;
        if (!statusFilter.statusIds.isEmpty()) {
            pathLevel = new WorkflPortfolio();
            addIntSetFilter(pathLevel, "workflPfStatusId", statusFilter.statusIds);
            // The portfolio states go into a nested node that is attached as an OR condition to
            // the status-ID pattern, rather than as a second AND condition.
            if (!statusFilter.portfolioStates.isEmpty()) {
                WorkflPortfolio nestedNode = new WorkflPortfolio();
                addIntSetFilter(nestedNode, "portfolioState", statusFilter.portfolioStates);
                pathLevel.addOrCondition(nestedNode);
            }
        } else {
            // Only portfolio-state values were given, so the pattern holds just that condition.
            pathLevel = new WorkflPortfolio();
            addIntSetFilter(pathLevel, "portfolioState", statusFilter.portfolioStates);
        }
        portfolio.addAndPattern(pathLevel);
    }

    private static void addIntSetFilter(@NotNull WorkflPortfolio portfolio, @NotNull String atPortfolioState,
                    @NotNull Set<Integer> portfolioStatusIds) throws ValidationException {
        // a single value is compared for equality (0), several values with an IN condition (12)
        if (portfolioStatusIds.size() == 1) {
            portfolio.addCondition(atPortfolioState, Entity.EQUAL, portfolioStatusIds.iterator().next());
        } else {
            portfolio.addCondition(atPortfolioState, Entity.IN, portfolioStatusIds);
        }
    }

    /**
     * Parses a comma-separated list of integers, optionally preceded by a prefix that ends in '~'.
     * Values 6 and 7 go to portfolioStates and every other value goes to the status IDs.
     * LinkedHashSet keeps the input order and drops duplicates: "x~3,3,6" gives statusIds {3} and
     * portfolioStates {6}.
     */
    private static StatusFilter parseStatusFilter(@NotNull PortfolioFilter<?> filter) throws ServiceException {
        String values = extractStringValue(filter);
        if (StringUtils.isEmpty(values) || "-1".equals(values)) {
            return null;
        }
        Set<Integer> statusIds = new LinkedHashSet<>();
        String valueSection = values;
        // The prefix is dropped only when '~' is followed by at least one character. For "3~" the
        // whole string is kept, and "3~" then fails to parse, which raises a ServiceException.
        int start = values.indexOf('~');
        if (start >= 0 && start < values.length() - 1) {
            valueSection = values.substring(start + 1);
        }
        // Empty tokens are skipped, so "3,,4" gives {3,4}. Any non-integer token, including one
        // with spaces such as " 4", fails the whole filter.
        for (String var : valueSection.split(",")) {
            if (!StringUtils.isEmpty(var)) {
                try {
                    statusIds.add(Integer.valueOf(var));
                } catch (NumberFormatException e) {
                    throw new ServiceException("Cannot parse portfolio status filter value '" + values + "'.", e);
                }
            }
        }
        Set<Integer> portfolioStates = new LinkedHashSet<>();
        Set<Integer> workflPfStatusIds = new LinkedHashSet<>();
        for (Integer integer : statusIds) {
            if (6 != integer.intValue() && 7 != integer.intValue()) {
                workflPfStatusIds.add(integer);
            } else {
                portfolioStates.add(integer);
            }
        }
        return new StatusFilter(workflPfStatusIds, portfolioStates);
    }

    /**
     * Matches the starter by case-insensitive substring. A row matches either on startedByName, or
     * through startedBy IN a SecSignID subquery that selects UserIdId where UserName matches. An
     * empty value adds nothing.
     */
    private static void addStarterFilter(String starterValue, @NotNull WorkflPortfolio portfolio)
                    throws ValidationException {
        Objects.requireNonNull(portfolio,
                        "Cannot add a workflow starter filter to portfolio pattern. "
                                        + "Given portfolio pattern must not be null.");
        if (StringUtils.isEmpty(starterValue)) {
            return;
        }
        WorkflPortfolio pathLevel = new WorkflPortfolio();
        addLikeFilter(pathLevel, "startedByName", starterValue);
        // This pattern serves as the select list of the nested SecSignID query, so the subquery
        // returns UserIdId values to compare against startedBy.
        SecSignID secSignId = new SecSignID();
        secSignId.setUserIdId(Long.valueOf(1));
        SecSignID startedSecSignId = new SecSignID();
        startedSecSignId.setSelectListPattern(secSignId);
        startedSecSignId.setTableName("SecSignID");
        addLikeFilter(startedSecSignId, "UserName", starterValue);
        WorkflPortfolio nestedNode = new WorkflPortfolio();
        // The ID subquery is attached as an OR condition, so either the stored starter name or the
        // starter's SecSignID user name is enough to match.
        nestedNode.addCondition("startedBy", Entity.IN, startedSecSignId);
        pathLevel.addOrCondition(nestedNode);
        portfolio.addAndPattern(pathLevel);
    }

    /**
     * Both managers and observers go through addHandlerFilter, each with its own pattern type and
     * table name. The supplier must create the same type as the pattern passed in, because the OR
     * branches are built from it.
     */
    private static void addManagerFilter(String managerValue, @NotNull WorkflPortfolio portfolio)
                    throws ValidationException {
        addHandlerFilter(managerValue, portfolio, new WorkflPfManager(), "WorkflPfManager",
                        WorkflPfManager::new);
    }

    private static void addObserverFilter(String observerValue, @NotNull WorkflPortfolio portfolio)
                    throws ValidationException {
        addHandlerFilter(observerValue, portfolio, new WorkflPfObserver(), "WorkflPfObserver",
                        WorkflPfObserver::new);
    }

    /**
     * Builds one nested query on the handler table that selects workflPortfolioId. Entry 0 of
     * ENTITY_DESCRIPTORS becomes a direct IN condition on handlerPattern, and each later entry
     * becomes an OR branch holding its own IN condition. The template then keeps only portfolios
     * whose workflPortfolioId is in that result. The handlerPattern passed in is modified, so each
     * call needs a fresh instance.
     */
    private static void addHandlerFilter(String value, @NotNull WorkflPortfolio portfolio,
                    @NotNull Entity handlerPattern, @NotNull String tableName,
                    @NotNull Supplier<? extends Entity> boSupplier)
                    throws ValidationException {
        Objects.requireNonNull(portfolio,
                        "Cannot add a workflow handler filter to portfolio pattern. "
                                        + "Given portfolio pattern must not be null.");
        Objects.requireNonNull(handlerPattern,
                        "Cannot add a workflow handler filter to portfolio pattern. "
                                        + "Given portfolio handler pattern must not be null.");
        Objects.requireNonNull(tableName, "Cannot add a workflow handler filter to portfolio pattern. "
                        + "Given nested table name must not be null.");
        Objects.requireNonNull(boSupplier, "Cannot add a workflow handler filter to portfolio pattern. "
                        + "Given handler pattern factory must not be null.");
        if (StringUtils.isEmpty(value)) {
            return;
        }
        // createIdSelectPattern decides by type: anything that is not a WorkflPfManager gets a
        // WorkflPfObserver select pattern.
        Entity handlerIdPattern = createIdSelectPattern(handlerPattern);
        handlerPattern.setSelectListPattern(handlerIdPattern);
        handlerPattern.setTableName(tableName);
        boolean first = true;
        for (EntityDescriptor entityDescriptor : ENTITY_DESCRIPTORS) {
            Entity pattern = createLikePattern(entityDescriptor.factory.get(),
                            entityDescriptor.factory, entityDescriptor.valueAttribute,
                            value, entityDescriptor.tableName);
            if (first) {
                // The first descriptor is placed directly on handlerPattern. Adding it as an OR
                // branch instead would leave the base pattern with no condition of its own.
                handlerPattern.addCondition(entityDescriptor.conditionAttribute, Entity.IN, pattern);
                first = false;
            } else {
                // Every later descriptor is wrapped in a fresh handler entity from boSupplier, so
                // each kind of principal becomes a separate OR alternative.
                handlerPattern.addOrCondition(createInPattern(boSupplier, entityDescriptor.conditionAttribute, pattern));
            }
        }
        // The handler subquery returns portfolio IDs, so it is compared against workflPortfolioId
        // on a new node that joins the template with AND.
        WorkflPortfolio nestedNode = new WorkflPortfolio();
        nestedNode.addCondition("workflPortfolioId", Entity.IN, handlerPattern);
        portfolio.addAndPattern(nestedNode);
    }

    /**
     * Matches portfolios that have at least one active step signer matching the value. The match
     * goes through two nested ID queries: signers select workflPfStepId, then steps select
     * workflPortfolioId. An empty value adds nothing.
     */
    private static void addSignerFilter(String signerValue, @NotNull WorkflPortfolio portfolio)
                    throws ValidationException {
        Objects.requireNonNull(portfolio,
                        "Cannot add a signer filter to portfolio pattern. Given portfolio pattern must not be null.");
        if (StringUtils.isEmpty(signerValue)) {
            return;
        }
        WflPfStepSigner signerIdPattern = new WflPfStepSigner();
        signerIdPattern.setWorkflPfStepId(Long.valueOf(1));
        WflPfStepSigner signerPattern = new WflPfStepSigner();
        signerPattern.setSelectListPattern(signerIdPattern);
        signerPattern.setTableName("WflPfStepSigner");
        // Only active signers are considered. Because of this, the signer name and the OR
        // alternatives below are matched against active signer rows only.
        signerPattern.setActive(Boolean.TRUE);
        addLikeFilter(signerPattern, "signerName", signerValue);
        // Adds OR alternatives on the same signer pattern: first the e-mail and external user and
        // group fields, then the linked principals from ENTITY_DESCRIPTORS.
        addSignerOrPattern(signerPattern, signerValue);
        addEntityOrPattern(signerPattern, signerValue);
        WorkflPfStep stepIdPattern = new WorkflPfStep();
        stepIdPattern.setWorkflPortfolioId(Long.valueOf(1));
        WorkflPfStep stepPattern = new WorkflPfStep();
        stepPattern.setSelectListPattern(stepIdPattern);
        stepPattern.setTableName("WorkflPfStep");
        // The steps are narrowed to those whose workflPfStepId appears among the matching signers.
        // This step query then returns portfolio IDs for the outer IN condition.
        stepPattern.addCondition("workflPfStepId", Entity.IN, signerPattern);
        WorkflPortfolio pathLevel = new WorkflPortfolio();
        pathLevel.addCondition("workflPortfolioId", Entity.IN, stepPattern);
        portfolio.addAndPattern(pathLevel);
    }

    /**
     * Adds one OR branch for each signer attribute listed below, each a lowercase substring LIKE
     * on a new WflPfStepSigner.
     */
    private static void addSignerOrPattern(@NotNull Entity pattern, @NotNull String value) throws ValidationException {
        Objects.requireNonNull(pattern, "Cannot add OR-pattern to signer pattern. Given signer pattern must not be null.");
        Objects.requireNonNull(value, "Cannot add OR-pattern to signer pattern. Given like value must not be null.");
        String[] atsEmail = {
            "emailAddress",
            "extUserName",
            "extUserGroup"
        };
        for (String s : atsEmail) {
            WflPfStepSigner orStepSigner = new WflPfStepSigner();
            addLikeFilter(orStepSigner, s, value);
            pattern.addOrCondition(orStepSigner);
        }
    }

    /**
     * Adds one OR branch for each entry in ENTITY_DESCRIPTORS. Each branch requires the signer's
     * ID attribute for that kind of principal to be IN a nested query whose name attribute matches
     * the value.
     */
    private static void addEntityOrPattern(@NotNull Entity pattern, @NotNull String value) throws ValidationException {
        Objects.requireNonNull(pattern, "Cannot add OR-pattern to signer pattern. Given signer pattern must not be null.");
        Objects.requireNonNull(value, "Cannot add OR-pattern to signer pattern. Given filter value must not be null.");
        for (EntityDescriptor entityDescriptor : ENTITY_DESCRIPTORS) {
            WflPfStepSigner orSigner = new WflPfStepSigner();
            orSigner.addCondition(entityDescriptor.conditionAttribute, Entity.IN, createLikePattern(
                    entityDescriptor.factory.get(), entityDescriptor.factory,
                            entityDescriptor.valueAttribute, value, entityDescriptor.tableName));
            pattern.addOrCondition(orSigner);
        }
    }

    /**
     * Adds one AND pattern with BETWEEN, >= or <= on dateAttribute, depending on which bounds were
     * parsed. The input "|" gives no bounds: in that case no date condition is added, but the
     * closed-state condition is still added when closedConditions is true.
     */
    private static void addDateRangeFilter(@NotNull WorkflPortfolio portfolio, @NotNull String dateAttribute,
                    String dateRangeValue, boolean closedConditions) throws ValidationException, ServiceException {
        Objects.requireNonNull(portfolio,
                        "Cannot add date range filter to portfolio pattern. Given portfolio pattern must not be null.");
        Objects.requireNonNull(dateAttribute,
                        "Cannot add date range filter to portfolio pattern. Given date attribute must not be null.");
        // null means the value was empty. A malformed value has already thrown a ServiceException
        // inside parseDateRange.
        DateRange dateRange = parseDateRange(dateRangeValue);
        if (dateRange == null) {
            return;
        }
        WorkflPortfolio dateFilter = new WorkflPortfolio();
        // both bounds, lower bound only or upper bound only
        if (dateRange.from != null && dateRange.to != null) {
            dateFilter.addCondition(dateAttribute, Entity.BETWEEN, dateRange.from, dateRange.to);
        } else if (dateRange.from != null) {
            dateFilter.addCondition(dateAttribute, Entity.GREATER_EQUAL, dateRange.from);
        } else if (dateRange.to != null) {
            dateFilter.addCondition(dateAttribute, Entity.LESS_EQUAL, dateRange.to);
        }
        // The closed-state restriction is added on the same node, so it applies together with the
        // date bounds.
        if (closedConditions) {
            dateFilter.addCondition("portfolioState", Entity.IN,
                            Arrays.asList(PortfolioStateUtil.CLOSED_STATES));
        }
        portfolio.addAndPattern(dateFilter);
    }

    /**
     * Matches portfolios that have a metadata row of the given type whose value equals the decoded
     * value, ignoring case. This is an exact match, not a LIKE. The nested query is limited to the
     * template's orgId, which addFilters has already checked is set.
     */
    private static void addMetadataFilter(String metaDataValue, @NotNull WorkflPortfolio portfolio)
                    throws ValidationException, ServiceException {
        Objects.requireNonNull(portfolio,
                        "Cannot add metadata filter to portfolio pattern. Given portfolio pattern must not be null.");
        MetadataFilter filter = parseMetadataFilter(metaDataValue);
        if (filter == null) {
            return;
        }
        // This pattern serves as the select list, so the metadata subquery returns
        // workflPortfolioId values.
        WorkflPfMetaData metaDataPortfolio = new WorkflPfMetaData();
        metaDataPortfolio.setWorkflPortfolioId(Long.valueOf(1));
        WorkflPfMetaData child = new WorkflPfMetaData();
        child.setSelectListPattern(metaDataPortfolio);
        child.setTableName("WorkflPfMetaData");
        child.setOrgId(portfolio.getOrgId());
        child.setMetaDataTypeId(filter.metaDataTypeId);
        // Applies LOWER to the stored value and lowercases the search value, so "ABC" and "abc"
        // compare equal.
        child.setOperator("value", Entity.LOWER);
        child.addCondition("value", Entity.EQUAL, filter.metaDataValue.toLowerCase());
        WorkflPortfolio pathLevel = new WorkflPortfolio();
        pathLevel.addCondition("workflPortfolioId", Entity.IN, child);
        portfolio.addAndPattern(pathLevel);
    }

    /**
     * Adds a LIKE condition on LOWER(attributeName) with the value wrapped as "%value%", so "Foo"
     * matches any value containing "foo". A null or empty value adds nothing and throws nothing.
     */
    private static void addLikeFilter(@NotNull Entity pattern, @NotNull String attributeName, String filterValue)
                    throws ValidationException {
        Objects.requireNonNull(pattern, "Cannot add like filter to pattern. Given pattern must not be null.");
        Objects.requireNonNull(attributeName, "Cannot add like filter to pattern. Given attribute name must not be null.");
        if (StringUtils.isEmpty(filterValue)) {
            return;
        }
        // compares the lowercased attribute (23) with a LIKE condition (5)
        pattern.setOperator(attributeName, Entity.LOWER);
        pattern.addCondition(attributeName, Entity.LIKE, toLikeValue(filterValue));
    }

    /**
     * Returns a new select-list pattern with workflPortfolioId set, matching the handler's type.
     * Only WorkflPfManager and WorkflPfObserver are handled, and any other type gets the observer
     * variant.
     */
    @NotNull
    private static Entity createIdSelectPattern(@NotNull Entity pattern) {
        Objects.requireNonNull(pattern, "Cannot create portfolio ID select pattern. "
                        + "Given portfolio handler pattern must not be null.");
        if (pattern instanceof WorkflPfManager) {
            WorkflPfManager handlerSelect = new WorkflPfManager();
            handlerSelect.setWorkflPortfolioId(Long.valueOf(1));
            return handlerSelect;
        } else {
            WorkflPfObserver handlerSelect = new WorkflPfObserver();
            handlerSelect.setWorkflPortfolioId(Long.valueOf(1));
            return handlerSelect;
        }
    }

    /**
     * Builds a nested ID query of one principal kind. selectPattern chooses the ID column to
     * return, and a second instance from boSupplier holds the table name and the name LIKE
     * condition. Callers pass two separate instances from the same factory, so the select pattern
     * and the filter pattern are different objects.
     */
    @NotNull
    private static Entity createLikePattern(@NotNull Entity selectPattern,
                    @NotNull Supplier<? extends Entity> boSupplier, @NotNull String valueAttribute,
                    @NotNull String filterValue, @NotNull String nestedBoTableName) throws ValidationException {
        Objects.requireNonNull(selectPattern, "Cannot create like pattern for ID selection. "
                        + "Given select list pattern must not be null.");
        Objects.requireNonNull(boSupplier, "Cannot create like pattern for ID selection. "
                        + "Given filter pattern factory must not be null.");
        Objects.requireNonNull(valueAttribute, "Cannot create like pattern for ID selection. "
                        + "Given value attribute name must not be null.");
        Objects.requireNonNull(filterValue, "Cannot create like pattern for ID selection. "
                        + "Given filter value must not be null.");
        Objects.requireNonNull(nestedBoTableName, "Cannot create like pattern for ID selection. "
                        + "Given nested table name must not be null.");
        // This must run before the pattern is attached, so that the nested query has an ID column
        // to select.
        setIdAttribute(selectPattern);
        Entity filterPattern = boSupplier.get();
        filterPattern.setSelectListPattern(selectPattern);
        filterPattern.setTableName(nestedBoTableName);
        addLikeFilter(filterPattern, valueAttribute, filterValue);
        return filterPattern;
    }

    /**
     * Wraps a nested query in a fresh entity from boSupplier as "attributeName IN value", ready to
     * be added as an OR branch.
     */
    @NotNull
    private static Entity createInPattern(@NotNull Supplier<? extends Entity> boSupplier,
                    @NotNull String attributeName, @NotNull Entity value) throws ValidationException {
        Objects.requireNonNull(boSupplier, "Cannot create IN pattern. Given pattern factory must not be null.");
        Objects.requireNonNull(attributeName, "Cannot create IN pattern. Given attribute name must not be null.");
        Objects.requireNonNull(value, "Cannot create IN pattern. Given BO must not be null.");
        Entity pattern = boSupplier.get();
        pattern.addCondition(attributeName, Entity.IN, value);
        return pattern;
    }

    /**
     * SecSignID is keyed by UserIdId, so it needs its own setter. Every other entity uses the
     * generic setId.
     */
    private static void setIdAttribute(@NotNull Entity selectPattern) {
        Objects.requireNonNull(selectPattern, "Cannot set ID attribute. Given pattern must not be null.");
        if (selectPattern instanceof SecSignID) {
            ((SecSignID)selectPattern).setUserIdId(Long.valueOf(1));
        } else {
            selectPattern.setId(Long.valueOf(1));
        }
    }

    /**
     * Lowercases the whole text and wraps it in '%', so the LIKE matches anywhere in the value.
     * The text is lowercased in the default locale, because toLowerCase is called without an
     * argument.
     */
    @NotNull
    private static String toLikeValue(@NotNull String text) {
        Objects.requireNonNull(text, "Cannot create like value from given value. Given value must not be null.");
        StringBuilder resultBuffer = new StringBuilder();
        resultBuffer.append('%').append(text.toLowerCase()).append('%');
        return resultBuffer.toString();
    }

    /**
     * Long values pass through unchanged, and anything else is parsed from its toString. For
     * example, the string "42" gives 42L, while a non-numeric string throws NumberFormatException.
     */
    @NotNull
    private static Long extractLongValue(@NotNull PortfolioFilter<?> filter) {
        Objects.requireNonNull(filter, "Cannot extract Long value from workflow filter. Given filter must not be null.");
        Object value = filter.getValue();
        if (value instanceof Long) {
            return (Long)value;
        } else {
            // The value must not be null here, because calling toString on it would throw a
            // NullPointerException.
            return Long.valueOf(value.toString());
        }
    }

    /**
     * Every filter except the template one is read through this method, so non-string values are
     * handled by their toString form.
     */
    @NotNull
    private static String extractStringValue(@NotNull PortfolioFilter<?> filter) {
        Objects.requireNonNull(filter, "Cannot extract String value from workflow filter. Given filter must not be null.");
        return filter.getValue().toString();
    }

    /**
     * Expects exactly one '|' between an optional lower and an optional upper date, in the form
     * "from|to". The limit -1 keeps empty trailing parts: "yyyy-MM-dd|" gives a lower bound only,
     * and "|" gives no bounds at all.
     */
    private static DateRange parseDateRange(String filterValues) throws ServiceException {
        if (StringUtils.isEmpty(filterValues)) {
            return null;
        }
        String[] values = filterValues.split("\\|", -1);
        // Values without a '|', or with more than one, are rejected instead of being guessed at.
        if (values.length != 2) {
            throw new ServiceException("Invalid portfolio date filter value '" + filterValues + "'.");
        }
        Date from = parseDate(values[0], false);
        Date to = parseDate(values[1], true);
        return new DateRange(from, to);
    }

    /**
     * Expects "typeId|urlEncodedValue" and splits only at the first '|', so the value itself may
     * contain further '|' characters. For example, "5|a+b" gives type 5 and value "a b".
     */
    private static MetadataFilter parseMetadataFilter(String filterValue) throws ServiceException {
        if (StringUtils.isEmpty(filterValue)) {
            return null;
        }
        // An empty part on either side of the '|', or a missing '|', causes a ServiceException
        // below.
        String[] values = filterValue.split("\\|", 2);
        if (values.length == 2 && !StringUtils.isEmpty(values[0]) && !StringUtils.isEmpty(values[1])) {
            try {
                Long typeId = Long.valueOf(values[0]);
                // Decodes the value as URL-encoded UTF-8. A non-numeric type ID raises
                // NumberFormatException, which is wrapped together with the encoding error.
                String dataValue = URLDecoder.decode(values[1], StandardCharsets.UTF_8.name());
                return new MetadataFilter(typeId, dataValue);
            } catch (UnsupportedEncodingException | NumberFormatException e) {
                throw new ServiceException("Cannot parse workflow metadata filter value '" + filterValue + "'.", e);
            }
        } else {
            throw new ServiceException("Invalid workflow metadata filter value '" + filterValue + "'.");
        }
    }

    /**
     * A value that has exactly the length of "yyyy-MM-dd" is treated as a whole day. It becomes
     * 00:00:00.000 for a lower bound, or 23:59:59.999 for an upper bound, so that "from|to" over
     * the same day covers the full day. Longer values keep the time parsed by DateUtils unchanged.
     */
    private static Date parseDate(String dateValue, boolean end) throws ServiceException {
        if (StringUtils.isEmpty(dateValue)) {
            return null;
        }
        try {
            Date begin = DateUtils.parseDate(dateValue);
            // The check is only on length, so any other 10-character format that DateUtils accepts
            // would also be widened to a whole day.
            if (dateValue.length() == "yyyy-MM-dd".length()) {
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(begin);
                // The time is set in the default time zone of Calendar.getInstance().
                if (end) {
                    endCal.set(Calendar.HOUR_OF_DAY, 23);
                    endCal.set(Calendar.MINUTE, 59);
                    endCal.set(Calendar.SECOND, 59);
                    endCal.set(Calendar.MILLISECOND, 999);
                } else {
                    endCal.set(Calendar.HOUR_OF_DAY, 0);
                    endCal.set(Calendar.MINUTE, 0);
                    endCal.set(Calendar.SECOND, 0);
                    endCal.set(Calendar.MILLISECOND, 0);
                }
                return endCal.getTime();
            } else {
                return begin;
            }
        } catch (ParseException e) {
            throw new ServiceException("Cannot parse portfolio date filter value '" + dateValue + "'.", e);
        }
    }

    /**
     * Each constant's label is both the name written by extractFilters and the name read back by
     * addFilters. WORKFLOW_TEMPLATE_ID's label is also used as the column name in
     * addTemplateFilter's null-column case.
     */
    private enum FilterType {
        WORKFLOW_TEMPLATE_ID("WorkflowTemplateId"),
        WORKFLOW_STATUS_ID("WorkflPfStatusId"),
        WORKFLOW_NAME("WorkflowName"),
        WORKFLOW_STARTER("WorkflowStarter"),
        WORKFLOW_MANAGER("WorkflowManager"),
        WORKFLOW_OBSERVER("WorkflowObserver"),
        SIGNER("Signer"),
        DATE_START("DateStart"),
        DATE_END("DateEnd"),
        METADATA("Metadata");

        private final String label;

        FilterType(String label) {
            this.label = label;
        }

        private final String getLabel() {
            return label;
        }

        /**
         * A linear, case-sensitive search through the constants. It returns null for empty or
         * unknown labels instead of throwing, which is what lets addFilters skip those filters.
         */
        private static FilterType fromLabel(String label) {
            if (StringUtils.isEmpty(label)) {
                return null;
            }
            for (FilterType type : FilterType.values()) {
                if (!type.label.equals(label)) {
                    continue;
                }
                return type;
            }
            return null;
        }
    }

    /**
     * Holds the result of parseStatusFilter. statusIds is matched against workflPfStatusId and
     * portfolioStates against portfolioState. Either set may be empty, but addStatusFilter returns
     * early when both are.
     */
    private static final class StatusFilter {
        private final Set<Integer> statusIds;
        private final Set<Integer> portfolioStates;

        private StatusFilter(@NotNull Set<Integer> statusIds, @NotNull Set<Integer> portfolioStates) {
            this.statusIds = statusIds;
            this.portfolioStates = portfolioStates;
        }
    }

    /**
     * Either bound may be null. A null bound adds no condition for that side.
     */
    private static final class DateRange {
        private final Date from;
        private final Date to;

        private DateRange(Date from, Date to) {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Holds the parsed metadata type ID and the URL-decoded value. Both are checked to be non-null
     * when the object is created.
     */
    private static final class MetadataFilter {
        private final Long metaDataTypeId;
        private final String metaDataValue;

        private MetadataFilter(@NotNull Long metaDataTypeId, @NotNull String metaDataValue) {
            Objects.requireNonNull(metaDataTypeId,
                    "Cannot create metadata filter. Given meta data type ID must not be null.");
            Objects.requireNonNull(metaDataValue,
                    "Cannot create metadata filter. Given meta data value must not be null.");
            this.metaDataTypeId = metaDataTypeId;
            this.metaDataValue = metaDataValue;
        }
    }

    /**
     * Describes one kind of principal for the nested LIKE queries. factory is called once for each
     * pattern built. conditionAttribute is the ID attribute on the outer pattern, compared with
     * IN. valueAttribute is matched with LIKE, and tableName names the nested query's table.
     */
    private static final class EntityDescriptor {
        private final Supplier<? extends Entity> factory;
        private final String conditionAttribute;
        private final String valueAttribute;
        private final String tableName;

        private EntityDescriptor(@NotNull Supplier<? extends Entity> factory, @NotNull String conditionAttribute,
                        @NotNull String valueAttribute, @NotNull String tableName) {
            Objects.requireNonNull(factory, "Cannot create entity descriptor. Given BO factory must not be null.");
            Objects.requireNonNull(conditionAttribute,
                    "Cannot create entity descriptor. Given condition attribute name must not be null.");
            Objects.requireNonNull(valueAttribute,
                    "Cannot create entity descriptor. Given value attribute name must not be null.");
            Objects.requireNonNull(tableName, "Cannot create entity descriptor. Given table name must not be null.");
            this.factory = factory;
            this.conditionAttribute = conditionAttribute;
            this.valueAttribute = valueAttribute;
            this.tableName = tableName;
        }
    }
}
