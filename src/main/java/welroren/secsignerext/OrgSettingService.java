package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;

/** Service for the settings of an organisation, stored as ContactDirConfig rows by name. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class OrgSettingService {

    /** The names of the organisation settings. */
    public enum SettingKey { ALLOW_ORG_SHARE, CONTACT_COLLECTION, AUTO_ACCEPT_CONTACT_REQUESTS }

    @Injected
    private Connection connection;

    /** The stored setting of the org; one never stored comes back without a value. */
    @NotNull
    public ContactDirConfig getSetting(@NotNull Long orgId, @NotNull SettingKey key) throws WorkflowException {
        final ContactDirConfig filter = new ContactDirConfig();
        filter.accept(orgId);
        filter.setName(key.name());
        try {
            final List<ContactDirConfig> found = DaoFactory.getDao(ContactDirConfigDao.class).findByExample(filter, this.connection);
            return found.isEmpty() ? filter : found.get(0);
        } catch (SQLException e) {
            throw new WorkflowException("Cannot load setting " + key + " of org " + orgId, e);
        }
    }

    /** The stored settings of the org. */
    @NotNull
    public List<ContactDirConfig> getSettings(@NotNull Long orgId) throws SQLException {
        final ContactDirConfig filter = new ContactDirConfig();
        filter.accept(orgId);
        return DaoFactory.getDao(ContactDirConfigDao.class).findByExample(filter, this.connection);
    }

    /** Stores the value of the org's setting of this name, over the one stored before. */
    public void saveSetting(@NotNull Long orgId, @NotNull String name, @NotNull String value, @NotNull Long modifiedBy)
            throws SQLException, ServiceException, ValidationException {
        final ContactDirConfig setting = new ContactDirConfig();
        setting.accept(orgId);
        setting.setName(name);
        setting.accept(value);
        setting.setModifiedBy(modifiedBy);
        setting.setDateChanged(new Date());
        final ContactDirConfig filter = new ContactDirConfig();
        filter.accept(orgId);
        filter.setName(name);
        DaoFactory.getDao(ContactDirConfigDao.class).saveWithActiveFlag(setting, filter, this.connection);
    }

    public boolean isContactCollectionEnabled(@NotNull Long orgId) throws WorkflowException {
        return Boolean.parseBoolean(getSetting(orgId, SettingKey.CONTACT_COLLECTION).getValue());
    }

    public boolean isAutoAcceptContactRequests(@NotNull Long orgId) throws WorkflowException {
        return Boolean.parseBoolean(getSetting(orgId, SettingKey.AUTO_ACCEPT_CONTACT_REQUESTS).getValue());
    }

    /** Deletes all stored settings of the org; returns the rows deleted. */
    public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
        final ContactDirConfig filter = new ContactDirConfig();
        filter.accept(orgId);
        return DaoFactory.getDao(ContactDirConfigDao.class).delete(filter, this.connection);
    }
}
