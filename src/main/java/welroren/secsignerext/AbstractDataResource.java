/*
 * Builds the string-keyed maps that the data resources return as response data. getDataItemMap and
 * getDataProcessMap pick their entities in one of two ways: through the group named by the request
 * parameter "usergroup", or across the organization when that parameter is absent. Each entity is
 * then keyed by its id as a string and converted by toDataMap, which adds a "dotname" label to the
 * generic attribute map from entityFields. The entityToMap overloads and putSealConfigMappings
 * fill maps for IP ranges, external user groups and seal configuration mappings in the same
 * lower-case key style.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Holds no fields; its helpers read the request parameter, organization id and database through
 * inherited methods, so each call reflects the current request.
 */
abstract class AbstractDataResource extends LoginStepBase {

    /**
     * Maps each data item's id, as a string, to its attribute map plus "dotname"; reqCtx is not
     * used. When "usergroup" names no group in this organization, null is passed as the group id
     * to findByUserGroup.
     */
    protected Map<String, Object> getDataItemMap(final RequestContext reqCtx,
            final Connection conn) throws SQLException, ServiceException {
        List<DataItem> dataItems;
        final String usergroupName = getParameter("usergroup");
        if (usergroupName != null) {
            final UserGroup usergroup = DaoFactory.getDao(UserGroupDao.class)
                    .getByName(usergroupName, getOrgId(), conn);
            // The data items the group has access to; none for an unknown group.
            dataItems = DaoFactory.getDao(DataItemDao.class).findByUserGroup(usergroup == null ? null : usergroup.getId(), conn);
        } else {
            // A filter with only the organization set, so findMatching selects by organization
            // alone.
            final DataItem filter = new DataItem();
            filter.setOrgId(this.getOrgId());
            dataItems = DaoFactory.getDao(DataItemDao.class)
                    .findMatching(filter, conn);
        }
        // Keys come from String.valueOf(id), so two items with the same id would leave only the
        // later one.
        final Map<String, Object> map = new HashMap<>();
        for (final DataItem item : dataItems) {
            map.put(String.valueOf(item.getId()), toDataMap(item));
        }
        return map;
    }

    /**
     * Same shape as getDataItemMap but for data processes. The DAOs are built directly from reqCtx
     * and the database, and without "usergroup" the processes come from findAllFiltered with true.
     */
    protected Map<String, Object> getDataProcessMap(
            final RequestContext reqCtx, final Connection conn)
            throws SQLException, ServiceException {
        final Map<String, Object> map = new HashMap<>();
        final String usergroupName = getParameter("usergroup");
        final DataProcessDao daoProcess = new DataProcessDao(reqCtx,
                this.getDatabase());
        final List<DataProcess> dataProcesses;
        if (usergroupName != null) {
            final UserGroupDao daoUserGroup = new UserGroupDao(reqCtx,
                    this.getDatabase());
            final UserGroup usergroup = daoUserGroup.getByName(usergroupName,
                    this.getOrgId(), conn);
            dataProcesses = daoProcess.findByUserGroup(usergroup == null ? null : usergroup.getId(), conn);
        } else {
            dataProcesses = daoProcess.findAllFiltered(conn, true);
        }
        for (final DataProcess process : dataProcesses) {
            map.put(String.valueOf(process.getId()), toDataMap(process));
        }
        return map;
    }

    private static Map<String, Object> toDataMap(final Entity entity) {
        // "dotname" is put last, so it replaces any attribute with that lower-case name.
        final Map<String, Object> mappedFields = entityFields(entity);
        mappedFields.put("dotname", getDotName(entity));
        return mappedFields;
    }

    protected static Map<String, Object> entityToMap(
            final UserGroupIpRange entity) {
        return entityFields(entity);
    }

    /**
     * Builds the map key by key rather than through entityFields; the connection is used only to
     * look up the provider label.
     */
    protected static Map<String, Object> entityToMap(
            final ExtUserGroup extUsergroup, final Connection conn) {
        final Map<String, Object> map = new HashMap<>();

        map.put("id", extUsergroup.getId());
        map.put("extusergrouptypeid", extUsergroup.getTypeId());
        map.put("extusergrouptypename", GenericUserGroupTypes
                .getTypeName(extUsergroup.getTypeId()));
        map.put("name", extUsergroup.getName());

        map.put("extusergroupname", extUsergroup.getName());
        map.put("usergroupids", extUsergroup.getUserGroupIds());
        map.put("firstusergroupid", extUsergroup.getUserGroupIds());

        Labeled2 extProvider = null;
        // A failing provider lookup is only logged, so the map is still returned with
        // "extusergroupprovname" set to null, the same as for a missing provider.
        try {
            extProvider = DaoFactory.getDao(ExtUserGroupProviderDao.class)
                    .getProviderLabel(extUsergroup, conn);
        } catch (final Exception e) {
            Logger.error(e);
        }
        map.put("extusergroupprovid", extUsergroup.getProviderId());

        if (extProvider == null) {
            map.put("extusergroupprovname", null);
        } else {
            map.put("extusergroupprovname", extProvider.getLabel());
        }
        return map;
    }

    /**
     * Puts "sealconfigmappings" into the caller's map. The value is the list of seal configs
     * mapped to the generic user group found by both ids in this organization, each converted by
     * configToMap, or an empty list when no such group is found.
     */
    protected void putSealConfigMappings(final @NotNull Long usergroupId,
            final @NotNull Long groupSourceId,
            final @NotNull Map<String, Object> map,
            final Connection conn) throws ServiceException, SQLException,
            WorkflowException {
        final GenericUserGroup guserGroup = DaoFactory
                .getDao(GenericUserGroupDao.class)
                .getByIdAndOrg(usergroupId, groupSourceId, this.getOrgId(),
                        conn);
        if (guserGroup != null) {
            final SealSignConfigService sealConfigService = ServiceLocator
                    .getInstance().getSealSignConfigService();
            map.put("sealconfigmappings",
                    sealConfigService.getMappedSealConfigs(guserGroup.getId(),
                            this.getOrgId()).stream().map(
                    config -> {
                        // Checked exceptions cannot leave the lambda, so they are rethrown as
                        // IllegalArgumentException with the same message and cause; the first
                        // failure ends the stream and the key is then not put.
                        try {
                            return sealConfigService.configToMap(config);
                        } catch (final ServiceException | SQLException
                                | WorkflowException e) {
                            throw new IllegalArgumentException(e.getMessage(),
                                    e);
                        }
                    }).collect(Collectors.toList()));
        } else {
            map.put("sealconfigmappings", Collections.emptyList());
        }
    }

    /** The entity's attributes under their lower-case names, with "id". */
    protected static Map<String, Object> entityFields(final Entity entity) {
        return AbstractDao.toAttributeMap(entity, entity.defAttributes(), false, true, true);
    }

    /** The name shown for the entity in the tree: a data item's title, else its name. */
    private static String getDotName(final Entity entity) {
        return entity instanceof DataItem ? ((DataItem) entity).getTitle() : entity.getName();
    }
}
