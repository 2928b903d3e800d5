/*
 * Provides request-scoped operations on the seal and sign configurations of an organisation. It
 * loads, creates, updates and deletes them through the injected OrgConfigService, and it maintains
 * the rows that link seal configs to generic user groups. Loaded configs are turned into
 * string-keyed maps enriched with details of their remote signature provider or soft signature
 * unit. toSealConfig and toSignConfig do the reverse, filling a new bean from such a map through
 * the ConfigFiller wrapper. Every database call shares the one injected Connection, and several
 * operations pass callbacks to the dao that rethrow checked exceptions as other exception types.
 * It also resolves the authentication signing unit of a remote signature provider and requests a
 * tenant seal certificate.
 */
package welroren.secsignerext;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static welroren.secsignerext.ConfigType.DIGITAL_SEAL_CONFIG;
import static welroren.secsignerext.ConfigType.DIGITAL_SIGN_CONFIG;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.GenericUserGroup;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.SealConfigGrps;
import welroren.workflow.bo.SignConfig;

/*
 * Service for the SealConfig and SignConfig beans.
 */


@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SealSignConfigService {

	/**
	 * Shared by every dao and service call in this class; no method here opens, commits or closes
	 * it, so transaction handling lies with whoever supplies it.
	 */
	@Injected
	private Connection connection;

	/**
	 * Used to look up soft signature units by ID or by certificate user, to name the seal subject
	 * and to check certificate validity, both when building maps and when resolving authentication
	 * units.
	 */
	@Injected private SoftSignUnitService2 softSignUnitService;
	@Injected private RemoteSigProvService2 remoteSigProvService;
	/**
	 * Used only to open a SigningUnit from a SoftSignUnit when an authentication signing unit is
	 * requested.
	 */
	@Injected private SignUnitLoader signUnitService;
	/**
	 * Used only by getSealConfigMap, to expand loaded generic user groups into the details stored
	 * under "genericgroups".
	 */
	@Injected private GenericUserGroupDetails groupMappingService;
	/**
	 * Used only by requestTenantSeal, to request the seal certificate with the collected tenant
	 * attributes.
	 */
	@Injected private CertServiceMgrFacade sealRequestService;
	/**
	 * Used only to read the tenant attribute set whose organisation fields feed the seal request.
	 */
	@Injected private TenantConfigService orgService;
	/**
	 * Central config store: nearly every read, write and delete of seal or sign configs goes
	 * through it, always with the config type constant and the shared connection.
	 */
	@Injected private OrgConfigService dao;

	/**
	 * Fetches the SealConfig repository from the static registry on every call and casts it;
	 * nothing is cached in a field.
	 */
	private static SealConfigDao sealConfigDao() {
		return (SealConfigDao) OrgConfigService.repositoryOf(SealConfig.class);
	}

	/**
	 * Fetches the repository for the seal-config-to-group mapping rows on every call; used for
	 * query-by-example reads, deletes and inserts of those rows.
	 */
	private static SealConfigGrpsDao sealConfigGrpsDao() {
		return (SealConfigGrpsDao) OrgConfigService.repositoryOf(SealConfigGrps.class);
	}

	// ******************************************************************************
	// * HELPERS
	// ******************************************************************************

	@NotNull
	final Map<String, Object> sealConfigsToMaps(@NotNull final List<SealConfig> configs) {
		// Checked exceptions from the conversion are rethrown as the unchecked
		// ConfigLoadException so they can leave the mapping callback.
		return AbstractDao.mapById(configs, configItem -> {
			try {
				return configToMap(configItem);
			} catch (ServiceException | SQLException | WorkflowException exc) {
				throw new ConfigLoadException("Cannot convert the seal config into a map: "+ exc.getMessage(), exc);
			}

		});
	}

	/**
	 * Starts from the entity's column map, adds display keys with default values, and then
	 * overwrites those defaults with provider and sign unit details. Example: a config with remote
	 * provider ID 5 and neither a sign unit nor a certificate user gives isremote true,
	 * remotesigprovname from the provider if it is found, active and valid still TRUE, and
	 * signunitid null.
	 */
	public Map<String, Object> configToMap(@NotNull final SealSignConfig config) throws SQLException, ServiceException, WorkflowException {
		Objects.requireNonNull(config, "Cannot convert seal or sign config to a map. SealConfig is null.");
		final Map<String, Object> map = AbstractDao.toMap((Entity) config);
		// These keys are put with null values first, so the map always contains them even when no
		// provider or unit is found.
		map.put("signunitid", null);
		map.put("signunitholdername", null);
		map.put("remotesigprovname", null);
		map.put("visibleintenant", config.getTenantVisibilityId());
		map.put("visibleintenantname", TenantVisibilityBL.describe(config.getTenantVisibilityId()));
		map.put("description", config.getDescription());
		map.put("active", TRUE); // must be overwritten if a signunit exists
		map.put("valid", TRUE); // must be overwritten if a signunit exists
		// Always FALSE here; no branch below changes it.
		map.put("preferred", FALSE);
		// Derived only from whether a provider ID is set, not from whether the provider can be
		// loaded.
		map.put("isremote", config.getRemoteSigProvId() != null);
		// Like the toMap call above, this cast requires the config to also be an Entity; otherwise
		// a ClassCastException is thrown.
		map.put("belongstodifferentorg", ((Entity) config).isInherited());

		// find the remote signature provider or the sigunit that belongs to the selected pattern
		if (config.getRemoteSigProvId() != null) {
			// Looked up in the config's own org; a null result just leaves remotesigprovname null,
			// without an error.
			final RemoteSigProv prov = remoteSigProvService.getById(config.getOrgId(), config.getRemoteSigProvId());
			if (prov != null) {
				map.put("remotesigprovname", prov.getName());
			}
		}
		// This check is independent of the provider check above, so a config carrying both a
		// provider ID and a sign unit ID gets both sets of details.
		if (config.getSignUnitId() != null) {
			// An explicit sign unit ID takes priority; the certificate user branch runs only when
			// no sign unit ID is set.
			putSignUnitDetails(map, softSignUnitService.getSoftSignUnitById(config.getSignUnitId(), config.getOrgId()));

		} else if (config.getSigCertUserIdId() != null) {

			// use the first available soft signature unit
			final Boolean sealFlag = (config instanceof SealConfig)? TRUE : null;
			final List<SoftSignUnit> units = softSignUnitService.getSoftSignUnitsForUser(
					config.getSigCertUserIdId(), config.getOrgId(), sealFlag
			);
			// Only the first returned unit is used; when none are returned, the active and valid
			// defaults and the null signer keys remain.
			if (CollectionUtil.size(units) > 0) {
				putSignUnitDetails(map, units.get(0));
			}
		}
		return map;
	}

	/**
	 * Overwrites the signer keys and the active and valid defaults from configToMap, and adds
	 * subject and certificate validity dates. valid comes from the service's validity check, not
	 * from comparing the two dates here.
	 */
	private final void putSignUnitDetails(final Map<String, Object> map, final SoftSignUnit unit) {
		map.put("signunitholdername", unit.getHolderName());
		map.put("signunitid", unit.getId());
		map.put("subject", softSignUnitService.getSealName(unit));
		map.put("validnotbefore", unit.getCertValidNotBefore());
		map.put("validnotafter", unit.getCertValidNotAfter());
		map.put("valid", softSignUnitService.isWithinValidity(unit));
		map.put("active", unit.isActive());
	}

	/**
	 * Turns a prefixed signer string into a map of the three signer columns. Example: "remote-12"
	 * gives remotesigprovid=12 with the other two null, and "local-7" gives signunitid=7. A null
	 * or empty string gives an empty map, so fillConfig touches no signer field. Any other prefix
	 * raises a WorkflowException with status 400, and a non-numeric suffix such as "local-x" makes
	 * Long.valueOf throw NumberFormatException.
	 */
	private final Map<String, Long> parseSignerIds(@Nullable final String signerId, @NotNull final Long orgId) throws WorkflowException {
		if (StringUtils.isEmpty(signerId)) {
			return Collections.emptyMap();
		}
		final Map<String, Long> map = new HashMap<>();
		// All three keys start as null so that fillConfig clears every signer column not chosen
		// here; sigcertuseridid is never filled in this method, so it is cleared whenever a signer
		// string is given.
		map.put("remotesigprovid", null);
		map.put("signunitid", null);
		map.put("sigcertuseridid", null);
		if (signerId.startsWith("remote-")) {
			map.put("remotesigprovid", Long.valueOf(signerId.substring("remote-".length())));
			Logger.debug(() ->
						 "Setting the remote signature provider with ID "+ signerId+ " for sealing."
			);

		} else if (signerId.startsWith("local-")) {
			final Long signUnitId = Long.valueOf(signerId.substring("local-".length()));
			map.put("signunitid", signUnitId);
			Logger.debug(() ->
						 "Setting the signUnitId "+ signUnitId+ " of the SoftSignUnit " + signerId + " for sealing.");

		} else {
			// Reached for any non-empty string that starts with neither "remote-" nor "local-".
			throw new WorkflowException("Illegal remote signature provider or SoftSignUnit ID "+ signerId, 400);
		}

		// usergroupids are set somewhere else
		return map;
	}

	/**
	 * Get the list of generic user groups that belong to a seal config ID.
	 *
	 * @param sealConfigId The seal config for which to return the belonging generic usergroups ID.
	 * @param orgId        The organisation to which this operation belongs.
	 *
	 * @return The list of generic usergroups that are mapped to the provided seal config.
	 *
	 * @throws WorkflowException If the usergroups could not be loaded.
	 */
	@NotNull
	public List<GenericUserGroup> getGenericUserGroups(
			@NotNull final Long sealConfigId,
			@NotNull final Long orgId
	) throws SQLException, ServiceException, WorkflowException {

		// The real lookup runs inside the callback passed to dao.listConfigs for the seal config
		// type. The callback ignores its wrapper argument and loads the groups for the given ID,
		// rethrowing checked failures as ArchiveStateException with the config ID in the message.
		return dao.listConfigs(orgId, DIGITAL_SEAL_CONFIG, wrapper -> {
			try {
				return loadGenericUserGroups(sealConfigId, orgId);
			} catch (ServiceException | SQLException | WorkflowException exc) {
				throw new ArchiveStateException("Could not get list of generic usergroups of the seal config with ID '"+
															sealConfigId+"'.", exc);
			}

		}, connection);
	}

	@NotNull
	private final List<GenericUserGroup> loadGenericUserGroups(
			@NotNull final Long sealConfigId,
			@NotNull final Long orgId
	) throws SQLException, ServiceException, WorkflowException {
		// Both IDs are checked again here because this is also the body of the callback.
		Objects.requireNonNull(sealConfigId, "Cannot get list of seal config groups. Seal config ID is null.");
		Objects.requireNonNull(orgId, "Cannot get list of seal config groups. OrgId is null.");
		final SealConfigGrps groups = new SealConfigGrps();
		groups.setSealConfigId(sealConfigId);
		// Query by example with only the seal config ID set, so every mapping row of that config
		// matches, whatever its group.
		final List<SealConfigGrps> allSealConfigGroups = sealConfigGrpsDao().findByExample(groups, connection);
		// Returns early with an empty list, so the group mapping call is skipped when the config
		// has no mappings.
		if (allSealConfigGroups.isEmpty()) {
			return Collections.emptyList();
		}
		return dao.mapGenericUserGroups(allSealConfigGroups, orgId, connection);
	}

	@NotNull
	public List<SealConfigGrps> getSealConfigGroups(
			@NotNull final Long genericGroupId,
			@NotNull final Long orgId
	) throws SQLException, ServiceException, WorkflowException {
		// The example has only the generic group ID set, so it matches the mapping rows of that
		// group across all seal configs.
		final SealConfigGrps groups = new SealConfigGrps();
		groups.setGenericUserGroupId(genericGroupId);
		return loadSealConfigGroups(groups, orgId);
	}

	@NotNull
	public List<SealConfigGrps> listGroupsForSealConfig(
			@NotNull final Long sealConfigId,
			@NotNull final Long orgId
	) throws SQLException, ServiceException, WorkflowException {
		// Returns the mapping rows themselves, not the GenericUserGroup objects that
		// getGenericUserGroups returns.
		final SealConfigGrps groups = new SealConfigGrps();
		groups.setSealConfigId(sealConfigId);
		return loadSealConfigGroups(groups, orgId);
	}

	@NotNull
	private final List<SealConfigGrps> loadSealConfigGroups(
			@NotNull final SealConfigGrps groups,
			@NotNull final Long orgId
	) throws SQLException, ServiceException, WorkflowException {
		// Every field set on the example becomes a filter. Unlike loadGenericUserGroups, an empty
		// result is still passed on to the mapping call.
		final List<SealConfigGrps> allGenericGroups = sealConfigGrpsDao().findByExample(groups, connection);
		return dao.mapGenericUserGroupMappings(allGenericGroups, orgId, connection);
	}

	/**
	 * Builds up a map from a seal config and it's mapped generic usergroups
	 *
	 * @param sealConfigId The ID of the seal config for which to return the structured data's map.
	 *
	 * @return A map with the generic seal configs.
	 */
	public Map<String, Object> getSealConfigMap(@NotNull final Long sealConfigId, @NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
		// Loading by ID throws WorkflowException if the load fails, before any group lookup
		// happens. The group list is then loaded separately through getGenericUserGroups.
		final Map<String, Object> map = configToMap(getSealConfigById(sealConfigId, orgId));
		final List<GenericUserGroup> groups = getGenericUserGroups(sealConfigId, orgId);
		// The details built from the group list are stored under the key "genericgroups" next to
		// the config's own keys.
		return MapUtil.withEntry(map, "genericgroups", groupMappingService.getGroupDetails(groups));
	}

	// ******************************************************************************
	// * SEAL CONFIG SERVICE
	// ******************************************************************************

	@NotNull
	public List<SealConfig> getSealConfigsByOrg(@NotNull final Long orgId) throws WorkflowException {
		Objects.requireNonNull(orgId, "Cannot get seal config for org. OrgId is null.");
		try {
			// ServiceException and SQLException are wrapped in WorkflowException with the original
			// as cause, so callers handle only one checked type.
			return dao.listConfigsByOrg(orgId, DIGITAL_SEAL_CONFIG, connection);
		} catch (ServiceException | SQLException exc) {
			throw new WorkflowException("Could not load seal config for org;: "+ exc.getMessage(), exc);
		}

	}

	@NotNull
	public List<SealConfig> getSealConfigsByUseType(
			@Nullable final SealConfigUserType useType,
			@NotNull final Long orgId
	) throws WorkflowException {
		Objects.requireNonNull(orgId, "Cannot get seal config for usetype and for org. OrgId is null.");
		// A null use type means no use filter: every seal config of the org is returned.
		if (useType == null) {
			return getSealConfigsByOrg(orgId);
		}
		// The pattern has orgId and exactly one use flag set to TRUE.
		final SealConfig config = newSealConfigForUseType(useType, orgId);
		try {
			return dao.listConfigsByPattern(orgId, DIGITAL_SEAL_CONFIG, config, connection);
		} catch (ServiceException | SQLException exc) {
			throw new WorkflowException("Could not load seal config for a use type: " + exc.getMessage(), exc);
		}

	}

	@NotNull
	public List<SealConfig> getSealConfigsBySignUnit(
			@NotNull final Long signUnitId,
			@NotNull final Long orgId
	) throws WorkflowException {
		Objects.requireNonNull(orgId, "Cannot get seal config by referenced signunits and for org. OrgId is null.");
		Objects.requireNonNull(signUnitId, "Cannot get seal config by referenced signunits and for org. SignUnitId is null.");

		// Only orgId and the sign unit ID are set on the pattern, so configs are selected by the
		// unit they reference.
		final SealConfig config = new SealConfig();
		config.setOrgId(orgId);
		config.setSignunitid(signUnitId);

		try {
			return dao.listConfigsByPattern(orgId, DIGITAL_SEAL_CONFIG, config, connection);
		} catch (ServiceException | SQLException exc) {
			throw new WorkflowException("Could not load seal config for referenced sigunit id: "+ exc.getMessage(), exc);
		}
	}

	@NotNull
	public List<SealConfig> getSealConfigsByRemoteSigProv(
			@NotNull final Long remoteSigProvId,
			@NotNull final Long orgId
	) throws WorkflowException {
		Objects.requireNonNull(orgId, "Cannot get seal config by referenced remote signature provider and for org. OrgId is null.");
		Objects.requireNonNull(remoteSigProvId, "Cannot get seal config by referenced remote signature provider and for org. RemoteSigProvId is null.");

		// Same as the sign unit lookup, but the pattern carries the remote provider ID instead.
		final SealConfig config = new SealConfig();
		config.setOrgId(orgId);
		config.setRemoteSigProvId(remoteSigProvId);

		try {
			return dao.listConfigsByPattern(orgId, DIGITAL_SEAL_CONFIG, config, connection);
		} catch (ServiceException | SQLException exc) {
			throw new WorkflowException("Could not load seal config for referenced remote signature provider id: "+
												exc.getMessage(), exc);
		}

	}

	/**
	 * Runs the same pattern query as getSealConfigsByUseType, but the use type is required, so
	 * there is no fallback to all configs.
	 */
	public List<SealConfig> getAvailableSealConfigs(
			@NotNull final SealConfigUserType useType,
			@NotNull final Long orgId
	) throws WorkflowException {
		Objects.requireNonNull(orgId, "Cannot get available seal config for usetype and for org. OrgId is null.");
		Objects.requireNonNull(
				useType,
				"Cannot get available seal config for usetype and for org. SignAndSealUseType is null."
		);

		final SealConfig config = newSealConfigForUseType(useType, orgId);
		try {
			return  dao.listConfigsByPattern(orgId, DIGITAL_SEAL_CONFIG, config, connection);
		} catch (ServiceException | SQLException exc) {
			throw new WorkflowException("Could not load seal config for a use type: " + exc.getMessage(), exc);
		}

	}

	public SealConfig getAvailableSealConfig(
			@NotNull final SealConfigUserType useType,
			@NotNull final Long orgId
	) throws WorkflowException {
		// Returns whichever element CollectionUtil.getFirst takes from the list, so the result
		// depends on the order the dao returns.
		return CollectionUtil.getFirst(getAvailableSealConfigs(useType, orgId));
	}

	@NotNull
	public SealConfig getSealConfigById(
			@NotNull final Long sealConfigId,
			@NotNull final Long orgId
	) throws WorkflowException {
		Objects.requireNonNull(sealConfigId, "Cannot get seal config by id. SealConfigId is null.");
		Objects.requireNonNull(orgId, "Cannot get seal config by id. OrgId is null.");
		try {
			// The cast fails with ClassCastException if the dao returns an object of another type.
			return (SealConfig) dao.getConfigById(sealConfigId, orgId, DIGITAL_SEAL_CONFIG, connection);
		} catch (ServiceException | SQLException exc) {
			throw new WorkflowException("Could not load the seal config by ID: " + exc.getMessage(), exc);
		}

	}

	public SealConfig getSealConfigByShortName(
			@NotNull final String sealConfigShortName,
			@NotNull final Long orgId
	) throws ServiceException, SQLException, WorkflowException {
		Objects.requireNonNull(sealConfigShortName, "Cannot get seal config by short name. SealConfig short name is null.");
		Objects.requireNonNull(orgId, "Cannot get seal config by short name. OrgId is null.");

		final SealConfig config = new SealConfig();
		config.setOrgId(orgId);
		config.setShortName(sealConfigShortName);

		// Unlike getSealConfigById, exceptions from the dao propagate unwrapped.
		return dao.findConfigByPattern(orgId, DIGITAL_SEAL_CONFIG, config, connection);
	}

	public void updateSealConfig(
			@NotNull final Long sealConfigId,
			@NotNull final Long orgId,
			@NotNull final SealConfig config
	) throws ServiceException, SQLException, WorkflowException {
		// Arguments are passed straight to the dao; note that updateConfigById takes the org ID
		// before the config ID, the reverse of getConfigById.
		dao.updateConfigById(orgId, sealConfigId, config, DIGITAL_SEAL_CONFIG, connection);
	}

	public void deleteSealConfig(@NotNull final Long sealConfigId, @NotNull final Long orgId) throws ServiceException, WorkflowException, SQLException {
		Objects.requireNonNull(sealConfigId, "Cannot delete the seal config. Seal config ID is null.");
		Objects.requireNonNull(orgId, "Cannot delete the seal config. OrgId is null.");

		// The callback deletes with an example carrying only this seal config ID, so every group
		// mapping of the config is removed. This happens before the config row itself is deleted
		// by ID.
		dao.deleteConfigs(orgId, DIGITAL_SEAL_CONFIG, wrapper -> {
			final SealConfigGrps groups = new SealConfigGrps();
			groups.setSealConfigId(sealConfigId);
			try {
				sealConfigGrpsDao().delete(groups, connection);
			} catch (ServiceException | SQLException exc) {
				throw new SealConfigException("Cannot not delete the seal config group mappings for seal config '"+
													  sealConfigId+"': "+ exc.getMessage(), exc);
			}

		}, connection);

		dao.deleteConfigById(sealConfigId, orgId, DIGITAL_SEAL_CONFIG, connection);
	}

	public void deleteSoftSignUnitOfSealConfig(@NotNull final Long sealConfigId, @NotNull final Long orgId) throws ServiceException, WorkflowException, SQLException {
		// The value passed as sealConfigId is used as the key for both findById and
		// deleteActiveSignUnit on the soft sign unit repository. The unit's org must equal orgId
		// before deletion.
		dao.deleteConfigs(orgId, DIGITAL_SEAL_CONFIG, wrapper -> {
			try {
				final SoftSignUnitDao unitDao = (SoftSignUnitDao) OrgConfigService.repositoryOf(SoftSignUnit.class);
				if (!unitDao.findById(sealConfigId, connection).getOrgId().equals(orgId)) {
					throw new SealConfigException("Cannot remove softsignunit via seal config. The softsignunit belongs to a different org.");
				}
				unitDao.deleteActiveSignUnit(sealConfigId.longValue(), connection);

			} catch (ServiceException | ValidationException | SQLException | WorkflowException exc) {
				// The message takes the org from the wrapper, not from the orgId argument.
				throw new ArchiveStateException("Could not remove softsign unit via seal config with ID '"
																	+ sealConfigId + "' in org '"+ wrapper.getOrgId()+ "'.", exc);
			}

		}, connection);
	}

	public void deleteSealConfigMapping(@NotNull final Long genericUserGroupId, @NotNull final Long orgId) throws ServiceException, WorkflowException, SQLException {
		Objects.requireNonNull(genericUserGroupId, "Cannot delete seal config mapping. Generic group ID is null.");
		Objects.requireNonNull(orgId, "Cannot delete seal config mapping. OrgId is null.");
		// The example carries only the generic group ID, so the group's mappings to every seal
		// config are removed.
		dao.deleteConfigs(orgId, DIGITAL_SEAL_CONFIG, wrapper -> {
			try {
				final SealConfigGrps mapping = new SealConfigGrps();
				mapping.setGenericUserGroupId(genericUserGroupId);
				sealConfigGrpsDao().delete(mapping, connection);
			} catch (ServiceException | SQLException exc) {
				throw new SealConfigException("Cannot delete seal config group mapping: "+ exc.getMessage(), exc);
			}

		}, connection);
	}

	public void updateSealConfigMapping(
			@NotNull final Long sealConfigId,
			@NotNull final Long orgId,
			@NotNull final List<Long> genericUserGroupIds
	) throws ServiceException, WorkflowException, SQLException {
		Objects.requireNonNull(sealConfigId, "Cannot update seal config mapping. Seal config ID is null.");
		Objects.requireNonNull(orgId, "Cannot update seal config mapping. OrgId is null.");
		Objects.requireNonNull(genericUserGroupIds, "Cannot update seal config mapping. List with generic user groups is null.");
		// The group list is replaced inside the callback given to updateConfigForOrg; checked
		// failures surface as SealConfigException.
		dao.updateConfigForOrg(sealConfigId, orgId, DIGITAL_SEAL_CONFIG, wrapper -> {
			try {
				updateGroupMappings(sealConfigId, genericUserGroupIds);
			} catch (ServiceException | SQLException | ValidationException exc) {
				throw new SealConfigException("Cannot delete seal config group mapping: "+ exc.getMessage(), exc);
			}

		}, connection);
	}

	/**
	 * Replaces all mappings by deleting, then inserting. Example: config 3 mapped to groups 10 and
	 * 12 and called with [10, 11] deletes both old rows (logging 2), then inserts rows for 10 and
	 * 11. An empty list leaves the config with no mappings, and a repeated ID causes one insert
	 * call per occurrence.
	 */
	private final void updateGroupMappings(
			@NotNull final Long sealConfigId,
			@NotNull final List<Long> genericUserGroupIds
	) throws ServiceException, SQLException, ValidationException {
		final SealConfigGrps mapping = new SealConfigGrps();
		mapping.setSealConfigId(sealConfigId);
		final SealConfigGrpsDao repository = sealConfigGrpsDao();
		final long deleted = repository.delete(mapping, connection);
		Logger.info("Deleted "+ deleted+ " generic usergroup mappings for seal config with ID '"+ sealConfigId+"'.");

		// re-insert the mapping
		if (CollectionUtil.isNotEmpty(genericUserGroupIds)) {
			for (final Long groupId : genericUserGroupIds) {
				final SealConfigGrps newMapping = new SealConfigGrps();
				newMapping.setSealConfigId(sealConfigId);
				newMapping.setGenericUserGroupId(groupId);
				repository.insert(newMapping, connection);
			}
		}
	}

	public void createSealConfig(@NotNull final SealConfig config, @NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
		Objects.requireNonNull(orgId, "Cannot create seal config. OrgId is null.");
		Objects.requireNonNull(config, "Cannot create seal config. Seal config pattern is null.");
		// The ID returned by the insert is discarded; callers get no handle on the new config from
		// this method.
		dao.insertConfigAndGetId(orgId, DIGITAL_SEAL_CONFIG, config, connection);
	}

	@NotNull
	public List<SealConfig> getMappedSealConfigs(
			@NotNull final Long genericUserGroupId,
			@NotNull final Long orgId
	) throws SQLException, ServiceException, WorkflowException {
		Objects.requireNonNull(orgId, "Cannot get mapped seal configs for generic group id. OrgId is null.");
		Objects.requireNonNull(genericUserGroupId, "Cannot get mapped seal configs for generic group id. Generic group ID is null.");

		// Builds a nested query inside the callback. The mapping example filters rows by generic
		// group, uses refs as its select-list pattern, and names the mapping table. The outer
		// SealConfig pattern then keeps configs whose sealConfigId is IN that subquery. The org on
		// the outer pattern comes from the wrapper, not directly from the orgId argument.
		return dao.listConfigs(orgId, DIGITAL_SEAL_CONFIG, wrapper -> {
			try {
				final SealConfigGrps refs = new SealConfigGrps();
				refs.setSealConfigId(1L);

				final SealConfigGrps mapping = new SealConfigGrps();
				mapping.setGenericUserGroupId(genericUserGroupId);
				mapping.setTableName("SealConfigGrps");
				mapping.setSelectListPattern(refs);

				final SealConfig pattern = new SealConfig();
				pattern.setOrgId(wrapper.getOrgId());
				pattern.addCondition("sealConfigId", Entity.IN, mapping);
				return sealConfigDao().findByExample(pattern, connection);

			} catch (ValidationException | SQLException exc) {
				throw new ConfigLoadException("Cannot load the mapped seal config for generic user group with ID '"+
													   genericUserGroupId+"' in org with ID '"+ wrapper.getOrgId()+"': "+
													   exc.getMessage(), exc);
			}

		}, connection);
	}

	@NotNull
	private final SealConfig newSealConfigForUseType(@NotNull final SealConfigUserType useType, @NotNull final Long orgId) {
		final SealConfig config = new SealConfig();
		config.setOrgId(orgId);
		switch (useType) {
		case API:
			config.setApiUse(TRUE);
			break;
		case WORKFLOW_ACTION:
			config.setWorkflowUse(TRUE);
			break;
		case AUTOMATICAL_SEALING:
			config.setAutomaticSealUse(TRUE);
			break;
		case AUDIT_LOG:
			config.setAuditLogUse(TRUE);
			break;
		case AUTHENTICATION:
			config.setAuthUse(TRUE);
			break;
		default:
		}
		return config;
	}

	@NotNull
	private final SignConfig newSignConfigForUseType(@NotNull final SealConfigUserType useType, @NotNull final Long orgId) {
		final SignConfig config = new SignConfig();
		config.setOrgId(orgId);
		switch (useType) {
		case API:
			config.setApiUse(TRUE);
			break;
		case WORKFLOW_ACTION:
			config.setWorkflowUse(TRUE);
			break;
		case AUTOMATICAL_SEALING:
			config.setAutomaticSealUse(TRUE);
			break;
		case AUDIT_LOG:
			config.setAuditLogUse(TRUE);
			break;
		case AUTHENTICATION:
			config.setAuthUse(TRUE);
			break;
		default:
		}
		return config;
	}

	public Map<String, Object> getSignConfigAsMap(@NotNull final Long signConfigId, @NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
		// Unlike getSealConfigMap, no generic user groups are added, since only seal configs have
		// group mappings here.
		return configToMap(getSignConfigById(signConfigId, orgId));
	}

	@NotNull
	public List<SignConfig> getSignConfigsByOrg(@NotNull final Long orgId) throws SQLException, ServiceException, WorkflowException {
		Objects.requireNonNull(orgId, "Cannot get sign config for org. OrgId is null.");
		// Unlike getSealConfigsByOrg, dao exceptions are not wrapped, so ServiceException and
		// SQLException reach the caller.
		return dao.listConfigsByOrg(orgId, DIGITAL_SIGN_CONFIG, connection);

	}

	@NotNull
	public List<SignConfig> getSignConfigsByUseType(@Nullable final SealConfigUserType useType, @NotNull final Long orgId) throws WorkflowException, ServiceException, SQLException {
		Objects.requireNonNull(orgId, "Cannot get seal config for usetype and for org. OrgId is null.");
		// A null use type returns all sign configs of the org; that path throws unwrapped dao
		// exceptions, while the pattern query below wraps them.
		if (useType == null) {
			return getSignConfigsByOrg(orgId);
		}
		final SignConfig config = newSignConfigForUseType(useType, orgId);
		try {
			return dao.listConfigsByPattern(orgId, DIGITAL_SIGN_CONFIG, config, connection);
		} catch (ServiceException | SQLException exc) {
			throw new WorkflowException("Could not load seal config for a use type: " + exc.getMessage(), exc);
		}

	}

	/**
	 * Load the matching sealconfigs for the use type, optionally restricted by the authentication flag and the
	 * short names.
	 */
	@NotNull
	final List<SealConfig>
	getSealConfigsForMap(@NotNull final SealConfigUserType useType, final Boolean authUse, @NotNull final Long orgId, final String[] shortNames) throws ServiceException, SQLException, WorkflowException {
		// Both arguments are required even though the return type allows an empty list.
		Objects.requireNonNull(
				orgId,
				"Cannot get seal config as map for usetype and for org. OrgId is null."
		);
		Objects.requireNonNull(
				useType,
				"Cannot get seal config as map for usetype and for org. UseType is null."
		);

		final SealConfig pattern = newSealConfigForUseType(useType, orgId);
		// Overwrites the auth flag set from the use type, even with null. Example: useType
		// AUTHENTICATION with authUse null leaves authUse null on the pattern, so only orgId and
		// shortNames remain as filters.
		pattern.setAuthUse(authUse); // might be null
		if (shortNames != null) {
			try {
				// The IN condition restricts the matches to the given short names; a rejected
				// condition surfaces as ServiceException.
				pattern.addCondition("shortName", Entity.IN, shortNames);
			} catch (ValidationException e) {
				throw new ServiceException(e.getMessage(), e);
			}
		}

		return dao.listConfigsByPattern(orgId, DIGITAL_SEAL_CONFIG, pattern, connection);
	}

	@NotNull
	public SignConfig getSignConfigById(
			@NotNull final Long signConfigId,
			@NotNull final Long orgId
	) throws WorkflowException {
		Objects.requireNonNull(signConfigId, "Cannot get sign config by id. SignConfigId is null.");
		Objects.requireNonNull(orgId, "Cannot get sign config by id. OrgId is null.");

		try {
			// The cast fails with ClassCastException if the dao returns an object of another type.
			return (SignConfig) dao.getConfigById(signConfigId, orgId, DIGITAL_SIGN_CONFIG, connection);
		} catch (ServiceException | SQLException exc) {
			throw new WorkflowException("Could not load sign confiog by ID: " + exc.getMessage(), exc);
		}

	}

	public SignConfig getSignConfigByShortName(@NotNull final String signConfigShortName,@NotNull  final Long orgId) throws ServiceException, SQLException, WorkflowException {
		Objects.requireNonNull(signConfigShortName, "Cannot get sign config by short name. SignConfig short name is null.");
		Objects.requireNonNull(orgId, "Cannot get sign config by short name. OrgId is null.");

		final SignConfig signConfigPattern = new SignConfig();
		signConfigPattern.setOrgId(orgId);
		signConfigPattern.setShortName(signConfigShortName);

		// Exceptions propagate unwrapped, as in the seal short name lookup.
		return dao.findConfigByPattern(orgId, DIGITAL_SIGN_CONFIG, signConfigPattern, connection);
	}

	public void updateSignConfig(@NotNull final Long signConfigId, @NotNull final Long orgId, @NotNull final SignConfig signConfig) throws ServiceException, SQLException, WorkflowException {
		dao.updateConfigById(orgId, signConfigId, signConfig, DIGITAL_SIGN_CONFIG, connection);
	}

	public void deleteSignConfig(@NotNull final Long signConfigId, @NotNull final Long orgId) throws ServiceException, WorkflowException, SQLException {
		// Unlike deleteSealConfig, no mapping rows are removed first, and no null checks are made.
		dao.deleteConfigById(signConfigId, orgId, DIGITAL_SIGN_CONFIG, connection);
	}

	public void createSignConfig(@NotNull final SignConfig signConfig, @NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
		Objects.requireNonNull(orgId, "Cannot create sign config. OrgId is null.");
		Objects.requireNonNull(signConfig, "Cannot create sign config. Seal config pattern is null.");
		// The ID returned by the insert is discarded.
		dao.insertConfigAndGetId(orgId, DIGITAL_SIGN_CONFIG, signConfig, connection);
	}

	/**
	 * Request the qSealId for the provided tenant address.
	 *
	 * @param tenantId The tenant for which the seal should be requested.
	 *
	 * @return The result of the seal request.
	 */
	public GeneratedSealWithProfile requestTenantSeal(@NotNull final Long tenantId) throws WorkflowException {
		Objects.requireNonNull(tenantId, "Cannot request a seal for the tenant. tenantId is null.");
		// Proceeds only when OrgManager.isTenant reports true for this ID. Otherwise it
		// throws ConfigLoadException before any config is read.
		if (!OrgManager.isTenant(tenantId, connection)) {
			throw new ConfigLoadException("Cannot request a seal for tenant '"+ tenantId+
												  "' as it is an org. The seal can be requested for tenants only.");
		}
		// Fields of the seal request come from the tenant's attribute set, except the name, which
		// is taken from the loaded tenant record. They are passed in this order: name, department,
		// country, state or province, locality, postal code, street address.
		final ConfigResolver resolver = orgService.getTenantAttributeSet(tenantId);
		final OrgData attributesForSeal = new OrgData(
				OrgConfigService.loadTenant(tenantId, connection).getName(),
				resolver.get(TenantOrganisationAttribute.ORG_DEPARTMENT_NAME),
				resolver.get(TenantOrganisationAttribute.ORG_COUNTRY),
				resolver.get(TenantOrganisationAttribute.ORG_STATE_OR_PROVINCE),
				resolver.get(TenantOrganisationAttribute.ORG_LOCALITY),
				resolver.get(TenantOrganisationAttribute.ORG_POSTALCODE),
				resolver.get(TenantOrganisationAttribute.ORG_STREETADDRESS)
		);

		try {
			// Every checked failure of the request, including mail and XML signature errors, is
			// wrapped in a single WorkflowException.
			return sealRequestService.requestQSealIdCertificate(tenantId, attributesForSeal);

		} catch (ServiceException | XmlCryptoException | SQLException | WorkflowException | ParseException | IOException | MailException exc) {
			throw new WorkflowException("Could not request a qSealId: " + exc.getMessage(), exc);
		}

	}

	public void createTenantSealConfig(@NotNull final SealConfig sealConfig, @NotNull final Long tenantId) throws WorkflowException {
		Objects.requireNonNull(sealConfig, "Cannot create seal config for the tenant. SealConfig pattern is null.");
		Objects.requireNonNull(tenantId, "Cannot create seal config for the tenant. Tenant ID is null.");
		// Same tenant check as requestTenantSeal: an ID that OrgManager does not report as a
		// tenant is refused before any insert.
		if (!OrgManager.isTenant(tenantId, connection)) {
			throw new ConfigLoadException("Cannot create seal config for seal for tenant '"+ tenantId
												  +"' as it is an org. The seal config can be created for tenants only.");
		}
		try {
			// The config is inserted with the tenant ID as its org ID.
			dao.insertConfigAndGetId(tenantId, DIGITAL_SEAL_CONFIG, sealConfig, connection);
		} catch (ServiceException | SQLException | WorkflowException exc) {
			throw new WorkflowException("Could not create a seal config for the tenant: " + exc.getMessage(), exc);
		}

	}
	// *****************************************************************************
	// * UtiL
	// *****************************************************************************

	/**
	 * Find the remote signature provider that can be used to sign or seal a document using the provided seal config or config
	 * pattern.
	 *
	 * @param sealSignConfig The pattern to find the remote signature provider.
	 *
	 * @return A remote signature provider that can be used or null if no there is one found.
	 *
	 * @throws WorkflowException If the signature provider could not be loaded or if the config is used for local sealing.
	 */
	@Nullable
	public RemoteSigProv getRemoteSigProvForSealConfig(
			@NotNull final SealConfig sealSignConfig,
			@NotNull final Long orgId
	) throws ServiceException, SQLException, WorkflowException {
		// load the selected remote signature provider from the database
		if (sealSignConfig.getRemoteSigProvId() != null) {
			// First case: the config names a provider explicitly, so it is loaded through
			// getCheckedById with the flag true.
			return  remoteSigProvService.getCheckedById(orgId, true, sealSignConfig.getRemoteSigProvId());

			// load the default signature provider
		} else if ((sealSignConfig.getSignUnitId() != null) && BooleanUtil.isTrue(sealSignConfig.getAuthUse())) {
			// Second case: the config has a sign unit and its auth flag is TRUE. The result is the
			// first provider of the org that is preferred and active and whose authentication seal
			// config is this config. A config with only a certificate user ID never reaches this
			// case.
			final RemoteSigProv pattern = new RemoteSigProv();
			pattern.setOrgId(orgId);
			pattern.setPreferred(TRUE); // find preferred remote signature providers
			pattern.setAuthSealConfigId(sealSignConfig.getId());
			pattern.setActive(TRUE);
			return CollectionUtil.getFirst(remoteSigProvService.listByPattern(pattern, orgId));
		} else {
			// Third case, status 403. Example: a config with sign unit 4, authUse FALSE and no
			// provider ends here.
			throw new WorkflowException("Cannot get remote signature provider for seal config. The seal config '"+
												sealSignConfig+"' is configured to be used for local sealing.", 403);
		}

	}

	public SoftSignUnit getAuthSoftSignUnit(@NotNull final RemoteSigProv prov) throws ServiceException, SQLException, ConfigException, WorkflowException {
		Objects.requireNonNull(prov, "Cannot create authentication sign unit. Remote signature provider is null.");
		// A null config means the provider has neither an auth seal config nor an auth sign
		// config, which leads to the exception below.
		final SealSignConfig config = findAuthConfig(prov);
		if (config != null) {
			return getSoftSignUnitFor(config, prov);
		}
		throw new WorkflowException("Cannot get signunit to connect to SwissCom AIS or authenticate seal-me requests since no"+
											" authentication certificate is configured for the selected remote"+
											" signature provider with ID "+ prov.getId()+ ".");
	}

	public SigningUnit getAuthSignUnit(
			@NotNull final RemoteSigProv prov
	) throws ServiceException, SQLException, ConfigException, WorkflowException {
		Objects.requireNonNull(prov, "Cannot create authentication sign unit. Remote signature provider is null.");
		// Same lookup as getAuthSoftSignUnit, but the unit found is opened as a SigningUnit.
		final SealSignConfig config = findAuthConfig(prov);

		if (config != null) {
			return getAuthSignUnitFor(config, prov);
		}
		throw new WorkflowException("Cannot connect to SwissCom AIS or authenticate seal-me requests since no"+
											" authentication certificate is configured for the selected remote"+
											" signature provider with ID "+ prov.getId()+ ".");
	}

	/**
	 * The seal config ID takes precedence when both are set; both lookups use the provider's org.
	 * Returns null when neither ID is set, and callers turn that into a WorkflowException.
	 */
	private final SealSignConfig findAuthConfig(@NotNull final RemoteSigProv prov) throws WorkflowException {
		// the authentication can be done via sign or seal config
		if (prov.getAuthSealConfigId() != null) {
			return getSealConfigById(prov.getAuthSealConfigId(), prov.getOrgId());
		} else if (prov.getAuthSignConfigId() != null) {
			return getSignConfigById(prov.getAuthSignConfigId(), prov.getOrgId());
		}
		return null;
	}

	private final SigningUnit getAuthSignUnitFor(
			@NotNull final SealSignConfig config,
			@NotNull final RemoteSigProv prov
	) throws ServiceException, SQLException, WorkflowException {
		final SoftSignUnit unit = getSoftSignUnitFor(config, prov);
		// Opens the unit with the shared connection; this opening step is the only difference from
		// getAuthSoftSignUnit.
		return signUnitService.openSigningUnit(unit, connection);
	}

	private final SoftSignUnit getSoftSignUnitFor(
			@NotNull final SealSignConfig config,
			@NotNull final RemoteSigProv prov
	) throws ServiceException, SQLException, WorkflowException {
		// The explicit sign unit ID takes priority over the certificate user ID. Both lookups run
		// in the provider's org rather than the config's org.
		if (config.getSignUnitId() != null) {
			return softSignUnitService.getSoftSignUnitById(config.getSignUnitId(), prov.getOrgId());
		} else if (config.getSigCertUserIdId() != null) {
			return softSignUnitService.getSoftSignUnitByUserId(config.getSigCertUserIdId(), prov.getOrgId());
		} else {
			throw new WorkflowException("Cannot connect to SwissCom AIS or authenticate seal-me requests since no authentication certificate is configured for the selected remote"+
												" signature provider with ID "+ prov.getId()+ ".");
		}

	}

	@NotNull
	public SealConfig toSealConfig(
			@NotNull final Map<String, Object> configAsMap,
			@NotNull final Long orgId
	) throws WorkflowException, ValidationException {
		// The filler wraps a fresh empty SealConfig, so only the fields fillConfig sets, or marks
		// as null columns, carry data.
		return fillConfig(configAsMap, orgId, new ConfigFiller<>(new SealConfig()));
	}

	@NotNull
	public SignConfig toSignConfig(
			@NotNull final Map<String, Object> configAsMap,
			@NotNull final Long orgId
	) throws WorkflowException, ValidationException {
		// Same as toSealConfig, but it wraps a fresh SignConfig.
		return fillConfig(configAsMap, orgId, new ConfigFiller<>(new SignConfig()));
	}

	@NotNull
	private final <T extends SealSignConfig> T fillConfig(@NotNull final Map<String, Object> theConfigAsMap, @NotNull final Long orgId, ConfigFiller<T> filler)
			throws WorkflowException, ValidationException {
		// set the signer IDs
		parseSignerIds(
				MapUtil.getString(theConfigAsMap, new String[] { "remotesigprovorsoftsignunitid" }),
				orgId
		).forEach((fieldKey, idValue) -> {
			// A null value marks the column under that key as null through setNullColumns instead
			// of calling a setter. Non-null values go to the setter chosen by case-insensitive key
			// match.
			if (idValue == null) {
				filler.clearField(fieldKey);
			} else if (fieldKey.equalsIgnoreCase("remotesigprovid")) {
				filler.setRemoteSigProvId(idValue);
			} else if (fieldKey.equalsIgnoreCase("signunitid")) {
				filler.setSignUnitId(idValue);
			} else if (fieldKey.equalsIgnoreCase("sigcertuseridid")) {
				filler.setSigCertUserId(idValue);
			}
		});

		// set the basics
		filler.setShortName(StringUtils.trimToNull(InputValidator.validate(
				MapUtil.getString(theConfigAsMap, new String[] { "shortname" })
		)));
		// prevent change the description if no was provided
		filler.setDescription(StringUtils.trimToNull(InputValidator.validate(
				MapUtil.getString(theConfigAsMap, new String[] { "description" })
		)));
		// Whatever InputValidator.validate returns is trimmed with trimToNull, so blank text ends
		// up null and is recorded as a null column. The short name above is also set to null when
		// blank, but it is not recorded this way.
		if (filler.getDescription() == null) {
			filler.clearField("description");
		}
		filler.setLabel(StringUtils.trimToNull(InputValidator.validate(
				MapUtil.getString(theConfigAsMap, new String[] { "label" })
		)));
		// Same rule as the description: blank or absent text is recorded as a null column.
		if (filler.getLabel() == null) {
			filler.clearField("label");
		}
		// The creation date is set to the current time on every fill, including when the result is
		// used for an update.
		filler.setCreated(new Date());

		// The org always comes from the argument; the map is not read for an org ID.
		filler.setOrgId(orgId);

		// without a provided tenant visibility the default depends on whether the org is a tenant
		Long tenantvisibilityId = MapUtil.getLong(theConfigAsMap, "visibleintenant", "tenantvisibilityid");
		if (tenantvisibilityId == null) {
			tenantvisibilityId = OrgManager.isTenantCached(orgId)?
									  TenantVisibilityBL.VISIBLE_ONLY_ON_TENANTS
									  : TenantVisibilityBL.VISIBLE_ONLY_ON_PARENT;
		}
		filler.setVisibleInTenant(tenantvisibilityId);

		// set the flags
		filler.applyAttribute("apiuse", theConfigAsMap);
		// Each flag is set by reflection under its own map key, with the value converted to the
		// setter's parameter type. A name without a matching setter is skipped silently.
		filler.applyAttribute("auditloguse", theConfigAsMap);
		filler.applyAttribute("authuse", theConfigAsMap);
		filler.applyAttribute("automaticsealuse", theConfigAsMap);
		filler.applyAttribute("workflowuse", theConfigAsMap);

		return filler.getConfig();
	}

	/**
	 * Deletes all seal and sign configs in an organisation.
	 *
	 * @param orgId The ID of the organisation to clear.
	 *
	 * @return The number of seal and sign configs deleted.
	 */
	public long deleteAllConfigsOfOrg(@NotNull final Long orgId) throws ServiceException, SQLException {
		Objects.requireNonNull(orgId, "Cannot delete seal and sign configs in org. OrgId is null.");

		// Returns the sum of the rows deleted for each of the two config types, deleting seal
		// configs first.
		return dao.deleteAllForOrg(orgId, DIGITAL_SEAL_CONFIG, connection) +
				dao.deleteAllForOrg(orgId, DIGITAL_SIGN_CONFIG, connection);
	}

	/**
	 * Wrap a seal or a sign config to set the fields but without knowing the type. The operations work on the internally
	 * wrapped object.
	 */
	private static class ConfigFiller<T extends SealSignConfig> {

		/**
		 * The constructor sets exactly one of these two fields and the other stays null. Every
		 * setter writes to whichever field is set, and the getters rely on that.
		 */
		private SealConfig sealConfig;
		private SignConfig signConfig;

		public ConfigFiller(@NotNull final T config) {
			Objects.requireNonNull(config, "Cannot wrap the seal or sign config in the filler. Config is null.");
			// Anything that is not a SealConfig is cast to SignConfig, so any other SealSignConfig
			// type causes a ClassCastException here.
			if (config instanceof SealConfig) {
				this.sealConfig = (SealConfig) config;
			} else {
				this.signConfig = (SignConfig) config;
			}

		}

		private final void invokeSetter(
				final SealSignConfig config,
				final String attrField,
				@NotNull final Map<String, Object> theConfigAsMap
		) {
			// The setter is found by the attribute name, and its first parameter type drives the
			// conversion of the map value. A missing setter makes the call a no-op, and reflection
			// failures become ArchiveStateException.
			final Method method = AccessorUtils.findSetter(config, attrField);
			if (method != null) {
				Class<?> paramClass = method.getParameterTypes()[0];
				try {
					method.invoke(config, BooleanUtil.convert(theConfigAsMap.get(attrField), paramClass));
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException exc) {
					throw new ArchiveStateException("Cannot set attribute in field " + attrField+ ": " + exc.getMessage(), exc);
				}
			}
		}

		public void applyAttribute(final String attrField, @NotNull final Map<String, Object> theConfigAsMap) {
			if (sealConfig != null) { invokeSetter(sealConfig, attrField, theConfigAsMap); }
			if (signConfig != null) { invokeSetter(signConfig, attrField, theConfigAsMap); }
		}

		public void setOrgId(@NotNull final Long orgId) {
			if (sealConfig != null) { sealConfig.setOrgId(orgId); }
			if (signConfig != null) { signConfig.setOrgId(orgId); }
		}

		public void setCreated(@NotNull final Date created) {
			if (sealConfig != null) { sealConfig.setDateCreated(created); }
			if (signConfig != null) { signConfig.setDateCreated(created); }
		}

		public void setDescription(final String description) {
			if (sealConfig != null) { sealConfig.setDescription(description); }
			if (signConfig != null) { signConfig.setDescription(description); }
		}

		/**
		 * Relies on the constructor invariant: when sealConfig is null, signConfig is set.
		 */
		public String getDescription() {
			if (sealConfig != null) {
				return sealConfig.getDescription();
			}
			return signConfig.getDescription();
		}

		public void setLabel(final String label) {
			if (sealConfig != null) { sealConfig.setLabel(label); }
			if (signConfig != null) { signConfig.setLabel(label); }
		}

		public String getLabel() {
			if (sealConfig != null) { return sealConfig.getLabel(); }
			return signConfig.getLabel();
		}

		public void setShortName(final String shortName) {
			if (sealConfig != null) { sealConfig.setShortName(shortName); }
			if (signConfig != null) { signConfig.setShortName(shortName); }
		}

		public void setSignUnitId(final Long signUnitId) {
			// The two bean types name this setter differently, setSignunitid versus setSignUnitId,
			// which is why the wrapper dispatches by type here.
			if (sealConfig != null) { sealConfig.setSignunitid(signUnitId); }
			if (signConfig != null) { signConfig.setSignUnitId(signUnitId); }
		}

		public void setSigCertUserId(final Long sigCertUserId) {
			if (sealConfig != null) { sealConfig.setSigCertUserIdId(sigCertUserId); }
			if (signConfig != null) { signConfig.setSigCertUserIdId(sigCertUserId); }
		}

		public void setRemoteSigProvId(final Long remoteSigProvId) {
			if (sealConfig != null) { sealConfig.setRemoteSigProvId(remoteSigProvId); }
			if (signConfig != null) { signConfig.setRemoteSigProvId(remoteSigProvId); }
		}

		public void setVisibleInTenant(final Long visibleInTenant) {
			if (sealConfig != null) { sealConfig.setTenantVisibilityId(visibleInTenant); }
			if (signConfig != null) { signConfig.setTenantVisibilityId(visibleInTenant); }
		}

		/**
		 * The given name is recorded as a null column on the wrapped bean; fillConfig passes map
		 * keys such as "signunitid" or "description" as the column names.
		 */
		public void clearField(final String field) {
			if (sealConfig != null) { sealConfig.setNullColumns(field); }
			if (signConfig != null) { signConfig.setNullColumns(field); }
		}

		/**
		 * Getting the wrapped sign or seal configs.
		 *
		 * @return Either the wrapped seal or sign config.
		 */
		@NotNull
		@SuppressWarnings("unchecked")
		public T getConfig() {
			// The cast is unchecked; it holds because the constructor stored the same object it
			// received as T.
			return (T) ((sealConfig != null)? sealConfig : signConfig);
		}

	}

}
