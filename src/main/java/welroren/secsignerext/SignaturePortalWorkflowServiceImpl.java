/*
 * Copies a workflow template's managers and observers onto a portfolio, and reads workflow
 * templates either by single ID or by a set of IDs. For managers and observers, the rows found for
 * the template are merged with the caller's list, duplicates are dropped, and each entry is copied
 * into a new portfolio record and inserted. findTemplate reads through a cache, then checks that
 * the template belongs to the given organization and that the user can reach every contact
 * directory group named by the template's managers, observers and step signers. Only after both
 * checks pass is the template put in the cache. Every database call goes through the injected
 * connection or the injected DAO.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * Holds only the three injected fields. The per-call lists and sets are all local.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignaturePortalWorkflowServiceImpl implements WorkflowPortfolioService {

    @Injected
    private Connection connection;

    @Injected
    private WorkflowTemplateDao templateDao;

    @Injected
    private ContactDirectoryGroupService dirAccessChecker;

    @Override
    public void assignManagers(Long a_workflowTemplateId, Long a_portfolioId, List<WorkflowManager> a_managersWorkflow)
            throws SQLException, WorkflowException {

        List<WorkflowManager> l_managersTemplate;

        // Without a template ID, only the caller's managers are considered.
        if (a_workflowTemplateId != null) {
            WorkflowManager l_workflowManager = new WorkflowManager();
            l_workflowManager.setWorkflowTemplateId(a_workflowTemplateId);
            final WorkflManagerDao l_managerDao = DaoFactory.getDao(WorkflManagerDao.class);
            l_managersTemplate = new ArrayList<>(l_managerDao.findByExample(l_workflowManager, this.connection));
        } else {
            l_managersTemplate = Collections.emptyList();
        }
        List<WorkflowManager> l_finalManagers = CollectionUtil.merge(l_managersTemplate, a_managersWorkflow, null);
        // If final list of managers has managers
        if (CollectionUtil.isNotEmpty(l_finalManagers)) {
            // Remove duplicated managers
            l_finalManagers = l_finalManagers.stream().distinct().collect(Collectors.toList());
            // Copy managers
            for (WorkflowManager l_currentManager : l_finalManagers) {
                WorkflPfManager l_pfManager = new WorkflPfManager();
                // The portfolio ID is set after copyFields, so this value wins over whatever
                // copyFields wrote to that field.
                AbstractDao.copyFields(l_currentManager, l_pfManager);
                l_pfManager.setWorkflPortfolioId(a_portfolioId);

                try {
                    // Each manager is inserted separately. A failure stops the loop, and rows
                    // inserted before it are not removed here.
                    DaoFactory.getDao(ManagerDeleter.class).insert(l_pfManager, this.connection);
                } catch (ValidationException | ServiceException | SQLException e) {
                    throw new WorkflowException("Cannot copy workflow manager to portfolio manager", e);
                }
            }
        }
    }

    @Override
    public void assignObservers(Long a_workflowTemplateId, Long a_portfolioId, List<WorkflowObserver> a_observersWorkflow)
            throws SQLException, WorkflowException {

        List<WorkflowObserver> l_templateObservers;

        // With a null template ID the template query is skipped, and only a_observersWorkflow
        // feeds the merge.
        if (a_workflowTemplateId != null) {
            WorkflowObserver wfObserver = new WorkflowObserver();
            wfObserver.setWorkflowTemplateId(a_workflowTemplateId);
            final WorkflowObserverDao l_workflowObserverDao = DaoFactory.getDao(WorkflowObserverDao.class);
            l_templateObservers = new ArrayList<>(l_workflowObserverDao.findByExample(wfObserver, this.connection));
        } else {
            l_templateObservers = Collections.emptyList();
        }
        List<WorkflowObserver> l_finalObservers = CollectionUtil.merge(l_templateObservers, a_observersWorkflow, null);

        // Make list of observers contains no duplicates
        if (CollectionUtil.isNotEmpty(l_finalObservers)) {
            // Same deduplication as for managers, based on WorkflowObserver.equals, in encounter
            // order.
            l_finalObservers = l_finalObservers.stream().distinct().collect(Collectors.toList());
            // Copy relevant info to portfolio observer
            for (WorkflowObserver l_currentObserver : l_finalObservers) {
                WorkflPfObserver pfObserver = new WorkflPfObserver();
                AbstractDao.copyFields(l_currentObserver, pfObserver);
                // Set after copyFields so the target portfolio ID overrides any copied value.
                pfObserver.setWorkflPortfolioId(a_portfolioId);

                try {
                    // One insert per observer. The first failure is wrapped and ends the loop, and
                    // earlier inserts stay as they are.
                    DaoFactory.getDao(ObserverDeleter.class).insert(pfObserver, this.connection);
                } catch (ValidationException | ServiceException | SQLException e) {
                    throw new WorkflowException("Error while copying observer information from workflow to portfolio: ", e);
                }
            }
        }
    }

    @Override
    public WorkflowTemplate findTemplate(Long a_workflowTemplateId, Long a_organizationId, Long userId)
            throws SQLException, WorkflowException {

        if (a_workflowTemplateId == null) {
            // A null ID is rejected with code 400 before any cache or database access.
            throw new WorkflowException("Cannot get workflow. Workflow template ID is null.", 400);
        }

        final Cache<Long, WorkflowTemplate> l_cache = CacheManager.getInstance().getCache(getClass(), Long.class, WorkflowTemplate.class);

        // A cache hit skips the database read, but the organization and contact directory checks
        // below still run.
        WorkflowTemplate l_wft = l_cache.get(a_workflowTemplateId);

        if (l_wft == null) {
            // Read workflow template from database
            try {
                l_wft = DaoFactory.getDao(WorkflowTemplateDao.class).findById(a_workflowTemplateId, this.connection);
            } catch (ServiceException e) {
                throw new WorkflowException("Did not find workflow/workflow template with ID '" + a_workflowTemplateId + "': " + e.getMessage(), e);
            }
            if (l_wft == null) {
                // A missing template is reported without a status code, unlike the 400 and 403
                // cases.
                throw new WorkflowException("Did not find workflow/workflow template with ID '" + a_workflowTemplateId + "'.");
            }
        }

        // Unless BooleanUtil.isEqual reports the template's org ID and a_organizationId as equal,
        // the call fails with code 403, whether the template came from the cache or the database.
        if (!BooleanUtil.isEqual(l_wft.getOrgId(), a_organizationId)) {
            throw new WorkflowException("Cannot get workflow template with ID '" + a_workflowTemplateId + ".", 403);
        }
        checkContactDirAccess(a_organizationId, userId, a_workflowTemplateId);


        // Reached only after both checks pass, so a template from a failed call is not put in the
        // cache. A cache hit is written back again.
        l_cache.put(a_workflowTemplateId, l_wft);

        return l_wft;
    }

    private final void checkContactDirAccess(@NotNull Long a_organizationId, @Nullable Long a_userId, @NotNull Long a_workflowTemplateId)
            throws WorkflowException {
        // These checks throw NullPointerException with the given message, not WorkflowException.
        Objects.requireNonNull(a_organizationId, "SignaturePortalWorkflowServiceImpl.checkContactDirAccess: orgId must not be null");
        Objects.requireNonNull(a_workflowTemplateId,
                "SignaturePortalWorkflowServiceImpl.checkContactDirAccess: workflowTemplateId must not be null");
        // Without a user ID, no contact directory group is checked at all.
        if (a_userId == null) {
            return;
        }
        // A set, so each group is checked only once. If a manager and an observer both name group
        // 7 and a signer names group 9, the set is {7, 9} and getContactDirGroup runs twice.
        Set<Long> l_contactDirGrpIds = new HashSet<>();
        try {
            WorkflowManager l_manager = new WorkflowManager();
            l_manager.setWorkflowTemplateId(a_workflowTemplateId);
            l_manager.addCondition("contactDirGroupId", Entity.IS_NOT_NULL, null);
            for (WorkflowManager l_mgr : DaoFactory.getDao(WorkflManagerDao.class).findByExample(l_manager, this.connection)) {
                l_contactDirGrpIds.add(l_mgr.getContactDirGroupId());
            }

            WorkflowObserver l_obs = new WorkflowObserver();
            l_obs.setWorkflowTemplateId(a_workflowTemplateId);
            l_obs.addCondition("contactDirGroupId", Entity.IS_NOT_NULL, null);
            for (WorkflowObserver l_obs2 : DaoFactory.getDao(WorkflowObserverDao.class).findByExample(l_obs, this.connection)) {
                l_contactDirGrpIds.add(l_obs2.getContactDirGroupId());
            }

            List<Long> l_wfStepIds = DaoFactory.getDao(WorkflowStepDao.class).findByTemplateId(a_workflowTemplateId, this.connection).stream()
                    .map(Entity::getId).collect(Collectors.toList());
            // With no steps for the template, the signer query with an IN condition is skipped.
            if (!l_wfStepIds.isEmpty()) {
                WorkflStepSigner l_stepSigner = new WorkflStepSigner();
                l_stepSigner.addCondition("contactDirGroupId", Entity.IS_NOT_NULL, null);
                l_stepSigner.addCondition("workflowStepId", Entity.IN, l_wfStepIds);
                for (WorkflStepSigner l_sgn : DaoFactory.getDao(WorkflStepSignerDao.class).findByExample(l_stepSigner, this.connection)) {
                    l_contactDirGrpIds.add(l_sgn.getContactDirGroupId());
                }
            }
        } catch (ValidationException | SQLException e) {
            throw new WorkflowException("Error while trying to check contact dir access", e);

        }

        for (Long l_cdId : l_contactDirGrpIds) {
            // Skips null IDs even though every query above already asks for a non-null
            // contactDirGroupId.
            if (l_cdId != null) {
                // The return value is discarded. The call is made only for its effect, and any
                // exception it throws leaves findTemplate before the cache put.
                dirAccessChecker.getContactDirGroup(a_organizationId, a_userId, l_cdId);
            }
        }
    }

    @Override
    @NotNull
    public List<WorkflowTemplate> findTemplates(@NotNull Set<Long> a_templateIds) throws WorkflowException {
        // A null set raises NullPointerException before the DAO is called.
        Objects.requireNonNull(a_templateIds, "WorkflowTemplateIds must not be null.");
        try {
            // Uses the injected templateDao, which takes no connection argument, unlike the
            // DaoFactory calls above.
            return templateDao.findByIds(a_templateIds);
        } catch (SecSignException e) {
            // The SecSignException message is appended to the wrapper's message, and the exception
            // is kept as the cause.
            throw new WorkflowException("Could not read Workflows with the specified IDs from the database: " + e.getMessage(), e);
        }
    }
}
