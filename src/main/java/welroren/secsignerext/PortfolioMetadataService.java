package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WflMetaDataType;
import welroren.workflow.bo.WorkflPfMetaData;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The PortfolioMetadataService provides services around a portfolio's {@link welroren.workflow.bo.WorkflPfMetaData
 * metadata} stored in the database.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioMetadataService {

    @Injected
    private Connection connection;
    @Injected
    private ServerConfig context;
    @Injected
    private IdProfileSourceFlags idProfileSourceFlags;
    @Injected
    private IdProfileService idProfileService;
    @Injected
    private WflMetaDataTypeService metaDataTypeService;

    /**
     * @return MetaData store.
     */
    private final MetaDataDeleter getMetaDataStore() {
        // Fetched from DaoFactory on each call rather than held in a field.
        return DaoFactory.getDao(MetaDataDeleter.class);
    }

    /**
     * Saves given portfolio metadata. Entries with a blank key are skipped. If an entry names a metadata type by ID or
     * short name, the required flags of that type are checked and the value is validated against its data type.
     *
     * @param metadata    The metadata to be saved.
     * @param portfolioId The ID of the portfolio that has the metadata.
     * @throws SQLException       if there was a problem accessing the data source
     * @throws ServiceException   if an internal error occurred
     * @throws WorkflowException  if missing required values or validation rules failed to produce a valid value
     */
    public void storePortfolioMetadata(List<Map<String, Object>> metadata, Long portfolioId) throws SQLException, ServiceException,
            WorkflowException {

        // A null or empty list saves nothing.
        if (!CollectionUtil.isNotEmpty(metadata)) {
            return;
        }

        // The same lifetime and external user ID apply to every entry saved in this call.
        Long lifeTime = context.getLifetime();
        Long externalUserId = null;

        if (BaseSession.isExternalSession(context)) {
            // An external session is cast to ExternalSignerSession. Without an external user, the
            // user ID stays null.
            ExternalUser externalUser = ((ExternalSignerSession) context).getExternalUser();

            if (externalUser != null) {
                externalUserId = externalUser.getId();
            }
        }

        MetaDataDeleter metaDataDao = getMetaDataStore();
        AttributeDatatype validator = DaoFactory.getDao(AttributeDatatype.class);

        for (Map<String, Object> m : metadata) {
            String key = MapUtil.getString(m, "key");
            String value = MapUtil.getString(m, "value");

            // Entries with a blank key are skipped silently, without an error.
            if (StringUtils.isBlank(key)) {
                continue;
            }

            WflMetaDataType metaDataType = null;
            Long idpEntityId = null;

            // Either provide a metadata type ID or a metadata short name to get a metadata type.
            Long metaDataTypeId = MapUtil.getLong(m, "metadatatypeid");

            // A type ID takes precedence. The short name is consulted only when no ID is given.
            if (metaDataTypeId != null) {
                metaDataType = metaDataTypeService.getMetaDataTypeById(metaDataTypeId, context.getPort());
            } else {
                String shortName = MapUtil.getString(m, "metadatatypeshortname");

                if (StringUtils.isNotBlank(shortName)) {
                    metaDataType = metaDataTypeService.getMetaDataTypeByShortName(shortName, context.getPort());
                }

            }

            // If no type is resolved, the value is saved without required or data type checks.
            if (metaDataType != null) {

                // When profiles are required, only the API-required flag applies. Otherwise only
                // the general required flag applies. Blank counts as missing, and both cases fail
                // with 400.
                if (idProfileSourceFlags.isProfileRequired()) {
                    if (metaDataType.getIsRequiredInAPI() && StringUtils.isBlank(value)) {
                        throw new WorkflowException("Cannot store portfolio metadata. The metadata value of metadata type '"
                                + metaDataType.getName() + "' is required for the API but not set.", 400);
                    }
                } else if (metaDataType.getIsRequired() && StringUtils.isBlank(value)) {
                    throw new WorkflowException("Cannot store portfolio metadata. The metadata value of metadata type '"
                            + metaDataType.getName() + "' is required but not set.", 400);
                }

                if (metaDataType.getDataTypeId() != null) {

                    // Values are validated only for types that carry a data type ID.
                    validator.validateValue(value, metaDataType.getDataTypeId().intValue(), context.getPort(), idProfileService::getUserInfoAsMap, connection);
                }

                // The type's workflow context ID is stored as the idp entity ID. It stays null
                // when no type is resolved.
                idpEntityId = metaDataType.getWorkflowContextId();
                metaDataTypeId = metaDataType.getId();
            }

            metaDataDao.saveValue(portfolioId, key, value, metaDataTypeId, idpEntityId, lifeTime, externalUserId, context.getPort(), connection);
        }
    }

    /**
     * Returns the metadata types mapped by metadata type ID, having all their properties accessible by model key,
     * optionally filtered by a set of locations.
     *
     * @param location A separated list of locations.
     * @return A map consisting of WflMetaDataType objects.
     * @throws SQLException       if there was a problem accessing the data source
     * @throws ServiceException   if an internal error occurred
     * @throws WorkflowException  if any other error occurred
     */
    public Map<String, Object> getMetadataTypes(@Nullable String location) throws ServiceException, SQLException, WorkflowException {
        return getMetadataTypesWithValues(location, null);
    }

    /**
     * Returns the WflMetaDataTypes mapped by metadata type ID and limited by specified locations. portfolioId
     * is used to get all values linked to the specified portfolio and append them to the metaDataType objects.
     *
     * @param location    A separated list of locations.
     * @param portfolioId The ID of the portfolio that has the values.
     * @return A map consisting of WflMetaDataType objects.
     * @throws SQLException       if there was a problem accessing the data source
     * @throws ServiceException   if an internal error occurred
     * @throws WorkflowException  if any other error occurred
     */
    public Map<String, Object> getMetadataTypesWithValues(String location, Long portfolioId)
            throws ServiceException, SQLException, WorkflowException {
        List<WflMetaDataType> list;

        if (StringUtils.isNotBlank(location)) {
            // Locations are split on EntityKind.SEPARATOR. A type found under several locations is
            // added to the list once per location.
            String[] locations = StringUtils.split(location, EntityKind.SEPARATOR);
            list = new ArrayList<>();

            for (String l : locations) {
                list.addAll(metaDataTypeService.getMetaDataTypesByLocation(l, context.getPort()));
            }
        } else {
            list = metaDataTypeService.getMetaDataTypes(context.getPort());
        }

        Map<String, Object> metaDataTypes = AbstractDao.mapById(list, WflMetaDataTypeService::toMetaDataTypeMap);

        // Add additional workflow portfolio values to metaDataTypes if a portfolioId is given
        if (portfolioId != null) {
            // The port is passed as the org ID for this lookup.
            List<WorkflPfMetaData> portfolioMetaData = getPortfolioMetadata(portfolioId, context.getPort());

            for (WorkflPfMetaData metaData : portfolioMetaData) {
                Long metaDataTypeId = metaData.getMetaDataTypeId();

                // Metadata without an associated metaDataType is skipped
                if (metaDataTypeId == null) {
                    continue;
                }

                // Keys are type IDs as strings. Example: type 7 is stored under "7".
                Object metaDataTypeObject = metaDataTypes.get(String.valueOf(metaDataTypeId));

                // Types not in the map, for instance ones filtered out by location, are skipped.
                // If several rows share a type, the last row's value wins.
                if (metaDataTypeObject instanceof Map) {
                    Map<String, Object> metaDataType = (Map<String, Object>) metaDataTypeObject;
                    metaDataType.put("portfoliovalue", metaData.getPortfolioValue());
                }
            }
        }

        return metaDataTypes;
    }

    /**
     * Retrieves WflMetaDataTypes linked to certain metadata of the given portfolio ID that match the given org ID.
     *
     * @param portfolioId The ID of the portfolio that has the metadata and metadata types
     * @param orgId       The org ID
     * @return A list of WflMetaDataType objects
     * @throws SQLException       if there was a problem accessing the data source
     * @throws ServiceException   if an internal error occurred
     * @throws WorkflowException  if any other error occurred
     * @throws NullPointerException if the portfolio ID or org ID is null
     */
    @NotNull
    public List<WflMetaDataType> getMetadataTypesForPortfolio(@NotNull Long portfolioId, @NotNull Long orgId)
            throws ServiceException, SQLException, WorkflowException {

        Objects.requireNonNull(portfolioId, "Cannot retrieve WflMetaDataTypes for portfolio. Given portfolioID must not be null.");
        Objects.requireNonNull(orgId, "Cannot retrieve WflMetaDataTypes for portfolio. Given orgID must not be null.");

        List<WorkflPfMetaData> metadata = loadPortfolioMetadata(portfolioId, orgId, true);

        if (CollectionUtil.isEmpty(metadata)) {
            return Collections.emptyList();
        }

        // Rows whose type is null are dropped. distinct relies on WflMetaDataType equality.
        return metadata.stream()
                .map(WorkflPfMetaData::getMetaDataType)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns portfolio metadata for the given portfolio ID and org ID.
     *
     * @param portfolioId The ID of the portfolio that has the metadata
     * @param orgId       The org ID
     * @return A list of WflPfMetaData objects
     * @throws SQLException       if there was a problem accessing the data source
     * @throws ServiceException   if an internal error occurred
     * @throws WorkflowException  if any other error occurred
     */
    @NotNull
    public List<WorkflPfMetaData> getPortfolioMetadata(Long portfolioId, Long orgId) throws ServiceException, SQLException, WorkflowException {
        return loadPortfolioMetadata(portfolioId, orgId, false);
    }

    /**
     * Loads all portfolio metadata for the given portfolioID and orgID.<br>If withTypes is set to true, loads the
     * portfolio metadata objects with their MetaDataTypes.
     *
     * @param portfolioId ID of the portfolio whose metadata is to be retrieved
     * @param orgId       orgId required query parameter.
     * @param withTypes   whether the MetaDataTypes are loaded as well
     * @return A list of WorkflPfMetaData objects
     * @throws SQLException       if the metadata could not be retrieved from the database
     * @throws ServiceException   if an internal error occurred
     * @throws WorkflowException  if any other error occurred
     * @throws NullPointerException if portfolio ID or org ID is null
     */
    @NotNull
    public List<WorkflPfMetaData> loadPortfolioMetadata(@NotNull Long portfolioId, @NotNull Long orgId, boolean withTypes)
            throws ServiceException, SQLException, WorkflowException {

        Objects.requireNonNull(portfolioId, "Cannot get portfolio metadata. Portfolio ID is null.");
        Objects.requireNonNull(orgId, "Cannot get portfolio metadata. OrgID is null.");

        WorkflPfMetaData example = new WorkflPfMetaData();
        example.setWorkflPortfolioId(portfolioId);
        example.setOrgId(orgId);

        List<WorkflPfMetaData> metadata = getMetaDataStore().findByExample(example, this.connection);

        if (withTypes && !metadata.isEmpty()) {

            // All referenced types are fetched in one batch call. Rows without a type ID are left
            // out of the request.
            List<Long> metadataTypeIds = metadata.stream()
                    .map(WorkflPfMetaData::getMetaDataTypeId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            if (CollectionUtil.isNotEmpty(metadataTypeIds)) {
                Map<Long, WflMetaDataType> metaDataTypes = metaDataTypeService.getMetaDataTypesByIds(metadataTypeIds, orgId);

                // If the lookup returns no entries, the rows keep whatever type they were loaded
                // with.
                if (!CollectionUtil.isEmpty(metaDataTypes)) {
                    for (WorkflPfMetaData meta : metadata) {
                        meta.setMetaDataType(metaDataTypes.get(meta.getMetaDataTypeId()));
                    }
                }
            }
        }

        return metadata;
    }

    /**
     * Copies the metadata to another portfolio with the given orgID.
     *
     * @param portfolio      The existing portfolio whose metadata is to be copied.
     * @param portfolioClone The portfolio the metadata is to be copied to.
     * @param orgId          The org ID.
     * @throws WorkflowException If the metadata cannot be cloned.
     * @throws NullPointerException If orgID, portfolio, or portfolioClone is null.
     */
    final void copyMetadata(@NotNull WorkflPortfolio portfolio, @NotNull WorkflPortfolio portfolioClone, @NotNull Long orgId)
            throws WorkflowException {

        Objects.requireNonNull(orgId, "Cannot copy metadata to another portfolio. Given orgID must not be null.");
        Objects.requireNonNull(portfolio, "Cannot copy metadata to another portfolio. Given portfolio must not be null.");
        Objects.requireNonNull(portfolioClone, "Cannot copy metadata to another portfolio. Given portfolio clone must not be null.");

        // Both portfolios must belong to orgId. A null org ID on either portfolio fails this
        // check.
        if (!(orgId.equals(portfolio.getOrgId()) && orgId.equals(portfolioClone.getOrgId()))) {
            throw new WorkflowException("Cannot copy metadata from one portfolio to another in org '" + orgId + "'. The orgIDs differ.");
        }

        try {
            List<WorkflPfMetaData> portfolioMetaData = getPortfolioMetadata(portfolio.getId(), orgId);

            for (WorkflPfMetaData metaData : portfolioMetaData) {
                WorkflPfMetaData copiedMetaData = new WorkflPfMetaData();
                AbstractDao.copyFields(metaData, copiedMetaData);
                // The portfolio ID is overwritten after copyFields, so the copy is attached to the
                // clone.
                copiedMetaData.setWorkflPortfolioId(portfolioClone.getId());
                // Each row is inserted separately. Rows inserted before a failure are not removed
                // here.
                getMetaDataStore().insert(copiedMetaData, connection);
            }
        } catch (ServiceException | SQLException | ValidationException e) {
            throw new WorkflowException("Cannot copy metadata to another portfolio: " + e.getMessage(), e);
        }
    }
}
