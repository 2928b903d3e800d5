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

    /** @return the id of the default preset, the active one first in the menu (lowest menu item index), or null if there is none */
    @Nullable
    public Long findDefaultPresetId(@NotNull Long orgId) throws SQLException {
        WorkflowPreset filter = new WorkflowPreset();
        filter.setOrderBy("menuItemIndex");
        return DAO.findByExample(filter, connection).stream().filter(p -> Boolean.TRUE.equals(p.getActive())).map(WorkflowPreset::getId)
                .findFirst().orElse(null);
    }
}
