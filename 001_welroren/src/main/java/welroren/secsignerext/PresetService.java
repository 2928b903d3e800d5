package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflowPreset;

/**
 * Loads the workflow presets of the signature portal.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PresetService {

    private static final AbstractDao<WorkflowPreset> DAO = new AbstractDao<WorkflowPreset>() {
        @Override
        protected WorkflowPreset newEntity() {
            return new WorkflowPreset();
        }
    };

    @Injected @NotNull private Connection connection;

    /** @return the preset with the ID, or null if there is none; presets are stored without an organisation */
    @Nullable
    public WorkflowPreset loadPreset(@NotNull Long presetId, @NotNull Long orgId) throws ServiceException, SQLException {
        return DAO.findById(presetId, connection);
    }

    /** @return the first preset with the name, or null if there is none; presets are stored without an organisation */
    @Nullable
    public WorkflowPreset findByName(@NotNull String name, @NotNull Long orgId) throws SQLException {
        WorkflowPreset filter = new WorkflowPreset();
        filter.setName(name);
        return DAO.findByExample(filter, connection).stream().findFirst().orElse(null);
    }
}
