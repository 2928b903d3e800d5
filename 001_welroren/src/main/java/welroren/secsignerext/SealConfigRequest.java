package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Returns the local or remote digital seal configuration of the organisation. It is read-only.
 */
public class SealConfigRequest extends AbstractWorkflowPortfolioPreparer {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}

	@Override
	protected void resolveAction(RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		if (argCount() != 1) {
			throw wrongArgCount();
		}

		Long portfolioId = getLongParam("portfolioid");
		Long workflowStepId = getLongParam("workflowstepid");
		Long presetId = getLongParam("presetid");
		// Preset access is checked only when a preset id comes without a portfolio or step. In
		// every other case, workflow access is checked, even when both ids are null.
		if(portfolioId == null && workflowStepId == null && presetId != null) {
			this.checkPresetAccess(presetId, "welroren.secsignid.rest.signatureportal.v1.SealConfig.getSealConfigListForWorkflows");
		}
		else {
			this.checkWorkflowAccess(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SealConfig.getSealConfigListForWorkflows");
		}

		String sealType = getArg(0);
		// Each seal type requires its own API permission before its config is loaded. Unknown
		// types get a bad request.
		if ("Local".equals(sealType)) {
			this.checkApiAction("welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
			SealConfigService sealService = ServiceRegistry.getInstance().resolve(SealConfigService.class);
			this.result = sealService.getSealConfigMap(getOrgId());
		} else if ("Remote".equals(sealType)) {
			this.checkApiAction("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
			SealConfigService sealService = ServiceRegistry.getInstance().resolve(SealConfigService.class);
			this.result = sealService.getRemoteSealConfigMap(getOrgId());
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void executeAction(RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected void cancelAction(final RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		throw methodNotAllowed();
	}
}
