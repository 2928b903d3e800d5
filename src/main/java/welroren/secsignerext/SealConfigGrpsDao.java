package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.SealConfigGrps;

/**
 * Data access for the mappings of seal configurations to generic user groups; all behaviour comes
 * from AbstractDao.
 */
public class SealConfigGrpsDao extends AbstractDao<SealConfigGrps> {

    public SealConfigGrpsDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected SealConfigGrps newEntity() {
        return new SealConfigGrps();
    }

    /** Deletes the seal configuration mappings of the generic user group. @return the number of deleted rows */
    public long deleteByGenericUserGroupId(Long genericUserGroupId, Connection con) throws SQLException, ServiceException {
        SealConfigGrps filter = new SealConfigGrps();
        filter.setGenericUserGroupId(genericUserGroupId);
        return delete(filter, con);
    }
}
