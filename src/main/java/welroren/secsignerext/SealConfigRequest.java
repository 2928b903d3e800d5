/*
 * Returns the organisation's digital seal configurations for local or remote sealing, chosen by
 * the single path segment Local or Remote, compared case-sensitively. Access is checked against a
 * preset when only presetid is given, otherwise against the portfolio and step given. Each seal
 * type then needs its own permission. POST and DELETE are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class SealConfigRequest extends AbstractWorkflowPortfolioPreparer {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return PORTAL_SESSION_TYPES;
	}

	@Override
	protected void doGet(RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		if (getPathSegmentCount() != 1) {
			throw unknownEndpoint();
		}

		Long portfolioId = getLongParameter("portfolioid");
		Long workflowStepId = getLongParameter("workflowstepid");
		Long presetId = getLongParameter("presetid");
		// Only a presetid with neither portfolioid nor workflowstepid uses the preset right. Any
		// other combination, including no ids at all, goes to the workflow check.
		if(portfolioId == null && workflowStepId == null && presetId != null) {
			ServiceLocator.getInstance().getWorkflowAccessChecker().checkPresetRight(presetId, "welroren.secsignid.rest.signatureportal.v1.SealConfig.getSealConfigListForWorkflows");
		}
		else {
			ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(null, portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SealConfig.getSealConfigListForWorkflows");
		}

		String sealType = getPathSegment(0);
		// The type is read only after the access checks, so an unknown type such as local gets 400
		// only once those checks have passed.
		if ("Local".equals(sealType)) {
			this.requirePermission("welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
			SealConfigService sealService = ServiceLocator.getInstance().resolve(SealConfigService.class);
			this.responseData = sealService.getSealConfigMap(getOrgId());
		} else if ("Remote".equals(sealType)) {
			this.requirePermission("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
			SealConfigService sealService = ServiceLocator.getInstance().resolve(SealConfigService.class);
			this.responseData = sealService.getRemoteSealConfigMap(getOrgId());
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doPost(RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(final RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		throw methodNotAllowed();
	}
}
