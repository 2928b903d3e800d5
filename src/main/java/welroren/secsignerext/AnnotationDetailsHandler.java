/*
 * Answers read-only annotation requests. GET picks one of three paths and stores its result map in
 * responseData, while POST and DELETE are always refused. A workflow context is loaded first when
 * a contextid or contextwf parameter is present, and it is passed on, possibly null, to every
 * path. The SigAnnot operation returns the annotation settings for the given id together with
 * those for the id plus 1000 under one key. Otherwise an action parameter asks for the details of
 * that workflow variation, and without one the annotation list of the context is returned. The two
 * workflow paths run a workflow rights check first, and the settings path runs a single permission
 * check.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowContext;

/**
 * Service for generic handling of a list of portfolio document annotations
 */
public class AnnotationDetailsHandler extends AbstractWorkflowPortfolioPreparer {

	// ~ Methods
	// ----------------------------------------------------------------------------------------------------------

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return PORTAL_SESSION_TYPES ;
	}

	/**
	 * Load visible portfolio document annotations.
	 */
	@Override
	protected void doGet(RequestContext context, Connection connection)
			throws SQLException, ServiceException, WorkflowException {

		// Stays null when neither context parameter is given, and every branch below passes it on
		// as is.
		WorkflowContext workflowContext = null ;
		Long contextId = this.getLongParameter("contextid", "contextwf") ;
		if (contextId != null) {
			workflowContext = DaoFactory.getDao(WorkflowContextDao.class).load(contextId, getOrgId(), connection) ;
		}

		// Only the two workflow branches use this; the SigAnnot branch takes its id from the
		// SigAnnot value instead.
		Long portfolioId = this.getLongParameter("portfolioid") ;

		// SigAnnot wins over the action parameter, so when both are sent only the settings are
		// returned.
		if (isOperationRequested(new String[] { "SigAnnot" })) {
			responseData = getAnnotationSettings(this.getLongValue("SigAnnot"), workflowContext) ;
		} else {
			Long stepId = this.getLongParameter("workflowstepid") ;

			Long templateId = this.getLongParameter("templateid") ;

			// The action parameter carries the workflow variation id, and its presence alone
			// chooses details over the list.
			Long wfVariationId = this.getLongParameter("action") ;
			if (wfVariationId != null) {
				responseData = getAnnotationDetailsForAction(workflowContext, templateId, portfolioId, stepId,
						wfVariationId.intValue()) ;
			} else {
				responseData = getAnnotationsForWorkflowAction(workflowContext, templateId, portfolioId, stepId) ;
			}
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws WorkflowException {
		throw methodNotAllowed() ;
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws WorkflowException {
		throw methodNotAllowed() ;
	}

	/**
	 * Get annotation details for a workflow action.
	 */
	private final Map<String, Object> getAnnotationDetailsForAction(WorkflowContext context, Long templateId,
			Long portfolioId, Long stepId, int wfVariationId) throws WorkflowException {

		// Check workflow or portfolio access.
		ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(templateId, portfolioId, stepId,
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetailsForWorkflows") ;

		// parseBoolean gives false for a missing parameter or for anything other than a
		// case-insensitive true.
		boolean iconDownload = Boolean.parseBoolean(getParameter("includeicons")) ;
		// Initials are requested either as an operation or as a true initials parameter.
		boolean initials = isOperationRequested(new String[] { "Initials" }) ||
				Boolean.parseBoolean(getParameter("initials")) ;
		return ServiceLocator.getInstance().getSignatureAnnotationService().getAnnotationDetails(
				Long.valueOf(wfVariationId), context, iconDownload, initials, getOrgId()) ;
	}

	/**
	 * Get annotation list for a workflow step or workflow.
	 */
	private final Map<String, Object> getAnnotationsForWorkflowAction(WorkflowContext context, Long templateId,
			Long portfolioId, Long stepId) throws ServiceException, SQLException, WorkflowException {

		// This check guards the lookup and receives only one permission name, where the details
		// path passes two.
		ServiceLocator.getInstance().getWorkflowAccessChecker().checkWorkflowRights(templateId, portfolioId, stepId,
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList") ;

		boolean iconDownload = Boolean.parseBoolean(getParameter("includeicons")) ;
		boolean initials = isOperationRequested(new String[] { "Initials" }) || Boolean.parseBoolean(getParameter("initials")) ;
		// Template, portfolio and step ids only feed the rights check above; the list itself is
		// looked up from the context alone.
		return ServiceLocator.getInstance().getSignatureAnnotationService().getSigAnnotationList(context,
				iconDownload, initials, getOrgId()) ;
	}

	/**
	 * Get annotation settings.
	 */
	private final Map<String, Object> getAnnotationSettings(Long portfolioId, WorkflowContext context)
			throws WorkflowException {

		// No workflow rights check runs on this path; the single permission is the only gate.
		requirePermission("welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList") ;

		// Inverted because applyIconOption takes a no-icon flag rather than an include flag.
		boolean noIconDownload = !Boolean.parseBoolean(getParameter("includeicons")) ;

		Map<String, Object> annotSettings = SignatureAnnotationService.applyIconOption(
				ServiceLocator.getInstance().getSignatureAnnotationService().getSettings(portfolioId.intValue(), context,
						getOrgId()), noIconDownload) ;

		// Example: SigAnnot=7 reads settings 7 and 1007, and both are filtered by the same icon
		// flag.
		int externalPortfolioID = 1000 + portfolioId.intValue() ;
		// The external settings follow the same "includeicons" option as the main settings.
		Map<String, Object> extAnnotSettings = SignatureAnnotationService.applyIconOption(
				ServiceLocator.getInstance().getSignatureAnnotationService().getSettings(externalPortfolioID, context, getOrgId()), noIconDownload) ;

		// The external settings are nested into the main map, so that map must be mutable, and the
		// combined map becomes the response.
		annotSettings.put("externalannotsettings", extAnnotSettings) ;
		return annotSettings ;
	}
}
