package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Class to manage permission checking.
 **/
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowAccessChecker {
    //-------------------------------------------------------------------------
    // Class variables
    //-------------------------------------------------------------------------
    /** The REST API permissions that grant access to templates. */
    private static final String[] templateApiNames = {
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate",
        "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate"
    };

    /** The injected session info with the user data. */
    @Injected private SessionContext session;

    /** The service to list the entries of contact directory groups. */
    @Injected private ContactDirectoryEntryService contactDirectoryGroupService;

    /** The service to check the membership in contact directory groups. */
    @Injected private ContactDirectoryGroupService contactDirectoryService;

    /** The service to check the group membership of users. */
    @Injected private ContactLookup groupAccessService;

    /** The service to load the user IDs of a SecSign ID. */
    @Injected private SecSignIdService memberService;

    /** The service to look up the SecSign ID of a user. */
    @Injected private SecSignIdService2 secSignIdService;

    /** Passed on to the check of the group membership. */
    @Injected private EmailNotificationListener dataProcessService;

    /** The service to manage portfolio steps. */
    @Injected private PortfolioStepService stepService;

    /** The service to manage the portfolios. */
    @Injected private WorkflowStepService portfolioService;

    /** The service to manage presets. */
    @Injected private PresetService presetService;

    /** The service to check the permissions. */
    @Injected private PermissionChecker rightsService;

    /** The configuration. */
    @Injected private IdProfileSourceFlags config;

    /** The service to manage templates. */
    @Injected private WorkflowTemplateService templateService;

    /** The database connection. */
    @Injected private Connection connection;

    /**
     * Return the cache for the factory.
     *
     * @return the cache to store the permission checking result
     */
    @NotNull
    private Cache<String, Boolean> getCache() {
        // All checks share this cache, and each key starts with the name of its check. Several
        // keys hold only a data ID and no user ID, so any separation by user comes from the
        // session passed here.
        return CacheManager.getInstance().getCache(WorkflowAccessChecker.class, session, String.class, Boolean.class);
    }

    /**
     * Invalidation is addressed by the organization ID, while getCache is addressed by the
     * session.
     */
    public void invalidateCache() {
        CacheManager.getInstance().clearCache(getOrgId(), WorkflowAccessChecker.class,
                String.class, Boolean.class);
    }

    @Nullable
    private Long getUserId() {
        // getLifetime of the session is what this class uses as the user ID. A null value makes
        // every user-based check return false.
        return session.getLifetime();
    }

    @NotNull
    private Long getOrgId() {
        // getPort of the session is what this class uses as the organization ID.
        return session.getPort();
    }

    /**
     * Return the portfolio for an ID.
     *
     * @param portfolioId  the portfolio ID that might exist and not exist
     * @return  the portfolio
     * @throws WorkflowException  if the portfolio does not exist
     */
    private WorkflPortfolio getPortfolio(@NotNull Long portfolioId) throws WorkflowException {
        return portfolioService.findPortfolio(getOrgId(), portfolioId, true, session);
    }

    /**
     * Check if a user has access to workflow data and can do an action with the data.
     *
     * @param action  the action code with a data process that must not be {@code null}
     * @param username  the name of the user who should be authorized to do an action
     * @param orgId  the ID of the organization
     * @return  {@code true} if the user can do the action with workflow data, otherwise {@code false}
     */
    public boolean checkUserDataAccess(@NotNull Integer action, @NotNull String username, @NotNull Long orgId) {
        Objects.requireNonNull(action, "Cannot check dataprocess for username and action. Action is null.");
        Objects.requireNonNull(username, "Cannot check dataprocess for username and action. Username is null.");
        Objects.requireNonNull(orgId, "Cannot check dataprocess for username and action. OrgId is null.");
        final String dataPermission = ActionCodeUtil.getDataPermissionName(action);

        // A null permission name means the action needs no data permission, so the user is
        // accepted.
        if ((dataPermission != null) && !rightsService.hasUserDataAccess(dataPermission, username, orgId)) {
            Logger.debug(() -> "Found user '"+ username +"' but the user does not have data access permissions for the action '"+
            ActionCodeUtil.getActionTypeName(action) +"'.");
            return false;
        }

        return true;
    }

    /**
     * Check if a group has access to workflow data and can do an action with the data.
     *
     * @param action  the action code with a data process that must not be {@code null}
     * @param groupName  the name of the group that should be authorized
     * @param orgId  the ID of the organization
     * @return  {@code true} if the group can do the action with workflow data, otherwise {@code false}
     */
    public boolean checkGroupDataAccess(Integer action, final String groupName, Long orgId) {
        Objects.requireNonNull(action, "Cannot check dataprocess for groupname and action. Action is null.");
        Objects.requireNonNull(groupName, "Cannot check dataprocess for groupname and action. Groupname is null.");
        Objects.requireNonNull(orgId, "Cannot check dataprocess for groupname and action. OrgId is null.");

        final String dataPermission = ActionCodeUtil.getDataPermissionName(action);

        // As for users, a null permission name accepts the group.
        if ((dataPermission != null) && !rightsService.hasGroupDataAccess(dataPermission, groupName, orgId)) {
            Logger.debug(() -> "Found group '"+ groupName +"' but the user does not have data access permissions for the action '"+
            ActionCodeUtil.getActionTypeName(action) +"'.");
            return false;
        }

        return true;
    }

    /**
     * Check if all users of a contact directory group have access to workflow data and can do an action with the data.
     *
     * @param action  the action code with a data process that must not be {@code null}
     * @param contactDirectoryGroupId  the ID of contact group of signer the users of which should be authorized to do an action
     * @param orgId  the ID of the organization
     * @return  {@code <true,null>} if the users can do the action with workflow data,
     *          {@code <false,username>} if the user with username {@code username} is not authorized to do the action,
     *          otherwise {@code <false,null>}
     */
    @NotNull
    public Pair<Boolean, String> checkContactDirectoryGroupAccess(@NotNull Integer action,
                                                                  @NotNull Long contactDirectoryGroupId,
                                                                  @NotNull Long orgId) {
        Objects.requireNonNull(action,
                "SignaturePortalDataProcessService.checkDataProcessForActionAndContactDirectoryGroupId: action must not be null");
        Objects.requireNonNull(contactDirectoryGroupId, "SignaturePortalDataProcessService.checkDataProcessForActionAndContactDirectoryGroupId: contactDirectoryGroupId must not be null");
        Objects.requireNonNull(orgId, "SignaturePortalDataProcessService.checkDataProcessForActionAndContactDirectoryGroupId: orgID must not be null");

        List<String> users;

        try {
            // Entries without a SecSign ID are dropped unchecked, so an empty group, or one with
            // no linked entries, passes with true.
            users = contactDirectoryGroupService.getEntriesOfGroup(orgId, session.getLifetime(), contactDirectoryGroupId).stream()
                    .map(ContactResult::getSecSignId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        catch (WorkflowException exception) {
            Logger.error(exception,
                    "Error when checking the access right for contactDirectoryGroupId " +
                            contactDirectoryGroupId + " to " + action + ". Denying access.");
            return new Pair<>(Boolean.FALSE, null);  // if the group entries cannot be checked, the access is denied
        }

        for (String userName : users) {
            // Stops at the first user without data access and names that user in the result; later
            // users are not checked.
            if (!checkUserDataAccess(action, userName, orgId)) {
                Logger.debug(() -> "Found user '" + userName + "' in contact directory group id '" +
                        contactDirectoryGroupId + "' but the user does not have data access permissions for the action '" +
                        ActionCodeUtil.getActionTypeName(action) + "'.");
                return new Pair<>(Boolean.FALSE, userName);
            }
        }
        return new Pair<>(Boolean.TRUE, null);
    }

    /**
     *  Check if the current session user is the creator or starter (or both) of the given portfolio.
     *
     * @param portfolio  the portfolio or, if it is {@code null}, the result is {@code false}
     * @return  {@code true} if and only if the user is the creator or the starter of the portfolio,
     *   otherwise {@code false}
     **/
    public boolean isPortfolioCreatorOrStarter(@Nullable WorkflPortfolio portfolio) throws WorkflowException {
        if (portfolio == null) return false;
        // The starter check runs only when the user is not the creator.
        return isPortfolioCreator(portfolio.getId()) || isWorkflowStarter(portfolio.getId());
    }

    /**
     *  Check if the current session user is a starter of the given portfolio.
     *
     * @param portfolio  the portfolio or, if it is {@code null}, the result is {@code false}
     * @return  {@code true} if and only if the user is the starter of the workflow,
     *   otherwise {@code false}
     **/
    public boolean isPortfolioStarter(@Nullable WorkflPortfolio portfolio) throws WorkflowException {
        return portfolio != null && isWorkflowStarter(portfolio.getId());
    }

    /**
     *  Check if the current session user is a manager of the given portfolio.
     *
     * @param portfolio  the portfolio or, if it is {@code null}, the result is {@code false}
     * @return  {@code true} if and only if the user is the manager of the workflow,
     *   otherwise {@code false}
     **/
    public boolean isPortfolioManager(@Nullable WorkflPortfolio portfolio)
            throws SQLException, ServiceException, WorkflowException {
        return isPortfolioManagerOrObserver(portfolio, true, false);
    }

    /**
     *  Check if the current session user is an observer of the given portfolio.
     *
     * @param portfolio  the portfolio or, if it is {@code null}, the result is {@code false}
     * @return  {@code true} if and only if the user is the observer of the workflow,
     *   otherwise {@code false}
     **/
    public boolean isPortfolioObserver(@Nullable WorkflPortfolio portfolio)
            throws SQLException, ServiceException, WorkflowException {
        return isPortfolioManagerOrObserver(portfolio, false, true);
    }

    /**
     *  Check if the current session user is a reviewer of the given portfolio.
     *
     * @param portfolio  the portfolio or, if it is {@code null}, the result is {@code false}
     * @return  {@code true} if and only if the user is a reviewer of the workflow,
     *   otherwise {@code false}
     **/
    public boolean isPortfolioReviewer(@Nullable WorkflPortfolio portfolio) {
        if (portfolio != null && !BaseSession.isExternalSession(session)) {
            return isUserPortfolioReviewer(portfolio.getId());
        }
        // use false as default
        // - A user of an external session cannot be a reviewer.
        // - Ignore the user and use the default value if there is no portfolio at all.
        return false;
    }

    /**
     *  Check if the current session user is a reviewer of the given workflow portfolio.
     *
     * @param portfolioId  the portfolio ID that belongs to an existing workflow portfolio
     * @return  {@code true} if and only if the portfolio is accessible and the user has the reviewer role,
     *   otherwise {@code false}
     **/
    private boolean isUserPortfolioReviewer(@NotNull Long portfolioId) {
        Long userIdId = getUserId();

        if (userIdId == null) {
            return false;
        }
        // Cache key for check of portfolio reviewer
        String sessionCacheKey = "isUserPortfolioReviewer::" + portfolioId + "::userIdId::" + userIdId;

        // The user must hold the global reviewer role and the portfolio must not yet be started. A
        // load failure is logged and counts as false.
        return getCache().getOrCompute(sessionCacheKey, () -> {
            try {
                // check the role with the settings of the portfolio
                return isPortfolioAccessible(portfolioId) &&
                        rightsService.hasRole(UserRole2.WORKFLOW_REVIEWER);
            } catch (WorkflowException e) {
                Logger.error(e);
                return false;
            }
        });
    }

    /**
     *  Check if the current session user is a manager or an observer of the given portfolio.
     *
     * @param portfolio  the portfolio or, if it is {@code null}, the result is {@code false}
     * @param checkManager  {@code true} if and only if the manager role should be checked
     * @param checkObserver  {@code true} if and only if the observer role should be checked
     * @return  {@code true} if and only if the user has one of the checked roles for the workflow,
     *   otherwise {@code false}
     **/
    boolean isPortfolioManagerOrObserver(@Nullable WorkflPortfolio portfolio, boolean checkManager, boolean checkObserver)
            throws SQLException, ServiceException, WorkflowException {
        if (portfolio == null || BaseSession.isExternalSession(session)) {
            return false;
        }

        Long userIdId = getUserId();

        if (userIdId == null) {
            return false;
        }

        // Cache key for check of portfolio manager
        String sessionCacheKey = "isUserPortfolioManagerOrObserver::" + portfolio.getId() + "::userIdId::" + userIdId
            + "::" + checkManager + "::" + checkObserver;
        final Cache<String, Boolean> cache = getCache();

        // The key includes the user ID and both flags, so manager-only, observer-only and combined
        // checks are cached separately. External sessions and a missing user return false before
        // this point and leave no entry.
        if (cache.containsKey(sessionCacheKey)) {
            return BooleanUtil.isTrue(cache.get(sessionCacheKey));
        }

        List<ReminderKey> keys = new ArrayList<>();

        if (checkManager) {
            // Check global admin rights
            if (rightsService.hasRole(UserRole2.WORKFLOW_ADMINISTRATOR)) {
                // A global administrator is accepted before the manager list is read, so no
                // database query runs.
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }
            
            keys.addAll(DaoFactory.getDao(ManagerDeleter.class).findByPortfolioId(portfolio.getId(), connection));
        }

        if (checkObserver) {
            // Check global observer rights
            if (rightsService.hasRole(UserRole2.WORKFLOW_OBSERVER)) {
                // With both flags set, this role is checked only after the manager list has been
                // read.
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }

            keys.addAll(DaoFactory.getDao(ObserverDeleter.class).findByPortfolioId(portfolio.getId(), connection));
        }

        // No assigned managers or observers means false, without looking up the SecSign ID.
        if (CollectionUtil.isEmpty(keys)) {
            return cache.put(sessionCacheKey, Boolean.FALSE);
        }
        
        // Looked up with the portfolio's organization; only entries with an order ID read it.
        SecSignID secSignId = secSignIdService.findSecSignId(userIdId, portfolio.getOrgId());
        UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
        Set<Long> signerCredIds = null;

        // Each entry is tried in turn by user ID first, then by whichever of step, contact group
        // or order ID is set first. The first match caches and returns true.
        for (ReminderKey key : keys) {
            // Check if the current user is directly assigned.
            if (userIdId.equals(key.getSignerId())) {
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }

            // Check if this role is assigned to step.
            if (key.getStepId() != null) {
                if (userGroupDao.hasUserStepAccess(userIdId, key.getStepId(), connection)) {
                    return cache.put(sessionCacheKey, Boolean.TRUE);
                }
            }
            // the setting is for an address book contact directory group
            else if (key.getRecipientId() != null) {
                try {
                    if (contactDirectoryService.isEntryMemberOfGroup(getOrgId(), userIdId, key.getRecipientId())) {
                        return cache.put(sessionCacheKey, Boolean.TRUE);
                    }
                } catch (WorkflowException e) {
                    // The failure is rethrown as ServiceException and nothing is cached, so the
                    // next call retries.
                    throw new ServiceException(
                            "Error while checking if userIdId " + userIdId + " is member of contact directory group", e);
                }
            }
            else if (key.getOrderId() != null) {
                if (signerCredIds == null) {
                    // fetch only when necessary
                    signerCredIds = memberService.getUserIds(secSignId);
                }

                // check if the ID of the setting belongs to one of the user IDs of the SecSign ID
                if (signerCredIds.contains(key.getOrderId())) {
                    return cache.put(sessionCacheKey, Boolean.TRUE);
                }
            }
        }

        // none of the settings contains data for the user
        return cache.put(sessionCacheKey, Boolean.FALSE);
    }

    /**
     * Return the rights of the session user.
     *
     * @return  the user rights
     **/
    @NotNull
    private DataPermissions getUserRights() {
        return rightsService.getPermissions();
    }

    /**
     * Return the rights for a template that are related to a preset.
     *
     * @param presetId  the ID of a preset; it can belong to a preset that cannot be used
     *   and it might not exist
     * @return  the template rights that might be empty
     **/
    @NotNull
    private DataPermissions getPresetRights(@Nullable Long presetId) {
        if (presetId == null) {
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        WorkflowPreset preset = null;
        
        try {
            // A load error is logged and handled like a missing preset: empty rights, no
            // exception.
            preset = presetService.loadPreset(presetId, getOrgId());
        } catch (ServiceException | SQLException e) {
            Logger.error(e);
        }
        
        if (preset == null) {
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        // Presets for direct signatures or PDF only give no rights at all, whatever their role.
        if (BooleanUtil.isTrue(preset.getDirectSignature()) || BooleanUtil.isTrue(preset.getPdfOnly())) {
            // the preset is for direct signatures or PDF only
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        Long roleId = preset.getRoleId();
        if (roleId == null) {
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        DataPermissions rights = new DataPermissions();
        // intValue keeps only the low 32 bits, so a role ID outside the int range maps to a
        // different action code.
        String roleName = ActionCodeUtil.getDataPermissionName(roleId.intValue());

        // The signer right is granted only when the user holds the data right named for the
        // preset's role. A role without a permission name gives empty rights.
        if ((roleName != null) && rightsService.hasDataRight(roleName)) {
            rights.add(UserRole2.WORKFLOW_SIGNER.getDefinition().getName());
        }

        return rights;
    }

    /**
     * Return the rights for a portfolio.
     *
     * @param portfolioId  the workflow portfolio ID that might exist and does not have to be accessible
     * @param workflowStepId the workflow step id
     * @return  the portfolio user rights that might be empty
     * @throws WorkflowException  if the user does not have access to the portfolio
     **/
    @NotNull
    private DataPermissions getPortfolioRights(@Nullable Long portfolioId, @Nullable Long workflowStepId) throws WorkflowException {
        if (portfolioId == null) {
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        // check if the portfolio exists and can be used
        try {
            // A portfolio that cannot be loaded yields empty rights instead of the 403, so callers
            // then depend on the user rights alone.
            getPortfolio(portfolioId);
        }
        catch (WorkflowException e) {
            Logger.error(e);
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        boolean isStarter = isWorkflowStarter(portfolioId);
        boolean isCreator = isPortfolioCreator(portfolioId);
        boolean isManager = isWorkflowManager(portfolioId);
        boolean isObserver = isWorkflowObserver(portfolioId);
        // Signer status needs a step ID and is false without one, so document checks never derive
        // the signer right.
        boolean isSigner = workflowStepId != null ? isSignerInWorkflow(portfolioId, workflowStepId) : false;
        // Taken from the session type, not from the portfolio.
        boolean isExternalSigner = session.getType() == 10;
        boolean isReviewer = isUserPortfolioReviewer(portfolioId);
        boolean isExternal = BaseSession.isExternalSession(session);

        // Being the creator alone does not pass this gate, so a creator with none of these
        // relations gets the 403 below. An external session always passes. The group check runs
        // last, so its lookups are skipped whenever a direct relation already holds.
        if (isStarter || isManager || isObserver || isSigner || isReviewer || isExternal || hasGlobalAccess("portfolio")) {
            DataPermissions rights  = new DataPermissions();

            if (isStarter) {
                rights.add(UserRole2.WORKFLOW_STARTER.getDefinition().getName());
            }
            if (isManager) {
                rights.add(UserRole2.WORKFLOW_ADMINISTRATOR.getDefinition().getName());
            }
            if (isObserver) {
                rights.add(UserRole2.WORKFLOW_OBSERVER.getDefinition().getName());
            }
            if (isSigner) {
                rights.add(UserRole2.WORKFLOW_SIGNER.getDefinition().getName());
            }
            if (isReviewer) {
                rights.add(UserRole2.WORKFLOW_REVIEWER.getDefinition().getName());
            }

            // Loaded again after the gate; the earlier load only proved that the ID exists.
            WorkflPortfolio portfolio = getPortfolio(portfolioId);
            if (portfolio.getWorkflowTemplateId() != null) {
                // Base template rights are merged here without the template access gate. A
                // portfolio relation alone is therefore enough to inherit the creator, editor and
                // user rights of its template.
                rights.mergeFrom(getTemplateBaseRights(portfolio.getWorkflowTemplateId()));
            }

            boolean isContactSigner = session.getType() == 24;
            // Type 24 sessions are cast to ContactSignerSession, so any session reporting that
            // type must be of that class or this line throws ClassCastException. The record ID is
            // compared with the workflow template ID, not the portfolio ID.
            if (isContactSigner && Objects.equals(((ContactSignerSession) session).getSignerRecordId(), portfolio.getWorkflowTemplateId())) {
                rights.add(UserRole2.PERMALINK_STARTER.getDefinition().getName());
                rights.add(UserRole2.WORKFLOW_SIGNER.getDefinition().getName());
                rights.add(UserRole2.WORKFLOW_STARTER.getDefinition().getName());
            }

            // Type 10 sessions that created the portfolio also get the document verifier right;
            // other creators do not.
            if (isExternalSigner && isCreator) {
                rights.add(UserRole2.SIGNATURE_PORTAL_DOCUMENT_VERIFIER.getDefinition().getName());
            }

            // the creator gets the starter and signer rights if the signers are ordered
            if (BooleanUtil.isTrue(portfolio.getSignerAreOrdered()) && isCreator) {
                rights.add(UserRole2.WORKFLOW_STARTER.getDefinition().getName());
                rights.add(UserRole2.WORKFLOW_SIGNER.getDefinition().getName());
            }

            return rights;
        }

        // Status 403, with the session host name in the message.
        throw new WorkflowException("User '" +  session.getHostName() + "' has not the data permissions to access the workflow portfolio.", 403);
    }

    /**
     * Return if the session user is in one of the groups that have global access to a resource.
     * <p>
     * A failing check of a group is logged and does not stop the check of the other groups.
     * </p>
     *
     * @param resource  the name of the resource that contains the groups with access
     * @return  {@code true} if the user is in one of the groups, otherwise {@code false}
     **/
    private boolean hasGlobalAccess(@NotNull String resource) {
        final Long userId = getUserId();

        if (userId == null) {
            return false;
        }

        final Long orgId = getOrgId();

        // No groups for the resource means false. Results are not cached, so each call repeats the
        // group lookups.
        for (ApiBindingBase group : GroupSearch.findGroups(resource)) {
            Logger.trace(() -> "Check global access via group '" + group.getName() +
                "' for session user '" + userId +
                "' in org '" + orgId + "'.");

            try {
                if (groupAccessService.isUserInGroup(userId, group.getName(), orgId, session, dataProcessService, null)) {
                    return true;
                }
            } catch (ServiceException | SQLException e) {
                // a failing check of one group must not stop the check of the other groups
                Logger.error(e);
            }
        }

        return false;
    }

    /**
     * Check if a workflow portfolio is accessible for the session user.
     *
     * @param portfolioId  the ID of a workflow portfolio
     * @return  {@code true} if the portfolio is accessible, otherwise {@code false}
     * @throws WorkflowException  if the portfolio cannot be loaded
     **/
    private boolean isPortfolioAccessible(@Nullable Long portfolioId) throws WorkflowException {
        // Accessible means not yet started. Once a workflow has started, this check and the
        // reviewer role it gates return false.
        if (portfolioId == null) {
            return false;
        }

        // check the role with the settings of the portfolio
        return WorkflowPortfolioService2.isNotStarted(getPortfolio(portfolioId));
    }

    /**
     * Return the rights for a template.
     *
     * @param templateId  the workflow template ID that might be {@code null} or does not have to be accessible
     * @return  the template rights that might be empty
     **/
    @NotNull
    private DataPermissions getTemplateRights(@Nullable Long templateId) throws WorkflowException {
        return getTemplateAccessRights(templateId, null);
    }

    /**
     * Return the rights for a template.
     *
     * @param templateId  the workflow template ID that might be {@code null} or does not have to be accessible
     * @param portfolioId  the ID of a workflow portfolio that might be {@code null} or does not have to be
     *   accessible
     * @return  the template rights that might be empty
     * @throws WorkflowException  if the user does not have access to the template
     **/
    @NotNull
    private DataPermissions getTemplateAccessRights(@Nullable Long templateId, @Nullable Long portfolioId) throws WorkflowException {
        if (templateId == null) {
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        boolean isCreator = isTemplateCreator(templateId);
        boolean isEditor = isTemplateEditor(templateId);
        boolean hasAccess = hasTemplateAccess(templateId);
        boolean isTemplateAdmin = rightsService.hasRole(UserRole2.TEMPLATE_ADMINISTRATOR);
        // API rights count only when the configuration requires a profile and the user holds one
        // of the two template REST permissions.
        boolean hasApiRights = config.isProfileRequired() && rightsService.hasAnyPermission(templateApiNames);
        boolean hasPortfolioAccess = false;

        // Portfolio roles count only for the portfolio's own template, so a portfolio of another
        // template adds nothing. A portfolio that cannot be loaded throws here.
        if (portfolioId != null) {
            WorkflPortfolio portfolio = getPortfolio(portfolioId);
            Long portfolioTemplateId = portfolio.getWorkflowTemplateId();

            if (portfolioTemplateId != null && Objects.equals(templateId, portfolioTemplateId)) {
                boolean isStarter = isWorkflowStarter(portfolioId);
                boolean isCreatorForAllSteps = isPortfolioCreator(portfolioId);
                boolean isManager = isWorkflowManager(portfolioId);
                boolean isObserver = isWorkflowObserver(portfolioId);

                // The portfolio creator counts here, unlike in the portfolio rights gate.
                hasPortfolioAccess = isStarter || isCreatorForAllSteps || isManager || isObserver;
            }
        }

        // Administrator, API and global access open the gate but add no rights themselves; the
        // result is only the base rights, which can be empty. For example, a template
        // administrator who is neither creator, editor nor user passes here with an empty set, and
        // later checks then rest on the user rights alone.
        if (
            isCreator || isEditor || hasAccess || isTemplateAdmin || hasPortfolioAccess || hasApiRights || hasGlobalAccess("template")
        ) {
            // the user has access to the template
            return getTemplateBaseRights(templateId);
        }

        throw new WorkflowException("User '" + session.getHostName() +
                "' has not the data permissions to access the template.", 403);
    }

    /**
     * Return the rights for a template.
     *
     * @param templateId  the workflow template ID that might be {@code null} or does not have to be accessible
     * @return  the template rights that might be empty
     **/
    @NotNull
    private DataPermissions getTemplateBaseRights(@Nullable Long templateId) throws WorkflowException {
        if (templateId == null) {
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        DataPermissions rights  = new DataPermissions();

        boolean isCreator = isTemplateCreator(templateId);
        boolean isEditor = isTemplateEditor(templateId);
        boolean hasAccess = hasTemplateAccess(templateId);

        if (isCreator) {
            rights.add(UserRole2.TEMPLATE_MANAGER.getDefinition().getName());
        }
        if (isEditor) {
            rights.add(UserRole2.TEMPLATE_EDITOR.getDefinition().getName());
        }
        // The creator also gets the user right without explicit access.
        if (hasAccess || isCreator) {
            rights.add(UserRole2.TEMPLATE_USER.getDefinition().getName());
        }

        boolean isContactSigner = session.getType() == 24;
        // Uses the same cast as for portfolios. A matching record ID adds permalink and starter
        // rights but, unlike for portfolios, not the signer right.
        if (isContactSigner && Objects.equals(((ContactSignerSession) session).getSignerRecordId(), templateId)) {
            rights.add(UserRole2.PERMALINK_STARTER.getDefinition().getName());
            rights.add(UserRole2.WORKFLOW_STARTER.getDefinition().getName());
        }

        return rights;
    }

    /**
     * Return the rights for a document template of a given ID.
     *
     * @param templateId  the workflow document template ID that might be {@code null}
     * @return  the template rights that might be empty
     **/
    @NotNull
    private DataPermissions getDocumentTemplateRights(@Nullable Long templateId) throws WorkflowException {
        if (templateId == null) {
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        WorkflDocTmplt template = templateService.getTemplate(templateId, false);

        // A document template that belongs to a workflow template takes that template's rights,
        // including its 403 when the user lacks access.
        if (template.getWorkflowTemplateId() != null) {
            return getTemplateRights(template.getWorkflowTemplateId());
        }

        // the document template does not belong to a workflow template
        DataPermissions rights  = new DataPermissions();

        // use the creator from the document template
        if (template.getCreatedBy() != null && template.getCreatedBy().equals(getUserId())) {
            // Only the creator gets a right, and a null user ID never matches.
            rights.add(UserRole2.TEMPLATE_MANAGER.getDefinition().getName());
        }

        return rights;
    }

    /**
     * Return the rights for a document of a given ID.
     *
     * @param documentId  the ID of a workflow document that might be {@code null}
     * @return  the rights that might be empty
     * @throws WorkflowException  if the document cannot be loaded
     **/
    @NotNull
    private DataPermissions getWorkflowDocumentRights(@Nullable Long documentId) throws WorkflowException {
        if (documentId == null) {
            return PermissionChecker.EMPTY_PERMISSIONS;
        }

        WorkflDocument document;

        try {
            // Load failures are rethrown as WorkflowException with the cause attached.
            document = DaoFactory.getDao(DocumentDao.class).load(documentId, false, connection);
        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("Cannot get workflow document to check access.", e);
        }

        if (document.getWorkflPortfolioId() != null) {
            // Documents in a portfolio use portfolio rights without a step, so the signer right is
            // never derived here and the portfolio gate can throw 403.
            return getPortfolioRights(document.getWorkflPortfolioId(), null);
        }

        // the document is not related to a portfolio, i.e., the creator is defined by the document
        DataPermissions rights  = new DataPermissions();

        // use the creator from the document
        if (document.getCreatedBy() != null && document.getCreatedBy().equals(getUserId())) {
            // The document creator gets the starter right, not a manager right.
            rights.add(UserRole2.WORKFLOW_STARTER.getDefinition().getName());
        }

        return rights;
    }

    /**
     * Return if a user has access to a workflow template of a given ID.
     *
     * @param templateId  the ID of the workflow template that should be checked and must not {@code null}
     * @return  {@code true} if the session user has access to the template, otherwise {@code false}
     * @throws WorkflowException  if the check fails
     */
    private boolean hasTemplateAccess(@NotNull Long templateId) throws WorkflowException {
        Objects.requireNonNull(templateId, "Cannot check if session user has access to template and can use it. Template ID is null.");

        // Cache key for template access
        final String sessionCacheKey = "checkTemplateAccessor::" + templateId;

        // read or store data from cache
        final Cache<String, Boolean> cache = getCache();

        // The first answer of canAccess is kept, and later calls do not ask the service again
        // until the cache is invalidated.
        if (cache.containsKey(sessionCacheKey)) {
            return cache.get(sessionCacheKey);
        } else {
            return cache.put(sessionCacheKey, templateService.canAccess(templateId, getOrgId()));
        }
    }

    /**
     * Return if a user is the creator of a workflow template of a given ID.
     *
     * @param templateId  the ID of the workflow template that should be checked and must not {@code null}
     * @return  {@code true} if the session user is the template creator, otherwise {@code false}
     * @throws WorkflowException  if the check fails
     */
    private boolean isTemplateCreator(@NotNull Long templateId) throws WorkflowException {
        Objects.requireNonNull(templateId, "Cannot check if session user is template creator. Template ID is null.");

        // Cache key for template creator check
        final String sessionCacheKey = "checkTemplateCreator::" + templateId;

        // read or store data from cache
        final Cache<String, Boolean> cache = getCache();

        if (cache.containsKey(sessionCacheKey)) {
            return cache.get(sessionCacheKey);
        } else {
            // A stored creator equal to the user ID skips the service call. Otherwise canCreate
            // alone decides, so "creator" also covers users the service allows to create.
            if (BooleanUtil.isEqual(templateService.getTemplateDetails(templateId, getOrgId()).getCreatedBy(), getUserId())) {
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }

            return cache.put(sessionCacheKey, templateService.canCreate(templateId, getOrgId()));
        }
    }

    /**
     * Return if a user is an editor of a workflow template of a given ID.
     *
     * @param templateId  the ID of the workflow template that should be checked and must not {@code null}
     * @return  {@code true} if the session user is a template editor, otherwise {@code false}
     * @throws WorkflowException  if the check fails
     */
    private boolean isTemplateEditor(@NotNull Long templateId) throws WorkflowException {
        Objects.requireNonNull(templateId, "Cannot check if session user is template editor. Template ID is null.");

        // Cache key for template editor check
        final String sessionCacheKey = "checkTemplateEditor::" + templateId;

        // read or store data from cache
        final Cache<String, Boolean> cache = getCache();

        if (cache.containsKey(sessionCacheKey)) {
            return cache.get(sessionCacheKey);
        } else {
            return cache.put(sessionCacheKey, templateService.canEdit(templateId, getOrgId()));
        }
    }

    /**
     * Check if the session user has started the workflow portfolio of a given ID.
     *
     * @param portfolioId  the workflow portfolio ID that might exist and does not have to be accessible
     * @return  {@code true} if the current user has started the workflow, otherwise {@code false}
     * @throws WorkflowException  if the portfolio cannot be loaded
     */
    private boolean isWorkflowStarter(@Nullable Long portfolioId) throws WorkflowException {
        if (portfolioId == null) {
            return false;
        }

        // Cache key for workflow starter check
        final String sessionCacheKey = "checkWorkflowStarter::" + portfolioId;

        // read or store data from cache
        final Cache<String, Boolean> cache = getCache();

        if (cache.containsKey(sessionCacheKey)) {
            return cache.get(sessionCacheKey);
        } else {
            // fetch the portfolio to be able to have the workflow starter
            WorkflPortfolio portfolio = getPortfolio(portfolioId);

            // For an external session the stored starter is compared with the session hash key. If
            // that does not match, the effective starter is still compared with the user ID.
            if (BaseSession.isExternalSession(session) && BooleanUtil.isEqual(portfolio.getStartedBy(), session.getHashKey())) {
                // the external user has started the workflow
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }
            else if (BooleanUtil.isEqual(portfolio.getEffectiveStarter(), getUserId())) {
                // the user has started the workflow
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }
        }

        return cache.put(sessionCacheKey, Boolean.FALSE);
    }

    /**
     * Check if a user has created a workflow portfolio of a given ID.
     *
     * @param portfolioId  the workflow portfolio ID that might exist and does not have to be accessible
     * @return  {@code true} if the current user has created the workflow, otherwise {@code false}
     * @throws WorkflowException  if the portfolio cannot be loaded
     */
    private boolean isPortfolioCreator(@Nullable Long portfolioId) throws WorkflowException {
        if (portfolioId == null) {
            return false;
        }

        // Cache key for portfolio creator check
        final String sessionCacheKey = "checkPortfolioCreator::" + portfolioId;

        // read or store data from cache
        final Cache<String, Boolean> cache = getCache();

        if (cache.containsKey(sessionCacheKey)) {
            return cache.get(sessionCacheKey);
        }
        else {
            // fetch the portfolio to be able to have the workflow creator
            WorkflPortfolio portfolio = getPortfolio(portfolioId);

            // The stored creator is compared with the hash key for external sessions. When the
            // hash key does not match, it falls through to the user ID comparison.
            if (BaseSession.isExternalSession(session) && BooleanUtil.isEqual(portfolio.getCreatedBy(), session.getHashKey())) {
                // the external user has created the workflow
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }
            else if (BooleanUtil.isEqual(portfolio.getCreatedBy(), getUserId())) {
                // the user has created the workflow
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }
        }

        return cache.put(sessionCacheKey, Boolean.FALSE);
    }

    /**
     * Check if a user is a manager of a workflow portfolio of a given ID.
     *
     * @param portfolioId  the workflow portfolio ID that might be {@code null}
     * @return  {@code true} if the current user is a manager of the workflow, otherwise {@code false}
     * @throws WorkflowException  if the portfolio cannot be loaded or the check fails
     */
    private boolean isWorkflowManager(@Nullable Long portfolioId) throws WorkflowException {
        if (portfolioId == null) {
            return false;
        }

        // Cache key for workflow manager check
        final String sessionCacheKey = "checkWorkflowManager::" + portfolioId;

        // read or store data from cache
        final Cache<String, Boolean> cache = getCache();

        if (cache.containsKey(sessionCacheKey)) {
            return cache.get(sessionCacheKey);
        } else {

            // Check global admin rights
            if (rightsService.hasRole(UserRole2.WORKFLOW_ADMINISTRATOR)) {
                // Administrators pass before the portfolio is loaded, so a missing portfolio
                // throws only for other users.
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }

            WorkflPortfolio portfolio = getPortfolio(portfolioId);

            try {
                // Runs the full manager lookup, which checks the administrator role again.
                if (isPortfolioManager(portfolio)) {
                    return cache.put(sessionCacheKey, Boolean.TRUE);
                }
            } catch (ServiceException | SQLException e) {
                // Service and SQL errors are wrapped, and nothing is cached for them.
                throw new WorkflowException("Cannot check if session user is portfolio manager.", e);
            }
        }

        return cache.put(sessionCacheKey, Boolean.FALSE);
    }

    /**
     * Check if a user has the observer role for a workflow portfolio of a given ID.
     *
     * @param portfolioId  the workflow portfolio ID that might be {@code null}
     * @return  {@code true} if the current user is an observer of the workflow, otherwise {@code false}
     * @throws WorkflowException  if the portfolio cannot be loaded or the check fails
     */
    private boolean isWorkflowObserver(@Nullable Long portfolioId) throws WorkflowException {
        if (portfolioId == null) {
            return false;
        }

        // Cache key for workflow observer check
        final String sessionCacheKey = "checkWorkflowObserver::" + portfolioId;

        // read or store data from cache
        final Cache<String, Boolean> cache = getCache();

        if (cache.containsKey(sessionCacheKey)) {
            return cache.get(sessionCacheKey);
        }
        else {

            // Check global observer rights
            if (rightsService.hasRole(UserRole2.WORKFLOW_OBSERVER)) {
                // Global observers pass before the portfolio is loaded, so a missing portfolio
                // throws only for other users.
                return cache.put(sessionCacheKey, Boolean.TRUE);
            }

            WorkflPortfolio portfolio = getPortfolio(portfolioId);
            try {
                if (isPortfolioObserver(portfolio)) {
                    return cache.put(sessionCacheKey, Boolean.TRUE);
                }
            } catch (ServiceException | SQLException e) {
                throw new WorkflowException("Cannot check if session user is portfolio observer.", e);
            }
        }

        return cache.put(sessionCacheKey, Boolean.FALSE);
    }

    /**
     * Check if the session user is a signer of a step in the workflow.
     *
     * @param portfolioId  the workflow portfolio ID that might exist and does not have to be accessible
     * @param workflowStepId  the workflow portfolio step ID to check permissions
     * @return  {@code true} if the current user is defined as signer in the workflow, otherwise {@code false}
     * @throws WorkflowException  if a value of an external session is missing or the check fails
     */
    private boolean isSignerInWorkflow(@NotNull Long portfolioId, @NotNull Long workflowStepId) throws WorkflowException {
        Objects.requireNonNull(portfolioId, "Cannot check if session user is signer in workflow. Portfolio ID is null.");
        Objects.requireNonNull(workflowStepId, "Cannot check if session user is signer in workflow. Portfolio workflow step id ID is null.");

        // Cache key for workflow signer check
        final String sessionCacheKey = "checkForSigner::" + portfolioId + "::" + workflowStepId;

        // read or store data from cache
        final Cache<String, Boolean> cache = getCache();

        // The key holds both IDs, so signer status is kept per step.
        if (cache.containsKey(sessionCacheKey)) {
            return cache.get(sessionCacheKey);
        }
        else {
            // External signer sessions are judged by their session data. Type 10 is accepted only
            // for the portfolio and step held in the session.
            if (session instanceof ExternalSignerSession) {
                if (session.getType() == 10
                        && Objects.equals(((ExternalSignerSession) session).getSignerId(), portfolioId)
                        && Objects.equals(((ExternalSignerSession) session).getStepId(), workflowStepId)) {
                    return cache.put(sessionCacheKey, Boolean.TRUE);
                }

                // get the ID of the workflow portfolio and a step of this portfolio from the session
                Long signerId = ((ExternalSignerSession) session).getSignerId();
                Long stepId = ((ExternalSignerSession) session).getStepId();

                // A missing session value throws 403 and caches nothing, so the next call repeats
                // the check.
                if (signerId == null || stepId == null) {
                    throw new WorkflowException("Missing value in external signature portal" +
                        "session: portfolioIdFromSession=" + signerId +
                        ", workflowPortfolioStepIdFromSession=" + stepId,
                        403
                    );
                }

                // The session's getSignerId value is compared with the portfolio ID and its
                // getStepId value with the step ID; both must match.
                if (signerId.equals(portfolioId) && stepId.equals(workflowStepId)) {
                    // the session belongs to the given portfolio and step
                    return cache.put(sessionCacheKey, Boolean.TRUE);
                }

                // check whether we are the registered signer of the step
                return cache.put(sessionCacheKey, stepService.hasContactAccess(
                    ((ExternalSignerSession) session).getEmail(), portfolioId, workflowStepId
                ));
            }
            else {
                // A portfolio that cannot be loaded throws WorkflowException directly; only
                // service and SQL errors are wrapped here.
                try {
                    WorkflPortfolio portfolio = getPortfolio(portfolioId);
                    // The step is loaded through the loaded portfolio's ID, so the step check
                    // needs a loadable portfolio.
                    WorkflPfStep step = stepService.loadPortfolioStep(portfolio.getId(), workflowStepId);

                    if (stepService.isStepAllowed(portfolio, getUserId(), step)) {
                        return cache.put(sessionCacheKey, Boolean.TRUE);
                    }
                }
                catch (ServiceException | SQLException e) {
                    throw new WorkflowException("Cannot check if session user is signer in the workflow.", e);
                }
            }
        }

        return cache.put(sessionCacheKey, Boolean.FALSE);
    }

    /**
     * Check if the current user has any of the given global rights.
     *
     * @param permissionNames  one or more permission names of a user right, but not document or template rights
     * @throws WorkflowException  if the user has none of the given rights
     * @see #checkTemplateRights
     * @see #checkWorkflowRights
     */
    public void checkUserRights(@NotNull String... permissionNames) throws WorkflowException {
        // Checked first so that a match returns before the detailed check below runs.
        if (getUserRights().hasAnyPermission(permissionNames)) {
            return;
        }

        // more detailed error message, if no right is valid
        rightsService.checkAnyPermission(permissionNames);
    }

    /**
     * Check if the current user has any of the given rights that are related to a workflow template.
     *
     * @param templateId  the workflow template ID that might be {@code null} or does not have to be accessible
     * @param permissionNames  one or more permission names
     * @throws WorkflowException  if the user has none of the given rights
     **/
    public void checkTemplateRights(@Nullable Long templateId, @NotNull String... permissionNames) throws WorkflowException {
        // A template the user cannot reach throws 403 from getTemplateRights before the global
        // rights are tried.
        if (getTemplateRights(templateId).hasAnyPermission(permissionNames)) {
            return;
        }

        // check the global rights
        checkUserRights(permissionNames);
    }

    /**
     * Check if the current user has any of the given rights that are related to a workflow template
     * or workflow, or any of the given global rights.
     *
     * @param templateId  the workflow template ID that might be {@code null} or does not have to be accessible
     * @param portfolioId  the current workflow portfolio ID that might be {@code null},
     *   or does not have to be accessible
     * @param workflowStepId  the current workflow portfolio step ID that might be {@code null},
     *   or does not have to be accessible
     * @param permissionNames  one or more permission names
     * @throws WorkflowException  if the user has none of the given rights
     **/
    public void checkWorkflowRights(
        @Nullable Long templateId, @Nullable Long portfolioId, @Nullable Long workflowStepId,
        @NotNull String... permissionNames
    ) throws WorkflowException {
        // Portfolio rights come first and throw 403 when the user has no relation to an existing
        // portfolio. The template part throws the same way without template access. Either throw
        // ends the check before the global rights are consulted.
        DataPermissions rights = new DataPermissions();

        // add the rights related to the workflow step and portfolio
        rights.mergeFrom(getPortfolioRights(portfolioId, workflowStepId));

        // Only a null argument is replaced; an explicit template ID wins over the session value
        // from getClientPort.
        if (templateId == null && session.getClientPort() != null) {
            // fall back to the template ID of the session
            templateId = session.getClientPort();
        }
        // add the rights related to the workflow template
        rights.mergeFrom(getTemplateAccessRights(templateId, portfolioId));

        if (rights.hasAnyPermission(permissionNames)) {
            return;
        }

        // check the global rights last
        checkUserRights(permissionNames);
    }

    /**
     * Check if the current user has the needed permission, without rights related to a template,
     * document, or workflow.
     *
     * @param permission  the name of a permission
     * @throws WorkflowException  is thrown, if the user does not have the permission
     */
    public void checkRight(@NotNull String permission) throws WorkflowException {
        checkRightWithRights(permission, null);
    }

    /**
     * Check if the current user has the needed permission, either in the given rights related to
     * some data or in the user rights.
     *
     * @param permission  the name of a permission
     * @param rights  the rights related to a template, document, or workflow, or {@code null}
     * @throws WorkflowException  is thrown, if the user does not have the permission
     */
    private void checkRightWithRights(@NotNull String permission, @Nullable DataPermissions rights) throws WorkflowException {
        Objects.requireNonNull(permission, "Cannot check data permissions for dataprocess right. Datas process right is null.");

        // The order is rights tied to the data, then the user's own rights, then the permission
        // service.
        if (rights != null && rights.hasPermission(permission)) {
            return;
        }

        if (getUserRights().hasPermission(permission)) {
            return;
        }

        // Reached only when neither set holds the permission; this call decides the outcome.
        rightsService.checkPermission(permission);
    }

    /**
     * Check if the current user has the needed permission for a workflow template.
     *
     * @param templateId  the workflow template ID that might be {@code null} 
     * @param permission  the name of a permission
     * @throws WorkflowException  is thrown, if the user does not have the permission
     */
    public void checkTemplateRight(@Nullable Long templateId, @NotNull String permission) throws WorkflowException {
        // A template the user cannot reach throws 403 here, so the user rights are not tried.
        checkRightWithRights(permission, getTemplateRights(templateId));
    }

    /**
     * Check if the current user has the needed permission for a document template.
     *
     * @param templateId  the document template ID that might be {@code null}
     * @param permission  the name of a permission
     * @throws WorkflowException  is thrown, if the user does not have the permission
     */
    public void checkDocumentTemplateRight(@Nullable Long templateId, @NotNull String permission) throws WorkflowException {
        checkRightWithRights(permission, getDocumentTemplateRights(templateId));
    }

    /**
     * Check if the current user has the needed permission for a preset.
     *
     * @param presetId  the preset ID that might be {@code null} or does not have to be accessible
     * @param permission  the name of a permission
     * @throws WorkflowException  is thrown, if the user does not have the permission
     */
    public void checkPresetRight(@Nullable Long presetId, @NotNull String permission) throws WorkflowException {
        // Preset lookups that fail give empty rights, so only the user rights decide.
        checkRightWithRights(permission, getPresetRights(presetId));
    }

    /**
     * Check if the current user has the needed permission for a workflow portfolio.
     *
     * @param workflowId  the workflow ID of a workflow
     * @param workflowStepId  the workflow step ID of a workflow
     * @param permission  the name of a permission
     * @throws WorkflowException  is thrown, if the user does not have the permission
     */
    public void checkPortfolioRight(@Nullable Long workflowId, @Nullable Long workflowStepId, @NotNull String permission) throws WorkflowException {
        // A portfolio the user has no relation to throws 403 before the user rights are tried. A
        // missing portfolio gives empty data rights instead.
        checkRightWithRights(permission, getPortfolioRights(workflowId, workflowStepId));
    }

    /**
     * Check if the current user has the needed permission for a workflow document.
     *
     * @param documentId  the ID of a workflow document that might be {@code null}
     * @param permission  the name of a permission
     * @throws WorkflowException  is thrown, if the user does not have the permission
     */
    public void checkWorkflowDocumentRight(@Nullable Long documentId, @NotNull String permission) throws WorkflowException {
        checkRightWithRights(permission, getWorkflowDocumentRights(documentId));
    }

}
