/*
 * Works out which portfolio step the current user or external signer acts on, which signer row of
 * a step matches them, and how a step is turned into attribute maps for the portal client. Most
 * lookups first try a cache from CacheManager and only then query a DAO or repository on the
 * injected connection. Some caches belong to the class and others to the current session. The
 * session type picks the matching rule: an ExternalSignerSession is matched by its email address,
 * any other session by the user id that getLifetime returns. Ordered portfolios take their stored
 * current step, while unordered ones search every signer of the portfolio for the user.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirGroup;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPfMessage;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Bound per request in the signature portal module, so the injected session and connection are
 * those of a single request and the instance is not shared between requests.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowPortfolioStepServiceImpl implements PortfolioStepService {

    @Injected
    private RequestContext requestContext;

    /**
     * Every DAO call in the class passes this one injected connection. The class never opens,
     * commits or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Decides which matching rule applies and keys the per-session caches. An
     * ExternalSignerSession is matched by its email, and any other session by the value of
     * getLifetime, which is compared with user ids.
     */
    @Injected
    private SessionContext session;

    @Injected
    private EmailNotificationListener emailNotificationListener;

    /**
     * Used to turn user ids into display text, to add profile entries to signer maps and to load
     * id profile transfer objects for external signers.
     */
    @Injected
    private IdProfileService2 userNameService;

    @Injected
    private IdProfileService idProfileService;

    @Injected
    private SecSignIdService2 secSignIdService;

    @Injected
    private WorkflPfStepRepository stepService;

    @Injected
    private WflPfStepSignerQueries stepSignerService;

    @Injected
    private WorkflowStepSignerManager signerQueryService;

    @Injected
    private ContactDirectoryGroupService contactDirGroupService;

    @Injected
    private ExternalSignerService externalSignerService;

    @Injected
    private ContactLookup userGroupService;

    /**
     * Its getUserIds result for a user's SecSignID is checked for a signer's external group id in
     * findStepSigner.
     */
    @Injected
    private SecSignIdService groupMemberService;

    /**
     * Asked in hasPortfolioAccess whether an organisation restricts the same signer for a given
     * action type.
     */
    @Injected
    private WorkflowConfigService2 stepOrderService;

    /**
     * Decides in listStepDetails whether an external signer with an inform token gets a QR code.
     */
    @Injected
    private QrCodeSignerChecker signerQrService;

    /**
     * Per-session cache from portfolio id to portfolio step id, requested under PortfolioService
     * as owner. getPortfolioStepByTemplate and getPortfolioStepByName use it to remember the step
     * of the session's own user.
     */
    private final Cache<Long, Long> portfolioStepCache() {
        CacheManager cacheManager = CacheManager.getInstance();
        Class serviceClass = PortfolioService.class;
        SessionContext currentSession = this.session;
        Class keyClass = Long.class;
        return cacheManager.getCache(serviceClass, currentSession, keyClass, keyClass);
    }

    @NotNull
    private final Cache<String, Boolean> externalSignerCache() {
        return CacheManager.getInstance().getCache(PortfolioStepService.class, session, String.class, Boolean.class);
    }

    @Override
    public WorkflPfStep loadPortfolioStep(@NotNull Long workflowPortfolioId, @NotNull Long workflowPortfolioStepId) throws SQLException, WorkflowException {
        WorkflPfStep portfolioStep = this.findPortfolioStep(workflowPortfolioStepId);
        if (!workflowPortfolioId.equals(portfolioStep.getWorkflPortfolioId())) {
            throw new WorkflowException("The workflow step with ID '" + workflowPortfolioStepId + "' does not belong to the portfolio with ID '" + workflowPortfolioId + "'.", 403);
        } else {
            return portfolioStep;
        }
    }

    @Override
    public WorkflPfStep findPortfolioStep(@NotNull Long workflowPortfolioStepId) throws WorkflowException {
        return this.getPortfolioStepFlagged(workflowPortfolioStepId, true);
    }

    @Override
    @Nullable
    public WorkflPfStep getStep(@Nullable Long workflowPortfolioStepId) throws WorkflowException {
        return workflowPortfolioStepId == null ? null : this.getPortfolioStepFlagged(workflowPortfolioStepId, true);
    }

    @Override
    public WorkflPfStep getPortfolioStepFlagged(@NotNull Long workflowPortfolioStepId, boolean cache) throws WorkflowException {
        Objects.requireNonNull(workflowPortfolioStepId, "Cannot get workflow portfolio step. Workflow portfolio step ID is null.");
        Cache workflPfStepCache = CacheManager.getInstance().getCache(this.getClass(), Long.class, WorkflPfStep.class);
        if (cache && workflPfStepCache.get(workflowPortfolioStepId) != null) {
            return (WorkflPfStep) workflPfStepCache.get(workflowPortfolioStepId);
        } else {
            WorkflPfStep workflPfStep;
            try {
                workflPfStep = this.stepService.getById(workflowPortfolioStepId);
            } catch (SecSignException e) {
                throw new WorkflowException("Workflow portfolio step with ID '" + workflowPortfolioStepId + "' could not be found.", e);
            }

            if (workflPfStep == null) {
                throw new WorkflowException("Workflow portfolio step with ID '" + workflowPortfolioStepId + "' could not be found.", 404);
            } else {
                workflPfStepCache.put(workflowPortfolioStepId, workflPfStep);
                return workflPfStep;
            }
        }
    }

    @Override
    public WorkflowStep loadWorkflowStep(@NotNull Long workflowStepId) throws SQLException, WorkflowException {
        Objects.requireNonNull(workflowStepId, "Cannot get workflow step. Workflow Step ID is null.");
        Cache workflowStepCache = CacheManager.getInstance().getCache(this.getClass(), Long.class, WorkflowStep.class);
        if (workflowStepCache.get(workflowStepId) != null) {
            return (WorkflowStep) workflowStepCache.get(workflowStepId);
        } else {
            WorkflowStep workflowStep;
            try {
                workflowStep = DaoFactory.getDao(WorkflowStepDao.class).findById(workflowStepId, this.connection);
            } catch (ServiceException e) {
                throw new WorkflowException("Workflow step with ID '" + workflowStepId + "' could not be found.", e);
            }

            if (workflowStep == null) {
                throw new WorkflowException("Workflow step with ID '" + workflowStepId + "' could not be found.");
            } else {
                workflowStepCache.put(workflowStepId, workflowStep);
                return workflowStep;
            }
        }
    }

    @Override
    public boolean isStepComplete(WorkflPfStep step) throws ServiceException, SQLException {
        Long usedPortfolioId = step.getWorkflPortfolioId();
        List<WorkflPfStep> steps = DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(usedPortfolioId, this.connection);
        WorkflPfStep maxWorkflowIndexStep = steps.get(0);

        for (WorkflPfStep tmpStep : steps) {
            if (tmpStep.getId() > maxWorkflowIndexStep.getId()) {
                maxWorkflowIndexStep = tmpStep;
            }
        }

        Long maxWorkflPfStepId = maxWorkflowIndexStep.getId();
        return step.getId().longValue() == maxWorkflPfStepId.longValue();
    }

    @Override
    public WflPfStepSigner findOrCreateStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, boolean returnFirstIfNoSigner) throws WorkflowException, ServiceException, SQLException {
        List stepSigners;
        try {
            stepSigners = this.stepSignerService.findByStepAndPortfolio(step.getId(), portfolio.getId());
        } catch (SecSignException e) {
            throw new WorkflowException("Error while getting step signer for portfolio step " + step + " Reason: " + e.getLocalizedMessage(), e);
        }

        if (stepSigners.isEmpty()) {
            throw new WorkflowException("Found no signer in database for workflow portfolio step with ID '" + step.getId() + "' in portfolio with ID '" + portfolio.getId() + "'.", 404);
        } else {
            WflPfStepSigner stepSigner = null;
            Iterator iterator;
            WflPfStepSigner signer;
            // External session: only external signer types with an email address are checked, and
            // the email is compared case-insensitively. Mismatches are logged as warnings, not
            // rejected.
            if (BaseSession.isExternalSession(this.session)) {
                String email = ((ExternalSignerSession) this.session).getEmail();
                iterator = stepSigners.iterator();

                while (iterator.hasNext()) {
                    signer = (WflPfStepSigner) iterator.next();
                    if ((new SignerType2(signer.getSignerTypeId().intValue())).isExternal() && signer.getEmailAddress() != null) {
                        if (signer.getEmailAddress().equalsIgnoreCase(email)) {
                            stepSigner = signer;
                            if (signer.isPreferred()) {
                                break;
                            }
                        } else {
                            Logger.warn("Found external signer in workflow step with ID '" + step.getId() + "' but it does not match the email address from external session '" + email + "'.");
                        }
                    }
                }
            } else {
                // The value of getLifetime serves as the current user's id for every comparison
                // below.
                Long userIdId = this.session.getLifetime();
                // Group ids of the user are loaded lazily and at most once per call, only when a
                // signer with a user group is reached.
                Set gids = null;
                iterator = stepSigners.iterator();

                while (iterator.hasNext()) {
                    signer = (WflPfStepSigner) iterator.next();
                    // A signer whose user id is set but differs still falls through to the group
                    // checks. Of group, contact directory group and external group ids, only the
                    // first one that is non-null is tested.
                    if (signer.getUserIdId() != null && signer.getUserIdId().equals(userIdId)) {
                        stepSigner = signer;
                        if (signer.isPreferred()) {
                            break;
                        }
                    } else if (signer.getUserGroupId() != null) {
                        if (gids == null) {
                            gids = DaoFactory.getDao(UserGroupDao.class).getGroupIdsOfUser(userIdId, this.connection);
                        }

                        if (gids.contains(signer.getUserGroupId())) {
                            stepSigner = signer;
                            if (signer.isPreferred()) {
                                break;
                            }
                        }
                    } else if (signer.getContactDirGroupId() != null) {
                        if (this.contactDirGroupService.isEntryMemberOfGroup(this.session.getPort(), userIdId, signer.getContactDirGroupId())) {
                            stepSigner = signer;
                            if (signer.isPreferred()) {
                                break;
                            }
                        }
                    } else if (signer.getExternalGroupId() != null) {
                        // The external directory is built and queried anew for every signer with
                        // an external group id. It covers LDAP and Azure AD, and the user's groups
                        // are fetched without a cache.
                        ExternalDirectory externalDirectory = ExternalDirectory.create(this.session, this.emailNotificationListener, this.session.getPort());
                        List<ExternalGroup> contactGroups = externalDirectory.withDirectory(DirectoryType.LDAP, 14).withDirectoryType(DirectoryType.AZUREAD).getUserGroupsByUserId(userIdId, this.connection, false);
                        if (!CollectionUtil.isEmpty(contactGroups)) {
                            Long externalGroupId = signer.getExternalGroupId();
                            Stream<Optional<Long>> externalGroupIds = contactGroups.stream().map(ExternalGroup::getGenericUserGroupId);
                            // Only groups that carry a generic user group id take part; the signer
                            // matches when one of these equals its external group id.
                            if (externalGroupIds.filter(Optional::isPresent).map(Optional::get).anyMatch(externalGroupId::equals)) {
                                stepSigner = signer;
                                if (signer.isPreferred()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // No matching signer, so either fall back to the first row or fail with 404.
            if (stepSigner == null) {
                if (returnFirstIfNoSigner) {
                    return (WflPfStepSigner) stepSigners.get(0);
                } else {
                    String signerText;
                    // The message names the external email, or a description of the internal user
                    // id.
                    if (this.session instanceof ExternalSignerSession) {
                        signerText = ((ExternalSignerSession) this.session).getEmail();
                    } else {
                        signerText = this.userNameService.describeUserId(this.session.getLifetime(), this.session.getPort());
                    }

                    throw new WorkflowException("Found no signer workflow step with ID '" + step.getId() + "' in portfolio with ID '" + portfolio.getId() + "' for user '" + signerText + "'. The user is not a signer of the step in this portfolio.", 404);
                }
            } else {
                return stepSigner;
            }
        }
    }

    @Override
    public WflPfStepSigner findSignerForStep(WorkflPfStep step) throws SQLException, ServiceException {
        List<WflPfStepSigner> signers = this.listStepSigners(step, step.getWorkflPortfolioId());
        return signers.stream().filter((sig) -> {
            return Boolean.TRUE.equals(sig.getActive());
        }).findFirst().orElse(null);
    }

    @Override
    public WflPfStepSigner findStepSigner(WorkflPortfolio portfolio, WorkflPfStep step, Long userIdId) throws SQLException, ServiceException, WorkflowException {
        if (portfolio != null && (!BooleanUtil.isTrue(portfolio.getSignerAreOrdered()) || step != null)) {
            List stepSigners;
            if (BooleanUtil.isFalse(portfolio.getSignerAreOrdered()) && step == null) {
                stepSigners = DaoFactory.getDao(StepSignerDao.class).findByPortfolioId(portfolio.getId(), this.connection);
            } else {
                StepSignerDao stepSignerDao = DaoFactory.getDao(StepSignerDao.class);
                stepSigners = stepSignerDao.findByPortfolioAndStep(portfolio.getId(), step.getId(), this.connection);
            }

            if (stepSigners.isEmpty()) {
                return null;
            } else {
                Set<Long> notifiedSigners = new HashSet();

                for (WflPfStepSigner stepSigner : (List<WflPfStepSigner>) stepSigners) {
                    SignerType2 signerType = new SignerType2(stepSigner.getSignerTypeId().intValue());
                    // Placeholder signers are skipped unless they are external, because only
                    // external ones can be matched, by email.
                    if (signerType.isPlaceholder() && !signerType.isExternal()) {
                        continue;
                    }

                    Long signerStepId = stepSigner.getWorkflPfStepId();
                    // Types other than SecSignID user and remote user are matched by email for
                    // external signers, or by membership for group and contact types.
                    if (!signerType.isSecSignIdUser() && !signerType.isRemoteUser()) {
                        if (signerType.isExternal()) {
                            // External signers can only match while the session itself is an
                            // external one; userIdId plays no part here.
                            if (this.session instanceof ExternalSignerSession) {
                                String externalSignerNameId = ((ExternalSignerSession) this.session).getEmail();
                                if (stepSigner.getEmailAddress().equalsIgnoreCase(externalSignerNameId) && !notifiedSigners.contains(signerStepId)) {
                                    return stepSigner;
                                }
                            }
                        } else if (signerType.isGroup() || signerType.isContact()) {
                            // User group: the member user ids of the group are scanned one by one
                            // for userIdId.
                            if (stepSigner.getUserGroupId() != null) {
                                UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
                                Long[] userIdIds = userGroupDao.getMemberUserIdIds(stepSigner.getUserGroupId(), this.connection);
                                if (userIdIds != null) {
                                    for (Long memberUserId : userIdIds) {
                                        if (memberUserId.equals(userIdId) && !notifiedSigners.contains(signerStepId)) {
                                            return stepSigner;
                                        }
                                    }
                                }
                            } else if (stepSigner.getExternalGroupId() != null) {
                                try {
                                    // With no user id there is no SecSignID to resolve, so this
                                    // signer is skipped rather than failing.
                                    if (userIdId == null) {
                                        continue;
                                    }

                                    // The user's SecSignID is looked up in the portfolio's
                                    // organisation, and the signer matches when the returned id
                                    // set contains its external group id.
                                    SecSignID id = this.secSignIdService.findSecSignId(userIdId, portfolio.getOrgId());
                                    Set<Long> memberUserIds = this.groupMemberService.getUserIds(id);
                                    if (CollectionUtil.isNotEmpty(memberUserIds) && memberUserIds.contains(stepSigner.getExternalGroupId())) {
                                        return stepSigner;
                                    }
                                } catch (ServiceException e) {
                                    // A failure here is rethrown as ServiceException with its own
                                    // message, keeping the original as cause.
                                    throw new ServiceException("Could not resolve dependency for class GenericUserGroupService: ", e);
                                }
                            } else if (stepSigner.getContactDirGroupId() != null) {
                                try {
                                    // Membership in a contact directory group is checked for the
                                    // session's port; a WorkflowException from that check is
                                    // turned into a ServiceException.
                                    if (this.contactDirGroupService.isEntryMemberOfGroup(this.session.getPort(), userIdId, stepSigner.getContactDirGroupId())) {
                                        return stepSigner;
                                    }
                                } catch (WorkflowException e) {
                                    throw new ServiceException("Could not check if userIdId " + userIdId + " is member of contact directory group " + stepSigner.getContactDirGroupId(), e);
                                }
                            }
                        }
                    } else {
                        // SecSignID and remote users match either directly by user id or, when
                        // that fails, by SecSignID name. The name comparison ignores case and uses
                        // the user's SecSignID in the portfolio's organisation.
                        Long signerUserId = stepSigner.getUserIdId();
                        if (signerUserId != null && signerUserId.equals(userIdId)) {
                            if (!notifiedSigners.contains(signerStepId)) {
                                return stepSigner;
                            }
                        } else if (!StringUtils.isBlank(stepSigner.getSecSignIdName())) {
                            SecSignID id = null;
                            if (userIdId != null) {
                                id = this.secSignIdService.findSecSignId(userIdId, portfolio.getOrgId());
                            }

                            if (id != null && id.getIdName().equalsIgnoreCase(stepSigner.getSecSignIdName()) && !notifiedSigners.contains(signerStepId)) {
                                return stepSigner;
                            }
                        }
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Email-based counterpart of findStepSigner with the same choice of signer list, except that
     * the step case reads the cached list. It returns the first external signer whose email equals
     * externalEmail ignoring case, or null.
     */
    private final WflPfStepSigner findStepSignerByEmail(WorkflPortfolio portfolio, WorkflPfStep step, String externalEmail) throws SQLException, ServiceException, WorkflowException {
        if (portfolio != null && (!BooleanUtil.isTrue(portfolio.getSignerAreOrdered()) || step != null)) {
            List stepSigners;
            if (BooleanUtil.isFalse(portfolio.getSignerAreOrdered()) && step == null) {
                stepSigners = DaoFactory.getDao(StepSignerDao.class).findByPortfolioId(portfolio.getId(), this.connection);
            } else {
                stepSigners = this.listStepSignersByIds(step.getId(), portfolio.getId());
            }

            Iterator iterator = stepSigners.iterator();

            WflPfStepSigner stepSigner;
            do {
                // The inner loop skips non-external signers, the outer loop skips external ones
                // with another email, and running out of signers returns null.
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    stepSigner = (WflPfStepSigner) iterator.next();
                } while (!SignerType2.isExternalSigner(stepSigner));
            } while (!stepSigner.getEmailAddress().equalsIgnoreCase(externalEmail));

            return stepSigner;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasContactAccess(@NotNull String externalEmail, @NotNull Long portfolioId, @NotNull Long workflPfStepId) throws WorkflowException {
        Objects.requireNonNull(externalEmail, "Cannot check if mail belongs to external signer for given portfolio and step. Given mail must not be null.");
        Objects.requireNonNull(portfolioId, "Cannot check if mail belongs to external signer for given portfolio and step. Given portfolioID must not be null.");
        Objects.requireNonNull(workflPfStepId, "Cannot check if mail belongs to external signer for given portfolio and step. Given stepID must not be null.");
        WorkflPfStep step = this.getPortfolioStepFlagged(workflPfStepId, true);
        if (!portfolioId.equals(step.getWorkflPortfolioId())) {
            Logger.debug("Step with ID '" + workflPfStepId + "' does not belong to portfolio with ID '" + portfolioId + "'. Mail cannot belong to external signer for portfolioID and step.");
            return false;
        } else {
            try {
                List<WflPfStepSigner> stepSigners = this.listStepSigners(step, portfolioId);
                Iterator iterator = stepSigners.iterator();

                WflPfStepSigner stepSigner;
                do {
                    do {
                        if (!iterator.hasNext()) {
                            return false;
                        }

                        stepSigner = (WflPfStepSigner) iterator.next();
                    } while (!SignerType2.isExternalSigner(stepSigner));
                } while (!stepSigner.getExternalSignerName().equalsIgnoreCase(externalEmail));

                Logger.debug("Mail '" + externalEmail + "' belongs to external signer for portfolioID '" + portfolioId + "' and stepID '" + workflPfStepId + "'.");
                return true;
            } catch (SQLException | ServiceException e) {
                throw new WorkflowException("Could not check if mail '" + externalEmail + "' belongs to external signer for portfolioID '" + portfolioId + "' and stepID '" + workflPfStepId + "'. Reason: " + e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public boolean isTemplateAllowed(@NotNull String externalEmail, @NotNull Long portfolioId) throws WorkflowException {
        Objects.requireNonNull(externalEmail, "Cannot check if mail belongs to an external signer for given portfolio. Given mail must not be null.");
        Objects.requireNonNull(portfolioId, "Cannot check if mail belongs to an external signer in given portfolio. Given portfolioID must not be null.");

        try {
            List<WorkflPfStep> steps = this.listPortfolioSteps(portfolioId);
            Iterator stepIterator = steps.iterator();

            while (true) {
                WorkflPfStep step;
                List stepSigners;
                do {
                    if (!stepIterator.hasNext()) {
                        return false;
                    }

                    step = (WorkflPfStep) stepIterator.next();
                    stepSigners = this.listStepSigners(step, portfolioId);
                } while (stepSigners.isEmpty());

                Iterator signerIterator = stepSigners.iterator();

                while (signerIterator.hasNext()) {
                    WflPfStepSigner stepSigner = (WflPfStepSigner) signerIterator.next();
                    SignerType2 signerType = new SignerType2(stepSigner.getSignerTypeId().intValue());
                    if (signerType.isExternal() && stepSigner.getExternalSignerName().equalsIgnoreCase(externalEmail)) {
                        Logger.debug("Mail '" + externalEmail + "' belongs to external signer for portfolioID '" + portfolioId + "'.");
                        return true;
                    }
                }
            }
        } catch (SQLException | ServiceException e) {
            throw new WorkflowException("Could not check if mail '" + externalEmail + "' belongs to external signer for portfolioID '" + portfolioId + "'. Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public boolean isStepAllowed(WorkflPortfolio portfolio, Long userIdId, WorkflPfStep step) throws SQLException, ServiceException, WorkflowException {
        if (portfolio != null && step != null) {
            if (!Objects.equals(step.getWorkflPortfolioId(), portfolio.getId())) {
                return false;
            } else {
                Cache<String, Boolean> cache = this.externalSignerCache();
                if (userIdId == null) {
                    if (this.session instanceof ExternalSignerSession) {
                        String externalSignerNameId = ((ExternalSignerSession) this.session).getEmail();
                        return this.isExternalStepAllowed(portfolio, externalSignerNameId, step);
                    } else {
                        return false;
                    }
                } else {
                    String cacheKey = "isUserSignerInPortfolio::" + portfolio.getId() + "::userIdId::" + userIdId + "::workflowPortfolioStep::" + step.getId();
                    if (cache.containsKey(cacheKey)) {
                        return cache.get(cacheKey);
                    } else {
                        WflPfStepSigner stepSigner = this.findStepSigner(portfolio, step, userIdId);
                        boolean allowed = stepSigner != null;
                        // Stores the answer and returns what put gives back, so a later call with
                        // the same key skips findStepSigner.
                        return cache.put(cacheKey, allowed);
                    }
                }
            }
        } else {
            return false;
        }
    }

    private final boolean isExternalStepAllowed(WorkflPortfolio portfolio, String externalSignerNameId, WorkflPfStep step) throws SQLException, ServiceException, WorkflowException {
        // External check against the active signers of the step id alone; the portfolio is not
        // part of that query. Only a positive answer is cached: when no signer matches, false is
        // returned before put, so the search runs again on the next call.
        if (portfolio != null && step != null) {
            if (!Objects.equals(step.getWorkflPortfolioId(), portfolio.getId())) {
                return false;
            } else {
                Cache<String, Boolean> cache = this.externalSignerCache();
                String cacheKey = "isUserSignerInPortfolio::" + portfolio.getId() + "::externalSignerName::" + externalSignerNameId + "::workflowPortfolioStep::" + step.getId();
                if (cache.containsKey(cacheKey)) {
                    return cache.get(cacheKey);
                } else {
                    List<WflPfStepSigner> stepSigners = this.findActiveSigners(step.getId());
                    Iterator iterator = stepSigners.iterator();

                    WflPfStepSigner stepSigner;
                    boolean allowed;
                    do {
                        if (!iterator.hasNext()) {
                            return false;
                        }

                        stepSigner = (WflPfStepSigner) iterator.next();
                        // A signer qualifies when its type is external and its external signer
                        // name equals the given name ignoring case.
                        allowed = SignerType2.isExternalSigner(stepSigner) && externalSignerNameId.equalsIgnoreCase(stepSigner.getExternalSignerName());
                    } while (!allowed);

                    return cache.put(cacheKey, allowed);
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public WorkflPfStep selectPortfolioStep(@NotNull WorkflPortfolio portfolio, @NotNull Long userIdId, boolean throwException) throws SQLException, WorkflowException, ServiceException {
        Objects.requireNonNull(portfolio, "Cannot get current processed workflow portfolio step for userIdId. Workflow portfolio is null.");
        Objects.requireNonNull(userIdId, "Cannot get current processed workflow portfolio step for userIdId. UserIdId is null.");
        WorkflPfStep workflPfStep;
        if (PortfolioStateUtil.isFinishedOrCanceled(portfolio.getPortfolioState().intValue())) {
            if (throwException) {
                throw new WorkflowException("The portfolio with ID '" + portfolio.getId() + "' is already finished or canceled.", 403);
            } else {
                Logger.debug("The portfolio with ID '" + portfolio.getId() + "' is already finished or canceled. No current processed workflow step.");
                return null;
            }
        } else if (BooleanUtil.isTrue(portfolio.getCurrentStepOnly()) && portfolio.getWorkflPfStepId() == null) {
            return null;
        } else {
            if (portfolio.getSignerAreOrdered()) {
                Logger.debug("Get current processed workflow step from portfolio as workflow portfolio '" + portfolio.getId() + "' is ordered.");
                workflPfStep = this.findPortfolioStep(portfolio.getWorkflPfStepId());
                if (this.isStepAllowed(portfolio, userIdId, workflPfStep)) {
                    return workflPfStep;
                } else {
                    if (throwException) {
                        throw new WorkflowException("The user is not a signer for portfolio with ID '" + portfolio.getId() + " of the workflow with ID '" + portfolio.getWorkflowTemplateId() + "'  and step with ID '" + workflPfStep + "'.", 403);
                    } else {
                        Logger.debug("The user is not a signer for the portfolio with ID '" + portfolio.getId() + " of workflow with ID '" + portfolio.getWorkflowTemplateId() + "' and step with ID '" + workflPfStep + "'.");
                        return null;
                    }
                }
            } else {
                Logger.debug("Get current processed workflow step from list of workflow portfolio steps where the useridid '" + userIdId + "' is signer as workflow portfolio '" + portfolio.getId() + "' is not ordered.");
                WflPfStepSigner workflPfStepSigner = this.findStepSigner(portfolio, (WorkflPfStep) null, userIdId);
                if (workflPfStepSigner == null) {
                    if (throwException) {
                        throw new WorkflowException("The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of the workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.", 500);
                    } else {
                        Logger.debug("The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
                        return null;
                    }
                } else {
                    workflPfStep = this.findPortfolioStep(workflPfStepSigner.getWorkflPfStepId());
                    return workflPfStep;
                }
            }
        }
    }

    @Override
    public WorkflPfStep selectPortfolioStepByName(@NotNull WorkflPortfolio portfolio, @NotNull String externalSignerNameId, boolean throwException) throws SQLException, WorkflowException, ServiceException {
        Objects.requireNonNull(portfolio, "Cannot get current processed workflow portfolio step for external signer. Workflow portfolio is null.");
        Objects.requireNonNull(externalSignerNameId, "Cannot get current processed workflow portfolio step for external signer. External signer name is null.");
        WorkflPfStep workflPfStep;
        if (PortfolioStateUtil.isFinishedOrCanceled(portfolio.getPortfolioState().intValue())) {
            if (throwException) {
                throw new WorkflowException("The portfolio with ID '" + portfolio.getId() + "' is already finished or canceled.", 403);
            } else {
                Logger.debug("The portfolio with ID '" + portfolio.getId() + "' is already finished or canceled. No current processed workflow step.");
                return null;
            }
        } else if (BooleanUtil.isTrue(portfolio.getCurrentStepOnly()) && portfolio.getWorkflPfStepId() == null) {
            return null;
        } else {
            if (portfolio.getSignerAreOrdered()) {
                Logger.debug("Get current processed workflow step from portfolio as workflow portfolio '" + portfolio.getId() + "' is ordered.");
                workflPfStep = this.findPortfolioStep(portfolio.getWorkflPfStepId());
                if (this.isExternalStepAllowed(portfolio, externalSignerNameId, workflPfStep)) {
                    return workflPfStep;
                } else {
                    String message = "The external signer is not a signer for portfolio with ID '" + portfolio.getId() + " of the workflow with ID '" + portfolio.getWorkflowTemplateId() + "'  and step with ID '" + workflPfStep + "'.";
                    if (throwException) {
                        throw new WorkflowException(message, 403);
                    } else {
                        Logger.debug(message);
                        return null;
                    }
                }
            } else {
                Logger.debug("Get current processed workflow step from list of workflow portfolio steps where the external signer '" + externalSignerNameId + "' is signer as workflow portfolio '" + portfolio.getId() + "' is not ordered.");
                WflPfStepSigner workflPfStepSigner = this.findStepSignerByEmail(portfolio, (WorkflPfStep) null, externalSignerNameId);
                if (workflPfStepSigner == null) {
                    String message = "The external signer is not a signer for the portfolio with ID '" + portfolio.getId() + "' of workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.";
                    if (throwException) {
                        throw new WorkflowException(message, 500);
                    } else {
                        Logger.debug(message);
                        return null;
                    }
                } else {
                    workflPfStep = this.findPortfolioStep(workflPfStepSigner.getWorkflPfStepId());
                    return workflPfStep;
                }
            }
        }
    }

    @Override
    public boolean hasPortfolioAccess(WorkflPortfolio portfolio, Long userIdId) throws ServiceException, SQLException, WorkflowException {
        WorkflPfStep currentStepTemplate = this.getPortfolioStepByTemplate(userIdId, portfolio);
        Long currentActionTypeId = this.getActionTypeId(currentStepTemplate.getWorkflowActionId());
        if (!this.stepOrderService.isSameSignerRestricted(portfolio.getOrgId(), currentActionTypeId.intValue())) {
            return true;
        } else {
            List<WorkflPfStep> stepsForUser = this.getStepsForUser(portfolio.getId(), userIdId);
            if (CollectionUtil.isEmpty(stepsForUser)) {
                return true;
            } else {
                List<WorkflPfStep> stepsOfTypeLike = new ArrayList();
                Iterator iterator = stepsForUser.iterator();

                while (iterator.hasNext()) {
                    WorkflPfStep step = (WorkflPfStep) iterator.next();
                    Long actionTypeId = this.getActionTypeId(step.getWorkflowActionId());
                    if (actionTypeId.equals(currentActionTypeId)) {
                        stepsOfTypeLike.add(step);
                    }
                }

                if (stepsOfTypeLike.isEmpty()) {
                    return true;
                } else {
                    // Portfolio documents are loaded once and reused for each comparison in
                    // mergeStepItems.
                    List portfolioDocuments = DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), false, this.connection);
                    iterator = stepsOfTypeLike.iterator();

                    List intersection;
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        WorkflPfStep otherStep = (WorkflPfStep) iterator.next();
                        intersection = this.mergeStepItems(portfolio, portfolioDocuments, currentStepTemplate, otherStep);
                    } while (intersection.isEmpty());

                    return false;
                }
            }
        }
    }

    @Override
    public WorkflPfStep findPortfolioStepByIds(WorkflPortfolio portfolio, Long portfolioStepId, Long userIdId) throws SQLException, WorkflowException, ServiceException {
        if (portfolioStepId != null) {
            return this.findPortfolioStep(portfolioStepId);
        } else {
            return BooleanUtil.isTrue(portfolio.getWflPresetDirectSig()) ? DaoFactory.getDao(WorkflPfStepDao.class).findStepForPortfolio(portfolio.getId(), this.connection) : this.findPortfolioStepById(portfolio, userIdId);
        }
    }

    @Override
    public WorkflPfStep findPortfolioStepById(WorkflPortfolio portfolio, Long userIdId) throws SQLException, WorkflowException, ServiceException {
        if (userIdId == null && this.session instanceof ExternalSignerSession) {
            List<WorkflPfStep> steps = this.listPortfolioSteps(portfolio.getId());
            Iterator stepIterator = steps.iterator();

            while (stepIterator.hasNext()) {
                WorkflPfStep step = (WorkflPfStep) stepIterator.next();
                List<WflPfStepSigner> signers = this.listStepSigners(step, portfolio.getId());
                Iterator signerIterator = signers.iterator();

                while (signerIterator.hasNext()) {
                    WflPfStepSigner externalSigner = (WflPfStepSigner) signerIterator.next();
                    if ((new SignerType2(externalSigner.getSignerTypeId().intValue())).isExternal()) {
                        String externalSignerNameId = ((ExternalSignerSession) this.session).getEmail();
                        if (externalSigner.getEmailAddress().equalsIgnoreCase(externalSignerNameId)) {
                            return step;
                        }
                    }
                }
            }
        }

        WorkflPfStep workflPfStep = this.selectPortfolioStep(portfolio, userIdId, false);
        if (workflPfStep == null && BooleanUtil.isFalse(portfolio.getCurrentStepOnly())) {
            workflPfStep = this.locatePortfolioStep(portfolio, userIdId, false);
        }

        return workflPfStep;
    }

    @Override
    public WorkflPfStep locatePortfolioStep(WorkflPortfolio portfolio, Long userIdId, boolean throwException) throws SQLException, WorkflowException, ServiceException {
        List<WorkflPfStep> steps = DaoFactory.getDao(WorkflPfStepDao.class).getNextSteps(portfolio.getId(), this.connection);

        for (int i = steps.size() - 1; i >= 0; --i) {
            WorkflPfStep step = steps.get(i);
            if (this.isStepAllowed(portfolio, userIdId, step)) {
                return step;
            }
        }

        if (throwException) {
            throw new WorkflowException("The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of the workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
        } else {
            Logger.debug("The user is not a signer for the portfolio with ID '" + portfolio.getId() + "' of the workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
            return null;
        }
    }

    @Override
    public Map<String, Object> getStepAttributes(WorkflPfStep workflPfStep, WorkflPortfolio portfolio) throws WorkflowException, SQLException, ServiceException {
        return this.buildStepInfo(workflPfStep, portfolio, true, true, true, true, true);
    }

    @Override
    public Map<String, Object> buildStepInfo(WorkflPfStep workflPfStep, WorkflPortfolio portfolio, boolean appendSigners, boolean checkFormNecessary, boolean appendActionDetails, boolean appendSignatureAnnotations, boolean appendMessages) throws WorkflowException, SQLException, ServiceException {
        Long portfolioId = portfolio.getId();
        Map workflPfStepMap = AbstractDao.toMap(workflPfStep);
        List<Long> actionIds = this.getActionTypeIds(workflPfStep.getWorkflowActionId());
        workflPfStepMap.put("action", actionIds.get(0));
        workflPfStepMap.put("wflactiontypeid", actionIds.get(0));
        if (actionIds.size() > 1) {
            workflPfStepMap.put("actionalternatives", actionIds.stream().map(Object::toString).collect(Collectors.joining(", ")));
        }

        // A processed-by user id is described as text. A negative id is replaced by the external
        // signer name of the step's signer row when such a row exists.
        Long applicantUserIdId = workflPfStep.getProcessedByUserIdId();
        if (applicantUserIdId != null) {
            workflPfStepMap.put("processedbyusername", this.userNameService.describeUserId(applicantUserIdId, this.session.getPort()));
            if (applicantUserIdId < 0L) {
                StepSignerDao stepSignerDao = DaoFactory.getDao(StepSignerDao.class);
                WflPfStepSigner stepSigner = stepSignerDao.getSigner(workflPfStep.getId(), portfolioId, this.connection);
                if (stepSigner != null) {
                    workflPfStepMap.put("processedbyusername", stepSigner.getExternalSignerName());
                }
            }
        } else {
            workflPfStepMap.put("processedbyusername", null);
        }

        ActionTypeDao actionTypeDao;
        List<Long> methodList;
        List alternativeListNames;
        // Access types: a list holding only the value 1 gives a null auth entry. Any other list
        // gives a map built from its first id, and a list of all names when there are several, the
        // first included. For [1, 4], accesstype is 1 and the alternatives are the names of 1 and
        // 4.
        if (appendActionDetails) {
            actionTypeDao = DaoFactory.getDao(ActionTypeDao.class);
            methodList = actionTypeDao.getAccessTypeIds(workflPfStep.getWorkflowActionId(), this.connection);
            if (methodList.size() == 1 && methodList.get(0).intValue() == 1) {
                workflPfStepMap.put("auth", null);
            } else {
                Map<String, Object> auth = new HashMap();
                auth.put("deprecated", Boolean.TRUE);
                auth.put("accesstype", methodList.get(0));
                auth.put("access", Boolean.TRUE);
                auth.put("method", ActionTypeNames.getName(methodList.get(0).intValue()));
                if (methodList.size() > 1) {
                    alternativeListNames = (List) methodList.stream().map((id) -> {
                        return ActionTypeNames.getName(id.intValue());
                    }).collect(Collectors.toList());
                    auth.put("methodaccessalternatives", alternativeListNames);
                }

                workflPfStepMap.put("auth", auth);
            }

            // Signature approval types follow the same rule, a single 1 giving null, and the map
            // also carries the confirm method name and confirm TRUE.
            actionTypeDao = DaoFactory.getDao(ActionTypeDao.class);
            methodList = actionTypeDao.getSigApprovalTypeIds(workflPfStep.getWorkflowActionId(), this.connection);
            if (methodList.size() == 1 && methodList.get(0).intValue() == 1) {
                workflPfStepMap.put("sigapproval", null);
            } else {
                Map<String, Object> confirmData = new HashMap();
                confirmData.put("deprecated", Boolean.TRUE);
                confirmData.put("accesstype", methodList.get(0));
                confirmData.put("method", ActionTypeNames.getName(methodList.get(0).intValue()));
                confirmData.put("methodconfirm", ActionTypeNames.getName(methodList.get(0).intValue()));
                confirmData.put("confirm", Boolean.TRUE);
                if (methodList.size() > 1) {
                    alternativeListNames = (List) methodList.stream().map((id) -> {
                        return ActionTypeNames.getName(id.intValue());
                    }).collect(Collectors.toList());
                    confirmData.put("methodconfirmalternatives", alternativeListNames);
                }

                workflPfStepMap.put("sigapproval", confirmData);
            }

            // With only sigapproval set, auth refers to the very same map object. With both set,
            // the existing auth map gets confirm TRUE; with neither set, both stay null.
            if (workflPfStepMap.get("auth") == null && workflPfStepMap.get("sigapproval") != null) {
                workflPfStepMap.put("auth", workflPfStepMap.get("sigapproval"));
            } else if (workflPfStepMap.get("auth") != null && workflPfStepMap.get("sigapproval") != null) {
                Map auth = (Map) MapUtil.getValue(workflPfStepMap, new String[]{"auth"});
                auth.put("confirm", Boolean.TRUE);
            }
        }

        List sigPos;
        Iterator iterator;
        // Annotations are flattened across documents in the map's insertion order and converted
        // with SigAnnotDeleter.toMap; an empty result is stored as null, not as an empty list.
        if (appendSignatureAnnotations) {
            sigPos = new ArrayList();
            Map<Long, List<WflPfDocSigAnnot>> annotationMap = this.mapDocSigAnnotations(portfolio, workflPfStep);
            if (annotationMap != null) {
                iterator = annotationMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<Long, List<WflPfDocSigAnnot>> entry = (Map.Entry) iterator.next();
                    Iterator annotationIterator = ((List) entry.getValue()).iterator();

                    while (annotationIterator.hasNext()) {
                        WflPfDocSigAnnot pos = (WflPfDocSigAnnot) annotationIterator.next();
                        sigPos.add(SigAnnotDeleter.toMap(pos));
                    }
                }
            }

            if (CollectionUtil.isEmpty(sigPos)) {
                workflPfStepMap.put("sigpos", null);
            } else {
                workflPfStepMap.put("sigpos", sigPos);
            }
        }

        if (appendSigners) {
            workflPfStepMap.put("signers", this.listStepDetails(workflPfStep, portfolio));
        }

        // Adds the step's form and, under checkdocuments, one single-key map per document check
        // row holding its document id. The list variable is reused as a fresh list, and the entry
        // is an empty list rather than null when there are no checks.
        if (checkFormNecessary) {
            workflPfStepMap.put("form", DaoFactory.getDao(WorkflowFormDao.class).getForm(workflPfStep.getId(), this.connection));
            sigPos = new ArrayList();
            WorkflPfDocCheck search = new WorkflPfDocCheck();
            search.setWorkflPfStepId(workflPfStep.getId());
            search.setWorkflPortfolioId(portfolio.getId());
            DocCheckDao docCheckDao = DaoFactory.getDao(DocCheckDao.class);
            List<WorkflPfDocCheck> workflPfDocChecks = docCheckDao.findByExample(search, this.connection);
            iterator = workflPfDocChecks.iterator();

            while (iterator.hasNext()) {
                WorkflPfDocCheck check = (WorkflPfDocCheck) iterator.next();
                Map<String, Long> attribute = Collections.singletonMap("documentid", check.getWorkflDocumentId());
                sigPos.add(attribute);
            }

            workflPfStepMap.put("checkdocuments", sigPos);
        }

        // The messages key is added only when the step has messages, so callers must allow it to
        // be absent.
        if (appendMessages) {
            WorkflowMessageDao messageDao = DaoFactory.getDao(WorkflowMessageDao.class);
            List<WorkflPfMessage> messages = messageDao.getMessages(portfolioId, workflPfStep.getId(), this.connection);
            if (!messages.isEmpty()) {
                sigPos = new ArrayList();
                iterator = messages.iterator();

                while (iterator.hasNext()) {
                    WorkflPfMessage message = (WorkflPfMessage) iterator.next();
                    sigPos.add(AbstractDao.toMap(message));
                }

                workflPfStepMap.put("workflpfmessages", sigPos);
            }
        }

        // Only bulk-sign portfolios get documenttosign, the document ids of the step's bulk-sign
        // signature rows.
        if (portfolio.getBulkSignProcessId() != null) {
            workflPfStepMap.put("documenttosign", this.listStepIds(workflPfStep.getId()));
        }

        return workflPfStepMap;
    }

    @Override
    public List<Map<String, Object>> listStepDetails(WorkflPfStep workflPfStep, WorkflPortfolio portfolio) throws WorkflowException, SQLException, ServiceException {
        List stepSigners = this.listStepSigners(workflPfStep, portfolio.getId());
        if (stepSigners.isEmpty()) {
            return null;
        } else {
            List<Map<String, Object>> mapList = new ArrayList(stepSigners.size());
            Iterator iterator = stepSigners.iterator();

            while (iterator.hasNext()) {
                WflPfStepSigner stepSigner = (WflPfStepSigner) iterator.next();
                String externalSignerNameWithPrefix = null;
                // Only external signers get a secret with prefix; for the others the key is still
                // present with null.
                if (SignerType2.isExternalSigner(stepSigner)) {
                    externalSignerNameWithPrefix = ExternalSignerSession.getExternalSignerSecret(stepSigner);
                }

                Map stepSignerMap = this.getSignerAttributes(stepSigner);
                stepSignerMap.put("extsignersecretwithprefix", externalSignerNameWithPrefix);
                String stepSignerName;
                IdProfile idProfile;
                if (stepSigner.getUserIdId() != null) {
                    // The SecSignID is looked up in the portfolio's organisation, and title and
                    // names come from the merged profile for that id name.
                    SecSignID id = this.secSignIdService.findSecSignId(stepSigner.getUserIdId(), portfolio.getOrgId());
                    if (id == null) {
                        throw new WorkflowException("Could not find workflow step signer for useridid '" + stepSigner.getUserIdId() + "' for workflow template '" + workflPfStep.getWorkflowTemplateId() + "'", 500);
                    }

                    stepSignerName = id.getIdName();
                    idProfile = this.idProfileService.getMergedIdProfile(id.getIdName(), portfolio.getOrgId(), true);
                    stepSignerMap.put("title", idProfile.getTitle());
                    stepSignerMap.put("firstname", idProfile.getFirstName());
                    stepSignerMap.put("lastname", idProfile.getLastName());
                } else if (stepSigner.getUserGroupId() != null) {
                    UserGroup group = this.userGroupService.getUserGroup(stepSigner.getUserGroupId(), this.session.getPort());
                    if (group == null) {
                        throw new WorkflowException("Could not find workflow step signer group for group id '" + stepSigner.getUserGroupId() + "' for workflow template '" + workflPfStep.getWorkflowTemplateId() + "'", 500);
                    }

                    stepSignerName = group.getName();
                } else if (stepSigner.getContactDirGroupId() != null) {
                    ContactDirGroup group = this.contactDirGroupService.getContactDirGroup(this.session.getPort(), null, stepSigner.getContactDirGroupId());
                    if (group == null) {
                        throw new WorkflowException("Could not find contact directory group for group id '" + stepSigner.getContactDirGroupId() + "' for workflow template '" + workflPfStep.getWorkflowTemplateId() + "'", 500);
                    }

                    stepSignerName = group.getName();
                } else {
                    stepSignerName = stepSigner.getSignerName();
                    UserIdTO userIdTO;
                    IdProfileTO idProfileTo;
                    if (SignerType2.isExternalSigner(stepSigner)) {
                        // For external signers an id profile is attached only when their email
                        // maps to a user id in the organisation and that user has a profile.
                        userIdTO = this.externalSignerService.findUserIdByEmail(stepSigner.getEmailAddress(), portfolio.getOrgId());
                        if (userIdTO != null && userIdTO.getUserId() != null) {
                            idProfileTo = this.userNameService.getIdProfileTo(userIdTO.getUserId());
                            if (idProfileTo != null) {
                                stepSignerMap.put("idprofile", TransferObject.toMap(idProfileTo, true));
                            }
                        }

                        // Builds a link from the organisation and the inform token prefixed with
                        // V4_, encodes it as a QR code with low error correction, and stores the
                        // image as Base64 PNG together with the link. An IOException from encoding
                        // becomes a WorkflowException.
                        if (stepSigner.getInformToken() != null && this.signerQrService.isQrCodeSigner(stepSigner)) {
                            try {
                                String token = "V4_" + stepSigner.getInformToken();
                                String uri = SignatureUrlBuilder.buildUrl(portfolio.getOrgId(), token, null);
                                QrCodeGenerator generator = QrCodeGenerator.create(uri, QrCodeGenerator.ErrorCorrectionLevel.LOW);
                                BufferedImage bufferedImage = generator.toImage(4, 0);
                                if (bufferedImage != null) {
                                    stepSignerMap.put("informqrcode", Base64Codec.encode(PngEncoder.encode(bufferedImage)));
                                    stepSignerMap.put("informqrcodelink", uri);
                                }
                            } catch (IOException e) {
                                throw new WorkflowException("Error while creating qrcode for next step. Reason: " + e.getLocalizedMessage(), e);
                            }
                        }
                    }
                }

                // The resolved name is put last, so it replaces any name key set by the attribute
                // map.
                stepSignerMap.put("name", stepSignerName);
                mapList.add(stepSignerMap);
            }

            return mapList;
        }
    }

    @Override
    @NotNull
    public Map<String, Object> getSignerAttributes(WorkflStepSigner stepSigner) {
        Map<String, Object> signerMap = AbstractDao.toMap(stepSigner);
        signerMap.put("signerid", stepSigner.getId());
        signerMap.putAll(this.userNameService.toProfileMap(stepSigner));
        Long signerTypeId = stepSigner.getSignerTypeId();
        if (signerTypeId != null) {
            signerMap.put("signer_type_id", signerTypeId);
            signerMap.put("signer_type", SignerType2.getTypeName(signerTypeId.intValue()));
        }

        return signerMap;
    }

    @Override
    public List<WflPfStepSigner> listStepSigners(WorkflPfStep workflPfStep, Long portfolioId) throws ServiceException, SQLException {
        return this.listStepSignersByIds(workflPfStep.getId(), portfolioId);
    }

    @Override
    public Map<Long, List<WflPfDocSigAnnot>> mapDocSigAnnotations(WorkflPortfolio portfolio, WorkflPfStep workflPfStep) throws SQLException {
        Objects.requireNonNull(portfolio, "Cannot get signature annotations for portfolio and portfolio step. Workflow portfolio is null.");
        Objects.requireNonNull(workflPfStep, "Cannot get signature annotations for portfolio and portfolio step. Workflow portfolio step is null.");
        Map annotationsByPage = new LinkedHashMap();
        SigAnnotDeleter sigAnnotDeleter = DaoFactory.getDao(SigAnnotDeleter.class);
        List<WflPfDocSigAnnot> annotations = sigAnnotDeleter.findByPortfolioAndStep(portfolio.getId(), workflPfStep.getId(), this.connection);
        this.addAnnotationsByPage(annotations, annotationsByPage);
        Logger.debug("Found " + annotationsByPage.size() + " signature annotation positions for portfolio with ID '" + portfolio.getId() + "' and workflow portfolio step with ID '" + workflPfStep.getId() + "'.");
        return annotationsByPage;
    }

    /**
     * Appends each annotation with a non-null signature annotation to the list of its document id,
     * creating lists on first use. For annotations of documents 5, 5 and 9 the result is {5: [a,
     * b], 9: [c]}. Null or empty input and a null map leave everything unchanged.
     */
    public void addAnnotationsByPage(List<WflPfDocSigAnnot> sigAnnots, Map<Long, List<WflPfDocSigAnnot>> annotationsByPage) {
        if (!CollectionUtil.isEmpty(sigAnnots) && annotationsByPage != null) {
            Iterator iterator = sigAnnots.iterator();

            while (iterator.hasNext()) {
                WflPfDocSigAnnot sigAnnot = (WflPfDocSigAnnot) iterator.next();
                if (sigAnnot.getSigAnnotation() != null) {
                    ((List) ((Map) annotationsByPage).computeIfAbsent(sigAnnot.getWorkflDocumentId(), (k) -> {
                        return new ArrayList();
                    })).add(sigAnnot);
                }
            }
        }
    }

    @Override
    public WorkflPfDocAccess getDocAccess(Long workflDocumentId, WorkflPfStep workflPfStep) throws WorkflowException, SQLException {
        if (workflDocumentId == null) {
            throw new WorkflowException("Cannot get workflow document access entry. The workflow document id is null.", 400);
        } else if (workflPfStep == null) {
            throw new WorkflowException("Cannot get workflow document access entry for workflow step. Workflow step id is null.", 400);
        } else {
            WorkflPfDocAccess searchContainer = new WorkflPfDocAccess();
            searchContainer.setWorkflDocumentId(workflDocumentId);
            searchContainer.setWorkflPfStepId(workflPfStep.getId());
            DocAccessDeleter deleter = DaoFactory.getDao(DocAccessDeleter.class);
            List<WorkflPfDocAccess> docAccesses = deleter.findByExample(searchContainer, this.connection);
            if (docAccesses.isEmpty()) {
                return null;
            } else if (docAccesses.size() != 1) {
                throw new WorkflowException("Found " + docAccesses.size() + " workflow doc access entries for ID. Must be exactly 1! (workflowStepId=" + workflPfStep.getId() + ", workflDocumentId=" + workflDocumentId + ")", 500);
            } else {
                return docAccesses.get(0);
            }
        }
    }

    @Override
    @NotNull
    public List<Long> getDocumentIds(@NotNull Long workflPfStepId) throws SQLException {
        WorkflPfDocAccess searchContainer = new WorkflPfDocAccess();
        searchContainer.setWorkflPfStepId(workflPfStepId);
        return DaoFactory.getDao(DocAccessDeleter.class).findByExample(searchContainer, this.connection).stream()
                .map(WorkflPfDocAccess::getWorkflDocumentId).collect(Collectors.toList());
    }

    /**
     * Signer lists are cached under the pair of portfolio id and step id, in a cache owned by this
     * class. The loader cannot throw checked exceptions, so an SQLException leaves as a
     * RuntimeException.
     */
    @Override
    @NotNull
    public List<WflPfStepSigner> listStepSignersByIds(Long workflPfStepId, Long workflowPortfolioId) throws ServiceException, SQLException {
        Objects.requireNonNull(workflowPortfolioId, "Cannot get workflow portfolio step signer. Workflow portfolio id is null.");
        Objects.requireNonNull(workflPfStepId, "Cannot get workflow portfolio step signer. Workflow portfolio step id is null.");
        // The key is the pair of portfolio id and step id, in that order, in a cache owned by this
        // class rather than by a session.
        Cache workflPfStepSingerCache = CacheManager.getInstance().getCache(this.getClass(), EntityKey.class, SignerListWrapper.class);
        SignerListWrapper signerWrapper = (SignerListWrapper) workflPfStepSingerCache.getOrCompute(EntityKey.of(workflowPortfolioId, workflPfStepId), () -> {
            try {
                StepSignerDao stepSignerDao = DaoFactory.getDao(StepSignerDao.class);
                List<WflPfStepSigner> signers = stepSignerDao.findByPortfolioAndStep(workflowPortfolioId, workflPfStepId, this.connection);
                return SignerListWrapper.of(signers);
            } catch (SQLException e) {
                throw new RuntimeException("Could not load the workflow portfolio step signers: " + e.getMessage(), e);
            }
        });
        // The cast to List only holds because the cached SignerListWrapper is a List; otherwise it
        // would fail with ClassCastException.
        return (List) signerWrapper;
    }

    /**
     * Finds the signers of the portfolio's unprocessed steps through a subquery on workflPfStepId.
     * The step search is ordered by workflow index and limited to its first row.
     */
    @Override
    @NotNull
    public List<WflPfStepSigner> listSignersForStepId(@NotNull Long workflowPortfolioId) throws ServiceException, WorkflowException {
        Objects.requireNonNull(workflowPortfolioId, "Cannot get workflow portfolio step signer. Workflow portfolio id is null.");
        WorkflPfStep workflPfStepQbe = new WorkflPfStep();
        // The QBE object only carries the value 1, which is then used as the row limit of the step
        // subquery.
        workflPfStepQbe.setWorkflowIndex(1L);
        WorkflPfStep workflPfStep = new WorkflPfStep();
        workflPfStep.setWorkflPortfolioId(workflowPortfolioId);
        workflPfStep.setProcessed(Boolean.FALSE);
        // For example, with steps of index 1 processed and of index 2 and 3 open, the subquery
        // yields the index 2 step, and the result holds its signers.
        workflPfStep.setLimit(workflPfStepQbe.getWorkflowIndex());
        workflPfStep.setTableName("WorkflPfStep");
        workflPfStep.setOrderBy("workflowIndex ASC");
        WflPfStepSigner stepSigner = new WflPfStepSigner();

        try {
            // The IN condition makes the signer search a subquery on the step search, so only one
            // query is issued.
            stepSigner.addCondition("workflPfStepId", Entity.IN, workflPfStep);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot set QBE pattern for workflPfStepId for table WorkflPfStepSigner", e);
        }

        try {
            return this.stepSignerService.findMatching(stepSigner);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot get step signers for portfolio from database.", 500, e);
        }
    }

    /**
     * Returns those documents of otherStep that also belong to workflPfStep, matched by
     * document id and kept in otherStep's order. Every pair is compared, so the cost grows with the
     * product of both list sizes.
     */
    @Override
    public List<? extends SignableDocument> mergeStepItems(WorkflPortfolio portfolio, List<? extends SignableDocument> portfolioItems, WorkflPfStep workflPfStep, WorkflPfStep otherStep) throws SQLException, ServiceException {
        // Both document lists are taken from the same portfolio items, filtered for each step by
        // ArchiveDownloader with the same flags.
        List<? extends SignableDocument> workflowStepItems = ArchiveDownloader.getDocumentList(portfolioItems, portfolio, workflPfStep.getId(), false, true, this.requestContext, this.connection);
        List<? extends SignableDocument> signerItems = ArchiveDownloader.getDocumentList(portfolioItems, portfolio, otherStep.getId(), false, true, this.requestContext, this.connection);
        // For step documents 1, 2 and 3 and other step documents 3 and 4, the result is [3].
        signerItems = (List) signerItems.stream().filter((signerItem) -> {
            return workflowStepItems.stream().anyMatch((item) -> {
                return item.getDocumentId().equals(signerItem.getDocumentId());
            });
        }).collect(Collectors.toList());
        return signerItems;
    }

    @Override
    public List<Long> listStepIds(@NotNull Long workflPfStepId) throws SQLException, WorkflowException {
        Objects.requireNonNull(workflPfStepId, "Cannot get document IDS for for signer. workflPfStepId is null.");
        WflPfBSSgnDocSgn docSigWl = new WflPfBSSgnDocSgn();
        docSigWl.setWorkflPfStepId(workflPfStepId);
        List<WflPfBSSgnDocSgn> bulkSignDocSignList = this.getDocSignatures(docSigWl);
        return (List) bulkSignDocSignList.stream().map(WflPfBSSgnDocSgn::getDocumentId).collect(Collectors.toList());
    }

    @NotNull
    final List<WflPfBSSgnDocSgn> getDocSignatures(WflPfBSSgnDocSgn docSigWl) throws SQLException {
        BulkSignDocSignDao dao = DaoFactory.getDao(BulkSignDocSignDao.class);
        return dao.findByExample(docSigWl, this.connection);
    }

    @NotNull
    private final List<WflPfStepSigner> findActiveSigners(Long portfolioStepId) throws SQLException {
        WflPfStepSigner stepSignerSearch = new WflPfStepSigner();
        stepSignerSearch.setWorkflPfStepId(portfolioStepId);
        stepSignerSearch.setActive(Boolean.TRUE);
        StepSignerDao stepSignerDao = DaoFactory.getDao(StepSignerDao.class);
        return stepSignerDao.findByExample(stepSignerSearch, this.connection);
    }

    /**
     * Without a session there is nothing to key a session cache on, so the DAO is queried on every
     * call. Otherwise the ids are cached per session by workflow action id.
     */
    @Override
    @NotNull
    public List<Long> getActionTypeIds(@NotNull Long workflowActionId) throws SQLException {
        if (this.session == null) {
            ActionTypeDao actionTypeDao = DaoFactory.getDao(ActionTypeDao.class);
            return actionTypeDao.getActionTypeIds(workflowActionId, this.connection);
        } else {
            // Requested with List as value type, while getActionTypeId requests Long for the same
            // owner and session.
            Cache actionTypeListCache = CacheManager.getInstance().getCache(PortfolioStepService.class, this.session, Long.class, List.class);
            return (List) actionTypeListCache.getOrCompute(workflowActionId, () -> {
                try {
                    return DaoFactory.getDao(ActionTypeDao.class).getActionTypeIds(workflowActionId, this.connection);
                } catch (SQLException e) {
                    // The loader cannot throw checked exceptions, so an SQLException leaves as
                    // RuntimeException.
                    throw new RuntimeException("Could not load the workflow action type ids: " + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Like getActionTypeIds, this goes straight to the DAO without a session and uses a per-session
     * cache keyed by workflow action id otherwise.
     */
    @Override
    @NotNull
    public Long getActionTypeId(@NotNull Long workflowActionId) throws SQLException {
        if (this.session == null) {
            ActionTypeDao actionTypeDao = DaoFactory.getDao(ActionTypeDao.class);
            return actionTypeDao.getActionTypeId(workflowActionId, this.connection);
        } else {
            Cache actionTypeCache = CacheManager.getInstance().getCache(PortfolioStepService.class, this.session, Long.class, Long.class);
            return (Long) actionTypeCache.getOrCompute(workflowActionId, () -> {
                try {
                    return DaoFactory.getDao(ActionTypeDao.class).getActionTypeId(workflowActionId, this.connection);
                } catch (SQLException e) {
                    throw new RuntimeException("Could not get the workflow action type id: " + e.getMessage(), e);
                }
            });
        }
    }

    @Override
    public WorkflPfStep nextPortfolioStep(WorkflPortfolio portfolio, WorkflPfStep existingPortfolioStep) throws WorkflowException, ServiceException, SQLException {
        WorkflPfStepDao stepDao = DaoFactory.getDao(WorkflPfStepDao.class);
        List<WorkflPfStep> portfolioSteps = stepDao.findByPortfolioId(portfolio.getId(), this.connection);
        if (portfolioSteps.isEmpty()) {
            throw new WorkflowException("Could not get next workflow step. No workflow steps found in workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
        } else {
            // set when the current step is the last one, so there is no next step
            boolean isLastStep = false;
            WorkflPfStep nextStep = null;
            if (portfolio.getSignerAreOrdered()) {
                Iterator stepIterator = portfolioSteps.iterator();

                do {
                    if (!stepIterator.hasNext()) {
                        return nextStep;
                    }

                    WorkflPfStep portfolioStep = (WorkflPfStep) stepIterator.next();
                    if (portfolioStep.getId().equals(existingPortfolioStep.getId())) {
                        // Taking the following element consumes it, and break ends the loop;
                        // reaching the end of the list without a match leaves both values unset.
                        if (stepIterator.hasNext()) {
                            nextStep = (WorkflPfStep) stepIterator.next();
                        } else {
                            isLastStep = true;
                        }
                        break;
                    }
                } while (stepIterator.hasNext());
            } else {
                Map<Long, WorkflPfStep> unprocessedSteps = new HashMap();
                Iterator iterator = portfolioSteps.iterator();

                while (iterator.hasNext()) {
                    WorkflPfStep portfolioStep = (WorkflPfStep) iterator.next();
                    // Processed steps drop out, then the current one is removed, so an empty map
                    // means nothing remains. For unprocessed 7 and 9 with current 7, step 9 is
                    // returned.
                    if (BooleanUtil.isFalse(portfolioStep.getProcessed())) {
                        unprocessedSteps.put(portfolioStep.getId(), portfolioStep);
                    }
                }

                unprocessedSteps.remove(existingPortfolioStep.getId());
                if (unprocessedSteps.isEmpty()) {
                    isLastStep = true;
                } else {
                    nextStep = unprocessedSteps.values().iterator().next();
                }
            }

            if (isLastStep || nextStep != null) {
                return nextStep;
            } else {
                throw new WorkflowException("Could not get next workflow step. Did not find the current workflow step with ID ' " + existingPortfolioStep.getId() + "' in the steps of workflow with ID '" + portfolio.getWorkflowTemplateId() + "'.");
            }
        }
    }

    @Override
    public List<Long> listNextStepIds(Long portfolioId) throws ServiceException, SQLException {
        WorkflPfStepDao stepDao = DaoFactory.getDao(WorkflPfStepDao.class);
        List<WorkflPfStep> nextSteps = stepDao.getNextSteps(portfolioId, this.connection);
        return AbstractDao.collectIds(nextSteps);
    }

    @Override
    public List<WorkflPfStep> listPortfolioSteps(Long portfolioId) throws ServiceException, SQLException {
        WorkflPfStepDao stepDao = DaoFactory.getDao(WorkflPfStepDao.class);
        return stepDao.findByPortfolioId(portfolioId, this.connection);
    }

    @Override
    @NotNull
    public List<WorkflStepSigner> listStepSignerTemplates(@NotNull WorkflowStep workflowStep) throws WorkflowException {
        try {
            return DaoFactory.getDao(WorkflStepSignerDao.class).getSigners(workflowStep, this.connection);
        } catch (SQLException e) {
            throw new WorkflowException("Cannot load the signers of workflow step " + workflowStep.getId(), e);
        }
    }

    @Override
    public WorkflPfStep getPortfolioStepByTemplate(Long userIdId, WorkflPortfolio portfolio) throws SQLException, WorkflowException, ServiceException {
        WorkflPfStep workflPfStep = this.currentStepOf(portfolio);
        if (workflPfStep == null) {
            boolean throwException = false;
            if (!Objects.equals(this.session.getLifetime(), userIdId)) {
                workflPfStep = this.selectPortfolioStep(portfolio, userIdId, throwException);
            } else {
                Cache<Long, Long> wflStepCache = this.portfolioStepCache();
                Long pfStepId = wflStepCache.get(portfolio.getId());
                if (pfStepId != null) {
                    workflPfStep = this.findPortfolioStep(pfStepId);
                } else {
                    workflPfStep = this.selectPortfolioStep(portfolio, userIdId, throwException);
                    if (workflPfStep != null) {
                        wflStepCache.put(portfolio.getId(), workflPfStep.getId());
                    }
                }
            }
        }

        return workflPfStep;
    }

    @Override
    public WorkflPfStep getPortfolioStepByName(@NotNull String externalSignerNameId, @NotNull WorkflPortfolio portfolio) throws SQLException, WorkflowException, ServiceException {
        Objects.requireNonNull(externalSignerNameId, "Cannot get workflow portfolio step for external signer. External signer name is null.");
        Objects.requireNonNull(portfolio, "Cannot get workflow portfolio step for external signer. Workflow portfolio is null.");
        WorkflPfStep workflPfStep = this.currentStepOf(portfolio);
        if (workflPfStep == null) {
            boolean throwException = false;
            if (!(this.session instanceof ExternalSignerSession) || !((ExternalSignerSession) this.session).getEmail().equalsIgnoreCase(externalSignerNameId)) {
                workflPfStep = this.selectPortfolioStepByName(portfolio, externalSignerNameId, throwException);
            } else {
                Cache<Long, Long> wflStepCache = this.portfolioStepCache();
                Long pfStepId = wflStepCache.get(portfolio.getId());
                if (pfStepId != null) {
                    workflPfStep = this.findPortfolioStep(pfStepId);
                } else {
                    workflPfStep = this.selectPortfolioStepByName(portfolio, externalSignerNameId, throwException);
                    if (workflPfStep != null) {
                        wflStepCache.put(portfolio.getId(), workflPfStep.getId());
                    }
                }
            }
        }

        return workflPfStep;
    }

    /**
     * Only portfolios whose ordered flag is TRUE have a stored current step. A null current step
     * id then fails findPortfolioStep's null check instead of returning null.
     */
    private final WorkflPfStep currentStepOf(@NotNull WorkflPortfolio portfolio) throws WorkflowException {
        if (BooleanUtil.isTrue(portfolio.getSignerAreOrdered())) {
            return this.findPortfolioStep(portfolio.getWorkflPfStepId());
        } else {
            return null;
        }
    }

    /**
     * Returns empty or nonempty List of WorkflPfStep objects for userIdId UserId
     * @param portfolioId Long of portfolioId
     * @param userId Long of userId
     * @return List of WorkflPfStep
     */
    @NotNull
    public List<WorkflPfStep> getStepsForUser(Long portfolioId, Long userId) throws ServiceException, SQLException {
        if (portfolioId == null) {
            throw new ServiceException("Cannot get entries from WorkflPfStep. Portfolio ID is null.");
        } else if (userId == null) {
            throw new ServiceException("Cannot get entries from WorkflPfStep. UserIdId ID is null.");
        } else {
            // Search by example for active, unprocessed steps of the portfolio whose signer user
            // id matches, ordered by ascending workflow index.
            WorkflPfStep search = new WorkflPfStep();
            search.setOrderBy("workflowIndex ASC");
            search.setWorkflPortfolioId(portfolioId);
            search.setActive(Boolean.TRUE);
            search.setSignerUserIdId(userId);
            search.setProcessed(Boolean.FALSE);
            WorkflPfStepDao portfolioStepDao = DaoFactory.getDao(WorkflPfStepDao.class);
            return portfolioStepDao.findByExample(search, this.connection);
        }
    }
}
