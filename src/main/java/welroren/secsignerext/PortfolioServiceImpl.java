package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflApprovData;
import welroren.workflow.bo.WorkflClosure;
import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfApproval;
import welroren.workflow.bo.WorkflPfClosure;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowHistory;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowPreset;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Request-scoped service; user and organization always come from the current request through
 * getCurrentUserId and getCurrentOrgId.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioServiceImpl implements PortfolioService {

    @Injected
    private RequestContext context;

    @Injected
    private Connection connection;

    @Injected
    private WorkflowConfigService2 workflowConfigService;

    @Injected
    private SecSignIdService2 secSignIdService;

    @Injected
    private IdProfileService idProfileService;

    @Injected
    private IdProfileService2 signerMetadataService;

    @Injected
    private ServerConfig requestContext;

    @Injected
    private ConfigService userIdService;

    @Injected
    private SignerUnionService signerUnionService;

    @Injected
    private PermissionChecker accessControl;

    @Injected
    private WorkflowAccessChecker accessChecker;

    @Injected
    private ContactLookup userGroupService;

    @Injected
    private PortfolioStepService stepService;

    @Injected
    private WorkflowStepSignerManager stepSignerService;

    @Injected
    private WorkflowPortfolioService templateService;

    @Injected
    private BaseSession session;

    @Injected
    private PortfolioDao portfolioDao;

    @Injected
    private ContactDirectoryGroupService contactDirService;

    @Injected
    private WorkflowStepService portfolioFinder;

    @Injected
    private SignerConfigSupplier collectionService;

    @Injected
    private WorkflowHistoryUpdater historyService;

    @Injected
    private WorkflowClosureDispatcher eventService;

    @Injected
    private PortfolioMetadataService metaDataService;

    @Injected
    private WebhookDispatcher statusEventService;

    @Injected
    private WorkflowFilterBuilder filterService;

    /**
     * Method names checked together in getPortfolioMapByQuery to decide between the own and the
     * organization-wide list.
     */
    private static final String[] recognizedMethods = new String[] {
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getReviewerWorkflowList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getAdminWorkflowList"
    };

    @Override
    public Map<String, Object> getPortfolioMap(final Long userID, final Boolean started, final Boolean pending, final Set<PortfolioFilter<?>> filterData) throws SQLException, WorkflowException, ServiceException {
        Long currentUserId = getCurrentUserId();
        if(currentUserId == null) {
            // Without a logged-in user the request fails with status 401 before any access check.
            throw new WorkflowException("Cannot get portfolio details list. A user must be logged in.", 401);
        } else if(currentUserId.equals(userID) == false) {
            accessControl.checkPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
        }

        return buildPortfolioDetails(userID, filterData, pending, started, getCurrentOrgId());
    }

    private final Map<String, Object> buildPortfolioDetails(Long userID, final Set<PortfolioFilter<?>> filterData, final Boolean pending, final Boolean started, final Long orgID) throws WorkflowException,
            SQLException, ServiceException {
        final Map<String, Object> portfolioMap = collectPortfolioDetails(userID, filterData, pending, started, orgID);

        // If subpattern is enabled for direct signature portfolios in My list AND the call was made from "My list" then get the portfolios and add it to portfolio map
        if (started == null && pending == null) {
            final WorkflowConf config = workflowConfigService.getWorkflowConf(orgID);
            if (config.getSettingBoolean("show_directsignature_portfolios_in_startedworklow_list")) {
                // For the organization-wide call userID is null; the direct signature portfolios
                // are then those of the current user, not of the whole organization.
                userID = userID != null? userID : getCurrentUserId();

                // get the portfolios from DB
                final WorkflowPortfolioService2 portfolioService = DaoFactory.getDao(WorkflowPortfolioService2.class);
                List<WorkflPortfolio> portfolios = portfolioService.getDirectSignaturePortfolios(userID, orgID,
                        (WorkflPortfolio wp) -> {
                            // The checked exceptions of applyFilter are wrapped and rethrown as
                            // IllegalArgumentException, which this method does not declare.
                            try {
                                this.applyFilter(filterData, wp);
                            } catch (WorkflowException | ValidationException e) {
                                throw new IllegalArgumentException("Cannot apply workflow template filter.", e);
                            }
                        }, connection);

                // Filter the deleted/duplicate ones
                portfolios = portfolios.stream()
                        .filter(p -> !PortfolioStateUtil.isDeleted(p.getWorkflPfStatusId()))
                        .distinct()
                        .collect(Collectors.toList());

                final boolean includeAll = true;
                final boolean docNamesIncluded = config.getSettingBoolean("showdocname_in_startedworkflow_list");
                final boolean getSigners = false;
                Map<String, Object> additionalPortfolioMap = getPortfolioDetails(portfolios,
                        includeAll, docNamesIncluded, getSigners);
                // Both maps are keyed by portfolio ID string, so an entry from the direct
                // signature list replaces one from the created list for the same portfolio.
                portfolioMap.putAll(additionalPortfolioMap);
            }
        }
        return portfolioMap;
    }

    /**
     * Collects the details of the portfolios created, managed or observed by the user with ID <code>userID</code>
     * respectively of all portfolios in the organization if <code>userID</code> is <code>null</code>.
     *
     * @param userID Long
     * @param filterData Set
     * @param pending Boolean
     * @param started Boolean
     * @param orgID Long
     * @return Map
     *
     * @throws WorkflowException
     * @throws SQLException
     * @throws ServiceException
     */
    private final Map<String, Object> collectPortfolioDetails(final Long userID, final Set<PortfolioFilter<?>> filterData,
            final Boolean pending, final Boolean started, final Long orgID) throws ServiceException, WorkflowException, SQLException {
        final List<WorkflPortfolio> portfolios = this.queryCreatedPortfolios(userID, filterData, pending, started,
                orgID);

        final long timestamp = System.currentTimeMillis();

        // Created lists take documents as given, without visibility filtering, and look up no
        // current step.
        boolean includeAll = true;
        final WorkflowConf config = workflowConfigService.getWorkflowConf(orgID);
        final boolean docNamesIncluded = config.getSettingBoolean("showdocname_in_startedworkflow_list");
        final boolean getSigners = false;
        final Map<String, Object> portfolioMap = getPortfolioDetails(portfolios, includeAll, docNamesIncluded,
                getSigners);

        final long elapsedTime = System.currentTimeMillis() - timestamp;
        Logger.info("Getting details for created portfolios including steps took " + elapsedTime + "ms.");

        return portfolioMap;
    }

    /**
     * Collects the portfolios created, managed or observed by the user with ID <code>userID</code>. The filter set
     * <code>filterData</code> is applied to the queries.
     *
     * @param userID
     * @param filterData
     * @param pending
     * @param started
     * @param orgID
     * @return List<WorkflPortfolio>
     * @throws WorkflowException
     * @throws SQLException
     * @throws ServiceException
     */
    @NotNull
    private final List<WorkflPortfolio> queryCreatedPortfolios(final Long userID, final Set<PortfolioFilter<?>> filterData,
            final Boolean pending, final Boolean started, final Long orgID) throws WorkflowException, SQLException,
            ServiceException {
        final long timestamp = System.currentTimeMillis();
        UserId user = null;
        if (userID == null) {
            Logger.debug("Get portfolio list");
        } else {
            user = this.userIdService.findUserId(userID, this.requestContext.getPort());
            Logger.debug("Get portfolios created by user " + user);
        }

        // Get workflow portfolios from database
        final WorkflowPortfolioService2 wservice = DaoFactory.getDao(WorkflowPortfolioService2.class);
        WorkflPortfolio wp = new WorkflPortfolio();
        if (userID != null) {
            // The user criterion depends on started: as starter when started is set, otherwise via
            // the user ID. Without userID no user criterion is set and the query spans the whole
            // organization of orgID.
            if (BooleanUtil.isTrue(started)) {
                wp.setStartedBy(userID);
            } else {
                wp.setCreatedBy(userID);
            }
        }
        wp.setOrgId(orgID);
        wp.setTableName("WorkflPortfolio");
        try {
            // The checks are ordered, so pending TRUE wins over any started value and status ID 8
            // is then the only status criterion. With pending and started both null no status
            // criterion is added.
            if (BooleanUtil.isTrue(pending)) {
                wp.setWorkflPfStatusId(Integer.valueOf(8));
            } else if (BooleanUtil.isFalse(started)) {
                wp.setWorkflPfStatusId(Integer.valueOf(PortfolioState.PORTFOLIO_CREATED.getStateId()));
            } else if (BooleanUtil.isTrue(started)) {
                wp.addCondition("WorkflPfStatusId", Entity.NOT_EQUAL, Integer.valueOf(PortfolioState.PORTFOLIO_CREATED.getStateId()));
            }
        } catch (final ValidationException e) {
            throw new WorkflowException("Cannot set workflow portfolio status to get portfolios of user for workflow pattern "
                            + wp, e);
        }

        try {
            this.applyFilter(filterData, wp);
        } catch (final ValidationException e) {
            throw new WorkflowException("Cannot set workflow filter set to get portfolios of user for workflow pattern " + wp,
                    e);
        }

        final WorkflowConf config = workflowConfigService.getWorkflowConf(orgID);
        // If subpattern is enabled for unstarted workflows in My list then add subpattern for them
        if (userID != null && config.getSettingBoolean("show_unstarted_workflows_in_startedworklow_list")
                && started == null && pending == null) {
            final WorkflPortfolio wpSubtree = new WorkflPortfolio();
            wpSubtree.setCreatedBy(userID);
            wpSubtree.setOrgId(orgID);
            wpSubtree.setTableName("WorkflPortfolio");
            wpSubtree.setWorkflPfStatusId(Integer.valueOf(PortfolioState.PORTFOLIO_CREATED.getStateId()));

            try {
                this.applyFilter(filterData, wpSubtree);
            } catch (final ValidationException e) {
                throw new WorkflowException("Cannot set workflow filter set to get portfolios of user for workflow pattern "
                        + wp, e);
            }

            // The union is built on a fresh pattern so that wp itself can be one branch; wp is
            // then replaced by the union for the query below.
            final WorkflPortfolio wpUnion = new WorkflPortfolio();
            wpUnion.addOrCondition(wpSubtree);
            wpUnion.addOrCondition(wp);

            wp = wpUnion;
        }

        // Get list of workflow portfolios
        List<WorkflPortfolio> portfolios = new ArrayList<>(wservice.findByExample(wp, this.connection));

        // Manager and observer queries only run for a given user; the organization-wide list
        // consists of the first query alone.
        if (userID != null) {
            // Unions to get portfolios for managers/directory groups
            final SecSignID sid = this.secSignIdService.findSecSignId(userID, orgID);

            // These parent patterns with owner ID 1 are shared by every manager and observer
            // sub-pattern created below, including those the factories build.
            final WorkflPfManager parent = new WorkflPfManager();
            parent.setPortfolioId(Long.valueOf(1));
            final WorkflPfObserver obsParent = new WorkflPfObserver();
            obsParent.setPortfolioId(Long.valueOf(1));

            WorkflPfManager managerUser = new WorkflPfManager();
            WorkflPfObserver observerUser = new WorkflPfObserver();

            // Builds one manager sub-pattern per identity handed out by addUnion: a user, a group
            // or a contact ID, checked in that order. With none of them set, null is returned and
            // no sub-pattern is built.
            final PatternFactory<WorkflPfManager> mFactory = (uID, grID, cID) -> {
                final WorkflPfManager manager = new WorkflPfManager();
                manager.setOwnerUserId(uID);
                manager.setSelectListPattern(parent);
                manager.setTableName("WorkflPfManager");
                if (uID != null) {
                    manager.setOwnerUserId(uID);
                } else if (grID != null) {
                    manager.setUserGroupId(grID);
                } else if (cID != null) {
                    manager.setContactDirGroupId(cID);
                } else {
                    return null;
                }
                return manager;
            };

            // Same rules as the manager factory, for observer entries.
            final PatternFactory<WorkflPfObserver> oFactory = (uID, grID, cID) -> {
                final WorkflPfObserver observer = new WorkflPfObserver();
                observer.setSelectListPattern(obsParent);
                observer.setTableName("WorkflPfObserver");
                if (uID != null) {
                    observer.setOwnerUserId(uID);
                } else if (grID != null) {
                    observer.setUserGroupId(grID);
                } else if (cID != null) {
                    observer.setContactDirGroupId(cID);
                } else {
                    return null;
                }
                return observer;
            };

            // Add unions for group membership, SecSignID etc.
            boolean useUnion = false;
            if (sid != null) {
                // Without a SecSign ID no group or contact branches are added and only the user's
                // own manager and observer entries are matched.
                useUnion = this.signerUnionService.addUnion(sid, managerUser, mFactory, observerUser, oFactory);
            }

            final WorkflPfManager managerUserOnly = new WorkflPfManager();
            managerUserOnly.setOwnerUserId(userID);
            managerUserOnly.setSelectListPattern(parent);
            managerUserOnly.setTableName("WorkflPfManager");
            final WorkflPfObserver observerUserOnly = new WorkflPfObserver();
            observerUserOnly.setOwnerUserId(userID);
            observerUserOnly.setSelectListPattern(obsParent);
            observerUserOnly.setTableName("WorkflPfObserver");
            // addUnion reports whether it added any branch. Only then is the user-only pattern
            // added as a further branch; otherwise the user-only pattern is used alone.
            if (useUnion) {
                managerUser.addOrCondition(managerUserOnly);
                observerUser.addOrCondition(observerUserOnly);
            } else {
                // No union recognized
                managerUser = managerUserOnly;
                observerUser = observerUserOnly;
            }


            WorkflPortfolio wpManager = new WorkflPortfolio();
            wpManager.setOrgId(orgID);
            wpManager.setTableName("WorkflPortfolio");

            // Only pending narrows the managed and observed queries, to status ID 8; started has
            // no effect on them.
            if (BooleanUtil.isTrue(pending)) {
                wpManager.setWorkflPfStatusId(Integer.valueOf(8));
            }
            // Build pattern for Manager//Observer
            try {
                managerUser.setTableName("WorkflPfManager");
                managerUser.setSelectListPattern(parent);
                wpManager.addCondition("workflPortfolioId", Entity.IN, managerUser);
                this.applyFilter(filterData, wpManager);
            } catch (final ValidationException e) {
                throw new WorkflowException("Cannot set QBE IN pattern fort portfolios managed by user", e);
            }

            // get workflow portfolios for managers
            List<WorkflPortfolio> managerPortfolios = wservice.findByExample(wpManager, this.connection);
            if (CollectionUtil.isNotEmpty(managerPortfolios)) {
                for (final WorkflPortfolio wpPort : managerPortfolios) {
                    // Marking happens before the lists are joined; once joined, the entries no
                    // longer show through which query they were found.
                    wpPort.setOwnerUserIdForManager(userID);
                }

                // A portfolio both created and managed by the user appears twice after this. The
                // distinct step in filterPortfolios keeps the first occurrence in stream order, so
                // created entries win over managed ones and managed over observed ones, as far as
                // equals treats the copies as equal.
                portfolios = CollectionUtil.concat(portfolios, managerPortfolios);
            }

            // A new portfolio pattern is needed because the manager condition is already attached
            // to the previous one.
            wpManager = new WorkflPortfolio();
            wpManager.setOrgId(orgID);
            wpManager.setTableName("WorkflPortfolio");

            if (BooleanUtil.isTrue(pending)) {
                wpManager.setWorkflPfStatusId(Integer.valueOf(8));
            }

            // Build pattern for Manager//Observer
            try {
                observerUser.setTableName("WorkflPfObserver");
                observerUser.setSelectListPattern(obsParent);
                wpManager.addCondition("workflPortfolioId", Entity.IN, observerUser);
                this.applyFilter(filterData, wpManager);
            } catch (final ValidationException e) {
                throw new WorkflowException("Cannot set QBE IN pattern fort portfolios observed by user", e);
            }

            managerPortfolios = wservice.findByExample(wpManager, this.connection);
            if (!managerPortfolios.isEmpty()) {
                for (final WorkflPortfolio wpPort : managerPortfolios) {
                    wpPort.setOwnerUserIdForObserver(userID);
                }

                portfolios = CollectionUtil.concat(portfolios, managerPortfolios);
            }
        }

        final long elapsedTime = System.currentTimeMillis() - timestamp;
        Logger.debug("Found " + portfolios.size() + " portfolios "
                + (userID != null ? "created (or can be managed) by user " + user : "") + "in " + elapsedTime + "ms.");

        // Deleted portfolios are only removed when pending is enabled; the signer-order flag
        // filter and duplicate removal always apply.
        return filterPortfolios(portfolios, BooleanUtil.isTrue(pending));
    }

    @Override
    public String getNameByUser(final String portfolioName, @NotNull final Long orgID) throws SQLException {
        final Date now = new Date();

        Objects.requireNonNull(orgID,
                "Cannot generate a name for the portfolio. Given orgID must not be null.");

        String name = "";
        // A null name falls back to Date.toString() of the current time; an empty string is kept.
        if (portfolioName == null) {
            name = now.toString();
        } else {
            name = portfolioName;
        }

        final WorkflowPortfolioService2 service = DaoFactory.getDao(WorkflowPortfolioService2.class);

        final WorkflowConf workflowCfg = this.workflowConfigService.getWorkflowConf(orgID);
        // Names are only made unique when the configuration uses the workflow name as file name;
        // otherwise the given name or the date string is returned as is.
        if (Boolean.parseBoolean(workflowCfg.getInfrmWflStOnFinish())) {
            String nameCandidate = name;
            // The first duplicate gets the suffix (2). With "Offer" and "Offer (2)" already in the
            // organization, the result is "Offer (3)". Each candidate costs one count query.
            int docNo = 2;

            // Append a counter to the name until it is unique in the organization
            while (service.countPortfoliosByName(nameCandidate, orgID, this.connection) > 0) {
                nameCandidate = name + " (" + docNo++ + ')';
            }
            name = nameCandidate;
        }
        return name;
    }

    @Override
    public WorkflPortfolio createPortfolio(final String name, final Long presetID, final Long contextID, @NotNull final ClientInfoTO clientInfo, @NotNull final Long orgID, final Long templateID) throws WorkflowException, ServiceException, SQLException {
        // Check for mandatory input parameters
        Objects.requireNonNull(clientInfo,
                "Cannot create a new portfolio. Given userInfo TO must not be null.");
        Objects.requireNonNull(orgID, "Cannot create a new portfolio. Given orgID must not be null.");

        final WorkflowPortfolioService2 wservice = DaoFactory.getDao(WorkflowPortfolioService2.class);

        final WorkflPortfolio portfolio = WorkflowPortfolioService2.createPortfolio(name, clientInfo.getPort(), orgID);

        // A preset also sets the signer order flag of the new portfolio.
        if (presetID != null) {
            final WorkflowPreset wPreset = ServiceLocator.getInstance().getPresetService().loadPreset(presetID, orgID);
            portfolio.setWorkflowPresetId(wPreset.getId());
            portfolio.setWorkflowPresetName(wPreset.getName());
            portfolio.setSignerAreOrdered(wPreset.getSignerAreOrdered());
        }

        if (contextID != null) {
            final WorkflowContext wContext = DaoFactory.getDao(WorkflowContextDao.class).load(contextID, orgID, this.connection);
            portfolio.setWorkflowContextId(wContext.getId());
            portfolio.setWorkflowContxtName(wContext.getName());
        }

        if (templateID != null) {
            portfolio.setWorkflowTemplateId(templateID);
        }

        try {
            wservice.insert(portfolio, this.connection);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot create new portfolio", e);
        }

        Logger.info("Created a new portfolio with ID " + portfolio.getId() + " and with transaction id '"
                + portfolio.getTransactionId() + "'.");

        // External sessions are given the new portfolio ID as owner ID; contact signer sessions
        // also get it as signer ID.
        if (BaseSession.isExternalSession(this.requestContext)) {
            ((ExternalSignerSession) requestContext).addOwnerId(portfolio.getId());
            if (requestContext instanceof ContactSignerSession) {
                ((ExternalSignerSession) requestContext).setSignerId(portfolio.getId());
            }
        }

        // History code 1 is written with the client's user agent and address.
        this.historyService.updateHistoryWithIndex(portfolio, null, HistoryEntry.forCode(PortfolioState.PORTFOLIO_CREATED.getStateId()), null, clientInfo.getUserAgent(), clientInfo.getAddress());

        return portfolio;
    }

    /**
     * Collects details for the portfolios in the given portfolio list. <code>documentsGiven</code>
     * states if the value for the resulting <code>docs</code> entry is given and does not need to be filtered.
     *
     * @param list List List of WorkflowPortfolios to get portfolio details for
     * @param documentsGiven boolean
     * @param withDocuments boolean
     * @param withStep boolean
     *
     * @return Map
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    private final Map<String, Object> getPortfolioDetails(final List<WorkflPortfolio> list,
            final boolean documentsGiven, final boolean withDocuments, final boolean withStep)
            throws SQLException, WorkflowException, ServiceException {
        // Callers pass their flags positionally: the list methods hand in includeAll as
        // documentsGiven, the document-name setting as withDocuments and getSigners as withStep.
        List<WorkflPortfolio> portfolios = list;
        if(CollectionUtil.isEmpty(portfolios)) {
            // A new mutable map is returned so callers can still add to it, as
            // buildPortfolioDetails does with putAll.
            return new HashMap<>();
        } else {
            Logger.info("Get portfolio details for " + portfolios.size() + " portfolios in list.");
            Set<Long> ids = portfolios.stream().map(portfolio -> portfolio.getId()).collect(Collectors.toSet());

            // get documents for workflow portfolios
            final DocumentDao documentService = DaoFactory.getDao(DocumentDao.class);
            // Get steps for portfolio
            final WorkflPfStepDao stepService = DaoFactory.getDao(WorkflPfStepDao.class);
            // Steps and documents are loaded for all IDs with one query each instead of once per
            // portfolio.
            Map<Long, List<WorkflPfStep>> stepMap;
            Map<Long, List<WorkflDocument>> documentMap = null;
            try {
                stepMap = stepService.findStepsByPortfolioIds(ids, this.connection);
                if(withDocuments) {
                    documentMap = documentService.findDocumentsByPortfolioIds(ids, false, this.connection);
                }
            } catch (final ValidationException e) {
                throw new WorkflowException("Cannot load the steps and documents of the portfolios", e);
            }

            Map<String, Object> map = new HashMap<>();
            for(final WorkflPortfolio portfolio : portfolios) {
                List<WorkflDocument> docs = null;
                WorkflPfStep currentStep = null;
                Long stepID = null;

                if(withStep) {
                    currentStep = this.getCurrentStep(portfolio);
                    // With withStep set, a portfolio without a step for the current signer is left
                    // out of the result entirely.
                    if(currentStep == null) {
                        continue;
                    }

                    stepID = currentStep.getId();
                }

                if(withDocuments && documentMap != null) {
                    // The portfolio right is checked for each portfolio before its documents are
                    // taken, with the current step ID when withStep is set and null otherwise.
                    this.accessChecker.checkPortfolioRight(portfolio.getId(), stepID, "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList");
                    docs = documentMap.get(portfolio.getId());
                }

                Map<String, Object> portfolioMap = getPortfolioDetailMap(portfolio, docs, stepID, documentsGiven, false, false);

                List<WorkflPfStep> portfolioSteps = stepMap.get(portfolio.getId());
                portfolioMap.put("steps", portfolioSteps);

                if(withStep) {
                    if(currentStep != null) {
                        Map<String, Object> stepMap1 = this.stepService.buildStepInfo(currentStep, portfolio, false,
                                false, false, false, false);
                        portfolioMap.put("workflowstepidtosign", currentStep.getId());
                        portfolioMap.put("workflowstep", stepMap1);
                    }
                }
                // Result keys are portfolio ID strings; a portfolio occurring twice in the list
                // overwrites its own entry.
                map.put(portfolio.getId().toString(), portfolioMap);
            }
            return map;
        }
    }

    /**
     * Filter the portfolios given in <code>portfolios</code>.<br/>
     * <br/>
     * Deleted portfolios will be filtered out if <code>excludeDeleted</code> is <code>true</code>.<br/>
     * <br/>
     * Only portfolios with signer order flag enabled are kept, duplicates are removed.
     *
     * @param portfolios List<WorkflPortfolio>
     * @param excludeDeleted boolean
     * @return List<WorkflPortfolio>
     */
    @NotNull
    private static List<WorkflPortfolio> filterPortfolios(final List<WorkflPortfolio> portfolios,
            final boolean excludeDeleted) {
        Stream<WorkflPortfolio> portfolioStream = portfolios.stream();
        if(excludeDeleted) {
            portfolioStream = portfolioStream.filter(
                    portfolio -> !PortfolioStateUtil.isDeleted(portfolio.getWorkflPfStatusId()));
        }
        // distinct relies on WorkflPortfolio.equals and keeps the first of equal entries in list
        // order.
        return portfolioStream.filter(portfolio -> BooleanUtil.isTrue(portfolio.getSignerAreOrdered())).distinct()
                .collect(Collectors.toList());
    }

    /**
     * <p>
     * Compute and return the list of portfolios for the current logged-in user.<br/>
     * <br/>
     * If the user has no access to the overall portfolio lists, only the portfolios of the current user are listed.
     *
     * @param filterData
     * @param started
     * @param pending
     * @return Map<String, Object> The portfolio list. Key is ID of portfolio as string, value is map with portfolio
     *         related details.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public Map<String, Object> getPortfolioMapByQuery(final Set<PortfolioFilter<?>> filterData, final Boolean started, final Boolean pending)
            throws SQLException, WorkflowException, ServiceException {
        // Callers without access get only their own list through getPortfolioMap, which also
        // demands a logged-in user. Callers with access get the organization-wide list with userID
        // null.
        if (this.accessControl.hasAnyPermission(recognizedMethods) == false) {
            Long userID = getCurrentUserId();
            return getPortfolioMap(userID, started, pending, filterData);
        } else {
            return this.buildPortfolioDetails(null, filterData, pending, started, getCurrentOrgId());
        }
    }

    /**
     * Collect the details of the started portfolios of the organization.
     *
     * @param filterData
     * @return The map of all portfolio related details. Key is ID of portfolio as string, value is map with portfolio
     *         related details.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public Map<String, Object> getPortfolioMapAll(final Set<PortfolioFilter<?>> filterData) throws SQLException, WorkflowException, ServiceException {
        // userID null spans the whole organization and skips the manager and observer queries.
        return collectPortfolioDetails(null, filterData, Boolean.FALSE, Boolean.TRUE, getCurrentOrgId());
    }

    /**
     * Collect the details of the not yet started portfolios of the organization.
     *
     * @param filterData
     * @return Map
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public Map<String, Object> getPortfolioStatusMap(final Set<PortfolioFilter<?>> filterData)
            throws SQLException, WorkflowException, ServiceException {
        return collectPortfolioDetails(null, filterData, Boolean.FALSE, Boolean.FALSE, getCurrentOrgId());
    }

    /**
     * <p>
     * Compute and return the details of the pending portfolios of the current user.
     *
     * @param filterData
     * @return Map<String, Object> The portfolio map. Key is ID of portfolio as string, value is map with
     *         portfolio related details.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public Map<String, Object> getPortfolioDetailMap(final Set<PortfolioFilter<?>> filterData) throws SQLException, WorkflowException, ServiceException {
        Long userID = getCurrentUserId();
        return collectPortfolioDetails(userID, filterData, Boolean.TRUE, null, getCurrentOrgId());
    }

    @Override
    public Map<String, Object> getPortfolioMapForUser(final Long userID, final boolean pending, final Set<PortfolioFilter<?>> filterData)
            throws WorkflowException, SQLException, ServiceException {
        final Long currentUserID = getCurrentUserId();

        if (currentUserID == null) {
            throw new WorkflowException("Cannot get portfolio details list. A user must be logged in.", 401);
        } else if (currentUserID.equals(userID) == false) {
            this.accessControl.checkPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList");
        }

        final Long orgID = getCurrentOrgId();

        final long timestamp = System.currentTimeMillis();

        List<WorkflPortfolio> portfolios = findSignablePortfolios(userID, pending, filterData);

        if(pending) {
            final long elapsedTime = System.currentTimeMillis() - timestamp;
            Logger.debug("Found " + CollectionUtil.size(portfolios) + " portfolios user '" + userID
                    + "' must sign in org '" + this.context.getOrgName(orgID, this.connection) + "' (" + orgID + ") in "
                    + elapsedTime + "ms.");
        } else {
            final long elapsedTime = System.currentTimeMillis() - timestamp;
            Logger.debug("Found " + CollectionUtil.size(portfolios) + " portfolios user '" + userID
                    + "' is signer in org '" + this.context.getOrgName(orgID, this.connection) + "' (" + orgID + ") in "
                    + elapsedTime + "ms.");
        }

        return getSignerPortfolioDetailsFromList(portfolios);
    }

    /**
     * Assigns the given portfolios to their workflow collection and collects their details including the step
     * the current user can sign.
     *
     * @param portfolios List
     *
     * @return Map Key is ID of portfolio as string, value is map with portfolio related details.
     * @throws WorkflowException
     * @throws SQLException
     * @throws ServiceException
     */
    private final Map<String, Object> getSignerPortfolioDetailsFromList(final List<WorkflPortfolio> portfolios)
            throws WorkflowException, SQLException, ServiceException {
        // Assignment runs before the details are read; both look up the current step per
        // portfolio.
        this.assignToCollection(portfolios);

        final WorkflowConf config = this.workflowConfigService.getWorkflowConf(getCurrentOrgId());
        boolean docNamesIncluded = config.getSettingBoolean("showdocname_in_sigrequest_list");
        boolean getSigners = true;
        // includeAll false makes documents go through the visibility filter for the step, and
        // getSigners true drops portfolios without a current step.
        boolean includeAll = false;
        final long timestamp = System.currentTimeMillis();
        final Map<String, Object> map = getPortfolioDetails(portfolios, includeAll, docNamesIncluded, getSigners);

        final long elapsedTime = System.currentTimeMillis() - timestamp;
        Logger.info("Getting details for portfolios to be signed including steps took " + elapsedTime + "ms.");
        return map;
    }

    /**
     * Return number of {@link WorkflPortfolio} the user with ID <code>currentUserID</code> must sign.
     *
     * @return long Number of {@link WorkflPortfolio} the user with ID <code>currentUserID</code> must sign.
     * @throws WorkflowException
     * @throws SQLException
     * @throws ServiceException
     */
    @Override
    public long countActiveSteps(@NotNull final Long currentUserID) throws WorkflowException, SQLException, ServiceException {
        // Counts after all filtering, with pending only and no filter set.
        List<WorkflPortfolio> ported = findSignablePortfolios(currentUserID, true, null);
        return ported.size();
    }

    /**
     * Return number of {@link WorkflPortfolio} the user with ID <code>currentUserID</code> created, manages or
     * observes.
     *
     * @return long Number of {@link WorkflPortfolio} found for the user with ID <code>currentUserID</code>.
     * @throws WorkflowException
     * @throws SQLException
     * @throws ServiceException
     */
    @Override
    public long countPendingSteps(@NotNull final Long currentUserID) throws WorkflowException, SQLException, ServiceException {
        Long currentOrgId = this.getCurrentOrgId();
        // Uses the My list query with started and pending null, so the unstarted branch is
        // included when configured.
        List<WorkflPortfolio> list = this.queryCreatedPortfolios(currentUserID, null, null, null, currentOrgId);
        return list.size();
    }

    @Override
    public long countStartedWorkflows(@NotNull final Long currentUserID) throws WorkflowException, SQLException, ServiceException {
        return this.queryCreatedPortfolios(currentUserID, null, null, Boolean.TRUE, this.getCurrentOrgId()).size();
    }

    @Override
    public long countPendingPortfolios(@NotNull final Long currentUserID) throws WorkflowException, SQLException, ServiceException {
        return findSignablePortfolios(currentUserID, true, null).size();
    }

    /**
     * <p>
     * Retrieves all portfolios some user is assigned as signer in, directly, by group membership or by his
     * SecSign ID name.
     * </p>
     *
     *
     * @param currentUserID The ID of the user signable portfolios should be retrieved for.
     * @param pending If <code>true</code> only pending portfolios are retrieved.
     * @param filterData The filter set applied to the portfolio queries.
     * @return List<WorkflPortfolio> The list of portfolios <code>currentUserID</code> is signer in.
     *
     * @throws ServiceException
     * @throws WorkflowException
     * @throws SQLException
     */
    @NotNull
    private final List<WorkflPortfolio> findSignablePortfolios(@NotNull final Long currentUserID, final boolean pending,
            @Nullable final Set<PortfolioFilter<?>> filterData) throws ServiceException, WorkflowException, SQLException {
        Long currentOrgId = this.getCurrentOrgId();

        final UserId user = this.userIdService.findUserId(currentUserID, this.requestContext.getPort());

        if (pending) {
            Logger.debug("Retrieve all pending portfolios user '" + user + "' must sign in org '"
                    + this.context.getOrgName(currentOrgId, this.connection) + "' (" + currentOrgId + ")");
        } else {
            Logger.debug("Retrieve all portfolios user '" + user + "' is signer in org '"
                    + this.context.getOrgName(currentOrgId, this.connection) + "' (" + currentOrgId + ")");
        }

        // Group membership
        final SecSignID sid = this.secSignIdService.findSecSignId(currentUserID, currentOrgId);

        final WflPfStepSigner parent = new WflPfStepSigner();
        parent.setWorkflPfStepId(Long.valueOf(1));

        // Union pattern of all signer conditions matching the user
        WflPfStepSigner patternUser = new WflPfStepSigner();

        // Group and contact entries are matched with signer type GROUP; the user's own entry is
        // built separately below with signer type USER.
        final PatternFactory<WflPfStepSigner> wPfStepSignerFactory = (uID, grID, cID) -> {
            final WflPfStepSigner wPfStepSigner = new WflPfStepSigner();

            if(uID != null) {
                wPfStepSigner.setUserIdId(uID);
            } else if(grID != null) {
                wPfStepSigner.setUserGroupId(grID);
            } else if(cID != null) {
                wPfStepSigner.setContactDirGroupId(cID);
            } else {
                return null;
            }

            wPfStepSigner.setSignerTypeId(Long.valueOf(SignerType.GROUP.getTypeId()));
            wPfStepSigner.setActive(Boolean.TRUE);
            wPfStepSigner.setSelectListPattern(parent);
            wPfStepSigner.setTableName("WflPfStepSigner");
            return wPfStepSigner;
        };

        // Add unions for group membership, SecSignID etc.
        boolean useUnion = this.signerUnionService.addUnion(sid, patternUser, wPfStepSignerFactory);

        WflPfStepSigner patternUserOnly = null;

        // primary condition: user as signer
        patternUserOnly = new WflPfStepSigner();
        patternUserOnly.setUserIdId(currentUserID);
        patternUserOnly.setSignerTypeId(Long.valueOf(SignerType.USER.getTypeId()));
        patternUserOnly.setActive(Boolean.TRUE);
        patternUserOnly.setSelectListPattern(parent);
        patternUserOnly.setTableName("WflPfStepSigner");

        // secondary condition: user assigned as signer by his SecSign ID name
        WflPfStepSigner userPattern2 = null;
        final String name = sid != null? sid.getName() : null;

        // match the user name in lower case
        if (sid != null && name != null) {
            userPattern2 = new WflPfStepSigner();
            userPattern2.setUserName(name.toLowerCase());
            userPattern2.setSignerTypeId(Long.valueOf(SignerType.USER.getTypeId()));
            userPattern2.setActive(Boolean.TRUE);
            userPattern2.setSelectListPattern(parent);
            userPattern2.setTableName("WflPfStepSigner");
        }

        // A name branch alone also switches to the union, so the user-only pattern is kept as a
        // branch whenever the name pattern exists.
        if (useUnion || userPattern2 != null) {
            patternUser.addOrCondition(patternUserOnly);

            if (userPattern2 != null) {
                patternUser.addOrCondition(userPattern2);
            }
        } else {
            // No union recognized
            patternUser = patternUserOnly;
        }

        // Find portfolios matching the signer pattern
        final boolean filterVisibility = !pending;
        List<WorkflPortfolio> portfolios = this.findPortfoliosBySigner(patternUser, filterVisibility, filterData);
        Logger.debug("Found " + portfolios.size()
                + " portfolios the user '" + user + "' is signer in. Org for signer is: '"
                + this.context.getOrgName(getCurrentOrgId(), this.connection) + "' (" + getCurrentOrgId() + ')');

        // Removes entries in place from the list returned by findPortfoliosBySigner, before
        // deleted and flag filtering.
        removeSameSignerPortfolios(portfolios, currentUserID, currentOrgId);

        // Deleted portfolios are always removed here, independent of pending; filterPortfolios
        // then applies its own pending-dependent check.
        portfolios = excludeDeletedPortfolios(portfolios);
        portfolios = filterPortfolios(portfolios, pending);
        Logger.debug(portfolios.size() + " portfolios the user '" + user
                + "' is signer in after filtering. Org for signer is: '"
                + this.context.getOrgName(getCurrentOrgId(), this.connection) + "' (" + getCurrentOrgId() + ')');

        return portfolios;
    }


    /**
     * Find portfolios the external signer with the given name is signer in.
     * @param emailAddress
     * @param pending
     * @param filterData
     * @return
     * @throws ServiceException
     * @throws WorkflowException
     * @throws SQLException
     */
    @NotNull
    private final List<WorkflPortfolio> findExternalSignerPortfolios(@NotNull final String emailAddress, final boolean pending,
            @Nullable final Set<PortfolioFilter<?>> filterData) throws ServiceException, WorkflowException, SQLException {

        // The null check precedes any logging, so a null address fails before the organization
        // name is looked up.
        Objects.requireNonNull(emailAddress,
                "Cannot retrieve portfolios for external signer. Given external signer name must not be null.");

        if (pending) {
            Logger.debug("Retrieve all pending portfolios the external signer '" + emailAddress
                    + "' must sign. Org for signer is: '" + this.context.getOrgName(getCurrentOrgId(), this.connection)
                    + "' (" + getCurrentOrgId() + ')');
        } else {
            Logger.debug("Retrieve all portfolios the external signer '" + emailAddress
                    + "' is signer in. Org for signer is: '"
                    + this.context.getOrgName(getCurrentOrgId(), this.connection) + "' (" + getCurrentOrgId() + ')');
        }

        final WflPfStepSigner parent = new WflPfStepSigner();
        parent.setWorkflPfStepId(Long.valueOf(1));

        // external signer as signer
        final WflPfStepSigner patternExternal = new WflPfStepSigner();

        patternExternal.setSelectListPattern(parent);
        patternExternal.setTableName("WflPfStepSigner");

        patternExternal.setSignerTypeId(Long.valueOf(SignerType.EXTERNAL_SIGNER.getTypeId()));
        patternExternal.setActive(Boolean.TRUE);
        patternExternal.setSignerName(emailAddress.toLowerCase());

        // match the signer name case insensitively
        try {
            patternExternal.addCondition("SignerName", Entity.LOWER, null);
        } catch (final ValidationException e) {
            throw new ServiceException("Cannot set lower case for signer name: " + e.getMessage(), e);
        }

        final boolean getAll = !pending;

        // Get the external signer portfolio(s) and filter them
        List<WorkflPortfolio> portfolios = this.findPortfoliosBySigner(patternExternal, getAll, filterData);

        Logger.debug("Found " + portfolios.size()
                + " portfolios the external signer '" + emailAddress + "' is signer in. Org for signer is: '"
                + this.context.getOrgName(getCurrentOrgId(), this.connection) + "' (" + getCurrentOrgId() + ')');

        // External signers are not passed through the same-signer check that
        // findSignablePortfolios applies to users.
        portfolios = excludeDeletedPortfolios(portfolios);
        portfolios = filterPortfolios(portfolios, pending);

        Logger.debug(portfolios.size() + " portfolios the external signer '" + emailAddress
                + "' is signer in after filtering. Org for signer is: '"
                + this.context.getOrgName(getCurrentOrgId(), this.connection) + "' (" + getCurrentOrgId() + ')');

        return portfolios;
    }

    @NotNull
    private final List<WorkflPortfolio> findPortfoliosBySigner(@NotNull final WflPfStepSigner patternUser, final boolean getAll, @Nullable final Set<PortfolioFilter<?>> filterData)
            throws WorkflowException, SQLException {

        final Long currentOrgId = this.getCurrentOrgId();
        final WorkflowPortfolioService2 wservice = DaoFactory.getDao(WorkflowPortfolioService2.class);

        List<WorkflPortfolio> portfolios = null;

        // getAll selects portfolios through an inactive step whose signers match; the pending
        // branch matches the step reference directly and limits to pending states.
        if (getAll) {
            // get portfolios having an inactive step the signer pattern matches
            final WorkflPortfolio sWPort = new WorkflPortfolio();
            try {
                final WorkflPfStep wSubStep = new WorkflPfStep();
                wSubStep.setWorkflPortfolioId(Long.valueOf(1));
                final WorkflPfStep wSubStepRmiter = new WorkflPfStep();
                wSubStepRmiter.addCondition("workflPfStepId", Entity.IN, patternUser);
                wSubStepRmiter.setActive(Boolean.FALSE);
                wSubStepRmiter.setTableName("WorkflPfStep");
                wSubStepRmiter.setSelectListPattern(wSubStep);
                sWPort.setOrgId(currentOrgId);
                sWPort.addCondition("WorkflPortfolioId", Entity.IN, wSubStepRmiter);
                sWPort.setTableName("WorkflPortfolio");

                this.applyFilter(filterData, sWPort);
            } catch (final ValidationException e) {
                throw new WorkflowException(
                        "Cannot get portfolios for user as signer for nested pattern", e);
            }

            // send query and get portfolios
            portfolios = new ArrayList<>(wservice.findByExample(sWPort, this.connection));
        } else {
            // get pending portfolios with a step the signer pattern matches
            final WorkflPortfolio wPort = new WorkflPortfolio();
            wPort.setOrgId(currentOrgId);

            try {
                // patternUser belongs to the caller and is modified here; the same instance is
                // reused in the nested query below.
                patternUser.setTableName("WflPfStepSigner");
                wPort.addCondition("workflPfStepId", Entity.IN, patternUser);
                wPort.addCondition("portfolioState", Entity.IN, Arrays.asList(PortfolioStateUtil.PENDING_STATES));
                this.applyFilter(filterData, wPort);
            } catch (final ValidationException e) {
                throw new WorkflowException(
                        "Cannot get portfolios user is signer in workflow portfolio steps for pattern list", e);
            }

            portfolios = new ArrayList<>(wservice.findByExample(wPort, this.connection));

            // count pending portfolios of the org with unordered signers
            final WorkflPortfolio unorderedPortFolio = new WorkflPortfolio();
            unorderedPortFolio.setNoteEdit(Boolean.FALSE);
            unorderedPortFolio.setOrgId(currentOrgId);
            try {
                unorderedPortFolio.addCondition("portfolioState", Entity.IN, Arrays.asList(PortfolioStateUtil.PENDING_STATES));
            } catch (final ValidationException e) {
                throw new WorkflowException("Cannot get number of unordered portfolios in org", e);
            }

            // The count is a pre-check: the nested query for inactive steps with ordered FALSE
            // only runs if the organization has pending portfolios with NoteEdit FALSE.
            long unorderedcount = wservice.count(unorderedPortFolio, this.connection);

            if (unorderedcount > 0) {
                // Nested subquery for inactive unordered steps the signer pattern matches
                final WorkflPortfolio patternPort2 = new WorkflPortfolio();
                patternPort2.setOrgId(currentOrgId);
                try {
                    final WorkflPfStep wSubStep = new WorkflPfStep();
                    wSubStep.setWorkflPortfolioId(Long.valueOf(1));
                    final WorkflPfStep wSubStepRmiter = new WorkflPfStep();
                    wSubStepRmiter.addCondition("workflPfStepId", Entity.IN, patternUser);
                    wSubStepRmiter.setActive(Boolean.FALSE);
                    wSubStepRmiter.setOrdered(Boolean.FALSE);
                    wSubStepRmiter.setTableName("WorkflPfStep");
                    wSubStepRmiter.setSelectListPattern(wSubStep);
                    patternPort2.setTableName("WorkflPortfolio");
                    patternPort2.setNoteEdit(Boolean.FALSE);
                    patternPort2.addCondition("workflPortfolioId", Entity.IN, wSubStepRmiter);
                    patternPort2.addCondition("portfolioState", Entity.IN, Arrays.asList(PortfolioStateUtil.PENDING_STATES));

                    this.applyFilter(filterData, patternPort2);
                } catch (final ValidationException e) {
                    throw new WorkflowException(
                            "Cannot get portfolios for user as signer for nested pattern", e);
                }

                // retrieve portfolio list.
                final List<WorkflPortfolio> ported2 = wservice.findByExample(patternPort2, this.connection);
                if (!ported2.isEmpty()) {
                    // Portfolios found by both queries are added twice; duplicates are only
                    // removed later by filterPortfolios.
                    portfolios.addAll(ported2);
                }
            }
        }
        return portfolios;
    }

    /**
     * Filters all deleted portfolios and returns the list.
     *
     * @param portfolios The list of portfolios to filter
     * @return List<WorkflPortfolio> The list with all portfolios from list <code>portfolios</code> except the
     *         deleted ones.
     */
    @NotNull
    private static List<WorkflPortfolio> excludeDeletedPortfolios(final List<WorkflPortfolio> portfolios) {
        // intValue() requires every portfolio to carry a status ID; a null one throws a
        // NullPointerException.
        return portfolios.stream().filter(portfolio -> !PortfolioStateUtil.isDeleted(portfolio.getWorkflPfStatusId().intValue()))
                .collect(Collectors.toList());
    }

    /**
     * Get the step of workflow portfolio <code>portfolio</code> which can be signed by the current user.
     *
     * @param portfolio WorkflPortfolio
     *
     * @return WorkflPfStep The portfolio step which can be signed by current user.
     * @throws SQLException
     * @throws WorkflowException
     */
    public WorkflPfStep getCurrentStep(final WorkflPortfolio portfolio) throws SQLException, WorkflowException, ServiceException {
        // External sessions are matched to steps by e-mail, all other sessions by the current user
        // ID.
        if (this.requestContext instanceof ExternalSignerSession) {
            final String name = ((ExternalSignerSession) this.requestContext).getEmail();
            return this.stepService.getPortfolioStepByName(name, portfolio);
        } else {
            final Long userID = getCurrentUserId();
            return this.stepService.getPortfolioStepByTemplate(userID, portfolio);
        }
    }

    /**
     * Collect all details about the portfolio <code>portfolio</code> as a map, including the documents visible
     * for the step <code>stepId</code> as entry <code>docs</code>. If <code>documentsGiven</code> is
     * <code>true</code> the given documents are used without filtering.
     *
     * @param portfolio WorkflPortfolio
     * @param documents List
     * @param stepId Long
     * @param documentsGiven boolean
     * @param checkPermissions boolean
     * @param checkExpiration boolean
     *
     * @return Map The portfolio detail map.
     * @throws WorkflowException
     * @throws ServiceException
     * @throws SQLException
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPortfolioDetailMap(final WorkflPortfolio portfolio, final List<WorkflDocument> documents,
            Long stepId, final boolean documentsGiven, final boolean checkPermissions,
            final boolean checkExpiration) throws SQLException, WorkflowException, ServiceException {
        final Long portfolioID = portfolio.getId();
        // Get workflow profile details map
        final Map<String, Object> map = AbstractDao.toMap(portfolio);
        // Add workflow details to profile details map
        mergePortfolioData(portfolio, map);

        // Approvals are only added once the portfolio is in an end state.
        if (WorkflowPortfolioService2.isEndState(portfolio)) {
            addApprovals(portfolio, map);
        }

        // Without an explicit step the portfolio's current step decides which documents are
        // visible.
        if (stepId == null) {
            stepId = portfolio.getWorkflPfStepId();
        }
        // Gather document details for portfolio
        List<SignableDocument> filteredDocuments = null;
        if (documentsGiven) {
            // Given documents are used unfiltered. The cast is unchecked, so every element must be
            // a SignableDocument or the loop below fails with a ClassCastException.
            filteredDocuments = (List<SignableDocument>) (List<?>) documents;
        } else {
            filteredDocuments = ArchiveDownloader.getDocumentList(documents, portfolio, stepId,
                    checkPermissions, checkExpiration, this.context, this.connection);
        }

        // Convert to Map
        final List<Map<String, Object>> docs = new LinkedList<>();
        if (CollectionUtil.isNotEmpty(filteredDocuments)) {
            for (final SignableDocument doc : filteredDocuments) {
                // Every document must belong to this portfolio, compared through getVersion(); a
                // single foreign document aborts the call with status 500.
                if (portfolioID.equals(doc.getPortfolioId()) == false) {
                    throw new WorkflowException("Found workflow document which does not belong to the portfolio with ID '"
                            + portfolioID + "'.", 500);
                }

                final Map<String, Object> docMap = SignableDocument.toMap(doc);
                docs.add(docMap);
            }
        }
        // Add documents to portfolio details map
        map.put("docs", docs);

        return map;
    }

    /**
     * Find workflow portfolio with ID <code>id</code> and with all depended entities.
     *
     * @param id Long The workflow portfolio to get all details for
     * @return WorkflPortfolio The workflow portfolio with all depended data.
     * @throws WorkflowException
     */
    @Override
    public WorkflPortfolio findPortfolioById(final Long id) throws WorkflowException {
        return this.loadPortfolio(id, true);
    }

    @Override
    public WorkflPortfolio loadPortfolio(final Long ID, final boolean detailed) throws WorkflowException {
        // Lookups are always scoped to the organization of the current request.
        final Long orgId = this.getCurrentOrgId();

        return this.portfolioFinder.findPortfolio(orgId, ID, detailed, this.requestContext);
    }

    /**
     * Find Workflow portfolios corresponding to the given portfolio IDs and build map values from their details.
     *
     * @param portfolioIds Set<Long>
     *
     * @return Map<String, Object> Key is ID of portfolio as string, value is map with portfolio related details.
     * @throws WorkflowException
     * @throws ServiceException
     * @throws SQLException
     */
    @Override
    public Map<String, Object> getPortfoliosByIds(final Set<Long> portfolioIds)
            throws WorkflowException, ServiceException, SQLException {

        final List<WorkflPortfolio> portfolioList;
        Map<String, Object> portfolioMap;

        try {
            portfolioList = this.portfolioDao.findByIds(portfolioIds);

            // With these positional flags no documents are loaded and no current step is looked
            // up, so every found portfolio is listed.
            final boolean includeList = true;
            final boolean documentsGiven = false;
            final boolean checkDetails = false;
            portfolioMap = this.getPortfolioDetails(portfolioList, includeList, documentsGiven, checkDetails);
        } catch (final SecSignException e) {
            throw new WorkflowException(
                    "Workflow portfolio with IDs '" + portfolioIds.toString() + "' could not be found.", e);
        }
        return portfolioMap;
    }

    /**
     * If the forbid same signer setting is enabled for the organization, removes all portfolios from the list
     * the user with ID <code>currentClientId</code> has no access to.
     *
     * @param portfolios List<WorkflPortfolio>
     * @param currentClientId Long
     * @param currentOrgId Long
     * @throws ServiceException
     * @throws WorkflowException
     */
    private final void removeSameSignerPortfolios(final List<WorkflPortfolio> portfolios, final Long currentClientId, final Long currentOrgId)
            throws ServiceException, WorkflowException {

        // Changes portfolios in place, so the list must be mutable. Any exception, including those
        // from the access checks, is rethrown as a WorkflowException.
        try {
            if (CollectionUtil.isEmpty(portfolios)) {
                return;
            }

            // Check for forbidSameSigner config
            if (this.workflowConfigService.isForbidSameSignerEnabled(currentOrgId) == false) {
                return;
            }

            // Check if the current user has access for the portfolios
            final List<Long> plist = new ArrayList<>();
            for (final WorkflPortfolio portfolio : portfolios) {
                if (!this.stepService.hasPortfolioAccess(portfolio, currentClientId)) {
                    plist.add(portfolio.getId());
                }
            }

            final int beforeCount = portfolios.size();
            if (!plist.isEmpty()) {
                // Removal is by ID, so every copy of a portfolio without access is removed, not
                // only the checked one.
                portfolios.removeIf(whistoryIt -> plist.contains(whistoryIt.getId()));
            }
            final int afterCount = portfolios.size();
            Logger.trace((beforeCount - afterCount) + " portfolios filtered from pending view");
        } catch (final Exception e) {
            throw new WorkflowException(
                    "Error while filtering portfolios from pending view because forbidSameSinger workflow config is switched on",
                    e);
        }
    }

    /**
     * <p>
     * Assigns the portfolio in list <code>list</code> to its workflow collection.
     * </p>
     *
     * @param list List<WorkflPortfolio> The portfolios to be assigned to its signature collection
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    public void assignToCollection(final List<WorkflPortfolio> list)
            throws SQLException, WorkflowException, ServiceException {
        if (CollectionUtil.isEmpty(list)) {
            return;
        } else {
            final long timestamp = System.currentTimeMillis();

            // Get mobile signature collection connection
            final WorkflowCollectionManager collectionService = this.collectionService.getSignerConfig();

            for (final WorkflPortfolio wPort : list) {
                // Get next step for portfolio
                final WorkflPfStep step = this.getCurrentStep(wPort);

                // Portfolios without a step for the current signer are skipped without notice.
                if (step == null) {
                    continue;
                }

                // Save portfolio in signature collection
                collectionService.addToCollection(wPort, step, this.context, this.connection);
            }

            final long elapsedTime = System.currentTimeMillis() - timestamp;
            Logger.info("Assigning " + CollectionUtil.size(list) + " workflow portfolios to a workflow collection took "
                    + elapsedTime + "ms.");
        }
    }

    /**
     * <p>
     * Compute and refresh all pending portfolios of the current user in the {@link WorkflowCollectionManager}.
     *
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public void refreshPortfolios() throws SQLException, WorkflowException, ServiceException {
        List<WorkflPortfolio> list = null;
        // Get Portfolio list depending on the request user type
        if (this.requestContext instanceof ExternalSignerSession) {
            // Get details for portfolio the session is assigned to
            final String email = ((ExternalSignerSession) this.requestContext).getEmail();
            final boolean pendingOnly = true;
            list = this.findExternalSignerPortfolios(email, pendingOnly, null);
        } else {
            final Long nextSignerId = getCurrentUserId();
            final boolean pendingOnly = true;
            list = this.findSignablePortfolios(nextSignerId, pendingOnly, null);
        }
        // Assign retrieved portfolios to the users sign collection
        this.assignToCollection(list);
    }

    /**
     * <p>
     * Merge details about the portfolio into the map <code>map</code>. If <code>map</code> is <code>null</code> a
     * new map is created.
     * </p>
     *
     * @param wPort The portfolio to get add details for
     * @param map The map portfolio details should be merged to
     * @return Map The map with portfolio details added.
     * @throws ServiceException
     * @throws SQLException
     * @throws WorkflowException
     */
    @Override
    public Map<String, Object> mergePortfolioData(final WorkflPortfolio wPort, Map<String, Object> map)
            throws ServiceException, SQLException, WorkflowException {
        final Long portfolioID = wPort.getId();

        // A null map is replaced by a new HashMap; callers must use the returned map.
        if (map == null) {
            map = new HashMap<>();
        }

        // Add basic data
        map.put("portfolioid", portfolioID);
        map.put("portfolioname", wPort.getName());
        map.put("portfolionote", wPort.getNote());
        map.put("workflowcontextid", wPort.getWorkflowContextId());
        map.put("workflowcollectionid", wPort.getPortfolioErrorMsg());
        map.put("collectionid", wPort.getPortfolioErrorMsg());

        if (wPort.getWorkflowPresetId() != null) {
            map.put("bulkSignProcessId", wPort.getWorkflowPresetId());
        }

        // Add creating user name
        try {
            final Map<String, Object> userMap = this.idProfileService.getUserInfoMap("createdby", wPort.getCreatedBy());
            map.putAll(userMap);
            final Map<String, Object> userMap1 = this.idProfileService.getUserInfoMap("modifiedby", Long.valueOf(wPort.getModifiedBy()));
            map.putAll(userMap1);
        } catch (final Exception e) {
            // Ignore
        }

        // Add portfolio starter name
        try {
            final Map<String, Object> userMap
                    = this.idProfileService.getUserInfoMap("startedby", wPort.getStartedBy());
            map.putAll(userMap);
            map.put("startedbyname", wPort.getPortfolioStatusMsg());
        } catch (final Exception e) {
            // Ignore
        }

        // Add portfolio editing user name
        try {
            final Map<String, Object> userMap
                    = this.idProfileService.getUserInfoMap("lockedby", wPort.getCreatedBy());
            map.putAll(userMap);
        } catch (final Exception e) {
            // Ignore
        }

        // Add portfolio managing user name
        try {
            final Map<String, Object> userMap
                    = this.idProfileService.getUserInfoMap("managedby", wPort.getBulkSignProcessId());
            map.putAll(userMap);
        } catch (final Exception e) {
            // Ignore
        }

        // Add portfolio observing user name
        try {
            final Map<String, Object> userMap
                    = this.idProfileService.getUserInfoMap("observedby", wPort.getLockedBy());
            map.putAll(userMap);
        } catch (final Exception e) {
            // Ignore
        }

        // Add hash of the session respectively the user ID
        Long exthash = null;
        if (this.requestContext instanceof ExternalSignerSession) {
            exthash = ((ExternalSignerSession) this.requestContext).getSessionId();
        } else {
            exthash = getCurrentUserId();
        }
        map.put("exthash", exthash);

        // Add workflow metadata
        final List<WorkflPfMetaData> metaList = this.metaDataService.loadPortfolioMetadata(portfolioID,
                getCurrentOrgId(), true);
        if (!metaList.isEmpty()) {
            final List<Map<String, Object>> metaMapList = new ArrayList<>();

            for (final WorkflPfMetaData metaData : metaList) {
                final Map<String, Object> metaMap = MetaDataDeleter.toMap(metaData);
                metaMapList.add(metaMap);
            }

            map.put("metadata", metaMapList);

            final Map<String, String> metaMap = MetaDataDeleter.toMap(metaList);

            // Add redirection url if config value is set
            final String redirectActive
                    = metaMap.get("redirectToApplicationAtWorkflowEnd.Enabled");
            // Boolean.parseBoolean accepts only "true" in any letter case; a missing entry counts
            // as disabled.
            if (Boolean.parseBoolean(redirectActive)) {
                String redirectUrl
                        = metaMap.get("redirectToApplicationAtWorkflowEnd.Url");
                String redirectDeclineUrl
                        = metaMap.get("redirectToApplicationAtWorkflowEnd.DeclineUrl");
                final String redirectName
                        = metaMap.get("redirectToApplicationAtWorkflowEnd.Name");
                final String redirectMessage
                        = metaMap.get("redirectToApplicationAtWorkflowEnd.Message");
                final String redirectTimeout
                        = metaMap.get("redirectToApplicationAtWorkflowEnd.Timeout");

                // Add portfolio ID to redirect URL if this configuration is set
                final WorkflowConf wflConf = this.workflowConfigService.getWorkflowConf(this.getCurrentOrgId());
                final boolean addPortfolioId = wflConf.getSettingBoolean("redirecturl_add_portfolioid");
                // Without the setting the URLs are passed on unchanged; with it both the regular
                // and the decline URL get the portfolio ID parameter.
                if (addPortfolioId) {
                    redirectUrl = UrlHelper.appendParameter(redirectUrl, "portfolioid=" + portfolioID);
                    redirectDeclineUrl = UrlHelper.appendParameter(redirectDeclineUrl, "portfolioid=" + portfolioID);
                }

                // Add redirect information to data map
                map.put("redirect", true);
                map.put("redirecturl", redirectUrl);
                map.put("redirectdeclineurl", redirectDeclineUrl);
                map.put("redirectname", redirectName);
                map.put("redirectmessage", redirectMessage);
                map.put("redirecttimeout", BooleanUtil.convert(redirectTimeout, Integer.class));
            }
        }

        return map;
    }

    /**
     * <p>
     * Add template, closure, manager, observer and closure configuration details to details map <code>map</code>.
     * </p>
     *
     * @param wPort WorkflPortfolio
     * @param map Map
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public void storePortfolioData(final WorkflPortfolio wPort, final Map<String, Object> map)
            throws SQLException, WorkflowException, ServiceException {
        // Add workflow template data
        if (wPort.getWorkflowTemplateId() != null) {
            final WorkflowTemplate wTemplate
                    = this.templateService.findTemplate(wPort.getWorkflowTemplateId(), this.getCurrentOrgId(),
                    wPort.getEffectiveStarter());

            if (wTemplate != null) {
                map.put("description", wTemplate.getDescription());
                map.put("workflowname", wTemplate.getName());
                map.put("workflownote", wTemplate.getNote());
                map.put("sigposbyworkfluser", wTemplate.getSigPosByWorkflowUser());

                // The template note only fills in for a null or empty portfolio note.
                if (wPort.getNote() == null || wPort.getNote().isEmpty()) {
                    map.put("note", wTemplate.getNote());
                }

                // Values already in the map take precedence over the template values.
                if (!map.containsKey("signerareordered")) {
                    map.put("signerareordered", wTemplate.getSignerAreOrdered());
                }

                if (!map.containsKey("sigposbysigner")) {
                    map.put("sigposbysigner", wTemplate.getSigPosBySigner());
                }
            }

            // Add workflow template closures
            final List<WorkflClosure> wTemplateClosures
                    = DaoFactory.getDao(WorkflowClosureDao.class).findByTemplateId(wPort.getWorkflowTemplateId(),
                            this.connection);
            if (!wTemplateClosures.isEmpty()) {
                final List<Map<String, Object>> wClrMaps = new ArrayList<>(wTemplateClosures.size());
                for (final WorkflClosure workflClosure : wTemplateClosures) {
                    final Map<String, Object> wfClMap = AbstractDao.toMap(workflClosure);
                    wClrMaps.add(wfClMap);
                }

                map.put("workflowclosures", wClrMaps);
            } else {
                map.put("workflowclosures", Collections.emptyList());
            }
        }

        // Add Workflow closures
        final List<WorkflPfClosure> wClosures = DaoFactory.getDao(ClosureDeleter.class).findByPortfolioId(
                wPort.getId(), this.connection);
        if (wClosures.isEmpty()) {
            map.put("workflowclosures", Collections.emptyList());
        } else {
            final List<Map<String, Object>> wClrMaps = new ArrayList<>(wClosures.size());
            for (final WorkflPfClosure workflClosure : wClosures) {
                final Map<String, Object> wfClMap = AbstractDao.toMap(workflClosure);
                wClrMaps.add(wfClMap);
            }

            map.put("workflowclosures", wClrMaps);
        }


        // Add portfolio managers
        map.put("portfoliomanagers", listPortfolioSigners(wPort.getWorkflowTemplateId(), wPort.getId()));

        // Add portfolio observers
        map.put("portfolioobservers", getPortfolioObservers(wPort.getId()));

        // Add closure config
        final WorkflowConf wConf = this.workflowConfigService.getWorkflowConf(this.getCurrentOrgId());

        final Map<String, Object> additionalConfigThings = new HashMap<>();

        additionalConfigThings.put("closuresallowed", wConf.getVerifyStepsInCheck());
        additionalConfigThings.put("archiveemailaddress", wConf.getArchiveProtocol());
        additionalConfigThings.put("emailaddressonerror", wConf.getInfrmExtnOnFinish());
        additionalConfigThings.put("emailaddressoncancel", wConf.getAttachSigsOnError());

        map.put("workflowclosureconfig", additionalConfigThings);
    }

    /**
     * Retrieves all approvals for workflow portfolio with ID <code>wPort.getId()</code> and adds them into
     * map <code>map</code>.
     *
     * @param wPort WorkflPortfolio
     * @param map Map
     * @throws SQLException
     * @throws ServiceException
     */
    public Map<String, Object> addApprovals(final WorkflPortfolio wPort, final Map<String, Object> map)
            throws SQLException, ServiceException {
        final WorkflPfApproval pattern = new WorkflPfApproval();
        pattern.setWorkflPortfolioId(wPort.getId());
        final List<WorkflPfApproval> approvals = DaoFactory.getDao(ApprovalDao.class).findByExample(pattern,
                this.connection);
        // Approval data is loaded for all approval IDs with one query, and only when approvals
        // exist; without any, the map is returned unchanged.
        if (!approvals.isEmpty()) {
            final WorkflApprovData dataPattern = new WorkflApprovData();

            final List<Long> approvalIds = approvals.stream().map(approv -> approv.getId())
                    .collect(Collectors.toList());

            try {
                dataPattern.addCondition("workflPfApprovalId", Entity.IN, approvalIds);
            } catch (final ValidationException e) {
                throw new ServiceException("Error while adding workflPfApprovalId List condition", e);
            }

            final List<WorkflApprovData> dataList = DaoFactory.getDao(ApprovDataDeleter.class).findByExample(dataPattern,
                    this.connection);
            final List<Map<String, Object>> workflApprovMapList = new ArrayList<>();
            for (final WorkflPfApproval wApprov : approvals) {
                final Map<String, Object> workflApprovMap = AbstractDao.toMap(wApprov);
                workflApprovMapList.add(workflApprovMap);
            }

            map.put("workflowapproval", workflApprovMapList);

            if (!dataList.isEmpty()) {
                final List<Map<String, Object>> workflApprovDataMapList =
                        dataList.stream().map(approv -> AbstractDao.toMap(approv)).collect(Collectors.toList());
                map.put("workflowapprovaldata", workflApprovDataMapList);
            }
        }
        return map;
    }

    /**
     * <p>
     * Completes the portfolio step <code>wfStepId</code> within portfolio <code>portfolio</code>, updates the
     * portfolio status according to <code>historyEntry</code>, writes the history entry and dispatches the closures.
     * </p>
     *
     * @param portfolio The portfolio the workflow related update should be applied to.
     * @param wfStepId The step which should be completed.
     * @param historyEntry The status update event.
     * @return WorkflowHistory The created history entry.
     * @throws WorkflowException
     * @throws ServiceException
     * @throws SQLException
     */
    @Override
    public WorkflowHistory createHistoryEntry(@NotNull final WorkflPortfolio portfolio, final WorkflPfStep wfStepId,
            @NotNull final HistoryEntry historyEntry) throws WorkflowException, ServiceException, SQLException {
        // The steps run in a fixed order: complete the step, remove it from the collection, update
        // the portfolio state, write history, dispatch closures, then possibly remove approvals.
        // wfStepId is dereferenced without a null check and must be given. Closure data is built
        // from the portfolio object passed in, not from the reloaded one.
        Objects.requireNonNull(portfolio,
                "Cannot set portfolio to end status. Given portfolio must not be null.");
        Objects.requireNonNull(historyEntry,
                "Cannot set portfolio to end status. Given workflow portfolio status update event must not be null.");

        // Set step to processed
        final WorkflPfStepDao stepDao = DaoFactory.getDao(WorkflPfStepDao.class);
        final Long currentClientID = BaseSession.isExternalSession(requestContext)?
                ((ExternalSignerSession) requestContext).getSessionId() : getCurrentUserId();
        // The completing client is recorded only for user actions. For external sessions the
        // session ID is used as client ID.
        try {
            stepDao.finishStep(wfStepId.getId(), historyEntry.isUserAction()? currentClientID : null, this.connection);
        } catch (final ValidationException e) {
            throw new WorkflowException("Cannot finish portfolio step " + wfStepId.getId(), e);
        }

        // Remove from signer collection config set
        this.collectionService.getSignerConfig().removeWorkflow(portfolio.getId(), wfStepId.getId());

        // Update the portfolio status
        updatePortfolioState(portfolio, wfStepId.getId(), historyEntry);

        // Add history entry for workflow
        final WorkflowHistory wHistory = this.historyService.updateHistory(portfolio, wfStepId, historyEntry, null,
                null);

        // Send mails according to closures
        final List<FinishedPortfolio> closuredata = FinishedPortfolio.createWithMetaData(portfolio, wfStepId,
                historyEntry);
        this.eventService.dispatchClosures(closuredata);

        // remove step actions like delete approvals
        removeStepAction(portfolio, wfStepId, historyEntry);

        return wHistory;
    }

    /**
     * Removes the approvals of portfolio with id <code>wPort.getId()</code> if the portfolio state resulting from
     * status <code>event</code> is active.
     *
     * @param wPort WorkflPortfolio
     * @param wfStep WorkflPfStep
     * @param event HistoryEntry
     *
     * @throws SQLException
     * @throws ServiceException
     */
    @Override
    public void removeStepAction(final WorkflPortfolio wPort, final WorkflPfStep wfStep, final HistoryEntry event)
            throws SQLException, ServiceException {
        final int portfolioState = PortfolioStateUtil.toDisplayState(event.getStatusCode());
        // Approvals are deleted only when the resulting portfolio state is active; other states
        // keep them.
        if (PortfolioStateUtil.isOpen(portfolioState)) {
            final ApprovalDao wApprovDao = DaoFactory.getDao(ApprovalDao.class);
            final long approvalCount = wApprovDao.deleteByPortfolioId(wPort.getId(), this.connection);
            Logger.info("Deleted " + approvalCount
                    + " workflow approval entries for portfolio with ID '" + wPort.getId() + "' as portfolio was set into status "
                    + PortfolioStateUtil.getName(event.getStatusCode()));
        }
    }

    /**
     * Updates status and state of the portfolio <code>portfolio</code> according to <code>event</code> and returns
     * the reloaded portfolio.
     *
     * @param portfolio
     * @param wfStepId
     * @param event
     * @return
     * @throws WorkflowException
     * @throws ServiceException
     * @throws SQLException
     */
    @Override
    public WorkflPortfolio updatePortfolioState(@NotNull final WorkflPortfolio portfolio, final Long wfStepId, @NotNull final HistoryEntry event)
            throws WorkflowException, ServiceException, SQLException {
        Objects.requireNonNull(portfolio, "Cannot update portfolio status. Given portfolio must not be null.");
        Objects.requireNonNull(event, "Cannot update portfolio status. Given workflow portfolio status update event must not be null.");

        final int status = event.getStatusCode();
        final int portfolioState = PortfolioStateUtil.toDisplayState(status);
        final String comment = event.getComment();

        Logger.info("Update portfolio with ID '" + portfolio.getId() + "' status to "
                + PortfolioStateUtil.getName(status) + " and to portfolio state "
                + PortfolioStateUtil.getName(portfolioState) + ".");

        final Long userID = getCurrentUserId();

        // Create maps for update pattern and changed fields
        final Date now = new Date();
        final List<String> field_names = new ArrayList<>();
        final WorkflPortfolio updated = new WorkflPortfolio();
        updated.setDateChanged(now);
        updated.setWorkflPfStatusId(Integer.valueOf(status));

        // Only status codes 2 and 24 set the starter and dateCreated, using the current user and
        // update time.
        if (status == PortfolioState.PORTFOLIO_STARTED.getStateId() || status == PortfolioState.VIRUS_SCAN_WAITING.getStateId()) {
            updated.setStartedBy(userID);
            updated.setDateCreated(now);

            // Calculate expiration date only if not already set
            if (portfolio.getExpirationDate() == null
                    && portfolio.getExpirationDays() != null
                    && portfolio.getExpirationDays().intValue() > 0) {
                final Date expDate = DateUtil.addDays(now, portfolio.getExpirationDays().intValue());
                updated.setExpirationDate(expDate);
            }
        }

        updated.setPortfolioState(Integer.valueOf(portfolioState));

        // Only a blank comment names PortfolioStatusMsg in the updated fields, so setUpdatedFields
        // is called only then. A given comment is cut to 1023 characters.
        if (StringUtils.isBlank(comment)) {
            field_names.add("PortfolioStatusMsg");
        } else {
            updated.setPortfolioStatusMsg(StringUtils.truncate(comment, 1023));
        }

        if (BaseSession.isExternalSession(this.requestContext)) {
            updated.setModifiedBy(((ExternalSignerSession) this.requestContext).getSessionId());
        } else {
            updated.setModifiedBy(Objects.toString(userID, null));
        }

        if (wfStepId != null) {
            updated.setWorkflPfStepId(wfStepId);
        }

        if(CollectionUtil.isEmpty(field_names) == false) {
            String[] field_arr = new String[field_names.size()];
            field_arr = field_names.toArray(field_arr);
            updated.setNullColumns(field_arr);
        }

        // Create pattern to set entry
        final WorkflPortfolio pattern = new WorkflPortfolio();
        pattern.setId(portfolio.getId());

        // Update portfolio entry in database
        try {
            final WorkflowPortfolioService2 service = DaoFactory.getDao(WorkflowPortfolioService2.class);
            final long count = service.update(updated, pattern, this.connection);

            // The pattern matches by ID only; zero or several updated rows are treated as an
            // error.
            if(count != 1) {
                throw new SQLException("Updated " + count + " entries in table WorkflPortfolio for portfolio with ID '"
                        + portfolio.getId() + "'. Must be exactly one!");
            }
        } catch (final ValidationException e) {
            throw new SQLException("Cannot update portfolio with ID '" + portfolio.getId() + "'", e);
        }

        // compute expiry date for the signers of the step
        if (wfStepId != null) {
            // A failure to compute the step expiration does not undo the status update; it is only
            // logged.
            try {
                ServiceLocator.getInstance().getExpirationCalculator().persistStepExpiration(wfStepId, this.connection);
            } catch (ValidationException | ServiceException e) {
                // error while computing expiry date, just log it
                Logger.error(e, "Could not compute step expiration date for portfolio step ID " + wfStepId);
            }
        }

        // Reload the updated portfolio
        final WorkflPortfolio updated2 = this.loadPortfolio(portfolio.getId(), false);
        this.statusEventService.dispatchStatusChange(portfolio, updated2, event);
        return updated2;
    }


    /**
     * Apply the filter set <code>filterData</code> to the portfolio pattern <code>wfport</code>.
     *
     * @param filterData Set
     * @param wfport WorkflPortfolio
     *
     * @throws WorkflowException
     * @throws ValidationException
     */
    public void applyFilter(final Set<PortfolioFilter<?>> filterData, final WorkflPortfolio wfport) throws WorkflowException, ValidationException {
        this.filterService.addFilters(filterData, wfport);
    }

    /**
     * Compare the two given {@link WorkflDocument} instances and delete all {@link WflPfDocSigAnnot}s of
     * the old document having a position on a page behind the last page of the new document.
     * <p>
     * If the old document has not more pages than the new one, 0 is returned and nothing is deleted.
     * </p>
     *
     *
     * @param portfolio The portfolio the documents belong to.
     * @param oldDocument The original document (the one the portfolio was setup with).
     * @param newDocument The new document (the one the user uploaded).
     * @return int The number of {@link WflPfDocSigAnnot}s which were deleted.
     * @throws ServiceException
     * @throws SQLException
     */
    @Override
    public int compareDocuments(@NotNull final WorkflPortfolio portfolio, @NotNull final WorkflDocument oldDocument,
            @NotNull final WorkflDocument newDocument) throws ServiceException, SQLException {
        Objects.requireNonNull(portfolio,
                "Given portfolio must not be null.");
        Objects.requireNonNull(oldDocument,
                "Given old document must not be null.");
        Objects.requireNonNull(newDocument,
                "Given new document must not be null.");

        // Compare both documents
        final int index = comparePageCounts(oldDocument, newDocument);

        // -1 is the only value that skips deletion. A result of 0, a new document without pages,
        // still deletes every annotation that carries a page.
        if(index == -1) {
            // Old document is not longer than the new one. No annotation needs to be removed. So return.
            return 0;
        }

        // Delete all signature positions for pages behind index
        final SigAnnotDeleter sigDeleter = new SigAnnotDeleter(this.context, null);
        final List<WflPfDocSigAnnot> signatures = sigDeleter.findByDocumentId(oldDocument.getId(), this.connection);

        return removeAnnotationsBeyondPage(signatures, index);
    }

    /**
     * Deletes every annotation whose page lies at or behind page index index, i.e. outside a
     * document of index pages, and returns how many were deleted. With index 3, annotations on
     * pages 3, 4 and later go, and pages 0 to 2 stay.
     */
    private final int removeAnnotationsBeyondPage(@NotNull final List<WflPfDocSigAnnot> signatures, final int index)
            throws ServiceException, SQLException {
        Objects.requireNonNull(signatures,
                "Given annotations list must not be null.");
        // Prepare deletion
        int count = 0;
        final SigAnnotDeleter sigDeleter = new SigAnnotDeleter(this.context, null);

        for(WflPfDocSigAnnot annotation : signatures) {
            // Get page index from signature
            final String annotaionText = annotation.getSigAnnotation();

            Map<String, Object> annotationMap = null;
            try {
                // One annotation that is not valid JSON aborts the loop with a ServiceException;
                // annotations deleted before it stay deleted and no count is returned.
                annotationMap = (Map<String, Object>) JsonUtil.parse(annotaionText);
            } catch (final JsonParseException | ClassCastException e) {
                throw new ServiceException("Error while parsing sigannotation string: ", e);
            }

            // Annotations without a page entry are never deleted here, whatever the page count.
            if(annotationMap.containsKey("page")) {
                // Page indexes in an annotation are zero based, so adding one gives the page count
                // a document needs to contain that page. With a new document of 3 pages, an
                // annotation on page 3 needs 4 pages and is deleted, while one on page 2 needs 3
                // pages and is kept.
                final Long pageIndex = (Long) annotationMap.get("page");
                // Delete signature if page index of signature is beyond requested length
                int length = pageIndex.intValue() + 1;
                if(length > index) {
                    sigDeleter.deleteById(annotation.getId(), this.connection);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * <p>
     * Compare given documents <code>oldDocument</code> and <code>newDocument</code> by counting their pages.
     * </p>
     *
     * @param oldDocument WorkflDocument
     * @param newDocument WorkflDocument
     *
     * @return The page count of the new document if the old document has more pages, else -1.
     * @throws ServiceException
     */
    private static int comparePageCounts(@NotNull final WorkflDocument oldDocument, @NotNull final WorkflDocument newDocument)
            throws ServiceException{
        Objects.requireNonNull(oldDocument, "Given old document must not be null.");
        Objects.requireNonNull(newDocument, "Given new document must not be null.");

        try {
            // Bytes already held by the old document are used when present and non-empty,
            // otherwise they are fetched; the new document is always read.
            final byte[] oldDocumentBytes = oldDocument.getContent() != null && oldDocument.getContent().length > 0 ?
                    oldDocument.getContent() : DocumentDao.readDocumentBytes((SignableDocument) oldDocument, Integer.MAX_VALUE);
            final PdfDocument oldPdf = new PdfDocument(oldDocumentBytes);
            final byte[] newDocumentBytes = DocumentDao.readDocumentBytes((SignableDocument) newDocument, Integer.MAX_VALUE);
            final PdfDocument newPdf = new PdfDocument(newDocumentBytes);
            final int oldCount = oldPdf.getPageCount();
            final int newCount = newPdf.getPageCount();
            // Only a shrinking document yields a page count; equal or larger counts give -1. Old 5
            // pages and new 3 pages return 3, old 3 and new 5 return -1.
            if(oldCount > newCount) {
                return newCount;
            }
            return -1;
        } catch (final SignerException | ParseException e) {
            throw new ServiceException("Error while parsing document: ", e);
        }
    }

    /**
     * Validates the steps <code>steps</code> of the portfolio with ID <code>portfolioID</code> before starting it:
     * each step must have signers and visible documents, and no signature position may be set for an external
     * signer on a document restricted by its document pattern.
     *
     * @param portfolioID Long ID of the portfolio
     * @param steps List Steps to be validated
     * @param docList List Documents of the portfolio
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public void savePortfolioSteps(final Long portfolioID, final List<WorkflPfStep> steps, final List<WorkflDocument> docList)
            throws SQLException, WorkflowException, ServiceException {
        final WorkflPortfolio portfolio = this.findPortfolioById(portfolioID);

        final Map<Long, WorkflDocPattern> workflDocPatternMap = new HashMap<>();

        final StepSignerDao stepSignerDao = DaoFactory.getDao(StepSignerDao.class);
        final DocPatternDao docPatternDao = DaoFactory.getDao(DocPatternDao.class);
        final SigAnnotDeleter sigAnnotDeleter = DaoFactory.getDao(SigAnnotDeleter.class);

        // Validation stops at the first failing step. Per step the checks run in order: signers,
        // visible documents, signature positions for external signers.
        for (WorkflPfStep step : steps) {
            // validate if step has signers
            List<WflPfStepSigner> signerList = stepSignerDao.findByPortfolioAndStep(portfolioID, step.getId(), this.connection);

            if (signerList.isEmpty()) {
                throw new WorkflowException("Found no portfolio tep signer in database for workflow portfolio step with ID '"
                        + step.getId() + "'.", 404);
            }

            //validate if step has visible signing documents
            List<SignableDocument> visibleDocs = ArchiveDownloader.getDocumentList(docList, portfolio,
                    step.getId(), true, false, this.context, this.connection);

            if (visibleDocs.isEmpty()) {
                throw new WorkflowException("Cannot start workflow portfolio. In workflow portfolio step with ID '"
                        + step.getId() + "' with signer '" + StepSignerDao.describeSigners(signerList)
                        +"' no document is visible or signable.", 409);
            }
            // If there is an external signer in the step, no signature position may be set on a restricted document
            if (signerList.stream().anyMatch(signer -> signer.getSignerTypeId().intValue() == SignerType.EXTERNAL_SIGNER.getTypeId())
                    && !CollectionUtil.isEmpty(docList)) {
                for (final WorkflDocument wDocument : docList) {
                    // Documents without a pattern are not checked.
                    if (wDocument.getPatternId() != null) {
                        WorkflDocPattern wDocPattern = workflDocPatternMap.get(wDocument.getPatternId());
                        // Patterns are cached per call by ID so each one is fetched once, however
                        // many steps refer to it.
                        if (wDocPattern == null) {
                            wDocPattern = docPatternDao.findById(wDocument.getPatternId(), this.connection);
                            workflDocPatternMap.put(wDocPattern.getId(), wDocPattern);
                        }

                        // Only documents whose pattern is both restricted and required are
                        // checked; for them any signature position on this step fails the start
                        // with status 409.
                        if (!(wDocPattern.isRestricted() && wDocPattern.isRequired())) {
                            continue;
                        }

                        final WflPfDocSigAnnot docSigAnnot = new WflPfDocSigAnnot();
                        docSigAnnot.setStepId(step.getId());
                        docSigAnnot.setDocumentId(wDocument.getId());
                        long count = sigAnnotDeleter.count(docSigAnnot, this.connection);
                        if (count > 0) {
                            throw new WorkflowException("Cannot start workflow. Document '"
                                    +wDocument.getFileName() +"' is restricted by document pattern. "
                                    + "But a signature position was set for an external signer '"
                                    + StepSignerDao.describeSigners(signerList) +"'.", 409);
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Get the signature annotations of portfolio with ID <code>nPortfolioID</code> and of step with ID
     * <code>nStepID</code>, grouped by document. If <code>nStepID</code> is <code>null</code> the annotations of
     * all steps are returned.
     * </p>
     *
     *
     * @param nPortfolioID Long The ID of the portfolio information are requested for
     * @param nStepID Long The ID of the step information are requested for
     *
     * @return Map<String, Object> The annotation maps.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public Map<String, Object> getPortfolioInfo(final Long nPortfolioID, final Long nStepID)
            throws SQLException, WorkflowException, ServiceException {
        // Get step annotations for all pages of all documents
        if (nStepID == null) {
            // Without a step ID the annotations of all steps are returned, grouped by step.
            return getAllAnnotations(nPortfolioID);
        } else {
            final WorkflPortfolio portfolio = this.findPortfolioById(nPortfolioID);
            final WorkflPfStep nextStep = this.getStep(nStepID);
            // LinkedHashMap keeps the order in which mapDocSigAnnotations returns its entries; a
            // null result gives an empty map.
            final Map<String, Object> data = new LinkedHashMap<>();

            // Get all annotations for step and combine annotation map
            final Map<Long, List<WflPfDocSigAnnot>> annotationMap = this.stepService.mapDocSigAnnotations(portfolio, nextStep);
            if(annotationMap != null) {
                for(Map.Entry<Long, List<WflPfDocSigAnnot>> annotationsPerStep : annotationMap.entrySet()) {
                    final List<Map<String, Object>> docSigList = new ArrayList<>();
                    for(WflPfDocSigAnnot annotation : annotationsPerStep.getValue()) {
                        final Map<String, Object> map = SigAnnotDeleter.toMap(annotation);
                        docSigList.add(map);
                    }
                    data.put(String.valueOf(annotationsPerStep.getKey()), docSigList);
                }
            }
            return data;
        }
    }

    /**
     * <p>
     * Get the signature annotations of all steps of the portfolio with ID <code>portfolioID</code>, grouped by step.
     * </p>
     *
     * @param portfolioID Long The ID of the portfolio information are requested for
     * @return Map<String, Object> Annotation details as key-value pair for all steps
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    public Map<String, Object> getAllAnnotations (final Long portfolioID)
            throws SQLException, WorkflowException, ServiceException {
        final WorkflPortfolio wPortfolio = this.findPortfolioById(portfolioID);
        final List<WorkflPfStep> wflPfSteps = DaoFactory.getDao(WorkflPfStepDao.class)
                .findByPortfolioId(portfolioID, this.connection);

        if (wflPfSteps.isEmpty()) {
            // Collections.emptyMap() is immutable; callers must not add to it.
            return Collections.emptyMap();
        }
        List<Map<Long, List<WflPfDocSigAnnot>>> perStepSigAnnotList = new ArrayList<>();

        for (final WorkflPfStep wflPfStep : wflPfSteps) {
            final Map<Long, List<WflPfDocSigAnnot>>perStepSigAnnot = this.stepService.mapDocSigAnnotations(wPortfolio, wflPfStep);
            perStepSigAnnotList.add(perStepSigAnnot);
        }

        final Map<String, Object> data = new LinkedHashMap<>();

        // Get all annotations and group them by step
        final Map<Long, List<WflPfDocSigAnnot>> docSigAnnotList = perStepSigAnnotList.stream()
                .flatMap(list -> list.values().stream().flatMap(List::stream))
                .collect(Collectors.groupingBy(WflPfDocSigAnnot::getStepId));

        if(docSigAnnotList != null) {
            for(Map.Entry<Long, List<WflPfDocSigAnnot>> annotationsPerStep : docSigAnnotList.entrySet()) {
                final List<Map<String, Object>> docSigList = new ArrayList<>();
                for(WflPfDocSigAnnot annotation : annotationsPerStep.getValue()) {
                    final Map<String, Object> map = SigAnnotDeleter.toMap(annotation);
                    docSigList.add(map);
                }
                data.put(String.valueOf(annotationsPerStep.getKey()), docSigList);
            }
        }

        return data;
    }


    /**
     * <p>
     * Get details of portfolio with ID <code>portfolioID</code> and of step with ID <code>stepId</code>.
     * </p>
     *
     * @param portfolioID Long The ID of the portfolio information are requested for
     * @param stepId Long The ID of the step in portfolio with ID <code>portfolio</code> information are requested for
     *
     * @return Map<String, Object> The portfolio detail map.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public Map<String, Object> getPortfolioSignerInfo(final Long portfolioID, Long stepId)
            throws WorkflowException, SQLException, ServiceException {
        final WorkflPortfolio portfolio = this.findPortfolioById(portfolioID);
        final Long currentUserID = getCurrentUserId();

        // Get portfolio step
        final WorkflPfStep step = this.stepService.findPortfolioStepByIds(portfolio, stepId, currentUserID);
        List<WorkflDocument> docs = DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), false, this.connection);

        /*Keep only the documents of the step*/
        if (portfolio.getWorkflowPresetId() != null && step != null) {
            List<Long> stepDocIds = stepService.listStepIds(step.getId());
            if (CollectionUtil.isEmpty(stepDocIds)) {
                throw new WorkflowException("There is no workflowdocument to be signed by the signer");
            }
            docs = docs.stream()
                    .filter(doc -> stepDocIds.contains(doc.getId()))
                    .collect(Collectors.toList());
        }

        Logger.info("Get portfolio details for portfolio with ID '" + portfolio.getId() + "'.");

        final Map<String, Object> map = new LinkedHashMap<>(AbstractDao.toMap(portfolio));
        this.mergePortfolioData(portfolio, map);

        // Add approvals if portfolio is already in end state
        if (WorkflowPortfolioService2.isEndState(portfolio)) {
            this.addApprovals(portfolio, map);
        }

        // Add the details of the next signer if configured
        map.put("nextsigner", null);
        final WorkflowConf config = this.workflowConfigService.getWorkflowConf(getCurrentOrgId());
        // The next signer is only exposed to internal users, for open portfolios, when the
        // organization places signature positions by signer.
        if (BooleanUtil.isTrue(portfolio.getSigPosBySigner())
                && step != null
                && !BaseSession.isExternalSession(this.requestContext)
                && portfolio.isPortfolioClosed() == false) {

            WorkflPfStep nextStep = this.stepService.nextPortfolioStep(portfolio, step);
            if (nextStep != null) {
                // Get Next step
                List<Map<String, Object>> nxtSignerStep = this.stepService.listStepDetails(nextStep, portfolio);
                map.put("nextsigner", nxtSignerStep);
            }
        }

        // Get the visible documents. Access rights are checked if a step is given.
        final boolean checkPermissions = (stepId != null);
        final List<SignableDocument> filteredDocuments = ArchiveDownloader.getDocumentList(docs,
                portfolio, stepId, checkPermissions, false, this.context, this.connection);

        // Build the map of all visible and signable document details.
        final List<Map<String, Object>> docList = new LinkedList<>();
        for(SignableDocument sdoc : filteredDocuments) {
            if(portfolioID.equals(sdoc.getPortfolioId()) == false) {
                throw new WorkflowException("Found workflow document which does not belong to the portfolio with ID '"
                        + portfolioID + "'.");
            }

            Map<String, Object> docMap = SignableDocument.toMap(sdoc);
            docList.add(docMap);
        }
        map.put("docs", docList);

        // Add details from portfolio which are internal only
        this.storePortfolioData(portfolio, map);

        // List all steps of the workflow portfolio
        List<Long> wflStepIds = new ArrayList<>();
        List<WorkflPfStep> wflSteps = this.stepService.listPortfolioSteps(portfolio.getId());
        if (wflSteps.isEmpty() == false) {
            wflStepIds = wflSteps.stream().map(s -> s.getId()).collect(Collectors.toList());

            // For started portfolios the requested step, or else the current one, must belong to
            // the portfolio; otherwise status 400. Not yet started portfolios skip this check.
            if(WorkflowPortfolioService2.isNotStarted(portfolio) == false) {
                Long wid = stepId;
                if(wid == null) {
                    wid = portfolio.getWorkflPfStepId();
                }

                if (wid != null && wflStepIds.contains(wid) == false) {
                    throw new WorkflowException("Portfolio details are requested for portfolio with ID '"
                            + portfolio.getId() + " and workflow portfolio step with ID '" + wid
                            + "' which does not belong to the portfolios workflow.",
                            400);
                }
            }
        }

        map.put("steps", wflStepIds);
        List<Long> processedSteps = this.stepService.listNextStepIds(portfolio.getId());
        map.put("processedsteps", processedSteps);

        // Get details about process step
        if(stepId == null) {
            map.put("workflowstepid", null);
            map.put("workflowstep", null);
        } else {
            final WorkflPfStep wStep = this.getStep(stepId);

            // OTP is checked before password; both are only demanded when the step is allowed for
            // the current user.
            if (this.stepService.isStepAllowed(portfolio, getCurrentUserId(), wStep)) {
                Logger.info("Check workflow step access for portfolio with ID '" + portfolioID
                        + "' and current process workflow step with ID '" + wStep.getId() + "'.");
                if (OtpStore.forSession(this.session).isOtpRequired(portfolio, wStep)) {
                    throw new WorkflowException("User must authenticate with an OTP first.", 485);
                } else if (OtpStore.forSession(this.session).isPasswordRequired(portfolio, wStep)) {
                    throw new WorkflowException("User must authenticate with a password first.", 486);
                }
            }

            // Add signature position flag
            if(wStep.getSigPosBySigner()) {
                map.put("sigposbysigner", true);
            }

            // Add workflow step details
            map.put("workflowstepid", wStep.getId());
            Map<String, Object> wStepMap = this.stepService.getStepAttributes(wStep, portfolio);
            map.put("workflowstep", wStepMap);

            // Requesting a step also assigns the portfolio to the signer's collection.
            this.assignToCollection(Collections.singletonList(portfolio));
        }

        // Written again after the assignment, replacing the values merged earlier.
        map.put("workflowcollectionid", portfolio.getPortfolioErrorMsg());
        map.put("collectionid", portfolio.getPortfolioErrorMsg());

        return map;
    }

    /**
     * Returns the portfolio details together with a CSV export of the step signers
     *
     * @param portfolio <code>WorkflPortfolio</code> to be retrieved for export
     * @param signerCsvExportType filter type based on which step signers will be exported
     * @return map of portfolio details along with the signer CSV
     * @throws ServiceException
     * @throws WorkflowException
     */
    @Override
    public Map<String, Object> getPortfolioDetails(@NotNull final WorkflPortfolio portfolio, @NotNull SignerExportFilter signerCsvExportType)
            throws ServiceException, WorkflowException {
        Objects.requireNonNull(portfolio,
                "Given workflow portfolio must not be null.");
        Objects.requireNonNull(signerCsvExportType,
                "Given signerCsvExportType must not be null.");

        final Map<String, Object> map = new LinkedHashMap<>(AbstractDao.toMap(portfolio));

        final Long portfolioId = portfolio.getId();
        if (portfolioId == null) {
            throw new WorkflowException("The portfolioID is null. Please provide a valid portfolioID", 400);
        }

        final List<WflPfStepSigner> wflPfStepSigners = getStepSignersForExport(portfolioId, signerCsvExportType);

        // convert the signers detail to a csv format
        final UploadedFile stepSignerCsv = createSignerCsv(portfolio.getName(), wflPfStepSigners);

        // Add download-signer in the result map
        map.put("download-signer", stepSignerCsv);

        return map;
    }

    /**
     * Gets a list of <code>WflPfStepSigner</code> which are to exported based on the filter
     * FINISHED or OPEN, or all step signers otherwise
     *
     * @param inPortfolioId <code>Long</code> id of the portfolio
     * @param signerCsvExportType type of filter
     * @return list of <code>WflPfStepSigner</code> to be exported
     * @throws WorkflowException
     * @throws ServiceException
     */
    @NotNull
    private final List<WflPfStepSigner> getStepSignersForExport(@NotNull final Long inPortfolioId, @NotNull final SignerExportFilter signerCsvExportType)
            throws ServiceException, WorkflowException {
        Objects.requireNonNull(inPortfolioId,
                "Given portfolioId must not be null.");
        Objects.requireNonNull(signerCsvExportType,
                "Given signerCsvExportType must not be null.");

        final List<WflPfStepSigner> wflPfStepSigners;
        try {
            wflPfStepSigners = DaoFactory.getDao(StepSignerDao.class).findByPortfolioId(inPortfolioId, this.connection);
        } catch (final SQLException e) {
            throw new WorkflowException("Cannot load the signers of portfolio " + inPortfolioId, e);
        }
        // The check is against all signers, so a portfolio without signers fails with status 500
        // even when only finished or open signers are requested.
        if (CollectionUtil.isEmpty(wflPfStepSigners)) {
            throw new WorkflowException("No Step Signers are assigned to the portfolio", 500);
        }

        if (signerCsvExportType == SignerExportFilter.FINISHED) {
            return this.stepSignerService.findFinishedStepSigners(inPortfolioId);
        } else if (signerCsvExportType == SignerExportFilter.OPEN) {
            return this.stepSignerService.findOpenStepSigners(inPortfolioId);
        } else {
            return wflPfStepSigners;
        }
    }

    /**
     * Creates a CSV file from the list <code>WflPfStepSigner</code> with basic signer details.
     *
     * @param portfolioName name of the <code>WorkflPortfolio</code>
     * @param wflPfStepSigners list of <code>WflPfStepSigner</code> for the portfolio
     * @return the CSV in form of <code>UploadedFile</code>
     * @throws WorkflowException
     */
    @NotNull
    private static UploadedFile createSignerCsv(@NotNull final String portfolioName, @NotNull final List<WflPfStepSigner> wflPfStepSigners)
            throws WorkflowException {
        Objects.requireNonNull(wflPfStepSigners,
                "Given wflPfStepSigners must not be null.");
        // A blank name is rejected because it becomes part of the file name.
        if (StringUtils.isBlank(portfolioName)) {
            throw new WorkflowException("Workflow Portfolio name is null or empty", 500);
        }

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // OutputStreamWriter without a charset uses the platform default encoding, so the bytes of
        // non-ASCII names depend on the server.
        try (final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream);) {
            // Fill headers
            outputStreamWriter.write("SecSignId,Firstname,Lastname,E-Mail" + "\n");

            // Fill the csv with step signer details
            for (final WflPfStepSigner wflPfStepSigner : wflPfStepSigners) {

                // Skipping SecSignId for anonymous users
                final String secSignId = SignerType2.isExternalSigner(wflPfStepSigner)? "" : wflPfStepSigner.getSecSignIdName();
                outputStreamWriter.write(
                        toCsvField(secSignId) + "," + toCsvField(wflPfStepSigner.getFirstName()) + "," + toCsvField(wflPfStepSigner.getLastName())
                                + "," + toCsvField(wflPfStepSigner.getEmailAddress()) + "\n");
            }

            outputStreamWriter.flush();
        } catch (final IOException e) {
            throw new WorkflowException("Cannot create CSV content from workflow portfolio step signer.", e);
        }

        // Read after the writer is closed, so all written characters are in the buffer.
        final byte[] data = byteArrayOutputStream.toByteArray();

        // A portfolio named "Offer" gives the file name "Offer - Exported Users.csv".
        return new UploadedFile(data, portfolioName + " - Exported Users.csv");
    }

    /**
     * Returns the value as CSV field, quoted when it contains a comma, quote or line break.
     */
    private static String toCsvField(final Object value) {
        final String text = String.valueOf(value);
        if (text.indexOf(',') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
            return text;
        }
        return '"' + text.replace("\"", "\"\"") + '"';
    }

    /**
     * <p>
     * List all managers of workflow portfolio with ID <code>portfolioID</code> respectively of workflow template
     * with ID <code>templateID</code> if no portfolio ID is given.
     * </p>
     *
     * @param templateID
     *            The template to list all managing user for.
     * @param portfolioID
     *            The portfolio to list all managing user for.
     * @return List The list of manager maps.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public List<Map<String, Object>> listPortfolioSigners(final Long templateID, final Long portfolioID)
            throws SQLException, WorkflowException, ServiceException {
        // Get portfolio managers
        List<? extends ReminderKey> managers = null;

        // With a portfolio ID the portfolio's managers are listed and templateID is ignored;
        // template managers are only used without one.
        if(templateID == null && portfolioID == null) {
            throw new WorkflowException(
                    "Cannot get portfolio manager details list. Workflow template ID and portfolio ID is null.");
        } else if(portfolioID == null) {
            WorkflowManager wManager = new WorkflowManager();
            wManager.setWorkflowTemplateId(templateID);

            WorkflManagerDao wManagerDao = DaoFactory.getDao(WorkflManagerDao.class);
            managers = wManagerDao.findByExample(wManager, this.connection).stream().map(m -> AbstractDao.copyFields(m, new WorkflPfManager())).collect(Collectors.toList());
        } else {
            ManagerDeleter wManagerDao = DaoFactory.getDao(ManagerDeleter.class);
            managers = wManagerDao.findByPortfolioId(portfolioID, this.connection);
        }

        // Convert to map for output
        return this.toManagerMaps(portfolioID, managers);
    }

    /**
     * <p>
     * List all observers of workflow portfolio with ID <code>portfolioID</code> respectively of workflow template
     * with ID <code>templateID</code> if no portfolio ID is given.
     * </p>
     *
     * @param templateID Long The template to list all observing user for.
     * @param portfolioID Long The portfolio to list all observing user for.
     * @return List The list of observer maps.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    @Override
    public List<Map<String, Object>> listPortfolioSteps(final Long templateID, final Long portfolioID)
            throws SQLException, WorkflowException, ServiceException {
        // Get portfolio observers
        List<? extends ReminderKey> observers = null;

        // The entries listed are observers. A portfolio ID takes precedence; the template ID is
        // only used without one.
        if(templateID == null && portfolioID == null) {
            throw new WorkflowException(
                    "Cannot get details list. Workflow template ID and portfolio ID are both null.");
        } else if(portfolioID == null) {
            WorkflowObserver wObserver = new WorkflowObserver();
            wObserver.setWorkflowTemplateId(templateID);

            WorkflowObserverDao wObserverDao = DaoFactory.getDao(WorkflowObserverDao.class);
            observers = wObserverDao.findByExample(wObserver, this.connection).stream().map(o -> AbstractDao.copyFields(o, new WorkflPfObserver())).collect(Collectors.toList());
        } else {
            WorkflPfObserver wObserver = new WorkflPfObserver();
            wObserver.setPortfolioId(portfolioID);

            ObserverDeleter wObserserDeleter = DaoFactory.getDao(ObserverDeleter.class);
            observers = wObserserDeleter.findByExample(wObserver, this.connection);
        }

        // Convert to map for output
        return this.toManagerMaps(portfolioID, observers);
    }

    /**
     * <p>
     * List all observers of workflow portfolio with ID <code>portfolioID</code>.
     * </p>
     *
     * @param portfolioID The ID portfolio to list all observing user for.
     * @return List The list of observer maps.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     *
     */
    public List<Map<String, Object>> getPortfolioObservers(final Long portfolioID)
            throws SQLException, WorkflowException, ServiceException {

        // Get portfolio observers
        List<? extends ReminderKey> observers = null;

        // Unlike the listing methods there is no template fallback; a null ID fails.
        if(portfolioID == null) {
            throw new WorkflowException(
                    "Cannot get portfolio observer details list. Portfolio ID is null.");
        } else {
            final WorkflPfObserver wObserver = new WorkflPfObserver();
            wObserver.setPortfolioId(portfolioID);

            final ObserverDeleter wObserserDeleter = DaoFactory.getDao(ObserverDeleter.class);
            observers = wObserserDeleter.findByExample(wObserver, this.connection);
        }

        // Convert to map for output
        return this.toManagerMaps(portfolioID, observers);
    }

    /**
     * Converts the list of managing/observing users to list of user maps for output.
     *
     * @param wPortfolioID Long
     * @param managers List<? extends ReminderKey>
     * @return List of maps where each map contains the details about a single managing/observing user or group.
     * @throws SQLException
     * @throws WorkflowException
     * @throws ServiceException
     */
    private final List<Map<String, Object>> toManagerMaps(Long wPortfolioID,
            final List<? extends ReminderKey> managers)
            throws SQLException, WorkflowException, ServiceException {
        final List<Map<String, Object>> managerMaps = new LinkedList<>();

        for (final ReminderKey manager : managers) {
            final Map<String, Object> wManagerMap = new HashMap<>();

            // Each entry is classified by the first non-null of signer ID, step ID, recipient ID
            // and order ID; an entry with none of them produces no map and is left out.
            if(manager.getSignerId() != null) {
                // Get profile for user
                SecSignID secsign
                        = this.secSignIdService.findSecSignId(manager.getSignerId(),
                        getCurrentOrgId());

                // A missing user or group aborts the whole list rather than skipping the entry.
                if(secsign == null) {
                    throw new WorkflowException("Could not find workflow manager/observer user"
                            + " for useridid '" + manager.getSignerId() + "'");
                } else {
                    wManagerMap.put("name", secsign.getName());
                    wManagerMap.put("user_type", "user");
                }

                // Get user details and add to map
                WorkflStepSigner signer = new WorkflStepSigner();
                signer = this.idProfileService.fillProfileData(secsign.getName(), this.getCurrentOrgId(),
                        signer);
                // Remove phone number
                signer.setMobilePhoneNr(null);

                Map<String, Object> signerMap = this.toSignerMap(signer);
                wManagerMap.put("manager", signerMap);
            } else if(manager.getStepId() != null) {
                // Get profile for user group
                UserGroup userGroup
                        = this.userGroupService.getUserGroup(manager.getStepId(),
                        getCurrentOrgId());

                if(userGroup == null) {
                    throw new WorkflowException("Could not find workflow manager/observer user group"
                            + " for group id '" + manager.getStepId() + "'");
                } else {
                    wManagerMap.put("name", userGroup.getName());
                    wManagerMap.put("user_type", "group");
                }
            } else if (manager.getRecipientId() != null) {
                ContactDirGroup dirGroup;
                try {
                    // Use the effective starter of the portfolio, else the current user
                    Long userId = this.getCurrentUserId();
                    if (wPortfolioID != null) {
                        WorkflPortfolio tempPortFolio = this.portfolioDao.findById(wPortfolioID);
                        if (null != tempPortFolio) {
                            userId = tempPortFolio.getEffectiveStarter();
                        }
                    }
                    dirGroup = this.contactDirService.getContactDirGroup(
                            this.getCurrentOrgId(),
                            userId,
                            manager.getRecipientId());
                } catch (SecSignException e1) {
                    throw new WorkflowException("Error while trying to get contact directory group "
                            + manager.getRecipientId(), e1);
                }
                wManagerMap.put("name", dirGroup.getName());
                wManagerMap.put("user_type", "group");
                wManagerMap.put("contactdirectory", "true");
                wManagerMap.put("contactdirgroupid", dirGroup.getId());

            } else if (manager.getOrderId() != null) {
                // Generic group assignment

                GenericUserGroupDao gUGDao = DaoFactory.getDao(GenericUserGroupDao.class);
                wManagerMap.put("name", gUGDao.getGroupName(manager.getOrderId(), this.connection));
                wManagerMap.put("user_type", "group");
                wManagerMap.put("generic", "true");
            }

            if(!wManagerMap.isEmpty()) {
                managerMaps.add(wManagerMap);
            }
        }
        return managerMaps;
    }

    /**
     * Converts details about user <code>signer</code> to details map including his profiles.
     *
     * @param signer WorkflStepSigner Signer to add all details for
     * @return Map Signer details
     */
    private final Map<String, Object> toSignerMap(final WorkflStepSigner signer) {
        final Map<String, Object> signerMap = AbstractDao.toMap(signer);
        signerMap.put("signerid", signer.getId());

        // Add profiles
        final Map<String, Object> profileMap = this.signerMetadataService.toProfileMap(signer);
        signerMap.putAll(profileMap);

        return signerMap;
    }

    /**
     * Get portfolio step with id <code>stepID</code>.
     *
     * @param stepID Long The step to be retrieved.
     * @return WorkflPfStep The portfolio step.
     * @throws SQLException
     * @throws WorkflowException
     */
    private final WorkflPfStep getStep(final Long stepID) throws SQLException, WorkflowException {
        return this.stepService.findPortfolioStep(stepID);
    }

    /**
     * Get current user ID from request context.
     *
     * @return The ID of the current logged in user.
     */
    private final Long getCurrentUserId() {
        return this.requestContext.getLifetime();
    }

    /**
     * Get the current organization ID from request context.
     *
     * @return Long
     */
    private final Long getCurrentOrgId() {
        return this.requestContext.getPort();
    }

    @Override
    @NotNull
    public WorkflPortfolio createWorkflowPortfolio(@Nullable final String name,
        @NotNull final Long creatingUserID, @NotNull final Long orgID)
        throws WorkflowException {
        // Check for mandatory parameters
        Objects.requireNonNull(creatingUserID,
            "SignaturePortalPortfolioServiceImpl.createWorkflowPortfolio: userId must not be null");
        Objects.requireNonNull(orgID,
            "SignaturePortalPortfolioServiceImpl.createWorkflowPortfolio: orgId must not be null");

        // Creates and inserts a new portfolio.
        final WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setName(name);
        portfolio.setOrgId(orgID);
        portfolio.setCreatedBy(creatingUserID);

        final Date creationDate = new Date();
        // Set name to date in default string representation if it is blank
        if (StringUtils.isBlank(name)) {
            portfolio.setName(creationDate.toString());
        }
        portfolio.setDateCreated(creationDate);
        portfolio.setDateChanged(creationDate);
        portfolio.setWorkflPfStatusId(Integer.valueOf(PortfolioState.PORTFOLIO_CREATED.getStateId()));
        portfolio.setPortfolioState(Integer.valueOf(PortfolioState.PORTFOLIO_CREATED.getStateId()));
        portfolio.setSignerAreOrdered(Boolean.FALSE);
        portfolio.setNoteEdit(Boolean.TRUE);
        portfolio.setDepartmentEdit(Boolean.FALSE);
        // Transaction ID format is random part, orgID, creating user ID and creation time in
        // milliseconds joined by hyphens; orgID 5 and user 42 give <random>-5-42-<millis>.
        portfolio.setTransactionId(new String(OAuthTokenService.generateBytes(32), StandardCharsets.UTF_8) + "-" + orgID + "-" + creatingUserID + "-" + creationDate.getTime());

        try {
            this.portfolioDao.insert(portfolio);
        } catch (final SecSignException e) {
            throw new WorkflowException(e.getMessage(), e);
        }
        return portfolio;
    }


}
