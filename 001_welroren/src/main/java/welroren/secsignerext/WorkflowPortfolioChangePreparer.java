package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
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
   * Changes the sig approval type of a step by replacing its workflow action and records a
   * SigApprovalChange. Without an auth map it resets the type to 1 and records no event.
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
          // A step whose action has alternatives is rejected rather than replaced.
          if (actionQuery.hasMultipleOptions(oldActionId, conn)) {
            throw new ServiceException("Can't delete the sig approval type of a WorkflPfStep because it contains multiple alternative options and not just one.");
          }
          // The order matters. The new action is created, the step is pointed at it, and only then
          // is the old action deleted, so the step never references a deleted action.
          Long newActionId = actionDao.deriveAction(oldActionId, actionGroupId, Long.valueOf(1L), null, conn);
          updateStep.setWorkflowActionId(newActionId);
          // The in-memory step is changed as well, so the cache refresh below sees the new action
          // id.
          step.setWorkflowActionId(newActionId);
          long count = stepDao.update(updateStep, whereStep, conn);
          Logger.info("Updated " + count + " workflow steps with ID '" + step.getId() + "'.");
          actionDao.deleteAction(oldActionId, conn);
        } catch (SQLException | ValidationException e) {
          throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + map.get("id")
              + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
        }
        // The cache is refreshed only when an action was replaced.
        getStepCache().refresh(portfolio, step);
      }
      return;
    }
    Boolean confirm = BooleanUtil.isTrue(MapUtil.getBoolean(auth, "confirm"));
    // The trigger compares methodconfirm with the stored type, but the value written comes from
    // method. Nothing happens unless confirm is true.
    if (ActionTypeNames.toId(MapUtil.getPath(auth, new String[]{"methodconfirm"})) != sigApprovalType.intValue()
        && confirm) {
      WflPfStepSigner signerData = new WflPfStepSigner();
      boolean signerChanged = false;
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
      // The change event is added before it is known whether the method differs. Old and new
      // values are set only when a new action is written.
      events.add(change);
      try {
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
          getStepCache().refresh(portfolio, step);
        }
      } catch (SQLException | ValidationException | WorkflowException e) {
        throw new ServiceException("Error while updating WorkflPfStep for workflpfstepid " + map.get("id")
            + " and setting new WorkflowAction Reason: " + e.getLocalizedMessage(), e);
      }
      // The where object holds only the step id, so the phone number and mail reach every signer
      // row of the step.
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
   * Returns FALSE for a step map without an id, and throws once the stored step has a processedAt
   * value. Otherwise it returns TRUE, including when no step is found for the id.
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

  protected Boolean addStepIfNew(WorkflPortfolio wfp, Map<String, Object> step, RequestContext session,
      Connection conn) throws ServiceException, SQLException, WorkflowException {
    if (!BooleanUtil.isTrue(MapUtil.getBoolean(step, "added"))) {
      Logger.info("Update portfolio has skipped adding the already existing step " + step.get("id"));
      return Boolean.FALSE;
    }
    // The check can only throw here. The step is accepted whether it returns TRUE or FALSE.
    checkStepModifiable(step, wfp, session, conn);
    return Boolean.TRUE;
  }

  protected Boolean editStepIfModified(WorkflPortfolio wfp, Map<String, Object> step, RequestContext session,
      Connection conn) throws ServiceException, SQLException, WorkflowException {
    // Any value under modified counts as a modification, false included.
    if (step.get("modified") == null) {
      Logger.info("Update portfolio has skipped editing the unmodified step " + step.get("id"));
      return Boolean.FALSE;
    }
    checkStepModifiable(step, wfp, session, conn);
    return Boolean.TRUE;
  }

  protected void updateStepSigners(WorkflPfStep workflpfstep, Map<String, Object> step,
      List<DocumentHistoryEntry> events, WorkflPortfolio wfp, RequestContext session, Connection conn)
      throws ServiceException, SQLException, WorkflowException {
    Map<String, Object> auth = MapUtil.getPath(step, new String[]{"auth"});
    List signers = MapUtil.getList(step, "signers");
    Long confId = getWorkflowConfId();
    WorkflowConf conf = loadWorkflowConf(confId, session, conn);
    boolean isPostal = false;
    for (Map<String, Object> signer : (List<Map<String, Object>>) signers) {
      // Signers without a modified key, and substitute signers, are never written here.
      if (signer.get("modified") == null || BooleanUtil.isTrue(MapUtil.getBoolean(signer, "issubstitute"))) {
        continue;
      }
      StepSignerDao sigDao = new StepSignerDao(session, getDatabase());
      try {
        Map<String, Object> originalMap = MapUtil.getPath(signer, new String[]{"originalState"});
        // The original state is rebuilt without auth data and the updated state with the step's
        // auth map. isPostal is false for both throughout this method.
        WorkflStepSigner origSigner = buildStepSigner(workflpfstep, originalMap, null, isPostal, null, session, conn);
        WflPfStepSigner originalData = new WflPfStepSigner();
        AbstractDao.copyFields(origSigner, originalData);
        originalData.setTemplateSignerId((Long) null);
        originalData.setWorkflPfStepId(workflpfstep.getId());
        originalData.setWorkflPortfolioId(workflpfstep.getWorkflPortfolioId());
        Long workflPfStepId = MapUtil.getLong(signer, "signerid");
        MapUtil.getLong(originalMap, "signerid");
        WflPfStepSigner compWhere;
        // With a signer id the row is addressed by that id. Without one, the where object is the
        // whole rebuilt original signer, so a row is found only if every rebuilt value still
        // matches what is stored.
        if (workflPfStepId != null) {
          compWhere = new WflPfStepSigner();
          compWhere.setId(workflPfStepId);
        } else {
          compWhere = originalData;
        }
        WorkflStepSigner upSign = buildStepSigner(workflpfstep, signer, auth, isPostal, null, session, conn);
        WflPfStepSigner updateData = new WflPfStepSigner();
        AbstractDao.copyFields(upSign, updateData);
        updateData.setTemplateSignerId((Long) null);
        updateData.setWorkflPfStepId(workflpfstep.getId());
        updateData.setWorkflPortfolioId(workflpfstep.getWorkflPortfolioId());
        // The id is cleared so the update data writes no primary key. After the checks it is put
        // back so the event carries the signer's id, falling back to the original row's id.
        Long updatedId = updateData.getId();
        updateData.setId((Long) null);
        AbstractDao.ignoreProperties(updateData, Arrays.asList(new String[]{"active", "extSignerSecret"}));
        long count = sigDao.update(updateData, compWhere, conn);
        Logger.info("Updated " + count + " workflow portfolio step signer.");
        // only a changed recipient needs the extern user and group checks
        if (count == 0L || ObjectUtil.equal((Object) origSigner.getRecipient(), (Object) updateData.getRecipient())
            && ObjectUtil.equal((Object) origSigner.getRecipientType(), (Object) updateData.getRecipientType())) {
          // Reached when no row was updated, or when recipient and recipient type are unchanged.
          // Such signers get no SignerStepChange event.
          continue;
        }
        if (SignerType2.isExternalSigner(updateData)) {
          boolean notifyExternalUsers = conf.isNotifyExternalUsers();
          new ExternalUserCounter(session, getDatabase())
              .register(updateData.getRecipient(), updateData.getMobilePhoneNr(), updateData.getEmailAddress(),
              updateData.getFirstName(), updateData.getLastName(), updateData.getLanguage(), notifyExternalUsers,
              confId, conn);
        }
        // The update above has already been sent when this check throws. The WorkflowException
        // with status 400 is caught below and rethrown as a ServiceException.
        if (SignerType.isGroupSigner(updateData) && GroupRestriction.isActive(userContext)
            && !GroupAccess.isVisible(updateData.getRecipient())) {
          Logger.warn("Group '" + updateData.getRecipient() + "' is invisible to user");
          throw new WorkflowException("Group '" + updateData.getRecipient()
              + "' either does not exist or you do not have permission to use this group.", 400);
        }
        if (updatedId != null) {
          updateData.setId(updatedId);
        } else {
          updateData.setId(originalData.getId());
        }
        SignerStepChange event = new SignerStepChange();
        event.setPortfolio(wfp);
        event.setOriginalSigner(originalData);
        event.setUpdatedSigner(updateData);
        event.setStep(workflpfstep);
        events.add(event);
      } catch (WorkflowException | SQLException | ValidationException e) {
        throw new ServiceException("Error while modifying WorkflPfStepSigner for name " + signer.get("name")
            + " Reason: " + e.getLocalizedMessage(), e);
      }
    }
  }

  protected void updateSigAnnotations(WorkflPfStep workflpfstep, Map<String, Object> step,
      List<DocumentHistoryEntry> events, WorkflPortfolio wfp, RequestContext session, Connection conn)
      throws ServiceException, WorkflowException {
    WflPfDocSigAnnotDao sigAnnotDao = new WflPfDocSigAnnotDao(session, getDatabase());
    try {
      DocSelection selection = resolveDocSelection(step, wfp.getId());
      // ids of the annotations that are kept, all others of the step are removed
      Set<Long> keptAnnots = new HashSet<>();
      List newAnnots = MapUtil.getList(step, "sigpos");
      if (CollectionUtil.isNotEmpty(newAnnots)) {
        for (Map<String, Object> annot : (List<Map<String, Object>>) newAnnots) {
          Long annotId = MapUtil.getLong(annot, new String[]{"wflpfdocsigannotid"});
          if (annotId != null) {
            keptAnnots.add(annotId);
          }
          if (annot.get("added") == null && annot.get("modified") == null) {
            continue;
          }
          DocSigAnnotData upAnnotData = buildSigAnnotData(selection, annot, null, null, false, session, conn);
          WflPfDocSigAnnot annotDataDb = new WflPfDocSigAnnot();
          annotDataDb.setDocumentId(upAnnotData.getDocumentId());
          annotDataDb.setPage(upAnnotData.getPage());
          annotDataDb.setFieldName(upAnnotData.getFieldName());
          annotDataDb.setX(upAnnotData.getX());
          annotDataDb.setY(upAnnotData.getY());
          annotDataDb.setWidth(upAnnotData.getWidth());
          annotDataDb.setHeight(upAnnotData.getHeight());
          annotDataDb.setLabel(upAnnotData.getLabel());
          annotDataDb.setStepId(workflpfstep.getId());
          annotDataDb.setPortfolioId(wfp.getId());
          // A map flagged both modified and added is handled as an update only, because this
          // branch continues before the insert branch is reached.
          if (annot.get("modified") != null) {
            WflPfDocSigAnnot updateParam = new WflPfDocSigAnnot();
            updateParam.setId(annotId);
            sigAnnotDao.update(annotDataDb, updateParam, conn);
            DocSigAnnotUpdated event = new DocSigAnnotUpdated(annotDataDb.getId());
            event.setStep(workflpfstep);
            event.setPortfolio(wfp);
            events.add(event);
            continue;
          }
          if (annot.get("added") != null) {
            sigAnnotDao.insert(annotDataDb, conn);
            // The inserted row's id joins the kept set so the removal step below leaves the new
            // row in place.
            keptAnnots.add(annotDataDb.getId());
            DocSigAnnotAdded event = new DocSigAnnotAdded(annotDataDb.getId());
            event.setStep(workflpfstep);
            event.setPortfolio(wfp);
            events.add(event);
          }
        }
      }
      // With no kept ids nothing is deleted. A request that lists no annotation ids and adds none
      // leaves the stored annotations of the step in place.
      if (!keptAnnots.isEmpty()) {
        WflPfDocSigAnnot keep = new WflPfDocSigAnnot();
        keep.setStepId(workflpfstep.getId());
        keep.setPortfolioId(wfp.getId());
        // The filter combines the step, the portfolio and a condition on the kept ids. Matching
        // rows are loaded before the delete so that one removal event can be written for each
        // deleted row.
        keep.addCondition("wflPfDocSigAnnotId", 13, keptAnnots);
        List<WflPfDocSigAnnot> existingAnnots = sigAnnotDao.findAll(keep, conn);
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

  protected void updateManagersAndObservers(WorkflPfStep workflpfstep, Map<String, Object> step,
      List<DocumentHistoryEntry> events, WorkflPortfolio wfp, RequestContext session, Connection conn)
      throws ServiceException, WorkflowException {
    try {
      // Managers and observers come from the portfolio's request data, not from the step map. The
      // step only tags the events.
      List<Map<String, Object>> portfolioManagers =
          normalizeMembers(MapUtil.getList(getParameters(), "portfoliomanagers"));
      List portfolioManagerNames = portfolioManagers.stream()
          .map(manager -> manager.get("name"))
          .collect(Collectors.toList());
      // All group visibility checks run before anything is saved, so one invisible group rejects
      // the whole request with status 400.
      for (Map<String, Object> manager : portfolioManagers) {
        if ("group".equals(manager.get("user_type")) && GroupRestriction.isActive(userContext)
            && !GroupAccess.isVisible((String) manager.get("name"))) {
          Logger.warn("Group '" + (String) manager.get("name") + "' is invisible to user");
          throw new WorkflowException("Group '" + (String) manager.get("name")
              + "' either does not exist or you do not have permission to use this group.", 400);
        }
      }
      List<WorkflPfManager> managers = new ManagerDeleter(session, null).findByPortfolioId(wfp.getId(), conn);
      // When both the request and the store have no managers, nothing is saved and no event is
      // recorded.
      if (CollectionUtil.isNotEmpty(portfolioManagers) || CollectionUtil.isNotEmpty(managers)) {
        boolean modifiedManagers = true;
        // Different sizes always count as modified. Example: 2 requested and 2 stored managers,
        // with 1 matching by ReminderKey.sameKey, give an intersection of 1, not 2, so the
        // managers are saved again.
        if (CollectionUtil.size(portfolioManagerNames) == CollectionUtil.size(managers)) {
          // same number of managers: modified unless every one of them is matched
          modifiedManagers = CollectionUtil.intersection(toPfMembers(portfolioManagers, WorkflPfManager::new, session, conn),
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
        if ("group".equals(observer.get("user_type")) && GroupRestriction.isActive(userContext)
            && !GroupAccess.isVisible((String) observer.get("name"))) {
          Logger.warn("Group '" + (String) observer.get("name") + "' is invisible to user");
          throw new WorkflowException("Group '" + (String) observer.get("name")
              + "' either does not exist or you do not have permission to use this group.", 400);
        }
      }
      List<WorkflPfObserver> observers = new ObserverDeleter(session, null).findByPortfolioId(wfp.getId(), conn);
      if (CollectionUtil.isNotEmpty(portfolioObservers) || CollectionUtil.isNotEmpty(observers)) {
        boolean modifiedObservers = true;
        // Same rule as for managers: a size difference, or fewer matches than stored observers,
        // rewrites the observers.
        if (CollectionUtil.size(portfolioObserverNames) == CollectionUtil.size(observers)) {
          // same number of observers: modified unless every one of them is matched
          modifiedObservers = CollectionUtil.intersection(toPfMembers(portfolioObservers, WorkflPfObserver::new, session, conn),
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
      // The member cache is cleared on every successful pass, even when neither list changed.
      ServiceLocator.getInstance().getMemberCache().clear();
      return;
    } catch (SQLException e) {
      throw new ServiceException("Error while modifying WorkflPfManager for step " + step.get("name") + " Reason: "
          + e.getLocalizedMessage(), e);
    }
  }

  protected void updateDocAccess(WorkflPfStep workflpfstep, Map<String, Object> step,
      List<DocumentHistoryEntry> events, RequestContext session, Connection conn) throws ServiceException {
    List docRestrictions = MapUtil.getList(step, "docrestrictions");
    DocAccessDeleter accDao = new DocAccessDeleter(session, getDatabase());
    try {
      WorkflPfDocAccess access = new WorkflPfDocAccess();
      access.setWorkflPortfolioId(workflpfstep.getWorkflPortfolioId());
      access.setWorkflPfStepId(workflpfstep.getId());
      // All access rows of the step are deleted before the new ones are inserted, so the request
      // always replaces the full set.
      accDao.delete(access, conn);
    } catch (SQLException e) {
      throw new ServiceException("Error while modifying all WorkflPfDocAccess Reason: " + e.getLocalizedMessage(), e);
    }
    // A missing docrestrictions list leaves the step with no access rows at all.
    if (docRestrictions == null) {
      return;
    }
    Map<String, Object> current = null;
    try {
      for (Map<String, Object> restriction : (List<Map<String, Object>>) docRestrictions) {
        current = restriction;
        WorkflPfDocAccess access = new WorkflPfDocAccess();
        access.setWorkflPortfolioId(workflpfstep.getWorkflPortfolioId());
        access.setWorkflPfStepId(workflpfstep.getId());
        // These values must already be a Long and Booleans. Other types fail the cast with an
        // unchecked exception that the catch below does not handle.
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
      // A missing stored access type counts as type 1 for the trigger check.
      int currentType = accessType != null ? accessType.intValue() : 1;
      // As with sig approval, the trigger reads methodaccess while the written value comes from
      // method.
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
        // Unlike the sig approval path, any non-null mail counts as a signer change, even an empty
        // one.
        if (mail != null) {
          signerData.setEmailAddress(mail);
          signerChanged = true;
        }
        Long newMethod = (long) ActionTypeNames.toId((String) auth.get("method"));
        AccessProtectionChange change = new AccessProtectionChange();
        change.setPortfolio(portfolio);
        change.setStep(step);
        events.add(change);
        try {
          // A null stored type never equals newMethod. Once this branch is reached, a step without
          // an access type always gets a derived action.
          if (!newMethod.equals(accessType)) {
            Long oldActionId = step.getWorkflowActionId();
            ActionDao actionDao = new ActionDao(session, getDatabase());
            if (actionQuery.hasMultipleOptions(oldActionId, conn)) {
              throw new ServiceException("Can't delete the access protection type of a WorkflPfStep because it contains multiple alternative options and not just one.");
            }
            // The new action is derived from the old one rather than created from the action
            // group. The old action is deleted only after the step points to the new one.
            Long newActionId = actionDao.deriveAction(oldActionId, null, null, newMethod, conn);
            updateStep.setWorkflowActionId(newActionId);
            step.setWorkflowActionId(newActionId);
            long count = stepDao.update(updateStep, whereStep, conn);
            Logger.info("Updated " + count + " workflow steps with ID '" + step.getId() + "'.");
            actionDao.deleteAction(oldActionId, conn);
            getStepCache().refresh(portfolio, step);
            change.setOldValue(accessType);
            change.setNewValue(newMethod);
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
    // Reached after the fallback whether or not an action was replaced. The branch above refreshes
    // only when it wrote a new action.
    getStepCache().refresh(portfolio, step);
  }

  protected final Map<String, Object> finishPostalApproval(Long portfolioId, Long stepId, String method,
      RequestContext session, Connection conn) throws WorkflowException, SQLException, ServiceException {
    // A session without a user id is accepted only as an extern portal session, whose signer user
    // id is used below.
    if (getUserId() == null && !(session instanceof SignaturePortalExternSession)) {
      throw newException("Session userid is null but the session is not an SignaturePortalExternSession instance.");
    }
    requirePermission(portfolioId, stepId, "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow");
    if (!method.equalsIgnoreCase("postal")) {
      throw unsupportedAction("finish");
    }
    WorkflPortfolio wfp = loadPortfolio(portfolioId);
    // The state transition is checked before any write, so a portfolio in the wrong state fails
    // before the step is finished.
    ServiceLocator.getInstance().getPortfolioStates().checkTransition(wfp, 6, 7);
    WorkflPfStep current = loadStep(wfp.getWorkflPfStepId());
    if (current == null) {
      throw new WorkflowException("Cannot process and finish portfolio with ID '" + wfp.getId()
          + "'. No current processed portfolio step.", 400);
    }
    // A given step id must be the current step. A null step id finishes the current step.
    if (stepId != null && !current.getId().equals(stepId)) {
      throw new WorkflowException("Cannot process and finish portfolio with ID '" + wfp.getId()
          + "'. The workflow step id is not the current process step to be processed.", 400);
    }
    Long finishedStepId = stepId == null ? wfp.getWorkflPfStepId() : stepId;
    Long userId;
    if (session instanceof SignaturePortalExternSession) {
      userId = ((SignaturePortalExternSession) session).getSignerUserId();
    } else {
      userId = getUserId();
    }
    // The step is finished in the database first. The event log, notifications, event processing
    // and publishing that follow all report this finished step.
    DaoFactory.getDao(WorkflPfStepDao.class).finishStep(finishedStepId, userId, conn);
    StepEvent stepEvent = new StepEvent(wfp, 11, null);
    ServiceLocator.getInstance().getStepEventLog().add(wfp, finishedStepId, stepEvent);
    notifyStepEvent(wfp, current, stepEvent);
    processEvent(PortfolioEvents.forStep(wfp, current), session, conn);
    publishEvent(PortfolioEvents.forStepEvent(wfp, current, stepEvent));
    getStepNotifier().stepFinished(wfp, current, stepEvent);
    Map<String, Object> result = new HashMap<>();
    result.put("success", Boolean.TRUE);
    return result;
  }
}
