package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.MailAdminConfig;

/**
 * Request-scoped repository for the MailAdminConfig rows, one per organization.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class MailAdminConfigDao extends BaseDao<MailAdminConfig> {

    private static final AbstractDao<MailAdminConfig> DAO = new EntityTypeDao<>(MailAdminConfig::new);

    @Injected
    private Connection connection;

    /** Deletes the config of the organization. @return the number of deleted rows */
    public long deleteByOrgId(@NotNull Long orgId) throws SecSignException {
        MailAdminConfig filter = new MailAdminConfig();
        filter.setOrgId(orgId);
        return deleteByExample(filter);
    }

    @Override
    protected AbstractDao<MailAdminConfig> getDao() {
        return DAO;
    }

    @Override
    protected MailAdminConfig newEntity() {
        return new MailAdminConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
