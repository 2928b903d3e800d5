package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * This class implements the signature portal resource for workflow steps.
 * It provides the details of the workflow step with the id given in the URL.
 * Updating and deleting workflow steps is not implemented.
 */
public class WorkflowStepResource extends AbstractWorkflowPortfolioPreparer {

    /**
     * Gets the actions supported by this service.
     *
     * @return the actions as set.
     */
    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // The portal's sessions. doPost and doDelete throw, so no write path exists.
        return PORTAL_SESSION_TYPES;
    }

    /**
     * Loads the data for this resource if possible.
     *
     * @param reqContext the actual request context.
     * @param conn       the currently valid database connection.
     * @throws SQLException      if anything goes wrong in the database.
     * @throws WorkflowException if anything goes wrong in the workflow process.
     */
    @Override
    protected void doGet(RequestContext reqContext, Connection conn)
            throws SQLException, WorkflowException {
        // Only request type 1, a single step addressed by id, is served. Every other request type
        // is rejected.
        if (getRequestType() == 1) {
            // The step id is the first id in the URL path.
            Long stepId = getPathSegmentAsLong(0);
            requirePermission("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails");
            // Prepare response parameters.
            responseData = AbstractDao.toMap(
                    ServiceLocator.getInstance().getPortfolioStepService().loadWorkflowStep(stepId));
        } else {
            throw methodNotAllowed();
        }
    }

    /**
     * Updating workflow steps is not implemented.
     *
     * @param reqContext the actual request context.
     * @param conn       the currently valid database connection.
     * @throws WorkflowException always, since no update is implemented.
     */
    @Override
    protected void doPost(RequestContext reqContext, Connection conn)
            throws WorkflowException {
        // Throws on every call, whatever the request.
        throw notImplemented();
    }

    /**
     * Deleting workflow steps is not implemented.
     *
     * @param reqContext the actual request context.
     * @param conn       the currently valid database connection.
     * @throws WorkflowException always, since no delete is implemented.
     */
    @Override
    protected void doDelete(RequestContext reqContext, Connection conn)
            throws WorkflowException {
        throw notImplemented();
    }

}
