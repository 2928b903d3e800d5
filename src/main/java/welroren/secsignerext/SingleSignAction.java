/*
 * Serves the signature editor for a single preset instead of a portfolio. It reuses the
 * SignatureEditor GET handling, then loads the preset named by the only path segment. From the
 * preset's action type and the workflow configuration it then overwrites the action flags, rights,
 * approval type, signer fields, contingent errors and LDAP entries.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Signature editor for single signing. This class uses a workflow preset instead of a workflow portfolio.
 */
public class SingleSignAction extends SignatureEditor {

	/** Preset Workflow: Only one step allowed */
	@Override
    protected void doGet(final RequestContext requestContext, final Connection conn) throws SQLException, ServiceException, WorkflowException {
		// Exactly one path segment, the preset id, is accepted.
		if (this.getPathSegmentCount() != 1) {
			throw this.badRequest();
		}

		super.doGet(requestContext, conn);

		// The preset is checked after the editor's GET handling, so the values below overwrite the
		// response data written there.
		final WorkflowPreset preset = WorkflowPresetPage.checkPreset(this.getPathSegmentAsLong(0), true, this.session);

		final int workflowActionTypeId = preset.getActionTypeId().intValue();

		this.signAction = ActionCodeUtil.isSignAction(workflowActionTypeId);
		this.validatorAction = (1 == workflowActionTypeId);
		this.mobileAction = (21 == workflowActionTypeId);

		this.responseData.put("singlesignpage", Boolean.valueOf(this.singleSignPage));

		this.responseData.put("wrklfactiontype", Integer.valueOf(workflowActionTypeId));

		final String rightsName = ActionCodeUtil.getDataPermissionName(workflowActionTypeId);
		if (rightsName != null) {
			this.responseData.put("explicitrightsforaction", Boolean.valueOf(this.hasPermission(rightsName)));
		} else {
			this.responseData.put("explicitrightsforaction", Boolean.TRUE);
		}

		final WorkflowConf conf = this.loadWorkflowConf(this.responseData, requestContext, conn);

		// Defaults to 1. Only a seal action whose configuration marks an approval other than type
		// one picks 2, 3 or 5, tested in that order, and it keeps 1 if none of those flags is set.
		Long sigApprovalId = 1L;
		if (ActionCodeUtil.isSealAction(workflowActionTypeId) && conf.isSealApprovalNotTypeOne()) {
            if(conf.isSealApprovalTypeTwo()) {
                sigApprovalId = 2L;
            }

            else if(conf.isSealApprovalTypeThree()) {
                sigApprovalId = 3L;
            }

            else if(conf.isSealApprovalTypeFive()) {
                sigApprovalId = 5L;
            }

		}
		this.responseData.put("sigappovaltype", sigApprovalId);

		this.responseData.put("accesstype", null);

		final WorkflStepSigner signerDef = this.resolveStepSigner(requestContext, conn);
		this.putSignerFields(signerDef, this.responseData);

		// Contingent check for portfolio step
		final UserConfig uConfig = this.loadUserConfig(this.getStarterUserId(), requestContext);

		final List<String> errorMessages = new ArrayList<>();
		boolean hasError = false;
		if (Boolean.TRUE.equals(uConfig.getEnableUserContngnt())) {
			// Unlike the editor, a missing current user or one using the starter contingent is
			// refused with 403. Only the current user's own contingent is charged, so errors are
			// always reported as internal.
			final boolean externalUser = this.getCurrentUserId() == null || ServiceLocator.getInstance().getUserContingentManager().usesStarterContingent(this.getCurrentUserId(), this.getOrgId());
			if (externalUser) {
				throw new WorkflowException(this.localize("71000780"), 403);
			}
			final String errorMsgKey = ActionCodeUtil.getActionTexts().get(Long.valueOf(workflowActionTypeId));

			// SMS is charged only for approval id 3 and identification only when the action type
			// needs it; the refund call always runs. Each failure adds one message.
			if (sigApprovalId.equals(3L)) {
				try {
					UserContingentUpdater.consumeSms(this.getCurrentUserId(), this.getOrgId(), conn);
				}
				catch (final ContingencyException av) {
					hasError = true;
					errorMessages.add(this.localize("30000808"));
				}
			}

			if (ActionCodeUtil.requiresIdentification(workflowActionTypeId)) {
				try {
					UserContingentUpdater.consumeIdentification(this.getCurrentUserId(), this.getOrgId(), conn);
				}
				catch (final ContingencyException av) {
					hasError = true;
					errorMessages.add(this.localize("30000807") + " " + this.localize(errorMsgKey));
				}
			}

			try {
				UserContingentUpdater.refundByOperation(workflowActionTypeId, 1, this.getCurrentUserId(), this.getOrgId(), conn);
			}
			catch (final ContingencyException av) {
				hasError = true;
				errorMessages.add(this.localize("30000806") + " " + this.localize(errorMsgKey));
			}
		}
		if (hasError) {
			this.responseData.put("contingenterrormsg", String.join("|", errorMessages));
			this.responseData.put("externalContingenterrors", "false");
			this.responseData.put("internalContingenterrors", "true");
		}

		String extLdapDirOrServName = this.resolveLdapDir(this.getStarterUserId(), conn);
		// Session LDAP credentials replace the starter's directory name only for approval id 5.
		if (sigApprovalId.intValue() == 5 && this.session.getLdapCredentials() != null) {
			extLdapDirOrServName = this.session.getLdapCredentials().getName();
		}
		this.responseData.put("extldapdirorservicename", extLdapDirOrServName);

		this.responseData.put("presetid", preset.getId());
	}
}
