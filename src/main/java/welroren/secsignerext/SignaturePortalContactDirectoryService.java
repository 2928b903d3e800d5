/*
 * Deletes contact directories and their groups, clearing the workflow data that refers to each
 * group before the group itself is removed. Both directory deletions remove each directory's
 * groups through deleteAllGroupsOfContactDirectory, which feeds deleteContactDirGroups. For each
 * group, that method may purge finished portfolios, deletes access, admin, observer and manager
 * references, may swap signer references for placeholders, and re-runs history updates for the
 * affected steps. Two organisation settings decide whether finished portfolios are deleted and
 * whether placeholders are set.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirGroup;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignaturePortalContactDirectoryService {
   @Injected
   private WflPfStepSignerQueries stepSignerQueries;
   @Injected
   private WorkflowHistoryUpdater historyUpdater;
   @Injected
   private WorkflowConfigService2 workflowConfService;
   /**
    * Passed to every DaoFactory DAO call in this class, so portfolio lookups and deletions,
    * reference removal and placeholder updates all run on this one connection.
    */
   @Injected
   private Connection connection;
   @Injected
   private ContactDirectoryService contactDirectoryRepository;
   @Injected
   private ContactDirectoryGroupService contactDirGroupService;
   @Injected
   private ContactDirGroupRepository contactDirGroupDao;
   /**
    * Used both for the ownership check on named directories and to list a user's directories for
    * bulk deletion.
    */
   @Injected
   private ContactDirectoryShareService contactDirectoryAccessChecker;

   /**
    * Each id must be owned by userId, and the first id that fails raises AccessDeniedException.
    * The check and the group deletion alternate per id, so groups of ids earlier in the list are
    * already deleted when a later id fails. An empty list skips the loop but still reaches the
    * repository call.
    */
   public void deleteContactDirectories(@NotNull List<Long> contactDirectoryIds, @NotNull Long orgId, @NotNull Long userId) throws WorkflowException, AccessDeniedException, ElementNotFoundException {
      Objects.requireNonNull(contactDirectoryIds, "ContactDirectoryService: deleteContactDirectory contactDirectoryIds Cannot be null");
      Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectory orgId Cannot be null");
      Objects.requireNonNull(userId, "ContactDirectoryService: deleteContactDirectory userIdId Cannot be null");
      Iterator iterator = contactDirectoryIds.iterator();

      while(iterator.hasNext()) {
         Long contactDirectoryId = (Long)iterator.next();
         if (!this.contactDirectoryAccessChecker.isUserOwnerOfContactDirectory(userId, contactDirectoryId)) {
            throw new AccessDeniedException(orgId, userId, CrudOperation.DELETE, ContactDirectoryElementType.CONTACT_DIRECTORY, contactDirectoryId);
         }

         this.deleteAllGroupsOfContactDirectory(orgId, userId, contactDirectoryId);
      }

      // Reached only after the groups of every listed directory, with their workflow references,
      // have been removed.
      this.contactDirectoryRepository.deleteContactDirectories(contactDirectoryIds, orgId, userId);
   }

   /**
    * No per-directory ownership check runs here; the parent filter below selects the directories.
    * ElementNotFoundException is not declared because deleteAllGroupsOfContactDirectory turns it
    * into WorkflowException.
    */
   public void deleteAllContactDirectories(@NotNull Long orgId, @NotNull Long userId) throws WorkflowException, SecSignException, AccessDeniedException {
      Objects.requireNonNull(orgId, "ContactDirectoryService: deleteAllContactDirectories orgId Cannot be null");
      Objects.requireNonNull(userId, "ContactDirectoryService: deleteAllContactDirectories userIdId Cannot be null");
      // Keeps only entries whose parent state id equals userId. For example, for user 42, entries
      // with parents 42, 42 and 7 leave the first two. The Set also drops repeated state ids.
      Set<Long> dirIds = this.contactDirectoryAccessChecker.getAllContactDirectories(orgId, userId).stream().filter((stateInfo) -> {
         return stateInfo.getParentStateId().equals(userId);
      }).map(StateInfo::getStateId).collect(Collectors.toSet());
      Iterator iterator = dirIds.iterator();

      while(iterator.hasNext()) {
         Long contactDirectoryId = (Long)iterator.next();
         this.deleteAllGroupsOfContactDirectory(orgId, userId, contactDirectoryId);
      }

      this.contactDirectoryRepository.deleteAllContactDirectories(orgId, userId);
   }

   /**
    * Collects the group ids of one directory and deletes them through deleteContactDirGroups. A
    * SecSignException from the lookup and an ElementNotFoundException from the deletion are both
    * rethrown as WorkflowException, so callers see one failure type for either.
    */
   private final void deleteAllGroupsOfContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws WorkflowException, AccessDeniedException {
      Objects.requireNonNull(orgId, "SignaturePortalContactDirectoryService: Cannot deleteAllGroupsOfContractDirectory: orgId is null");
      Objects.requireNonNull(userId, "SignaturePortalContactDirectoryService: Cannot deleteAllGroupsOfContractDirectory: userIdId is null");
      Objects.requireNonNull(contactDirectoryId, "SignaturePortalContactDirectoryService: Cannot deleteAllGroupsOfContractDirectory: contactDirectoryId is null");

      Set<Long> allContactDirGroupsOfContactDirectory;
      try {
         // Collected into a Set, so each group id is processed once even if the lookup returns it
         // twice.
         allContactDirGroupsOfContactDirectory = this.contactDirGroupDao.findAllByDirectoryId(contactDirectoryId).stream().map(ContactDirGroup::getId).collect(Collectors.toSet());
      } catch (SecSignException e) {
         throw new WorkflowException("SignaturePortalContactDirectoryService: Error while trying to delete all groups of contact directory " + contactDirectoryId, e);
      }

      try {
         this.deleteContactDirGroups(orgId, userId, allContactDirGroupsOfContactDirectory);
      } catch (ElementNotFoundException e) {
         throw new WorkflowException("SignaturePortalContactDirectoryService: Could not delete groups of contact directory " + contactDirectoryId + ". Group vanished from database while deleting", e);
      }
   }

   /**
    * Deletability is verified for the whole collection before any workflow data is touched, so a
    * rejected group stops the call before anything changes. Groups are then cleared one by one and
    * deleted together at the end. An empty collection still reaches verifyGroupsDeletable and
    * deleteGroups.
    */
   public void deleteContactDirGroups(@NotNull Long orgId, @NotNull Long userId, @NotNull Collection<Long> contactDirGroupIds) throws WorkflowException, AccessDeniedException, ElementNotFoundException {
      Objects.requireNonNull(orgId, "SignaturePortalContactDirectoryService: Cannot deleteGroups: orgId is null");
      Objects.requireNonNull(userId, "SignaturePortalContactDirectoryService: Cannot deleteGroups: userIdId is null");
      Objects.requireNonNull(contactDirGroupIds, "SignaturePortalContactDirectoryService: Cannot deleteGroups: contactDirGroupIds is null");
      this.contactDirGroupService.verifyGroupsDeletable(orgId, userId, contactDirGroupIds);
      Iterator iterator = contactDirGroupIds.iterator();

      while(iterator.hasNext()) {
         Long contactDirGroupId = (Long)iterator.next();

         try {
            this.deleteWorkflowDataForContactDirGroup(orgId, contactDirGroupId);
         } catch (ValidationException | SQLException | ServiceException | SecSignException e) {
            throw new WorkflowException("Error while trying to delete contact directory groups: " + e.getMessage(), e);
         }
      }

      this.contactDirGroupService.deleteGroups(orgId, userId, contactDirGroupIds);
   }

   /**
    * Does nothing unless groupDeletion_forceDeleteFinished is set for the org. Ids from observer,
    * manager and step-signer references go into one set, so an id reached several ways is looked
    * up once. For example, {5,7}, {7,9} and {9} give {5,7,9}, and if only 9 is finished, only 9 is
    * deleted.
    */
   private final void deleteFinishedPortfoliosReferencingContactDirGroup(@NotNull Long orgId, @NotNull Long contactDirGroupId) throws SecSignException, SQLException, ServiceException {
      Objects.requireNonNull(orgId, "SignaturePortalContactDirectoryService.deleteFinishedPortfoliosReferencingContactDirGroup: orgId must not be null");
      Objects.requireNonNull(contactDirGroupId, "SignaturePortalContactDirectoryService.deleteFinishedPortfoliosReferencingContactDirGroup: contactDirGroupId must not be null");
      WorkflowConf wfConf = this.workflowConfService.getWorkflowConf(orgId);
      if (wfConf.getSettingBoolean("groupDeletion_forceDeleteFinished")) {
         WorkflowPortfolioService2 workflowPortfolioRepository = DaoFactory.getDao(WorkflowPortfolioService2.class);
         Set<Long> contactDirGroupReferingPortfolios = new HashSet<>();
         contactDirGroupReferingPortfolios.addAll(DaoFactory.getDao(ObserverDeleter.class).findPortfolioIdsByContactDirGroup(contactDirGroupId, this.connection));
         contactDirGroupReferingPortfolios.addAll(DaoFactory.getDao(ManagerDeleter.class).findPortfolioIdsByContactDirGroup(contactDirGroupId, this.connection));
         // Values from findContactDirGroupIds are added to the same set and treated as portfolio
         // serials below.
         contactDirGroupReferingPortfolios.addAll(this.stepSignerQueries.findContactDirGroupIds(contactDirGroupId));
         Set<Long> portfoliosToDelete = new HashSet<>();
         Iterator iterator = contactDirGroupReferingPortfolios.iterator();

         while(iterator.hasNext()) {
            Long portfolioSerial = (Long)iterator.next();
            WorkflPortfolio portfolio = workflowPortfolioRepository.findPortfolio(portfolioSerial, this.connection);
            // Ids for which no portfolio is found are skipped, and portfolios that are not
            // finished are kept.
            if (portfolio != null && PortfolioStateUtil.isFinished(portfolio.getWorkflPfStatusId())) {
               portfoliosToDelete.add(portfolioSerial);
            }
         }

         // Deletion waits until every candidate has been checked, so no lookup in this call runs
         // after a portfolio has been deleted.
         iterator = portfoliosToDelete.iterator();

         while(iterator.hasNext()) {
            Long portfolioSerial = (Long)iterator.next();
            workflowPortfolioRepository.deletePortfolio(portfolioSerial, this.connection);
         }
      }

   }

   /**
    * Deletes the rows matching the group id in the contactDirGroupId column through six reference
    * DAOs, whatever the org settings are. Signer references are rewritten to placeholders only
    * when groupDeletion_setPlaceholders or groupDeletion_forceDeleteReferences is true. Otherwise
    * signer rows are left as they are.
    */
   private final void handleReferencesOfContactDirGroup(@NotNull Long orgId, @NotNull Long contactDirGroupId) throws ServiceException, SQLException, ValidationException {
      Objects.requireNonNull(orgId, "SignaturePortalContactDirectoryService.handleReferencesOfContactDirGroup: orgId must not be null");
      Objects.requireNonNull(contactDirGroupId, "SignaturePortalContactDirectoryService.handleReferencesOfContactDirGroup: contactDirGroupId must not be null");
      WorkflowConf wfConf = this.workflowConfService.getWorkflowConf(orgId);
      DaoFactory.getDao(WorkflAccessDao.class).deleteReferences(contactDirGroupId, "contactDirGroupId", true, this.connection);
      DaoFactory.getDao(WorkflAdminDao.class).deleteReferences(contactDirGroupId, "contactDirGroupId", true, this.connection);
      DaoFactory.getDao(WorkflowObserverDao.class).deleteReferences(contactDirGroupId, "contactDirGroupId", true, this.connection);
      DaoFactory.getDao(ObserverDeleter.class).deleteReferences(contactDirGroupId, "contactDirGroupId", true, this.connection);
      DaoFactory.getDao(WorkflManagerDao.class).deleteReferences(contactDirGroupId, "contactDirGroupId", true, this.connection);
      DaoFactory.getDao(ManagerDeleter.class).deleteReferences(contactDirGroupId, "contactDirGroupId", true, this.connection);
      if (wfConf.getSettingBoolean("groupDeletion_setPlaceholders") || wfConf.getSettingBoolean("groupDeletion_forceDeleteReferences")) {
         Logger.info("Trying to replace ContactDirGroup with ID " + contactDirGroupId + " in WflPfStepSigner with placeholders.");
         DaoFactory.getDao(StepSignerDao.class).replaceContactDirGroupWithPlaceholder(contactDirGroupId, this.connection);
         Logger.info("Trying to replace ContactDirGroup with ID " + contactDirGroupId + " in WorkflStepSigner with placeholders.");
         DaoFactory.getDao(WorkflStepSignerDao.class).replaceContactDirGroupWithPlaceholder(contactDirGroupId, this.connection);
      }

   }

   /**
    * The steps for one group run in a fixed order. Finished portfolios are removed before the
    * signer query, so the query sees the state after that deletion. References are removed or
    * replaced only after the pending signers have been read.
    */
   private final void deleteWorkflowDataForContactDirGroup(@NotNull Long orgId, @NotNull Long contactDirGroupId) throws ValidationException, ServiceException, SQLException, SecSignException, WorkflowException {
      Objects.requireNonNull(orgId, "deleteWorkflowDataForContactDirectoryId: orgId must not be null");
      Objects.requireNonNull(contactDirGroupId, "deleteWorkflowDataForContactDirectoryId: contactDirGroupId must not be null");
      this.deleteFinishedPortfoliosReferencingContactDirGroup(orgId, contactDirGroupId);
      // Only the group id is set on this probe, and it is the example passed to findMatching.
      WflPfStepSigner tmpContactDir = new WflPfStepSigner();
      tmpContactDir.setContactDirGroupId(contactDirGroupId);
      // Read before handleReferencesOfContactDirGroup, which may replace this group id in these
      // signers with a placeholder. After that, a match on the id would no longer find them.
      List<WflPfStepSigner> pendingContactDirs = this.stepSignerQueries.findMatching(tmpContactDir);
      this.handleReferencesOfContactDirGroup(orgId, contactDirGroupId);
      Iterator iterator = pendingContactDirs.iterator();

      // re-evaluate the steps whose signers referenced the removed group
      while(iterator.hasNext()) {
         WflPfStepSigner contactDir = (WflPfStepSigner)iterator.next();
         // Each signer gets a fresh trigger that carries its step and the signer as it was.
         BulkSignBaseException stepTrigger = new BulkSignBaseException();
         WorkflPortfolio workflPortfolio = DaoFactory.getDao(WorkflowPortfolioService2.class).findPortfolio(contactDir.getWorkflPortfolioId(), this.connection);
         WorkflPfStep step = DaoFactory.getDao(WorkflPfStepDao.class).findById(contactDir.getWorkflPfStepId(), this.connection);
         stepTrigger.setStep(step);
         stepTrigger.setSigner(contactDir);
         // The portfolio and step are loaded anew for each signer, so two signers of one step
         // cause two lookups and two history updates.
         this.historyUpdater.updateHistoryForEventOnly(workflPortfolio, step, stepTrigger);
      }

   }
}
