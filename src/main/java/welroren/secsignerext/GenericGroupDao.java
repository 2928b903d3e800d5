package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflContextGrps;

/**
 * Data access for the generic user groups assigned to workflow contexts.
 */
public class GenericGroupDao extends AbstractDao<WflContextGrps> {

    public GenericGroupDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WflContextGrps newEntity() {
        return new WflContextGrps();
    }

    /** @return the group assignments of the context */
    public List<WflContextGrps> findByContext(Long contextId, Connection con) throws SQLException {
        WflContextGrps filter = new WflContextGrps();
        filter.setWorkflowContextId(contextId);
        return findByExample(filter, con);
    }

    /** Deletes the group assignments of the context. @return the number of deleted rows */
    public long deleteByContext(Long contextId, Connection con) throws SQLException, ServiceException {
        WflContextGrps filter = new WflContextGrps();
        filter.setWorkflowContextId(contextId);
        return delete(filter, con);
    }

    /** Deletes the context assignments of the group. @return the number of deleted rows */
    public long deleteByGenericUserGroupId(Long genericUserGroupId, Connection con) throws SQLException, ServiceException {
        WflContextGrps filter = new WflContextGrps();
        filter.setGenericUserGroupId(genericUserGroupId);
        return delete(filter, con);
    }

    /** Assigns the group to the context. */
    public void insert(Long contextId, Long genericUserGroupId, Connection con) throws ValidationException, SQLException, ServiceException {
        WflContextGrps assignment = new WflContextGrps();
        assignment.setWorkflowContextId(contextId);
        assignment.setGenericUserGroupId(genericUserGroupId);
        insert(assignment, con);
    }
}
