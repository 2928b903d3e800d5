package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Loads the workflow presets of the signature portal.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PresetService {

    private static final AbstractDao<WorkflowPreset> DAO = new EntityTypeDao<>(WorkflowPreset::new);

    private static final AbstractDao<WflPresetGrps> GROUPS = new EntityTypeDao<>(WflPresetGrps::new);

    @Injected @NotNull private Connection connection;

    /** @return whether the preset is assigned to no user group or to one of the user's generic user groups */
    public boolean isAccessible(@NotNull Long presetId, @NotNull Long userId, @NotNull Long orgId) throws SQLException, ServiceException {
        WflPresetGrps filter = new WflPresetGrps();
        filter.setWorkflowPresetId(presetId);
        List<WflPresetGrps> groups = GROUPS.findByExample(filter, connection);
        if (groups.isEmpty()) {
            return true;
        }
        List<Long> userGroups = ServiceLocator.getInstance().getUserGroupVisibilityService().getGenericUsergroupIds(userId, orgId);
        return groups.stream().anyMatch(g -> userGroups.contains(g.getGenericUserGroupId()));
    }

    /**
     * Presets carry no organisation of their own: those whose role is a generic user group of the org are deleted.
     * @return the number of deleted presets
     */
    public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
        GenericUserGroup groups = new GenericUserGroup();
        groups.setOrgId(orgId);
        List<Long> roleIds = AbstractDao.collectIds(DAO.findByExample(groups, connection));
        if (roleIds.isEmpty()) {
            return 0;
        }
        WorkflowPreset filter = new WorkflowPreset();
        try {
            filter.addCondition("roleId", Entity.IN, roleIds);
        } catch (ValidationException e) {
            throw new ServiceException(e.getMessage(), e);
        }
        return DAO.delete(filter, connection);
    }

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

    /** @return the presets whose direct-signature and active flags equal the given ones (null: any), in menu order */
    @NotNull
    public List<WorkflowPreset> findPresets(@Nullable Boolean directSignature, @Nullable Boolean active) throws SQLException {
        WorkflowPreset filter = new WorkflowPreset();
        filter.setOrderBy("menuItemIndex");
        return DAO.findByExample(filter, connection).stream()
                .filter(p -> (directSignature == null || directSignature.equals(Boolean.TRUE.equals(p.getDirectSignature())))
                        && (active == null || active.equals(Boolean.TRUE.equals(p.getActive()))))
                .collect(Collectors.toList());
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
