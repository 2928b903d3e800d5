package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflProcureGrps;

/**
 * Data access for the references of procure patterns to generic user groups (WflProcureGrps).
 */
public class GenericGroupRefDao extends AbstractDao<WflProcureGrps> {

    public GenericGroupRefDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WflProcureGrps newEntity() {
        return new WflProcureGrps();
    }

    /** Deletes the procure pattern references of the generic user group. @return the number of deleted rows */
    public long deleteByGenericUserGroupId(Long genericUserGroupId, Connection con) throws SQLException, ServiceException {
        WflProcureGrps filter = new WflProcureGrps();
        filter.setGenericUserGroupId(genericUserGroupId);
        return delete(filter, con);
    }
}
