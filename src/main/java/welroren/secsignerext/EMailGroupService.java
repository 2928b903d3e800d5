package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailGroupUserGrps;

/**
 * Loads and deletes the e-mail groups of organisations.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class EMailGroupService {

    @Injected
    private EMailGroupDao groupDao;

    @Injected
    private Connection connection;

    /**
     * @return the organisation's e-mail group with the ID
     * @throws WorkflowException (404) if the organisation has none, (500) if it cannot be read
     */
    @NotNull
    public EMailGroup getEmailGroup(@NotNull Long id, @NotNull Long orgId) throws WorkflowException {
        EMailGroup filter = new EMailGroup();
        filter.setId(id);
        filter.setOrgId(orgId);
        List<EMailGroup> found;
        try {
            found = groupDao.findByExample(filter, connection);
        } catch (SQLException e) {
            throw new WorkflowException("Cannot load e-mail group with ID '" + id + "'.", e);
        }
        if (found.isEmpty()) {
            throw new WorkflowException("E-mail group with ID '" + id + "' not found.", 404);
        }
        return found.get(0);
    }

    /** Deletes the e-mail groups of the organisation. @return the number of deleted rows */
    public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
        EMailGroup filter = new EMailGroup();
        filter.setOrgId(orgId);
        return groupDao.delete(filter, connection);
    }

    /** Takes the generic user group out of all e-mail groups. @return the number of deleted rows */
    public long deleteByGenericUserGroupId(@NotNull Long genericUserGroupId) throws SQLException, ServiceException {
        EMailGroupUserGrps filter = new EMailGroupUserGrps();
        filter.setGenericUserGroupId(genericUserGroupId);
        return DaoFactory.getDao(EMailGroupUserGrpsDao.class).delete(filter, connection);
    }
}
