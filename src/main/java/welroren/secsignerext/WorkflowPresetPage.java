/*
 * Shows the workflow page for the preset whose id is the only path segment. The WorkflowPage
 * handling runs first, then review mode is forced, the preset is validated by checkPreset and the
 * model gets wfPresetId with no context. checkPreset can also be called on its own and returns the
 * loaded preset or throws a WorkflowException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Generate workflow page for specific preset provided in URL.
 * 
 */
public class WorkflowPresetPage extends WorkflowPage {

  /**
   * Checks in order: id and session (400), existence in the session's organisation (404), active
   * (403), the direct-signature settings, the action being switched on in the workflow
   * configuration (493), then the user's group access (493).
   */
  static WorkflowPreset checkPreset(Long id, boolean directSignature, BaseSession session) throws ServiceException, SQLException, WorkflowException {

    if (id == null) {
      throw new WorkflowException("Cannot check workflow preset. No ID is given.", 400);
    }

    if (session == null) {
      throw new WorkflowException("Cannot check workflow preset. No session is given.", 400);
    }

    WorkflowPreset preset = ServiceLocator.getInstance().getPresetService().loadPreset(id, session.getOrgId());
    if (preset == null) {
      throw new WorkflowException("The workflow preset with ID '" + id + "' could not be found.", 404);
    }

    // check usability of preset
    if (BooleanUtil.isFalse(preset.getActive())) {
      throw new WorkflowException("User is not allowed to access the preset as the preset is not active.", 403);
    }

    if (directSignature && BooleanUtil.isFalse(preset.getDirectSignature())) {
      throw new WorkflowException("The workflow preset does not have direct signature enabled.");
    }

    // A direct-signature preset must name its action.
    if (BooleanUtil.isTrue(preset.getDirectSignature()) && preset.getActionTypeId() == null) {
      throw new WorkflowException("The direct signature workflow preset does not have a specific action.");
    }

    if (preset.getActionTypeId() != null) {
      // also check for action
      WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(session.getOrgId());

      int wflActionTypeId = preset.getActionTypeId().intValue();
      if (!conf.isFlagEnabledFromSecond(wflActionTypeId)) {
        throw new WorkflowException("User is not allowed to access the preset as the preset uses a switched off action '" + ActionCodeUtil.getActionTypeName(wflActionTypeId) + "'.", 493);
      }
    } else if (Boolean.TRUE.equals(preset.getSignatureEnabled())) {
      // there is no usual action defined, and signature is enabled
      WorkflowConf conf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(session.getOrgId());

      // Without an action but with signature enabled, action type 25 is checked instead.
      int wflActionTypeId = 25;
      if (!conf.isFlagEnabledFromSecond(wflActionTypeId)) {
        throw new WorkflowException("User is not allowed to access the preset as the preset uses a switched off action '" + ActionCodeUtil.getActionTypeName(wflActionTypeId) + "'.", 493);
      }
    }

    // check groups
    if (!ServiceLocator.getInstance().getPresetService().isAccessible(id, session.getUserId().getId(), session.getOrgId())) {
      throw new WorkflowException("User is not allowed to access the preset as the preset is assigned to usergroups the user is not member of.", 493);
    }

    return preset;
  }

  @Override
  protected boolean hasUsableSession() {
    // This runs before WorkflowPage's check, so an invalid user is refused even in a session of
    // type 24.
    if (session != null && BaseSession.isInvalidUser(session)) {
      return false;
    }
    return super.hasUsableSession();
  }

  @Override
  protected void doGet(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

    if (getPathSegmentCount() != 1) {
      throw badRequest();
    }

    // WorkflowPage's access checks and model come first; the lines after override its reviewMode
    // and contextwf.
    super.doGet(context, con);

    // automatically only in review mode
    reviewMode = true;

    Long presetid = getPathSegmentAsLong(0);
    // The returned preset is not used; only a failed check matters here.
    checkPreset(presetid, false, session);

    // No preset context is shown, whatever Context or the template gave.
    responseData.put("contextwf", null);

    // put only preset ID into model, no portfolio
    responseData.put("wfPresetId", presetid);

    // each page gets feature flags directly
    putFeatureFlags(responseData, context, con);
  }

}
