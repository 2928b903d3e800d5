package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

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

    /** @return the generic user group references of the procure pattern */
    public List<WflProcureGrps> findByPatternId(Long patternId, Connection con) throws SQLException {
        WflProcureGrps filter = new WflProcureGrps();
        filter.setWflProcurePttrnId(patternId);
        return findByExample(filter, con);
    }

    /** Deletes the generic user group references of the procure pattern. @return the number of deleted rows */
    public long deleteByPatternId(Long patternId, Connection con) throws SQLException, ServiceException {
        WflProcureGrps filter = new WflProcureGrps();
        filter.setWflProcurePttrnId(patternId);
        return delete(filter, con);
    }

    /** Assigns the generic user group to the procure pattern. */
    public void insert(Long patternId, Long genericUserGroupId, Connection con) throws SQLException, ServiceException {
        WflProcureGrps reference = new WflProcureGrps();
        reference.setWflProcurePttrnId(patternId);
        reference.setGenericUserGroupId(genericUserGroupId);
        try {
            insert(reference, con);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot assign generic user group " + genericUserGroupId + " to procure pattern " + patternId, e);
        }
    }

    /** Deletes the procure pattern references of the generic user group. @return the number of deleted rows */
    public long deleteByGenericUserGroupId(Long genericUserGroupId, Connection con) throws SQLException, ServiceException {
        WflProcureGrps filter = new WflProcureGrps();
        filter.setGenericUserGroupId(genericUserGroupId);
        return delete(filter, con);
    }
}
