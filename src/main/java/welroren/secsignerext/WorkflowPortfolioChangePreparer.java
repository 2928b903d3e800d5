/*
 * Applies a request's changes to an existing workflow portfolio: each step's signature-approval
 * and access-protection methods, its signers, signature positions and document access, plus the
 * portfolio's managers and observers; it can also finish a postal approval. The update methods
 * share the caller's Connection and append DocumentHistoryEntry change events to the caller's
 * list, which addSignerEntries can later write as history entries. To change a step's approval or
 * access type, the code derives a new action from the old one, points the step at it and then
 * deletes the old action. Request maps mark entries with "added" and "modified", and the code uses
 * these flags to skip untouched steps, signers and positions.
 */
package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

/**
 * Workflow portfolio change preparer for modification of workflow portfolio structures.
 */
public class WorkflowPortfolioChangePreparer extends AbstractWorkflowPortfolioPreparer {

  /**
   * Syncs the step's signature-approval type with the request's "auth" map. With no auth, any type
   * other than 1 is reset to 1. With auth, work is done only when "confirm" is true and the id of
   * "methodconfirm" differs from the current type. The type then written is the id of "method",
   * and the phone or mail in auth is copied onto the step's signers. Example: current type 2,
   * methodconfirm and method both map to 3, confirm true: a type-3 action replaces the old one and
   * the event records 2 to 3.
   */
  protected void updateSigApproval(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> map,
      List<DocumentHistoryEntry> events, RequestContext session, Connection conn)
      throws ServiceException, WorkflowException {
    WorkflPfStepDao stepDao = new WorkflPfStepDao(session, getDatabase());
    WorkflPfStep updateStep = new WorkflPfStep();
    WorkflPfStep whereStep = new WorkflPfStep();
    whereStep.setId(step.getId());
    ActionTypeDao actionQuery = new ActionTypeDao(getRequestContext(), null);
    Long actionGroupId;
    Long sigApprovalType;
    try {
      // Both values come from the step's current action. actionGroupId is passed to deriveAction
      // together with the new approval type.
      actionGroupId = actionQuery.getActionTypeId(step.getWorkflowActionId(), conn);
      sigApprovalType = actionQuery.getSigApprovalTypeId(step.getWorkflowActionId(), conn);
    } catch (SQLException e) {
      throw new ServiceException("Can't get WorkflowAction: " + e.getMessage(), e);
    }
    Map<String, Object> auth = MapUtil.getPath(map, new String[]{"auth"});
    if (auth == null) {
      // without auth data the step falls back to sig approval type 1
      if (sigApprovalType.intValue() != 1) {
        try {
          Long oldActionId = step.getWorkflowActionId();
          ActionDao actionDao = new ActionDao(session, getDatabase());
          // A step whose action holds several alternative options is refused here, before any
          // action is derived or deleted.
          if (actionQuery.hasMultipleOptions(oldActionId, conn)) {
            throw new ServiceException("Can't delete the sig approval type of a WorkflPfStep because it contains multiple alternative options and not just one.");
          }
          Long newActionId = actionDao.deriveAction(oldActionId, actionGroupId, Long.valueOf(1L), null, conn);
          updateStep.setWorkflowActionId(newActionId);
          // The in-memory step is updated too, so later calls given the same step object, such as
          // updateAccessProtection, start from the new action id and not the deleted one.
          step.setWorkflowActionId(newActionId);
          // The step row is repointed before the old action is deleted, so the delete runs only
          // once this step no longer names the old id.
          long count = stepDao.update(updateStep, whereStep, conn);
          Logger.info("Updated " + count + " workflow steps with ID '" + step.getId() + "'.");
          actionDao.deleteAction(oldActionId, conn);
        } catch (SQLException | ValidationException e) {
          throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + map.get("id")
              + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
        }
        ServiceLocator.getInstance().getPortfolioStepService().getPortfolioStepFlagged(step.getId(), false);
      }
      return;
    }
    // A missing "confirm" counts as false, and then nothing below runs, so no event is added.
    Boolean confirm = BooleanUtil.isTrue(MapUtil.getBoolean(auth, "confirm"));
    // Only "methodconfirm" is compared with the stored type; the value actually stored is taken
    // from "method" further down.
    if (ActionTypeNames.toId(MapUtil.getPath(auth, new String[]{"methodconfirm"})) != sigApprovalType.intValue()
        && confirm) {
      WflPfStepSigner signerData = new WflPfStepSigner();
      boolean signerChanged = false;
      // Phone and mail only fill fields of a signer-update template. A blank mail is ignored, and
      // signerChanged stays false when neither value is present.
      PhoneNumber phoneNumber = PhoneNumberParser.parse(auth, List.of("phonenumber"));
      if (phoneNumber != null) {
        signerChanged = true;
        signerData.setMobilePhoneNr(phoneNumber.getNumber());
      }
      String mail = (String) auth.get("mail");
      if (StringUtils.isNotBlank(mail)) {
        signerChanged = true;
        signerData.setEmailAddress(mail);
      }
      Long newMethod = (long) ActionTypeNames.toId((String) auth.get("method"));
      SigApprovalChange change = new SigApprovalChange();
      change.setPortfolio(portfolio);
      change.setStep(step);
      // The event is added before the type is compared, so when "method" equals the current type
      // the event is recorded without old and new values.
      events.add(change);
      try {
        // Both values are Longs, so equals compares their numbers. The action swap happens only
        // when the requested method really differs from the stored type.
        if (!sigApprovalType.equals(newMethod)) {
          Long oldActionId = step.getWorkflowActionId();
          ActionDao actionDao = new ActionDao(session, getDatabase());
          if (actionQuery.hasMultipleOptions(oldActionId, conn)) {
            throw new ServiceException("Can't update the sig approval type of a WorkflPfStep because it contains multiple alternative options and not just one.");
          }
          Long newActionId = actionDao.deriveAction(oldActionId, actionGroupId, newMethod, null, conn);
          updateStep.setWorkflowActionId(newActionId);
          step.setWorkflowActionId(newActionId);
          long count = stepDao.update(updateStep, whereStep, conn);
          Logger.info("Updated " + count + " workflow steps with ID '" + step.getId() + "'.");
          actionDao.deleteAction(oldActionId, conn);
          change.setOldValue(sigApprovalType);
          change.setNewValue(newMethod);
          ServiceLocator.getInstance().getPortfolioStepService().getPortfolioStepFlagged(step.getId(), false);
        }
      } catch (SQLException | ValidationException | WorkflowException e) {
        throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + map.get("id")
            + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
      }
      // The where-template carries only the step id, so every signer row of this step receives the
      // new phone or mail. This runs even when the approval type itself was left unchanged.
      if (signerChanged) {
        StepSignerDao signerDao = new StepSignerDao(session, getDatabase());
        WflPfStepSigner whereSigner = new WflPfStepSigner();
        whereSigner.setWorkflPfStepId(step.getId());
        try {
          signerDao.update(signerData, whereSigner, conn);
        } catch (ValidationException | SQLException e) {
          throw new ServiceException("Error while saving WorkflPfStepSigner (WorkflPfSigApprov changed) Reason: "
              + e.getLocalizedMessage(), e);
        }
      }
    }
  }

  /**
   * Returns FALSE when the step map has no "id", that is, a step not yet stored. It throws when
   * the stored step already has a processing time, and returns TRUE otherwise, including when no
   * step is found for the id.
   */
  protected Boolean checkStepModifiable(Map<String, Object> step, WorkflPortfolio wfp, RequestContext session,
      Connection conn) throws ServiceException, SQLException, WorkflowException {
    Long stepId = MapUtil.getLong(step, new String[]{"id"});
    if (stepId == null) {
      return Boolean.FALSE;
    }
    WorkflPfStep checkStep = loadStep(stepId);
    if (checkStep != null && ObjectUtil.isSet(checkStep.getProcessedAt())) {
      throw new ServiceException("Workflow step was already processed and cannot be modified. workflpfstepid " + stepId);
    }
    return Boolean.TRUE;
  }

  /**
   * Returns TRUE only when "added" is true. checkStepModifiable is called only for its exception;
   * its result is not used.
   */
  protected Boolean addStepIfNew(WorkflPortfolio wfp, Map<String, Object> step, RequestContext session,
      Connection conn) throws ServiceException, SQLException, WorkflowException {
    if (!BooleanUtil.isTrue(MapUtil.getBoolean(step, "added"))) {
      Logger.info("Update portfolio has skipped adding the already existing step " + step.get("id"));
      return Boolean.FALSE;
    }
    checkStepModifiable(step, wfp, session, conn);
    return Boolean.TRUE;
  }

  /**
   * Any non-null "modified" value counts as modified, a false one included. The step must then
   * pass the processed check.
   */
  protected Boolean editStepIfModified(WorkflPortfolio wfp, Map<String, Object> step, RequestContext session,
      Connection conn) throws ServiceException, SQLException, WorkflowException {
    if (step.get("modified") == null) {
      Logger.info("Update portfolio has skipped editing the unmodified step " + step.get("id"));
      return Boolean.FALSE;
    }
    checkStepModifiable(step, wfp, session, conn);
    return Boolean.TRUE;
  }

  /**
   * For each signer map that has "modified" set and is not a substitute, builds the old row from
   * "originalState" and the new row from the map plus the step's auth. It updates the matching
   * database row and records a SignerStepChange. The external-user and group checks run only when
   * a row was updated and its recipient or recipient type changed. A step without "signers" is
   * left as it is.
   */
  protected void updateStepSigners(WorkflPfStep workflpfstep, Map<String, Object> step,
      List<DocumentHistoryEntry> events, WorkflPortfolio wfp, RequestContext session, Connection conn)
      throws ServiceException, SQLException, WorkflowException {
    Map<String, Object> auth = MapUtil.getPath(step, new String[]{"auth"});
    List signers = MapUtil.getList(step, "signers");
    if (signers == null) {
      return;
    }
    Long confId = getOrgId();
    WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(confId);
    // isPostal stays false, so both signers below are built as non-postal.
    boolean isPostal = false;
    for (Map<String, Object> signer : (List<Map<String, Object>>) signers) {
      if (signer.get("modified") == null || BooleanUtil.isTrue(MapUtil.getBoolean(signer, "issubstitute"))) {
        continue;
      }
      StepSignerDao sigDao = new StepSignerDao(session, getDatabase());
      try {
        Map<String, Object> originalMap = MapUtil.getPath(signer, new String[]{"originalState"});
        // The old signer is built without auth data. It supplies the old side of the event and,
        // when no "signerid" is given, the where-template for the update.
        WorkflStepSigner origSigner = ServiceLocator.getInstance().getWorkflowStepSignerManager().createSigner(confId, workflpfstep.getWorkflPortfolioId(), workflpfstep, originalMap, null, isPostal, null);
        WflPfStepSigner originalData = new WflPfStepSigner();
        AbstractDao.copyFields(origSigner, originalData);
        // Both built rows get this step's and portfolio's ids and no template id, so they describe
        // this step's own signer rows.
        originalData.setTemplateSignerId((Long) null);
        originalData.setWorkflPfStepId(workflpfstep.getId());
        originalData.setWorkflPortfolioId(workflpfstep.getWorkflPortfolioId());
        Long workflPfStepId = MapUtil.getLong(signer, "signerid");
        MapUtil.getLong(originalMap, "signerid");
        WflPfStepSigner compWhere;
        // With "signerid", the row is matched by its id. Otherwise it is matched by all fields of
        // the original state, so an originalState that no longer matches the stored row updates
        // nothing and count is 0.
        if (workflPfStepId != null) {
          compWhere = new WflPfStepSigner();
          compWhere.setId(workflPfStepId);
        } else {
          compWhere = originalData;
        }
        WorkflStepSigner upSign = ServiceLocator.getInstance().getWorkflowStepSignerManager().createSigner(confId, workflpfstep.getWorkflPortfolioId(), workflpfstep, signer, auth, isPostal, null);
        WflPfStepSigner updateData = new WflPfStepSigner();
        AbstractDao.copyFields(upSign, updateData);
        updateData.setTemplateSignerId((Long) null);
        updateData.setWorkflPfStepId(workflpfstep.getId());
        updateData.setWorkflPortfolioId(workflpfstep.getWorkflPortfolioId());
        // The id is kept aside and cleared, so the update does not write an id column; it is put
        // back afterwards for the event.
        Long updatedId = updateData.getId();
        updateData.setId((Long) null);
        AbstractDao.setFieldsNotToSet(updateData, Arrays.asList(new String[]{"active", "extSignerSecret"}));
        // A count of 0 means no row matched; then the checks are skipped and no event is recorded
        // for this signer.
        long count = sigDao.update(updateData, compWhere, conn);
        Logger.info("Updated " + count + " workflow portfolio step signer.");
        // only a changed recipient needs the extern user and group checks
        if (count == 0L || ObjectUtil.equal((Object) origSigner.getRecipient(), (Object) updateData.getRecipient())
            && ObjectUtil.equal((Object) origSigner.getRecipientType(), (Object) updateData.getRecipientType())) {
          continue;
        }
        // An external signer is registered with the contact data from the new row; the
        // organisation's anonymize setting is passed as the notify flag.
        if (SignerType2.isExternalSigner(updateData)) {
          boolean notifyExternalUsers = conf.checkAnonymizeExternalUser();
          new ExternalUserCounter(session, getDatabase())
              .registerExternalUser(updateData.getRecipient(), updateData.getMobilePhoneNr(), updateData.getEmailAddress(),
              updateData.getFirstName(), updateData.getLastName(), updateData.getLanguage(), notifyExternalUsers,
              confId, conn);
        }
        // This check runs after the update has already been issued on conn; the WorkflowException
        // is wrapped into a ServiceException in the catch below.
        if (SignerType.isGroupSigner(updateData)
            && !ServiceLocator.getInstance().resolve(UserGroupVisibilityService.class).isGroupNameVisible(updateData.getRecipient(), getOrgId())) {
          Logger.warn("Group '" + updateData.getRecipient() + "' is invisible to user");
          throw new WorkflowException("Group '" + updateData.getRecipient()
              + "' either does not exist or you do not have permission to use this group.", 400);
        }
        // The event's new signer takes the id produced by createSigner, or else the id of the
        // original row.
        if (updatedId != null) {
          updateData.setId(updatedId);
        } else {
          updateData.setId(originalData.getId());
        }
        SignerStepChange event = new SignerStepChange();
        event.setPortfolio(wfp);
        event.setOldSigner(originalData);
        event.setNewSigner(updateData);
        event.setStep(workflpfstep);
        events.add(event);
      } catch (WorkflowException | SQLException | ValidationException e) {
        throw new ServiceException("Error while modifying WorkflPfStepSigner for name " + signer.get("name")
            + " Reason: " + e.getLocalizedMessage(), e);
      }
    }
  }

  /**
   * Applies the step's "sigpos" list. Entries marked modified are updated by their id, entries
   * marked added are inserted, and then every other position of this step is deleted. Example: the
   * step holds 5, 6 and 7, and sigpos lists 5 (modified) plus one new entry stored as 9; the kept
   * set is {5, 9}, so 6 and 7 are deleted and two removal events follow. When the kept set ends up
   * empty, nothing is deleted.
   */
  protected void updateSigAnnotations(WorkflPfStep workflpfstep, Map<String, Object> step,
      List<DocumentHistoryEntry> events, WorkflPortfolio wfp, RequestContext session, Connection conn)
      throws ServiceException, WorkflowException {
    SigAnnotDeleter sigAnnotDao = new SigAnnotDeleter(session, getDatabase());
    try {
      // The portfolio's documents are loaded once and are used by buildSigAnnotData to resolve
      // each position's document.
      List<WorkflDocument> selection = DaoFactory.getDao(DocumentDao.class).findByPortfolio(wfp.getId(), false, conn);
      // ids of the annotations that are kept, all others of the step are removed
      Set<Long> keptAnnots = new HashSet<>();
      List newAnnots = MapUtil.getList(step, "sigpos");
      if (CollectionUtil.isNotEmpty(newAnnots)) {
        for (Map<String, Object> annot : (List<Map<String, Object>>) newAnnots) {
          // Every listed id is kept, even for entries that are neither added nor modified, so
          // unchanged positions survive the delete.
          Long annotId = MapUtil.getLong(annot, new String[]{"wflpfdocsigannotid"});
          if (annotId != null) {
            keptAnnots.add(annotId);
          }
          if (annot.get("added") == null && annot.get("modified") == null) {
            continue;
          }
          DocSigAnnotData upAnnotData = buildSigAnnotData(selection, annot);
          WflPfDocSigAnnot annotDataDb = new WflPfDocSigAnnot();
          annotDataDb.setDocumentId(upAnnotData.getDocumentId());
          // The position (page, field name, coordinates, size and label) is stored as JSON.
          annotDataDb.setSigAnnotation(JsonUtil.toJson(BooleanUtil.toMap(upAnnotData, true, "documentId")));
          annotDataDb.setStepId(workflpfstep.getId());
          annotDataDb.setPortfolioId(wfp.getId());
          // "modified" is checked first, so an entry carrying both flags is updated by its id and
          // not inserted.
          if (annot.get("modified") != null) {
            WflPfDocSigAnnot updateParam = new WflPfDocSigAnnot();
            updateParam.setId(annotId);
            sigAnnotDao.update(annotDataDb, updateParam, conn);
            DocSigAnnotUpdated event = new DocSigAnnotUpdated(annotId);
            event.setStep(workflpfstep);
            event.setPortfolio(wfp);
            events.add(event);
            continue;
          }
          if (annot.get("added") != null) {
            sigAnnotDao.insert(annotDataDb, conn);
            // The id read after insert keeps the new row out of the delete below; this relies on
            // insert filling in the generated id.
            keptAnnots.add(annotDataDb.getId());
            DocSigAnnotAdded event = new DocSigAnnotAdded(annotDataDb.getId());
            event.setStep(workflpfstep);
            event.setPortfolio(wfp);
            events.add(event);
          }
        }
      }
      if (!keptAnnots.isEmpty()) {
        WflPfDocSigAnnot keep = new WflPfDocSigAnnot();
        keep.setStepId(workflpfstep.getId());
        keep.setPortfolioId(wfp.getId());
        keep.addCondition("wflPfDocSigAnnotId", Entity.NOT_IN, keptAnnots);
        // The rows to delete are read first, so that each deleted id can get its own removal
        // event.
        List<WflPfDocSigAnnot> existingAnnots = sigAnnotDao.findByExample(keep, conn);
        if (!existingAnnots.isEmpty()) {
          sigAnnotDao.delete(keep, conn);
          for (WflPfDocSigAnnot annot : existingAnnots) {
            DocSigAnnotRemoved existingAnnot = new DocSigAnnotRemoved(annot.getId());
            existingAnnot.setStep(workflpfstep);
            existingAnnot.setPortfolio(wfp);
            events.add(existingAnnot);
          }
        }
      }
      return;
    } catch (SQLException | ValidationException e) {
      throw new ServiceException("Error while modifying WflPfDocSigAnnot for step " + step.get("name") + " Reason: "
          + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Managers and observers are read from the request parameters, not from the step map; the step
   * is only attached to the events. For each list, the group names are checked for visibility
   * first. The stored members are replaced when the counts differ, or when fewer than all stored
   * members match a requested one. Example: stored [a, b] and requested [a, c] have equal counts,
   * but the intersection holds only a, so 1 != 2 and the list is replaced.
   */
  protected void updateManagersAndObservers(WorkflPfStep workflpfstep, Map<String, Object> step,
      List<DocumentHistoryEntry> events, WorkflPortfolio wfp, RequestContext session, Connection conn)
      throws ServiceException, WorkflowException {
    try {
      // normalizeMembers turns bare names into user maps and drops null entries, so the visibility
      // loop sees only maps.
      List<Map<String, Object>> portfolioManagers =
          normalizeMembers(MapUtil.getList(getParameters(), "portfoliomanagers"));
      List portfolioManagerNames = portfolioManagers.stream()
          .map(manager -> manager.get("name"))
          .collect(Collectors.toList());
      for (Map<String, Object> manager : portfolioManagers) {
        if ("group".equals(manager.get("user_type"))
            && !ServiceLocator.getInstance().resolve(UserGroupVisibilityService.class).isGroupNameVisible((String) manager.get("name"), getOrgId())) {
          Logger.warn("Group '" + (String) manager.get("name") + "' is invisible to user");
          throw new WorkflowException("Group '" + (String) manager.get("name")
              + "' either does not exist or you do not have permission to use this group.", 400);
        }
      }
      List<WorkflPfManager> managers = new ManagerDeleter(session, null).findByPortfolioId(wfp.getId(), conn);
      // When both lists are empty, nothing is saved. A requested empty list with stored members
      // differs in size, so saveManagers deletes every stored manager and inserts none.
      if (CollectionUtil.isNotEmpty(portfolioManagers) || CollectionUtil.isNotEmpty(managers)) {
        boolean modifiedManagers = true;
        if (CollectionUtil.size(portfolioManagerNames) == CollectionUtil.size(managers)) {
          // same number of managers: modified unless every one of them is matched
          List<WorkflPfManager> requestedManagers = toPfMembers(portfolioManagers, WorkflPfManager::new, session, conn);
          requestedManagers.forEach(manager -> manager.setPortfolioId(wfp.getId()));
          modifiedManagers = CollectionUtil.intersection(requestedManagers,
              managers, (BiPredicate<WorkflPfManager, WorkflPfManager>) ReminderKey::sameKey).size()
              != managers.size();
        }
        if (modifiedManagers) {
          saveManagers(wfp.getId(), portfolioManagers, true, session, conn);
          ManagersChange change = new ManagersChange(portfolioManagerNames);
          change.setPortfolio(wfp);
          change.setStep(workflpfstep);
          events.add(change);
        }
      }
      List<Map<String, Object>> portfolioObservers =
          normalizeMembers(MapUtil.getList(getParameters(), "portfolioobservers"));
      List portfolioObserverNames = portfolioObservers.stream()
          .map(observer -> observer.get("name"))
          .collect(Collectors.toList());
      for (Map<String, Object> observer : portfolioObservers) {
        if ("group".equals(observer.get("user_type"))
            && !ServiceLocator.getInstance().resolve(UserGroupVisibilityService.class).isGroupNameVisible((String) observer.get("name"), getOrgId())) {
          Logger.warn("Group '" + (String) observer.get("name") + "' is invisible to user");
          throw new WorkflowException("Group '" + (String) observer.get("name")
              + "' either does not exist or you do not have permission to use this group.", 400);
        }
      }
      List<WorkflPfObserver> observers = new ObserverDeleter(session, null).findByPortfolioId(wfp.getId(), conn);
      if (CollectionUtil.isNotEmpty(portfolioObservers) || CollectionUtil.isNotEmpty(observers)) {
        boolean modifiedObservers = true;
        // Same rule as for managers. Example: one stored observer and one requested with a
        // different key give an intersection of 0 != 1, so the observers are replaced.
        if (CollectionUtil.size(portfolioObserverNames) == CollectionUtil.size(observers)) {
          // same number of observers: modified unless every one of them is matched
          List<WorkflPfObserver> requestedObservers = toPfMembers(portfolioObservers, WorkflPfObserver::new, session, conn);
          requestedObservers.forEach(observer -> observer.setPortfolioId(wfp.getId()));
          modifiedObservers = CollectionUtil.intersection(requestedObservers,
              observers, (BiPredicate<WorkflPfObserver, WorkflPfObserver>) ReminderKey::sameKey).size()
              != observers.size();
        }
        if (modifiedObservers) {
          saveObservers(wfp.getId(), portfolioObservers, true, session, conn);
          ObserversChange change = new ObserversChange(portfolioObserverNames);
          change.setPortfolio(wfp);
          change.setStep(workflpfstep);
          events.add(change);
        }
      }
      // The access cache is cleared after both lists are handled, even when neither was changed.
      ServiceLocator.getInstance().getWorkflowAccessChecker().invalidateCache();
      return;
    } catch (SQLException e) {
      throw new ServiceException("Error while modifying WorkflPfManager for step " + step.get("name") + " Reason: "
          + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Replaces the step's document access rows. All existing rows of the step are deleted first,
   * then one row is inserted per "docrestrictions" entry; a missing or empty list leaves the step
   * with no rows. The entry values are cast directly, so "workfldocumentid" must be a Long and
   * "visible" and "signable" must be Booleans.
   */
  protected void updateDocAccess(WorkflPfStep workflpfstep, Map<String, Object> step,
      List<DocumentHistoryEntry> events, RequestContext session, Connection conn) throws ServiceException {
    List docRestrictions = MapUtil.getList(step, "docrestrictions");
    DocAccessDeleter accDao = new DocAccessDeleter(session, getDatabase());
    try {
      WorkflPfDocAccess access = new WorkflPfDocAccess();
      access.setWorkflPortfolioId(workflpfstep.getWorkflPortfolioId());
      access.setWorkflPfStepId(workflpfstep.getId());
      accDao.delete(access, conn);
    } catch (SQLException e) {
      throw new ServiceException("Error while modifying all WorkflPfDocAccess Reason: " + e.getLocalizedMessage(), e);
    }
    if (docRestrictions == null) {
      return;
    }
    Map<String, Object> current = null;
    try {
      for (Map<String, Object> restriction : (List<Map<String, Object>>) docRestrictions) {
        // current holds the entry being inserted, so the error message can name it.
        current = restriction;
        WorkflPfDocAccess access = new WorkflPfDocAccess();
        access.setWorkflPortfolioId(workflpfstep.getWorkflPortfolioId());
        access.setWorkflPfStepId(workflpfstep.getId());
        access.setWorkflDocumentId((Long) restriction.get("workfldocumentid"));
        access.setVisible((Boolean) restriction.get("visible"));
        access.setSignable((Boolean) restriction.get("signable"));
        accDao.insert(access, conn);
      }
      return;
    } catch (ValidationException | SQLException e) {
      throw new ServiceException("Error while modifying all WorkflPfDocAccess for docid " + current.get("docid")
          + " Reason: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Syncs the step's access-protection type with "auth". When "access" is true and the id of
   * "methodaccess" differs from the current type, the type is switched to the id of "method" and
   * the signers' phone or mail is updated. When auth is missing or "access" is not true, any
   * stored type other than 1 is reset to 1. When "access" is true but methodaccess matches,
   * nothing changes.
   */
  protected void updateAccessProtection(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> map,
      List<DocumentHistoryEntry> events, RequestContext session, Connection conn)
      throws ServiceException, WorkflowException {
    WorkflPfStepDao stepDao = new WorkflPfStepDao(session, getDatabase());
    WorkflPfStep updateStep = new WorkflPfStep();
    WorkflPfStep whereStep = new WorkflPfStep();
    whereStep.setId(step.getId());
    ActionTypeDao actionQuery = new ActionTypeDao(getRequestContext(), null);
    Long accessType;
    try {
      accessType = actionQuery.getAccessTypeId(step.getWorkflowActionId(), conn);
    } catch (SQLException e) {
      throw new ServiceException("Can't get WorkflowAction: " + e.getMessage(), e);
    }
    Map<String, Object> auth = MapUtil.getPath(map, new String[]{"auth"});
    if (auth != null && BooleanUtil.isTrue(MapUtil.getBoolean(auth, "access"))) {
      // A step with no access type is treated as type 1 for this comparison.
      int currentType = accessType != null ? accessType.intValue() : 1;
      if (ActionTypeNames.toId(MapUtil.getPath(auth, new String[]{"methodaccess"})) != currentType
          && BooleanUtil.isTrue(MapUtil.getBoolean(auth, "access"))) {
        MapUtil.getLong(map, "id");
        boolean signerChanged = false;
        WflPfStepSigner signerData = new WflPfStepSigner();
        PhoneNumber phoneNumber = PhoneNumberParser.parse(auth, List.of("phonenumber"));
        if (phoneNumber != null) {
          signerData.setMobilePhoneNr(phoneNumber.getNumber());
          signerChanged = true;
        }
        String mail = (String) auth.get("mail");
        // Unlike updateSigApproval, any non-null mail is taken here, a blank one included.
        if (mail != null) {
          signerData.setEmailAddress(mail);
          signerChanged = true;
        }
        Long newMethod = (long) ActionTypeNames.toId((String) auth.get("method"));
        WflAccessChange change = new WflAccessChange(null, null);
        change.setPortfolio(portfolio);
        change.setStep(step);
        events.add(change);
        try {
          // equals is false against a null accessType, so a step with no access type always gets a
          // derived action. Example: accessType null, methodaccess maps to 2, method maps to 1:
          // the step still moves to a new action with access type 1.
          if (!newMethod.equals(accessType)) {
            Long oldActionId = step.getWorkflowActionId();
            ActionDao actionDao = new ActionDao(session, getDatabase());
            if (actionQuery.hasMultipleOptions(oldActionId, conn)) {
              throw new ServiceException("Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
            }
            // Only the access argument is given; the group and approval arguments are null here,
            // unlike the approval update.
            Long newActionId = actionDao.deriveAction(oldActionId, null, null, newMethod, conn);
            updateStep.setWorkflowActionId(newActionId);
            step.setWorkflowActionId(newActionId);
            long count = stepDao.update(updateStep, whereStep, conn);
            Logger.info("Updated " + count + " workflow steps with ID '" + step.getId() + "'.");
            actionDao.deleteAction(oldActionId, conn);
            ServiceLocator.getInstance().getPortfolioStepService().getPortfolioStepFlagged(step.getId(), false);
            change.setOldAccessId(accessType);
            change.setNewAccessId(newMethod);
          }
        } catch (SQLException | ValidationException e) {
          throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + map.get("id")
              + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
        }
        if (signerChanged) {
          StepSignerDao signerDao = new StepSignerDao(session, getDatabase());
          WflPfStepSigner whereSigner = new WflPfStepSigner();
          whereSigner.setWorkflPfStepId(step.getId());
          try {
            long count = signerDao.update(signerData, whereSigner, conn);
            Logger.info("Updated " + count + " workflow portfolio step signer.");
          } catch (ValidationException | SQLException e) {
            throw new ServiceException("Error while saving WorkflPfStepSigner (WorkflPfStepAccess changed) Reason: "
                + e.getLocalizedMessage(), e);
          }
        }
      }
      // This return ends the access branch, so the call at the end of the method runs only on the
      // fallback path.
      return;
    }
    // without access data the step falls back to access protection type 1
    if (accessType != null && accessType.intValue() != 1) {
      try {
        Long oldActionId = step.getWorkflowActionId();
        ActionDao actionDao = new ActionDao(session, getDatabase());
        if (actionQuery.hasMultipleOptions(oldActionId, conn)) {
          throw new ServiceException("Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
        }
        Long newActionId = actionDao.deriveAction(oldActionId, null, null, Long.valueOf(1L), conn);
        updateStep.setWorkflowActionId(newActionId);
        step.setWorkflowActionId(newActionId);
        long count = stepDao.update(updateStep, whereStep, conn);
        Logger.info("Updated " + count + " workflow steps with ID '" + step.getId() + "'.");
        actionDao.deleteAction(oldActionId, conn);
      } catch (SQLException | ValidationException e) {
        throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + map.get("id")
            + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
      }
    }
    // This call is reached on the fallback path even when no action was changed.
    ServiceLocator.getInstance().getPortfolioStepService().getPortfolioStepFlagged(step.getId(), false);
  }

  /**
   * Finishes the current step of a pending portfolio by a postal approval and returns {"success":
   * true}. Before the history entry with the FINISHED_EXTERNAL state is written, several checks
   * must pass: the session, the authorization, a method of "postal" in any letter case, the
   * portfolio state lists, and the current step.
   */
  protected final Map<String, Object> finishPostalApproval(Long portfolioId, Long stepId, String method,
      RequestContext session, Connection conn) throws WorkflowException, SQLException, ServiceException {
    // This checks the instance's session field, not the session parameter: a session without a
    // user id passes only as an ExternalSignerSession.
    if (getUserId() == null && !(this.session instanceof ExternalSignerSession)) {
      throw newException("Session userid is null but the session is not an SignaturePortalExternSession instance.");
    }
    // Authorization is checked before the method name, so a caller without rights gets that error
    // even when the method is wrong.
    checkAuthorization(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
    if (!method.equalsIgnoreCase("postal")) {
      throw badRequest("The method '" + method + "' cannot finish a postal approval.");
    }
    WorkflPortfolio wfp = loadPortfolio(portfolioId);
    // The portfolio's state is checked against both lists, the pending state and the locked state,
    // before any step is loaded.
    ServiceLocator.getInstance().getPortfolioStatusChecker().checkStatusAllowedByLists(wfp, new int[]{PortfolioState.PORTFOLIO_PENDING.getStateId()}, new int[]{PortfolioState.PORTFOLIO_LOCKED.getStateId()});
    WorkflPfStep current = loadStep(wfp.getWorkflPfStepId());
    if (current == null) {
      throw new WorkflowException("Cannot process and finish portfolio with ID '" + wfp.getId()
          + "'. No current processed portfolio step.", 400);
    }
    // A null stepId accepts whatever step is current. Example: the current step is 12 and stepId
    // is 13, so a 400 error is thrown.
    if (stepId != null && !current.getId().equals(stepId)) {
      throw new WorkflowException("Cannot process and finish portfolio with ID '" + wfp.getId()
          + "'. The workflow step id is not the current process step to be processed.", 400);
    }
    // The portfolio service finishes the current step (for the user, or for the external signer's
    // session) and records status 11 with its history, closure mails and webhooks.
    ServiceLocator.getInstance().getPortfolioService().createHistoryEntry(wfp, current, HistoryEntry.forCode(PortfolioState.FINISHED_EXTERNAL.getStateId()));
    Map<String, Object> result = new HashMap<>();
    result.put("success", Boolean.TRUE);
    return result;
  }

  /**
   * Writes one workflow history entry for each change, with the portfolio and step the change
   * carries; entries without a portfolio are skipped.
   */
  protected void addSignerEntries(List<? extends DocumentHistoryEntry> entries, RequestContext context, Connection conn)
      throws ServiceException, SQLException, WorkflowException {
    WorkflowHistoryUpdater historyUpdater = ServiceLocator.getInstance().getWorkflowHistoryUpdater();
    for (DocumentHistoryEntry entry : entries) {
      // Entries are written in list order, which is the order in which the update methods appended
      // them.
      if (entry.getPortfolio() != null) {
        historyUpdater.updateHistoryForEventOnly(entry.getPortfolio(), entry.getStep(), entry);
      }
    }
  }

  /**
   * @return the signature position the map describes; its document is given by "documentid" or
   *         by "docindex", the position among the portfolio's documents
   * @throws WorkflowException (400) the map names no document of the portfolio
   */
  protected DocSigAnnotData buildSigAnnotData(List<WorkflDocument> documents, Map<String, Object> annot) throws WorkflowException {
    // Either key may carry the id. docindex is consulted only when no id is given.
    Long documentId = MapUtil.getLong(annot, "documentid", "workfldocumentid");
    Integer docIndex = MapUtil.getInteger(annot, "docindex");
    // Example: with 3 documents, docindex 2 picks the third document, while docindex 3 or -1
    // leaves the id null and leads to the 400 error below.
    if (documentId == null && docIndex != null && docIndex >= 0 && docIndex < documents.size()) {
      documentId = documents.get(docIndex).getId();
    }
    final Long docId = documentId;
    // An explicitly given id must also belong to one of the portfolio's documents.
    if (docId == null || documents.stream().noneMatch(doc -> docId.equals(doc.getId()))) {
      throw new WorkflowException("The signature position names no document of the portfolio.", 400);
    }
    DocSigAnnotData data = new DocSigAnnotData();
    data.setDocumentId(docId);
    data.setPage(MapUtil.getInteger(annot, "page"));
    data.setFieldName(MapUtil.getString(annot, "fieldname"));
    // The coordinates and size are converted to Float before being stored in the position's JSON.
    data.setX(BooleanUtil.convert(annot.get("x"), Float.class));
    data.setY(BooleanUtil.convert(annot.get("y"), Float.class));
    data.setWidth(BooleanUtil.convert(annot.get("width"), Float.class));
    data.setHeight(BooleanUtil.convert(annot.get("height"), Float.class));
    data.setLabel(MapUtil.getString(annot, "label"));
    return data;
  }

  /** @return the members as maps with "name" and "user_type"; a bare name stands for a user */
  @SuppressWarnings("unchecked")
  protected List<Map<String, Object>> normalizeMembers(List<Object> members) {
    List<Map<String, Object>> result = new ArrayList<>();
    if (members == null) {
      return result;
    }
    // Maps are added as they are, without checking their keys; other non-null values become user
    // maps. Example: ["x", a group map, null] gives two entries.
    for (Object member : members) {
      if (member instanceof Map) {
        result.add((Map<String, Object>) member);
      } else if (member != null) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", member.toString());
        map.put("user_type", "user");
        result.add(map);
      }
    }
    return result;
  }

  /**
   * @return a portfolio manager or observer for each member map: a contact directory group by its
   *         "contactdirgroupid", a user group by name, otherwise a user by the name of its SecSign ID
   */
  protected <M extends ReminderKey> List<M> toPfMembers(List<Map<String, Object>> members, Supplier<M> factory,
      RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {
    // The result follows the order of the member list, one entry per member.
    List<M> result = new ArrayList<>();
    for (Map<String, Object> member : members) {
      M pfMember = factory.get();
      String name = MapUtil.getString(member, "name");
      Long contactDirGroupId = MapUtil.getLong(member, "contactdirgroupid");
      // "contactdirgroupid" takes precedence over "user_type", so such a member is never looked up
      // by name.
      if (contactDirGroupId != null) {
        pfMember.setRecipientId(contactDirGroupId);
      } else if ("group".equals(member.get("user_type"))) {
        // The group is looked up by name within the current organisation, and an unknown name
        // stops the whole list with a 400 error.
        Long groupId = DaoFactory.getDao(UserGroupDao.class).findGroupId(name, getOrgId(), conn);
        if (groupId == null) {
          throw new WorkflowException("The user group '" + name + "' does not exist.", 400);
        }
        pfMember.setStepId(groupId);
      } else {
        // Members that are neither contact directory groups nor groups are looked up as users by
        // name in the current organisation.
        SecSignID secSignId = ServiceLocator.getInstance().getSecSignIdService2().findSecSignId(name, getOrgId(), true);
        pfMember.setSignerId(secSignId.getUserIdId());
      }
      result.add(pfMember);
    }
    return result;
  }

  /** Stores the members as the portfolio's managers, replacing the stored ones if asked to. */
  protected void saveManagers(Long portfolioId, List<Map<String, Object>> managers, boolean replace, RequestContext context,
      Connection conn) throws SQLException, ServiceException, WorkflowException {
    // With replace true, every stored manager of the portfolio is deleted before the new ones are
    // resolved and inserted. With replace false, the members are added to the stored ones.
    ManagerDeleter dao = new ManagerDeleter(context, getDatabase());
    if (replace) {
      dao.deleteByPortfolioId(portfolioId, conn);
    }
    for (WorkflPfManager manager : toPfMembers(managers, WorkflPfManager::new, context, conn)) {
      manager.setPortfolioId(portfolioId);
      try {
        dao.insert(manager, conn);
      } catch (ValidationException e) {
        throw new ServiceException("Cannot store a manager of portfolio " + portfolioId, e);
      }
    }
  }

  /** Stores the members as the portfolio's observers, replacing the stored ones if asked to. */
  protected void saveObservers(Long portfolioId, List<Map<String, Object>> observers, boolean replace, RequestContext context,
      Connection conn) throws SQLException, ServiceException, WorkflowException {
    // Works like saveManagers, but on the portfolio's observers.
    ObserverDeleter dao = new ObserverDeleter(context, getDatabase());
    if (replace) {
      dao.deleteByPortfolioId(portfolioId, conn);
    }
    for (WorkflPfObserver observer : toPfMembers(observers, WorkflPfObserver::new, context, conn)) {
      observer.setPortfolioId(portfolioId);
      try {
        dao.insert(observer, conn);
      } catch (ValidationException e) {
        throw new ServiceException("Cannot store an observer of portfolio " + portfolioId, e);
      }
    }
  }
}
