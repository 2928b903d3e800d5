/*
 * Returns the annotations of a portfolio, optionally narrowed to a workflow step, as a map keyed
 * by id, after a workflow rights check. GET accepts the ids under capitalized or lower-case
 * parameter names, and POST and DELETE are always refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * Service for generic handling of a list of portfolio document annotations
 */
public class WorkflowAnnotationHandler extends SignaturePortalBase {
 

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

		Long portfolioId = getLongParameter("Portfolio") ;

		Long stepId = getLongParameter("WorkflowStep") ;

		Long templateId = getLongParameter("Template") ;

		// portfolio / step / template are optional
		if (portfolioId == null) {
			// All three ids are re-read when Portfolio is missing, so WorkflowStep=5 sent without
			// Portfolio is replaced by workflowstepid, which may be null.
			portfolioId = getLongParameter("portfolioid") ;
			stepId = getLongParameter("workflowstepid") ;
			templateId = getLongParameter("templateid") ;
		}

		// Without a portfolio id under either name, the request is treated as an unknown endpoint.
		if (portfolioId != null) {
			responseData = getAnnotationList(templateId, portfolioId, stepId, connection) ;
		} else {
			throw unknownEndpoint() ;
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws SQLException, ServiceException, WorkflowException {
		throw methodNotAllowed() ;
	}

	@Override
	protected void doDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, WorkflowException {
		throw methodNotAllowed() ;
	}

	/**
	 * Get annotation list for a portfolio.
	 */
	private final Map<String, Object> getAnnotationList(Long templateId, Long portfolioId, Long stepId, Connection connection)
			throws SQLException, WorkflowException, ServiceException {

		// Check workflow or portfolio access.
		getAccessChecker().checkWorkflowRights(templateId, portfolioId, stepId,
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows") ;

		// stepId may be null and is passed on as is; each row found is converted by toMap and
		// keyed by its id.
		return AbstractDao.mapById(DaoFactory.getDao(SigAnnotDeleter.class).findByPortfolioAndStep(portfolioId, stepId, connection), AbstractDao::toMap) ;
	}
}
