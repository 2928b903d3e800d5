package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class WflMetaDataTypeService {

    @Injected
    private Connection connection;
    @Injected
    private OrgConfigService dao;

    // Static methods

    public static WflMetaDataType createDefaultMetaDataType(
            @NotNull String shortName,
            @NotNull Long orgId
    ) {
        // Only null is rejected here, so an empty short name passes.
        Objects.requireNonNull(shortName, "Cannot create a default metadata type object. Shortname is null or empty.");
        Objects.requireNonNull(orgId, "Cannot create a default metadata type object. OrgId is null.");

        // The new type is inactive, has index 0, uses the DEFAULT datatype, and is neither
        // required nor free-form. Nothing is persisted here.
        var defaultDataType = new WflMetaDataType();
        defaultDataType.setOrgId(orgId);
        defaultDataType.setShortName(shortName);
        defaultDataType.setDateCreated(new Date());
        defaultDataType.setMetaDataTypeIndex(0);
        defaultDataType.setDataTypeId(AttributeDatatype.DEFAULT);
        defaultDataType.setActive(false);
        defaultDataType.setIsRequired(false);
        defaultDataType.setIsRequiredInAPI(false);
        defaultDataType.setIsFreeForm(false);

        return defaultDataType;
    }

    /**
     * Returns the metadata type map data.
     * @param dataType NotNull data type.
     * @return Map of the data type object, where the "datatype" is included as string.
     */
    public static Map<String, Object> toMetaDataTypeMap(@NotNull WflMetaDataType dataType) {
        Map<String, Object> dataTypeMap = AbstractDao.toMap(dataType);
        try {
            // The datatype entry is replaced by its name. If the name lookup fails, the error is
            // logged and the map keeps the value toMap put there.
            dataTypeMap.put("datatype", AttributeDatatype.nameOf(dataType.getDataTypeId()));
        } catch (ServiceException e) {
            Logger.error(e);
        }

        return dataTypeMap;
    }


    // Object methods



    /**
     * Returns the metadata type DAO.
     *
     * @return WflMetaDataType DAO
     */
    @NotNull
    private AbstractDao<WflMetaDataType> getMetaDataTypeDao() {
        return OrgConfigService.repositoryOf(WflMetaDataType.class);
    }



    /**
     * Return the list of metadata types of the given current organization.
     * The result list may be empty, but not null.
     *
     * @return metadata type list
     * @throws SQLException      SQL exception
     * @throws ServiceException  Service error.
     * @throws WorkflowException Workflow error.
     */
    @NotNull
    public List<WflMetaDataType> getMetaDataTypes(
            @NotNull Long orgId
    ) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot get list of metadata types. OrgId is null.");

        return dao.listConfigsByOrg(orgId, ConfigType.METADATA_TYPE_CONFIG, this.connection);
    }

    /**
     * Return the list of metadata type for the given location name.
     *
     * @param locationShortName location name
     * @return list of the active metadata types for the location.
     * @throws SQLException SQL exception
     */
    public List<WflMetaDataType> getMetaDataTypesByLocation(
            @NotNull String locationShortName, @NotNull Long orgId
    ) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot get list of metadata types for location. OrgId is null.");
        Objects.requireNonNull(locationShortName, "Cannot get list of metadata types for location. Location name is null.");

        // Get locationId from shortname.
        Long stateId = WorkflowLocations.idForShortName(locationShortName);
        Objects.requireNonNull(stateId, "Cannot get list of metadata types for location. Found location ID is null.");

        var matchPattern = new WflMetaDataType();
        matchPattern.setOrgId(orgId);
        // Only active types are returned.
        matchPattern.setActive(true);
        matchPattern.setWorkflowContextId(stateId);
        return dao.listConfigsByPattern(orgId, ConfigType.METADATA_TYPE_CONFIG, matchPattern, this.connection);
    }

    /**
     * Returns the metadata type with the given id.
     *
     * @param metaDataTypeId Id of the metadata type.
     * @param orgId          organization id
     * @return metadata type for the given ID
     * @throws SQLException SQL exception
     */
    public WflMetaDataType getMetaDataTypeById(
            @NotNull Long metaDataTypeId, @NotNull Long orgId
    ) throws SQLException, ServiceException {
        Objects.requireNonNull(metaDataTypeId, "Cannot get of metadata type for ID. MetaDataTypeId is null.");
        Objects.requireNonNull(orgId, "Cannot get of metadata type for ID. OrgId is null.");

        return dao.getConfigById(metaDataTypeId, orgId, ConfigType.METADATA_TYPE_CONFIG, this.connection);
    }

    /**
     * Returns the metadata type with the given short name.
     *
     * @param shortName metadata type name
     * @param orgId     organization id
     * @return metadata type for the given shortname
     * @throws SQLException SQL exception
     */
    public WflMetaDataType getMetaDataTypeByShortName(
            @NotNull String shortName, @NotNull Long orgId
    ) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(shortName, "Cannot get of metadata type for short name. Short name is null.");
        Objects.requireNonNull(orgId, "Cannot get of metadata type for short name. OrgId is null.");

        var matchPattern = new WflMetaDataType();
        matchPattern.setOrgId(orgId);
        matchPattern.setShortName(shortName);
        return dao.findConfigByPattern(orgId, ConfigType.METADATA_TYPE_CONFIG, matchPattern, this.connection);
    }



    /** Stores a new metadata type for the organisation. */
    public void create(@NotNull WflMetaDataType metaDataType, @NotNull Long orgId) {
        dao.insertConfig(orgId, ConfigType.METADATA_TYPE_CONFIG, metaDataType, this.connection);
    }

    /** Sets the non-null values of the given type on the organisation's metadata type with the id. */
    public void update(@NotNull Long metaDataTypeId, @NotNull WflMetaDataType metaDataType, @NotNull Long orgId)
            throws SQLException, ServiceException, WorkflowException {
        dao.updateConfigById(orgId, metaDataTypeId, metaDataType, ConfigType.METADATA_TYPE_CONFIG, this.connection);
    }

    /**
     * Deletes the metadata type with the given id.
     *
     * @param metaDataTypeId Id of the metadata type.
     * @param orgId          organization id
     * @throws SQLException SQL exception
     */
    public void deleteMetaDataType(@NotNull Long metaDataTypeId, @NotNull Long orgId
    ) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(metaDataTypeId, "Cannot delete metadata type by ID. MetaDataTypeId is null.");
        Objects.requireNonNull(orgId, "Cannot delete of metadata type by ID. OrgId is null.");

        var metaDataType = this.getMetaDataTypeById(metaDataTypeId, orgId);
        // A type that does not exist in this org is treated as already deleted.
        if (metaDataType == null) {
            return;
        }

        // Set all references to that metadata type to null.
        var originPattern = new WorkflPfMetaData();
        originPattern.setNullColumns("metaDataTypeId");

        var referencePattern = new WorkflPfMetaData();
        referencePattern.setMetaDataTypeId(metaDataType.getId());

        try {
            DaoFactory.getDao(MetaDataDeleter.class)
                    .update(originPattern, referencePattern, this.connection);
        } catch (ValidationException e) {
            throw new ServiceException(
                    "Cannot update and set references to null in WorkflPfMetaData "
                            + "in order to delete the workfloe metadata type with ID '" + metaDataTypeId + ".", e
            );
        }

        // Finally delete metadata types.
        dao.deleteConfigById(metaDataTypeId, orgId, ConfigType.METADATA_TYPE_CONFIG, this.connection);
    }

    /**
     * Removes the given context from all metadata types linked with it.
     *
     * @param contextId contextId
     * @param orgId     organization id
     * @throws WorkflowException Workflow error.
     * @throws SQLException      SQL Exception.
     * @throws ServiceException  Service error.
     */
    public void deleteMetaDataTypeInContext(
            @NotNull Long contextId, @NotNull Long orgId
    ) throws WorkflowException, ServiceException, SQLException {
        Objects.requireNonNull(contextId, "Cannot delete metadata type in context. ContextId is null.");
        Objects.requireNonNull(orgId, "Cannot delete of metadata type in context. OrgId is null.");

        // Checked exceptions cannot leave the callback, so they are wrapped in
        // ConfigUpdateException.
        dao.updateConfig(orgId, ConfigType.METADATA_TYPE_CONFIG, wrapper -> {
            // Set the workflow context of all metadata types in the given context to null.
            var matchPattern = new WflMetaDataType();
            // Rows are matched by workflow context and org. Their workflowcontextid is set to
            // null. As in deleteMetaDataType, the first pattern passed to updateByPattern holds
            // the values and the second holds the match.
            matchPattern.setWorkflowContextId(contextId);
            matchPattern.setOrgId(orgId);

            var dateSet = new WflMetaDataType();
            dateSet.setNullColumns("workflowcontextid");

            try {
                this.getMetaDataTypeDao().update(dateSet, matchPattern, this.connection);
            } catch (ServiceException | SQLException | ValidationException e) {
                throw new ConfigUpdateException("Cannot update metadata type config: "
                        + e.getMessage(), e);
            }
        }, this.connection);
    }

    /**
     * Returns metadata types by the given set of IDs.
     *
     * @param ids   IDs of the metadata types.
     * @param orgId organization id
     * @return Map of metadata types with their IDs as keys.
     * @throws SQLException SQL exception
     */
    public Map<Long, WflMetaDataType> getMetaDataTypesByIds(
            List<Long> ids, @NotNull Long orgId
    ) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot get list of metadata types by IDs. OrgId is null.");

        // A null or empty ID list returns an empty map without a query.
        if (CollectionUtil.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        // A single ID uses a direct lookup instead of a pattern with a list of IDs. An ID not
        // found in this org gives an empty map.
        if (ids.size() == 1) {
            var metaDataType = this.getMetaDataTypeById(ids.get(0), orgId);
            if (metaDataType == null) {
                return Collections.emptyMap();
            }
            return Collections.singletonMap(metaDataType.getId(), metaDataType);
        }

        var qbePattern = new WflMetaDataType();
        qbePattern.setOrgId(orgId);
        try {
            // Matches any of the given IDs. Duplicate IDs in the list do no harm here.
            qbePattern.addCondition("WflMetaDataTypeId", Entity.IN, ids);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot set QBEPattern IN for WflMetaDataType: " + e.getMessage(), e);
        }

        var metaDataTypes = dao.listConfigsByPattern(orgId, ConfigType.METADATA_TYPE_CONFIG, qbePattern, this.connection);
        if (metaDataTypes.isEmpty()) {
            return Collections.emptyMap();
        }
        // toMap throws IllegalStateException if two results share an ID. The empty and singleton
        // maps returned above cannot be modified, while this one can.
        return metaDataTypes.stream().collect(Collectors.toMap(WflMetaDataType::getId, Function.identity()));
    }


    /**
     * Creates the given metadataType.
     *
     * @param metaDataType Metadata type to create.
     * @param orgId        organization id
     * @throws ServiceException Service error.
     * @throws SQLException     SQL Exception.
     */
    public void createMetaDataType(
            @NotNull WflMetaDataType metaDataType, @NotNull Long orgId
    ) throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot create metadata type. OrgId is null.");
        Objects.requireNonNull(metaDataType, "Cannot create metadata type. Metadata type pattern is null.");

        dao.insertConfigAndGetId(orgId, ConfigType.METADATA_TYPE_CONFIG, metaDataType, this.connection);
    }

    /**
     * Updates the metadata type for the given ID.
     *
     * @param metaDataTypeId   Metadata type id.
     * @param metaDataTypeUpdate update object for the metadata type
     * @param orgId            organization id
     * @throws ServiceException Service error.
     * @throws SQLException     SQL Exception.
     */
    public void updateMetaDataType(
            @NotNull Long metaDataTypeId, @NotNull WflMetaDataType metaDataTypeUpdate, @NotNull Long orgId
    ) throws ServiceException, SQLException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot update metadata type. OrgId is null.");
        Objects.requireNonNull(metaDataTypeId, "Cannot create update type. WorkflowMetaDataTypeId is null.");
        Objects.requireNonNull(metaDataTypeUpdate, "Cannot create update type. Metadata type pattern is null.");

        dao.updateConfigById(orgId, metaDataTypeId, metaDataTypeUpdate, ConfigType.METADATA_TYPE_CONFIG, this.connection);
    }

}
