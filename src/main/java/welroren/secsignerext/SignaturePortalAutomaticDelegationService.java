package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Service to automatically delegate the active workflows of absent/out-of-office users to their delegates.
 * That means, if user A is absent and has user B as delegate then user A's active workflow portfolio
 * steps will be delegated to user B.<br/>
 * If user B is absent too, then the delegation is not executed.
 *
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignaturePortalAutomaticDelegationService {

    /**
     * Service that delegates a {@link WorkflPfStep} to a delegate user.<br/>
     *
     */
    @Injected
    private WorkflowStepDelegator stepDelegator;

    /**
     * Service that provides access to {@link WorkflPortfolio} entities.<br/>
     *
     */
    @Injected
    private WorkflowStepService portfolioService;

    /**
     * Service that provides access to the {@link WorkflowConf} configuration of an organization.<br/>
     *
     */
    @Injected
    private WorkflowConfigService2 workflowConfService;

    /**
     * Service that provides access to {@link SecSignID} entities for delegates of an absent user.<br/>
     *
     */
    @Injected
    private SecSignIdService2 secSignIdService;

    /**
     * Service which allows to get the {@link ContactRecord} of a user.
     * Required to generate delegation request parameters for {@link WorkflowStepDelegator}.<br/>
     *
     */
    @Injected
    private IdProfileService2 contactDirEntryService;

    /**
     * Service that provides the absent users and their configured delegates.<br/>
     *
     */
    @Injected
    private SettingsService absentUserService;

    /**
     * Service to get user config, which allows to read out whether delegation of workflows is allowed
     * and whether user absence dates are allowed.<br/>
     */
    @Injected
    private ContactDirectoryChecker userConfigService;

    /**
     * Service that provides access to the {@link WorkflPfStep} entities.<br/>
     *
     */
    @Injected
    private WorkflPfStepRepository workflowPfStepService;

    /**
     * Service that provides access to {@link WflPfStepSigner} entities.<br/>
     *
     */
    @Injected
    private WflPfStepSignerQueries stepSignerService;

    /**
     * Service to get an action type id from an action id.<br/>
     *
     */
    @Injected
    private WorkflowActionOptionResolver workflowActionService;

    /**
     * Service to check whether the organization is permitted to use the automatic delegation feature.<br/>
     *
     */
    @Injected
    private PermissionService permissionService;

    /**
     * Injected database connection.<br/>
     */
    @Injected
    private Connection connection;


    /**
     * Checks whether the automatic absence delegation feature for signature portal is enabled:
     * <ol>
     *   <li>Signature portal must be enabled</li>
     *   <li>Allow access via SecSign must be configured</li>
     *   <li>Organization must be allowed to execute feature according to {@link PermissionService}</li> 
     * </ol>
     * @param orgId  Id of the organization.
     * @return  <code>true</code> if the feature is enabled for the given organization, otherwise
     *          <code>false</code>.
     */
    public boolean isFeatureEnabled(@NotNull final Long orgId) throws SQLException, ServiceException {
        // A null orgId fails here with this message rather than deep inside the configuration
        // lookup.
        Objects.requireNonNull(orgId, "SignaturePortalAutomaticDelegationService.isFeatureEnabled: orgId must not be null");

        final WorkflowConf conf = workflowConfService.getWorkflowConf(orgId);

        // The && chain stops early, so the permission lookup only runs when the signature portal
        // is enabled and SecSign access is allowed. The permission key is compared as a literal
        // string, so it must stay exactly as written even if class names change.
        return RequestContext.getCurrent().getServerSettings().isSignaturePortalActive()
                && conf.getUsersearchaddressb()
                && permissionService.getPermission(
                        "welroren.secsignid.service.signatureportal.SignaturePortalPortfolioDelegationService.delegateForInactiveUsers",
                        orgId,
                        this.connection).isGranted();
    }


    /**
     * Delegates all workflows of absent users which have a delegate that is not absent too to the
     * configured delegate user of the absent user.<br/>
     *
     * @throws SQLException  Error while loading configured delegates from database.
     * @throws WorkflowException Error while loading the workflow portfolio step signers to delegate.
     */
    public void delegateAbsentUsers(@NotNull final OrgSchedule schedule) throws SQLException, WorkflowException, ServiceException {
        final Long orgId = schedule.getOrgId();
        Logger.info("SignaturePortalAutomaticDelegationService: Starting automatic absence delegation for orgId " + orgId);

        // Boolean.parseBoolean returns false for null or for any value other than "true"
        // (case-insensitive), so a missing setting turns the feature off for this organization.
        final boolean isEnabledByWorkflowSetting = Boolean.parseBoolean(workflowConfService.getSetting(
                "delegate_absent_user",
                schedule.getOrgId()));
        Logger.info("SignaturePortalAutomaticDelegationService: Workflow setting "
                + "delegate_absent_user" + " for orgId " + orgId + " is " + isEnabledByWorkflowSetting);

        if (!isEnabledByWorkflowSetting) {
            Logger.info("SignaturePortalAutomaticDelegationService: Finished automatic absence delegation for orgId "
                    + orgId
                    + " without changes because workflow setting "
                    + "delegate_absent_user" + " is false.");
            return;
        }
    
        final UserConfig userConfig = userConfigService.getUserConfig(orgId);
        final boolean userConfigAllowsAbsenceDelegate = userConfig.getAlwAbsenceDelegate();
        final boolean userConfigAllowsAbsenceDate = userConfig.getAlwAbsenceDate();

        Logger.info("SignaturePortalAutomaticDelegationService: Loaded UserConfig for orgId " + orgId
                + " with allowAbsenceDelegate=" + userConfigAllowsAbsenceDelegate
                + " and allowAbsenceDate=" + userConfigAllowsAbsenceDate);

        // Both UserConfig flags must be true. A delegate can only be resolved when delegates may
        // be defined, and a user only counts as absent when absence dates may be defined.
        if (!userConfigAllowsAbsenceDelegate) {
            Logger.info("SignaturePortalAutomaticDelegationService: Finished automatic absence delegation for orgId " + orgId
                    + " without changes because the UserConfig does not allow defining delegates.");
            return;
        }

        if (!userConfigAllowsAbsenceDate) {
            Logger.info("SignaturePortalAutomaticDelegationService: Finished automatic absence delegation for orgId " + orgId
                    + " without changes because the UserConfig does not allow defining absence dates.");
            return;
        }

        // Load all absent users together with their configured delegate
        final Map<Long, String> delegatesByAbsentUsers = absentUserService.findAbsentUsers(orgId);

        Logger.info("SignaturePortalAutomaticDelegationService: Found " + delegatesByAbsentUsers.size()
                + " absent users with configured delegates for orgId " + orgId);

        // Check if there is at least one user that is absent
        if (delegatesByAbsentUsers.isEmpty()) {
            Logger.info(
                    "SignaturePortalAutomaticDelegationService: Finished automatic absence delegation for orgId "
                            + orgId
                            + " without changes because no absent users were found at "
                            + Instant.now());
            return;
        }

        // Skip all users whose delegate is also absent, then build one DelegateRequest with the data
        // of the delegate user for each remaining absent user.
        final Map<Long, DelegateRequest> delegatePropsByAbsentUserIds =
                getDelegationRequestsByUserIds(orgId, delegatesByAbsentUsers);

        Logger.info("SignaturePortalAutomaticDelegationService: Created " + delegatePropsByAbsentUserIds.size()
                + " delegation requests from "
                + delegatesByAbsentUsers.size() + " absent users for orgId " + orgId);

        if (delegatePropsByAbsentUserIds.isEmpty()) {
            Logger.info("SignaturePortalAutomaticDelegationService: Finished automatic absence delegation for orgId "
                    + orgId
                    + " without changes because no valid delegation request could be created.");
            return;
        }

        // Get all active workflow portfolio step signers of these users
        final List<WflPfStepSigner> activeStepSigners =
                getStepSignersToDelegate(delegatePropsByAbsentUserIds.keySet());

        Logger.info("SignaturePortalAutomaticDelegationService: Found " + activeStepSigners.size()
                + " active workflow portfolio step signers to potentially delegate for orgId " + orgId);

        if (activeStepSigners.isEmpty()) {
            Logger.info("SignaturePortalAutomaticDelegationService: Finished automatic absence delegation for orgId "
                    + orgId
                    + " without changes because no active workflow portfolio step signers were found.");
            return;
        }

        // Each loop pass that finishes normally increments exactly one of these counters, so in
        // the final log delegated + skipped + failed equals the number of step signers processed.
        int delegatedCount = 0;
        int skippedCount = 0;
        int failedCount = 0;

        // Delegate each workflow step to the corresponding delegate of the absent user
        for ( final WflPfStepSigner pfStepSigner : activeStepSigners ) {

            Logger.info("SignaturePortalAutomaticDelegationService: Processing workflow portfolio step signer "
                    + pfStepSigner.getSignerName()
                    + " for absent user " + pfStepSigner.getUserIdId()
                    + ", portfolio " + pfStepSigner.getWorkflPortfolioId()
                    + ", workflow portfolio step " + pfStepSigner.getWorkflPfStepId());

            // This only returns null when the repository returns a signer whose user id was not in
            // the requested key set. Such signers are counted as skipped, not failed.
            final DelegateRequest delegationParams = delegatePropsByAbsentUserIds.get(pfStepSigner.getUserIdId());
            if (delegationParams == null) {
                skippedCount++;
                Logger.warn(
                        "SignaturePortalAutomaticDelegationService: Cannot delegate step "
                                + pfStepSigner.getSignerName()
                                + " for user "
                                + pfStepSigner.getUserIdId()
                                + ": Delegation request is null");
                continue;
            }


            // load the portfolio and workflow portfolio step of this pfStepSigner
            // to be able to check permission and delegate
            try {
                Logger.info("SignaturePortalAutomaticDelegationService: Loading portfolio "
                        + pfStepSigner.getWorkflPortfolioId()
                        + " and workflow portfolio step "
                        + pfStepSigner.getWorkflPfStepId()
                        + " for step signer "
                        + pfStepSigner.getSignerName());

                final WorkflPortfolio portfolio =
                        portfolioService.findPortfolio(
                                orgId,
                                pfStepSigner.getWorkflPortfolioId(),
                                false,
                                null);

                final WorkflPfStep portfolioStep =
                        workflowPfStepService.findById(pfStepSigner.getWorkflPfStepId());

                // Do not delegate if the delegate is missing permissions for the action type
                final boolean isPermissionCheckEnabled = workflowConfService.isPermissionCheckEnabled(orgId);
                Logger.info("SignaturePortalAutomaticDelegationService: Permission check for orgId "
                        + orgId
                        + " is "
                        + (isPermissionCheckEnabled ? "enabled" : "disabled")
                        + " before delegating step signer "
                        + pfStepSigner.getSignerName()
                        + " to delegate userIdId "
                        + delegationParams.getDelegateUserId());

                // The rights check runs against the delegate's SecSign ID, not the absent user's,
                // and only after the portfolio and step have been loaded.
                if (isPermissionCheckEnabled
                        && !delegateHasDataProcessRights(
                        orgId,
                        portfolioStep,
                        delegationParams.getDelegateSecSignId())) {
                    skippedCount++;
                    Logger.info("SignaturePortalAutomaticDelegationService: Not delegating step "
                                    + pfStepSigner.getSignerName()
                                    + " for user "
                                    + pfStepSigner.getUserIdId()
                                    + " because delegate "
                                    + delegationParams.getDelegateUserId()
                                    + " does not have the correct data process right to execute the workflow action.");
                    continue;
                }

                // Delegate the workflow
                Logger.info("SignaturePortalAutomaticDelegationService: Delegating step signer "
                        + pfStepSigner.getSignerName()
                        + " of absent user "
                        + pfStepSigner.getUserIdId()
                        + " in portfolio "
                        + portfolio.getName()
                        + " and workflow portfolio step "
                        + portfolioStep.getName()
                        + " to delegate userIdId "
                        + delegationParams.getDelegateUserId());

                stepDelegator.delegateUser(
                        orgId,
                        pfStepSigner.getUserIdId(),
                        portfolio,
                        portfolioStep,
                        delegationParams,
                        "de");

                delegatedCount++;
                Logger.info("SignaturePortalAutomaticDelegationService: Successfully delegated step signer "
                        + pfStepSigner.getSignerName()
                        + " of absent user "
                        + pfStepSigner.getUserIdId()
                        + " to delegate userIdId "
                        + delegationParams.getDelegateUserId());

            } catch (SQLException
                    | SecSignException
                    | ServiceException
                    | WorkflowException e) {

                failedCount++;
                Logger.error(
                        e,
                        "SignaturePortalAutomaticDelegationService: Cannot delegate step "
                            + pfStepSigner.getSignerName()
                            + " for user "
                            + pfStepSigner.getUserIdId());
            }

        }

        Logger.info("SignaturePortalAutomaticDelegationService: Finished automatic absence delegation for orgId "
                + orgId
                + ". Processed "
                + activeStepSigners.size()
                + " step signers, delegated "
                + delegatedCount
                + ", skipped "
                + skippedCount
                + ", failed "
                + failedCount);

    }



    /**
     * Gets all active workflow portfolio step signers for the given user ids.<br/>
     *
     * @param userIds  Set of user ids to retrieve workflow portfolio step signers for.
     *
     * @return  <code>List</code> of {@link WflPfStepSigner} entities for the given user ids.
     */
    private final @NotNull List<WflPfStepSigner> getStepSignersToDelegate(
            @NotNull final Set<Long> userIds) throws WorkflowException{
        Objects.requireNonNull(
                userIds,
                "SignaturePortalAutomaticDelegationService.getStepSignersToDelegate: userIdIds must not be null");

        // Get all active workflow portfolio step signers of given user ids and return them
        try {
            // The permitted roles are boxed into a Set<Long> because the query takes Long values.
            // They are logged as the allowed portfolio states.
            final Set<Long> validRoles =
                    Arrays.stream(WorkflowStepDelegator.permittedRoles)
                    .mapToObj(Long::valueOf)
                    .collect(Collectors.toSet());

            Logger.info("SignaturePortalAutomaticDelegationService: Loading active workflow portfolio step signers for "
                    + userIds.size()
                    + " users and allowed portfolio states "
                    + validRoles);

            final List<WflPfStepSigner> signers = stepSignerService.findActiveByUserIdsAndPortfolioStates(userIds, validRoles);

            Logger.info("SignaturePortalAutomaticDelegationService: Loaded "
                    + signers.size()
                    + " active workflow portfolio step signers for automatic delegation.");

            return signers;

        } catch (final SecSignException ex) {
            // SecSignException is wrapped so that callers only need to handle WorkflowException.
            throw new WorkflowException(
                    "SignaturePortalAutomaticDelegationService: Error while getting workflow portfolio step signer from database",
                    ex);
        }

    }

    /**
     * Checks, whether the specified delegate has the correct data process action right or not.<br/>
     *
     * @param orgId  Id of the organization the user belongs to.
     * @param workflowPortfolioStep  The step, for which a delegate user should be set.
     * @param secSignId  Id of the delegate who should be checked for data process rights.
     *
     * @return  <code>true</code> if the delegate is allowed to execute the action type of the given
     *          step, otherwise <code>false</code>.
     */
    private final boolean delegateHasDataProcessRights(
            @NotNull final Long orgId,
            @NotNull final WorkflPfStep workflowPortfolioStep,
            @NotNull final String secSignId
        ) throws SecSignException, WorkflowException {
        Objects.requireNonNull(
                orgId, "SignaturePortalAutomaticDelegationService.delegateHasDataProcessRights: orgId must not be null");
        Objects.requireNonNull(
                workflowPortfolioStep,
                "SignaturePortalAutomaticDelegationService.delegateHasDataProcessRights: workflowPortfolioStep must not be null");
        Objects.requireNonNull(
                secSignId,
                "SignaturePortalAutomaticDelegationService.delegateHasDataProcessRights: secSignId must not be null");
    
        final Long actionId = workflowPortfolioStep.getWorkflowActionId();
        final Long actionTypeId = workflowActionService.getActionTypeId(actionId);
        Logger.info("SignaturePortalAutomaticDelegationService: Checking data process rights for delegate '"
                + secSignId
                + "' in orgId "
                + orgId
                + ", workflow portfolio step "
                + workflowPortfolioStep.getName()
                + ", workflowActionId "
                + actionId
                + ", workflowActionTypeId "
                + actionTypeId);

        // actionTypeId must not be null, because intValue() would throw here. The rights service
        // takes the action type as an int.
        final boolean result = ServiceLocator.getInstance().getWorkflowAccessChecker()
                .checkUserDataAccess(
                        actionTypeId.intValue(),
                        secSignId,
                        orgId);

        Logger.info("SignaturePortalAutomaticDelegationService: Data process rights check for delegate '"
                + secSignId
                + "' in orgId "
                + orgId
                + " and workflow portfolio step "
                + workflowPortfolioStep.getName()
                + " returned "
                + result);

        return result;
    }

    /**
     * Determines all portfolios of a user which cannot be delegated to another specified user because
     * of missing or insufficient data process rights.<br/>
     *
     * @param orgId  Id of the organization the user belongs to.
     * @param userId  Id of the user who's been delegated from
     * @param delegateSecSignId  SecSign ID of the delegate user who's been delegated to
     *
     * @return  <code>List</code> of {@link WorkflPortfolio} which cannot be delegated from the given user to
     * the specified delegate because the delegate is missing data process rights for the workflow. 
     */
    public List<WorkflPortfolio> getAllNonDelegateablePortfolioDueToProcessRights(
            @NotNull final Long orgId,
            @NotNull final Long userId,
            @NotNull final String delegateSecSignId ) throws WorkflowException {
        Objects.requireNonNull(
                orgId,
                "SignaturePortalAutomaticDelegationService.getAllNonDelegateablePortfolioDueToProcessRights: orgId must not be null"
        );
        Objects.requireNonNull(
                userId,
                "SignaturePortalAutomaticDelegationService.getAllNonDelegateablePortfolioDueToProcessRights: userIdId must not be null"
        );
        Objects.requireNonNull(
                delegateSecSignId,
                "SignaturePortalAutomaticDelegationService.getAllNonDelegateablePortfolioDueToProcessRights: delegateSecSignId must not be null"
        );

        // This reuses the same active-signer query as automatic delegation, so it checks the same
        // steps that delegateAbsentUsers would try to delegate for this user.
        final List<WflPfStepSigner> stepSigners = getStepSignersToDelegate(Collections.singleton(userId));

        Logger.info("SignaturePortalAutomaticDelegationService: Checking "
                + stepSigners.size()
                + " active workflow portfolio step signers for user "
                + userId
                + " and delegate '"
                + delegateSecSignId
                + "' in orgId " + orgId + " for missing data process rights.");

        final List<WorkflPortfolio> portfoliosThatCannotBeDelegated = new ArrayList<>();

        for ( final WflPfStepSigner stepSigner : stepSigners) {
            Logger.info("SignaturePortalAutomaticDelegationService: Checking portfolio "
                    + stepSigner.getWorkflPortfolioId()
                    + " and workflow portfolio step "
                    + stepSigner.getWorkflPfStepId()
                    + " for user "
                    + userId
                    + " and delegate '"
                    + delegateSecSignId
                    + "'.");

            // The portfolio is loaded outside the try block, so its exceptions propagate unchanged
            // instead of being wrapped below.
            final WorkflPortfolio portfolio =
                    portfolioService.findPortfolio(orgId, stepSigner.getWorkflPortfolioId(), false, null);

            try {
                // load all required information for given step signer
                final WorkflPfStep portfolioStep =
                        workflowPfStepService.findById(stepSigner.getWorkflPfStepId());

                // check if the current delegate is authorized to execute this step
                // if delegate does not have data process rights to execute this step then collect this
                // portfolio into the result set

                if (!delegateHasDataProcessRights(orgId, portfolioStep, delegateSecSignId)) {
                    Logger.info("SignaturePortalAutomaticDelegationService: Portfolio "
                            + portfolio.getName()
                            + " cannot be delegated from user "
                            + userId
                            + " to delegate '"
                            + delegateSecSignId
                            + "' because the delegate is missing data process rights.");

                    // A portfolio is added once for each step the delegate lacks rights for, so
                    // the same portfolio can appear more than once in the result.
                    portfoliosThatCannotBeDelegated.add(portfolio);
                } else {
                    Logger.info("SignaturePortalAutomaticDelegationService: Portfolio "
                            + portfolio.getName()
                            + " can be delegated from user "
                            + userId
                            + " to delegate '"
                            + delegateSecSignId
                            + "' because data process rights are sufficient.");
                }

            } catch (final SecSignException ex ) {
                throw new WorkflowException("Error while trying to check data process rights for automatic absence delegation", ex);
            }
        }

        Logger.info("SignaturePortalAutomaticDelegationService: Found "
                + portfoliosThatCannotBeDelegated.size()
                + " portfolios for user "
                + userId
                + " in orgId " + orgId
                + " that cannot be delegated to '"
                + delegateSecSignId
                + "' because of missing data process rights.");

        return portfoliosThatCannotBeDelegated;
    }

    /**
     * Gets delegation requests for absent users for a given organization.<br/>
     *
     * @param orgId  Id of the organization the user belongs to.
     * @param absentUsersWithDelegates  {@link Map} of user ids of users that are absent and their configured delegates.
     *
     * @return  {@link Map} of {@link DelegateRequest} objects which match the absent user as
     *          long as the absent user's delegate user is not also defined as an absent user, i.e.
     *          the absent user configured another user as delegate that is also absent.
     *          In this case, no delegate request is included in the result.
     */
    private final @NotNull Map<Long, DelegateRequest> getDelegationRequestsByUserIds(
            @NotNull final Long orgId,
            @NotNull final Map<Long, String> absentUsersWithDelegates) {
        // argument validation
        Objects.requireNonNull(
                orgId, "getDelegationRequestsByUserIds: orgId must not be null");
        Objects.requireNonNull(
                absentUsersWithDelegates,
                "getDelegationRequestsByUserIds: absentUsersWithDelegates must not be null");

        Logger.info("SignaturePortalAutomaticDelegationService: Creating delegation requests for "
                + absentUsersWithDelegates.size()
                + " absent users in orgId " + orgId);

        final Map<Long, DelegateRequest> delegateParamsByAbsentUserIds = new HashMap<>();
        int skippedCount = 0;
    
        for (final Map.Entry<Long, String> absentUserAndDelegate : absentUsersWithDelegates.entrySet()) {
            final Long absentUserId = absentUserAndDelegate.getKey();
            final String delegateContactId = absentUserAndDelegate.getValue();
    
            // skip users without any delegate
            if (absentUserId == null || StringUtils.isEmpty(delegateContactId)) {
                skippedCount++;
                Logger.info("SignaturePortalAutomaticDelegationService: User "
                        + absentUserId
                        + " is absent but has no delegate, skipping this user");
                continue;
            }
    
            // Build delegate request object, which is required for delegation
            final DelegateRequest param;
            try {
                Logger.info("SignaturePortalAutomaticDelegationService: Building delegation request for absent user "
                        + absentUserId
                        + " with configured delegate '"
                        + delegateContactId
                        + "'.");

                // Since the empty check above has already passed, only WorkflowException is
                // expected from this call. The IllegalArgumentException in buildDelegationRequest
                // cannot be reached from here.
                param = buildDelegationRequest(orgId, delegateContactId);

            } catch ( WorkflowException ex ) {
                skippedCount++;
                Logger.error(
                        ex,
                        "SignaturePortalAutomaticDelegationService: Could not get delegate for userIdId "
                            + absentUserId
                            + " from contactDirEntryId "
                            + delegateContactId);
                continue;
            }
    
            // Do not delegate workflow if its delegate is also marked as absent (= exists as key in absentUsersWithDelegates)
            if ( absentUsersWithDelegates.containsKey(param.getDelegateUserId()) ) {
                skippedCount++;
                Logger.info("SignaturePortalAutomaticDelegationService: Not delegating workflows for absent user "
                        + absentUserId
                        + " because their delegate "
                        + param.getDelegateUserId()
                        + " is also absent");
                continue;
            }

            Logger.info("SignaturePortalAutomaticDelegationService: Delegation request for absent user "
                    + absentUserId
                    + " will use delegate userIdId "
                    + param.getDelegateUserId()
                    + " ('"
                    + param.getDelegateSecSignId()
                    + "').");
    
            // The result is a HashMap, so the order in which users are later processed is not
            // defined by this map.
            delegateParamsByAbsentUserIds.put(absentUserId, param);
        }

        Logger.info("SignaturePortalAutomaticDelegationService: Created "
                + delegateParamsByAbsentUserIds.size()
                + " valid delegation requests for orgId "
                + orgId
                + " and skipped "
                + skippedCount
                + " absent users.");

        return delegateParamsByAbsentUserIds;

    }

    /**
     * Builds a valid delegation request for a specified delegate user of a user.<br/>
     *
     * @param orgId  Id of the organization the user belongs to.
     * @param secSignId  SecSign ID of the delegate user.
     *
     * @return  {@link DelegateRequest} object, if delegate user exists in the organization.
     */
    private final @NotNull DelegateRequest buildDelegationRequest(
            @NotNull final Long orgId,
            @NotNull final String secSignId ) throws WorkflowException {
        Objects.requireNonNull(
                orgId,
                "buildDelegationRequest: orgId must not be null");
        if (StringUtils.isEmpty(secSignId) ) {
            throw new IllegalArgumentException(
                    "buildDelegationRequest: secSignId must not be null");
        }

        Logger.info("SignaturePortalAutomaticDelegationService: Loading SecSign ID and ID profile for delegate '"
                + secSignId
                + "' in orgId " + orgId);

        // 1. load SecSignID of given secSignId
        // 2. get the contact record of the user of this SecSignID
        final SecSignID delegateSecSignId =
                secSignIdService.findSecSignId(secSignId, orgId, true );
        // The delegate user id comes from the SecSign ID record, and the contact data is loaded
        // for that same user id. Both lookups must succeed before a request exists.
        final ContactRecord contactDirEntryRecord = contactDirEntryService.getContactRecord(delegateSecSignId.getUserId());

        // 3. return result as DelegateRequest object
        final DelegateRequest request = new DelegateRequest();
        // The user id and SecSign ID are taken from the loaded record rather than the input
        // string, so later containsKey and rights checks use the stored values.
        request.setDelegateUserId(delegateSecSignId.getUserId());
        request.setDelegateSecSignId(delegateSecSignId.getSecSignId());
        request.setDelegateName(contactDirEntryRecord.getName());
        request.setEmail(contactDirEntryRecord.getEmail());
        request.setPhoneNumber(contactDirEntryRecord.getMobileNumber());
        request.setDelegateLocale(contactDirEntryRecord.getLocale());

        Logger.info("SignaturePortalAutomaticDelegationService: Built delegation request for delegate userIdId "
                + request.getDelegateUserId()
                + " ('"
                + request.getDelegateSecSignId()
                + "') in orgId "
                + orgId);

        return request;
    }

}
