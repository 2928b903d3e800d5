package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTmplConfig;

/**
 * Repository implementation for saving and handling {@link WFormTmplConfig} entities.
 * <p>
 * This class extends {@link BaseDao} to provide data access functionalities for
 * {@link WFormTmplConfig} entities.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WFormTmplConfigRepositoryImpl extends BaseDao<WFormTmplConfig> implements WFormTmplConfigRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * Nothing in this class opens or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Provides the database connection.
     *
     * @return the database connection
     */
    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Gets the DAO instance for performing database operations on {@link WFormTmplConfig} entities.
     *
     * @return an {@link AbstractDao} instance for {@link WFormTmplConfig}
     */
    @Override
    protected AbstractDao<WFormTmplConfig> getDao() {
        // The DAO is WFormTmplConfigHandler. The return type requires it to be an AbstractDao of
        // WFormTmplConfig.
        return DaoFactory.getDao(WFormTmplConfigHandler.class);
    }

    /**
     * Creates a new instance of {@link WFormTmplConfig}.
     *
     * @return a new instance of {@link WFormTmplConfig}
     */
    @Override
    protected WFormTmplConfig newEntity() {
        return new WFormTmplConfig();
    }

    @Override
    public List<WFormTmplConfig> findByTemplateIdAndOrgId(@NotNull Long internalTemplateId, @NotNull Long orgId) throws SecSignException {
        // These methods do not check their arguments for null; the values go onto the pattern as
        // given.
        WFormTmplConfig pattern = new WFormTmplConfig();
        pattern.setWFormTemplateId(internalTemplateId);
        pattern.setOrgId(orgId);

        return findMatching(pattern);
    }

    @Override
    public void deleteByTemplateIdAndOrgId(@NotNull Long internalTemplateId, @NotNull Long orgId) throws SecSignException {
        WFormTmplConfig pattern = new WFormTmplConfig();
        // Only template and organization are set, so every config row of that template in the
        // organization matches.
        pattern.setWFormTemplateId(internalTemplateId);
        pattern.setOrgId(orgId);

        delete(pattern);
    }

    @Override
    public void deleteByTemplateIdAndItemIdAndOrgId(@NotNull Long internalTemplateId, @NotNull Long internalTemplateItemId, @NotNull Long orgId) throws SecSignException {
        WFormTmplConfig pattern = new WFormTmplConfig();
        pattern.setWFormTemplateId(internalTemplateId);
        // The item ID narrows the delete to the configs of one item within the template.
        pattern.setWFormTempItemId(internalTemplateItemId);
        pattern.setOrgId(orgId);

        delete(pattern);
    }
}
