package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemoteSigProv;

/**
 * --------------------------------------------------------------------------
 * Service class for {@link RemoteSigProv}.
 * --------------------------------------------------------------------------
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class RemoteSigProvService2 {

  @Injected private Connection conn;
  @Injected private OrgConfigService provDao;
  @Injected private OrgTenantHelper orgTenantHelper;

  /**
   * The repository registered for RemoteSigProv must be a RemoteSigProvRepository, or this cast
   * throws ClassCastException.
   */
  private RemoteSigProvRepository getRepository() {
    return (RemoteSigProvRepository) OrgConfigService.repositoryOf(RemoteSigProv.class);
  }

  /**
   * Runs {@code idConsumer} for the given org through the tenant helper.
   *
   * @param orgId Mandator id. Must not be {@code null}.
   * @param idConsumer Method to call.
   */
  public void forEachOrg(@NotNull final Long orgId, final IdConsumer idConsumer) {
    orgTenantHelper.forEachOrgAndTenant(orgId, idConsumer);
  }

  private RemoteSigProv loadById(@NotNull final Long orgId, @NotNull final Long id)
      throws SQLException, ServiceException {
    return (RemoteSigProv) provDao.getConfigById(id, orgId, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, conn);
  }

  @NotNull
  private List<RemoteSigProv> listForOrgs(@NotNull final Long orgId, @NotNull Function<OrgIdWrapper<RemoteSigProv>, List<RemoteSigProv>> function)
      throws SQLException, ServiceException, WorkflowException {
    // listConfigs invokes the callback with an org id in a wrapper. The callbacks below query with
    // that id, not with orgId.
    return provDao.listConfigs(orgId, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, function, conn);
  }

  /**
   * Counts the number of active remote signature providers for the given signature type.
   *
   * @param signatureType the signature type to count active providers for
   * @param orgId the id of the organization
   * @return the number of active remote signature providers matching the given signature type
   * @throws ServiceException If the configuration cannot be loaded or counted.
   */
  public long countActive(final int signatureType, @NotNull final Long orgId)
      throws ServiceException {
    // The callback cannot throw the checked exceptions, so they are wrapped in
    // ArchiveStateException with the original as cause.
    return provDao.getLongValue(orgId, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG,
        orgIdWrapper -> {
          try {
            return countActiveForOrg(signatureType, orgIdWrapper.getOrgId());
          } catch (final SQLException | ServiceException e) {
            throw new ArchiveStateException("Cannot get number of active remote signature provider: " + e.getMessage(), e);
          }
        }, conn);
  }

  @NotNull
  private Long countActiveForOrg(final int signatureType, final Long orgId)
      throws SQLException, ServiceException {
    // This is a query-by-example pattern. Only the fields set here, org id, active plus one signature
    // type flag, take part in the count.
    final RemoteSigProv remoteSigProvForProviderTypeSearch = new RemoteSigProv();
    remoteSigProvForProviderTypeSearch.setOrgId(orgId);
    remoteSigProvForProviderTypeSearch.setActive(Boolean.TRUE);
    setSignatureType(remoteSigProvForProviderTypeSearch, signatureType);
    return getRepository().count(remoteSigProvForProviderTypeSearch, conn);
  }

  private static void setSignatureType(final RemoteSigProv remoteSigProv, final int signatureType)
      throws ServiceException {
    // Only 8, 9, 17 and 18 map to a flag. Any other number throws ServiceException instead of
    // running a query without a type condition.
    switch (signatureType) {
      case 8:
        remoteSigProv.setSigType8(Boolean.TRUE);
        break;
      case 9:
        remoteSigProv.setSigType9(Boolean.TRUE);
        break;
      case 17:
        remoteSigProv.setSigType17(Boolean.TRUE);
        break;
      case 18:
        remoteSigProv.setSigType18(Boolean.TRUE);
        break;
      default:
         throw new ServiceException ("Cannot set signature type for remote signature provider as signature type '" 
          + signatureType + "' is unknown. See types in WorkflActionTypeBL.");
    }
  }

  /**
   * Returns the provider details as a map. Credentials and the partner role are removed from the map.
   *
   * @param remoteSigProv To transfer to map. Must not be {@code null}.
   * @return Map transferred config.
   * @throws WorkflowException If there was a technical || logical problem.
   */
  public Map<String, Object> getDetailsAsMap(@NotNull final RemoteSigProv remoteSigProv)
      throws WorkflowException {
    Objects.requireNonNull(remoteSigProv, "Cannot get remote signature provider details as map. RemoteSigProv is null.");
    // A provider without an org id throws NullPointerException before any map is built.
    final Long orgId = Objects.requireNonNull(remoteSigProv.getOrgId(), "Cannot get remote signature provider details as map. OrgId is not set in remoteSigProv.");

    final Map<String, Object> remoteSigProvMap = AbstractDao.toMap(remoteSigProv);
    // These keys must match the names AbstractDao.toMap produces. If a field is renamed, its value
    // stays in the returned map.
    remoteSigProvMap.remove("partneraccount");
    remoteSigProvMap.remove("partneraccountpwd");
    remoteSigProvMap.remove("httpbasicauthuser");
    remoteSigProvMap.remove("httpbasicauthpwd");
    remoteSigProvMap.remove("partnerrole");
    remoteSigProvMap.put("belongstodifferentorg", remoteSigProv.getBelongsToDifferentOrg());

    // The type id must be set, since intValue() below throws NullPointerException on null.
    final Long remoteSigProvTyp = remoteSigProv.getRemSigProvTypeId();
    remoteSigProvMap.put("remsigtype", RemSigProvTypeRepository.getProviderName(remoteSigProvTyp));
    remoteSigProvMap.put("remotesigprovname", remoteSigProv.getName());
    remoteSigProvMap.put("remotesigprovicon", RemoteSigProvService.getProviderTypeKey(remoteSigProvTyp.intValue()));

    // The display name falls back to the provider type name when the name is null or empty.
    String name = remoteSigProv.getName();
    if (StringUtils.isEmpty(name)) {
      name = RemSigProvTypeRepository.getProviderName(remoteSigProv.getRemSigProvTypeId());
    }
    remoteSigProvMap.put("identityverifierid", remoteSigProv.getId());
    remoteSigProvMap.put("identityverifiername", name);
    remoteSigProvMap.put("identityverifier", RemSigProvTypeRepository.getProviderName(remoteSigProv.getRemSigProvTypeId()));
    remoteSigProvMap.put("identityverifiertype", remoteSigProv.getRemSigProvTypeId());
    remoteSigProvMap.put("identityverifiericon", RemoteSigProvService.getProviderTypeKey(remoteSigProv.getRemSigProvTypeId().intValue()));
    // The key is put with null so it is always present in the map.
    remoteSigProvMap.put("identityverifierurl", null);
    return remoteSigProvMap;
  }

  /**
   * Returns remote signature provider config with methods and values.
   *
   * @param id remote signature provider id
   * @return Config.
   * @throws SQLException When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public RemoteSigProv getById(@NotNull final Long orgId, @NotNull final Long id)
      throws SQLException, ServiceException {
    return loadById(orgId, id);
  }

  /**
   * Returns remote signature provider config with methods and values.
   *
   * @param id remote signature provider id
   * @return Config.
   * @throws SQLException When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   * @throws WorkflowException If digital sealing is required but not allowed by the provider.
   */
  public RemoteSigProv getCheckedForSealingById(@NotNull final Long orgId, final boolean onlyActive, @Nullable final Boolean digitalSealReq,
      @NotNull final Long id)
      throws SQLException, ServiceException, WorkflowException {
    RemoteSigProv remoteSigProvider = getCheckedById(orgId, onlyActive, id);
    // A null digitalSealReq means no sealing requirement. Only TRUE demands the sigType17 flag.
    if (digitalSealReq != null && digitalSealReq && !remoteSigProvider.getSigType17()) {
      throw new WorkflowException("Did not find an active remote signature provider allow fo digital sealing with ID '" + orgId + "'.");
    }
    return remoteSigProvider;
  }

  /**
   * Returns remote signature provider config with methods and values.
   *
   * @param orgId org id of the provider
   * @param onlyActive if {@code true} an inactive provider leads to an exception
   * @param id remote signature provider id
   * @return Config.
   * @throws SQLException When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   * @throws WorkflowException If an active provider is required but the provider is inactive.
   */
  public RemoteSigProv getCheckedById(@NotNull final Long orgId, final boolean onlyActive, @NotNull final Long id)
      throws SQLException, ServiceException, WorkflowException {
    // The active check is skipped when onlyActive is false, so inactive providers are returned as
    // well.
    final RemoteSigProv remoteSigProv = loadById(orgId, id);

    // Check if remote signature provider is active.
    if (onlyActive && !remoteSigProv.isActive()) {
      throw new WorkflowException("Did not find an active remote signature provider with ID '" + orgId + "'.");
    }
    return remoteSigProv;
  }

  /**
   * Returns meta data of a remote signature provider as list.
   *
   * @param remoteSigProvPattern the search pattern
   * @return list with remote signature provider
   * @throws SQLException    When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public List<RemoteSigProv> listByPattern(@NotNull final RemoteSigProv remoteSigProvPattern, @NotNull final Long orgId)
      throws ServiceException, SQLException, WorkflowException {
    Objects.requireNonNull(remoteSigProvPattern, "Cannot load the remote signature provider by pattern. Pattern is null.");
    Objects.requireNonNull(orgId, "Cannot load the remote signature provider by pattern. OrgId is null.");
    return provDao.listConfigsByPattern(orgId, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, remoteSigProvPattern, conn);
  }

  /**
   * Returns meta data of all remote signature provider configs, optionally limited to active ones.
   *
   * @return list with remote signature provider
   * @throws SQLException    When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public List<RemoteSigProv> list(final boolean onlyActive, @NotNull final Long orgId)
      throws SQLException, ServiceException, WorkflowException {
    return listForOrgs(orgId, (final OrgIdWrapper<RemoteSigProv> wrapper) -> {
      try {
        // isTenant is evaluated for the outer orgId, not the wrapper's id, once per callback call.
        return queryProviders(onlyActive, OrgManager.isTenant(orgId, conn), wrapper.getOrgId());
      } catch (final SQLException | ServiceException e) {
        throw new ArchiveStateException("Cannot get remote signature provider list: " + e.getMessage(), e);
      }
    }
    );
  }

  @NotNull
  private List<RemoteSigProv> queryProviders(final boolean onlyActive, final boolean isChildOrg, final Long orgId)
      throws SQLException, ServiceException {
    if (orgId == null) {
      throw new ServiceException("Cannot get list of remote signature provider. Org ID is null.");
    }

    final RemoteSigProv pattern = new RemoteSigProv();
    // Results are ordered by provider type ascending, the same order queryProvidersByTypes uses.
    pattern.setOrderBy("remSigProvTypeId ASC");
    pattern.setOrgId(orgId);
    if (onlyActive) {
      pattern.setActive(Boolean.TRUE);
    }
    // Tenant visibility is applied here only for child orgs. queryProvidersByTypes always calls it
    // and passes the flag through.
    if (isChildOrg) {
      provDao.setTenantVisibility(pattern, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, isChildOrg, orgId, conn);
    }
    return getRepository().findByExample(pattern, conn);
  }

  /**
   * Returns meta data of all remote signature provider configs of the given provider types.
   *
   * @param providerTypes type of provider
   * @return list with remote signature provider
   * @throws SQLException    When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public List<RemoteSigProv> listProvidersByTypes(final int[] providerTypes, final boolean onlyActive,
      @NotNull final Long orgId)
      throws SQLException, ServiceException, WorkflowException {
    return listForOrgs(orgId, (final OrgIdWrapper<RemoteSigProv> wrapper) -> {
      try {
        return queryProvidersByTypes(providerTypes, null, onlyActive, OrgManager.isTenant(orgId, conn), wrapper.getOrgId());
      } catch (final SQLException | ServiceException e) {
        throw new ArchiveStateException("Cannot get remote signature provider list for remote signature provider types: "
            + e.getMessage(), e);
      }
    }
    );
  }

  /**
   * Returns meta data of all remote signature provider configs supporting the given signature types.
   *
   * @param signatureType signature type of provider
   * @return list with remote signature provider
   * @throws SQLException    When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  @NotNull
  public List<RemoteSigProv> listProvidersBySignatureTypes(final int[] signatureType, final boolean onlyActive, @NotNull final Long orgId)
      throws SQLException, ServiceException, WorkflowException {
    return listForOrgs(orgId, (final OrgIdWrapper<RemoteSigProv> wrapper) -> {
      try {
        return queryProvidersByTypes(null, signatureType, onlyActive, OrgManager.isTenant(orgId, conn), wrapper.getOrgId());
      } catch (final SQLException | ServiceException e) {
        throw new ArchiveStateException("Cannot get remote signature provider list for signature type: " + e.getMessage(), e);
      }
    }
    );
  }

  @NotNull
  private List<RemoteSigProv> queryProvidersByTypes(final int[] providerTypes, final int[] signatureType,
      final boolean onlyActive, final boolean isChildOrg, @NotNull final Long orgId)
      throws ServiceException, SQLException {
    final RemoteSigProv pattern = new RemoteSigProv();
    pattern.setOrgId(orgId);
    if (onlyActive) {
      pattern.setActive(Boolean.TRUE);
    }

    // Signature types.
    if (signatureType != null) {
      // All given types are set as flags on the same pattern. An unknown type aborts the whole
      // query with ServiceException, and an empty array adds no type condition.
      for (final int type : signatureType) {
        setSignatureType(pattern, type);
      }
    }

    // Remote signature provider type.
    if (providerTypes != null) {
      // A single type becomes a plain equality on remSigProvTypeId. Any other length, an empty
      // array included, goes through the IN pattern with the list of types.
      if (providerTypes.length == 1) {
        pattern.setRemSigProvTypeId((long) providerTypes[0]);
      } else {
        try {
          pattern.addCondition("remSigProvTypeId", Entity.IN, CollectionUtil.toList(providerTypes));
        } catch (final ValidationException verifystack) {
          throw new ServiceException("Cannot set QBE pattern IN for remote signature provider types: " + verifystack.getMessage(), verifystack);
        }
      }
    }
    // Unlike queryProviders, this runs for every org, with isChildOrg passed as given.
    provDao.setTenantVisibility(pattern, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, isChildOrg, orgId, conn);
    pattern.setOrderBy("remSigProvTypeId ASC");
    return getRepository().findByExample(pattern, conn);
  }

  /**
   * Save the remote signature provider to the database.
   *
   * @param remoteSigProv The object to handle the settings of the the remote signature provider. Must not be <code>null</code>.
   * @param orgId The id of the organization. Must not be <code>null</code>.
   * @throws SQLException When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   * @throws WorkflowException When there was a technical || logical problem.
   */
  public void save(@NotNull final RemoteSigProv remoteSigProv, @NotNull final Long orgId)
      throws SQLException, ServiceException, WorkflowException {
    provDao.insertConfigAndGetId(orgId, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, remoteSigProv, conn);
  }

  /**
   * Deletes the remote signature provider from the database.
   *
   * @param orgId   Org ID. Must not be <code>null</code>.
   * @param id   remote signature provider id to delete. Must not be <code>null</code>.
   * @throws WorkflowException When there was a technical || logical problem.
   * @throws SQLException When there was a problem with the database connection.
   * @throws ServiceException When there was a problem with the service connection.
   */
  public void delete(@NotNull final Long orgId, @NotNull final Long id)
      throws WorkflowException, SQLException, ServiceException {
    provDao.deleteConfigById(orgId, id, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, conn);
  }

  /**
   * Updates the remote signature provider of the database.
   *
   * @param remoteSigProv
   *          remote signature provider to update. Must not be {@code null}.
   */
  public void update(@NotNull final Long orgId, @NotNull final Long id, @NotNull final RemoteSigProv remoteSigProv)
      throws ServiceException, SQLException, WorkflowException {
    // updateConfigById takes id before orgId, the reverse of the other calls in this class.
    provDao.updateConfigById(id, orgId, remoteSigProv, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, conn);
  }

  /**
   * Sets a remote signature provider active or inactive.
   *
   * @param orgId
   * @param id
   * @param active
   * @throws WorkflowException
   * @throws SQLException
   * @throws ServiceException
   */
  public void setActive(@NotNull final Long orgId, @NotNull final Long id, final boolean active)
      throws ServiceException, SQLException, WorkflowException {
    // Only the active flag is set on a fresh object. What the update does with the other, unset
    // fields is up to updateConfigById.
    final RemoteSigProv remoteSigProv = new RemoteSigProv();
    remoteSigProv.setActive(Boolean.valueOf(active));
    provDao.updateConfigById(id, orgId, remoteSigProv, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, conn);
  }

  public long deleteAll(@NotNull final Long orgId)
      throws ServiceException, SQLException {
    // The return value is the number reported by deleteAllForOrg.
    return provDao.deleteAllForOrg(orgId, ConfigType.REMOTE_SIGNATURE_RPOVIDER_CONFIG, conn);
  }

  /**
   * Checks whether the provider supports signature type 17 and none of the types 18, 8 and 9.
   *
   * @param remoteSigProv            The remote signature provider configuration to validate. If null returns false.
   * @return boolean - true if only signature type 17 is supported, otherwise false.
   */
  public static boolean hasOnlySigType17(final RemoteSigProv remoteSigProv) {
    if (remoteSigProv == null) {
      return false;
    }
    // BooleanUtil makes a null flag count as not set. For example, sigType17 TRUE with the other
    // three null gives true.
    return BooleanUtil.isTrue(remoteSigProv.getSigType17()) && BooleanUtil.isNotTrue(remoteSigProv.getSigType18())
        && BooleanUtil.isNotTrue(remoteSigProv.getSigType8()) && BooleanUtil.isNotTrue(remoteSigProv.getSigType9());
  }

  /**
   * @param remoteSigProvs
   * @param signatureType
   * @return The providers supporting the signature type.
   */
  public static List<RemoteSigProv> filterBySignatureType(final List<RemoteSigProv> remoteSigProvs, final int signatureType) {
    // A null list returns null, not an empty list. Otherwise a new list holds only the matching
    // providers.
    if (remoteSigProvs == null) {
      return remoteSigProvs;
    }
    return remoteSigProvs.stream().filter(rsp -> supportsSignatureType(rsp, signatureType)).collect(Collectors.toList());
  }

  /**
   *
   * @param remoteSigProvs
   * @param signatureType
   * @return True if any provider supports the signature type.
   */
  public static boolean anySupports(final List<RemoteSigProv> remoteSigProvs, final int signatureType) {
    if (remoteSigProvs == null) {
      return false;
    }
    for (final RemoteSigProv rsp : remoteSigProvs) {
      if (supportsSignatureType(rsp, signatureType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any type other than 8, 9, 17 and 18 yields false.
   */
  public static boolean supportsSignatureType(final RemoteSigProv options, final int signatureType) {
    if (options == null) {
      return false;
    }
    switch (signatureType) {
      case 8:
        return options.getSigType8();
      case 9:
        return options.getSigType9();
      case 17:
        return options.getSigType17();
      case 18:
        return options.getSigType18();
      default:
        return false;
    }
  }

  /**
   * Finds out if a remote signature provider has at least one signature option (signature or seal methods) set.
   * @return True if at least one of signature or seal methods has been selected.
   */
  public static boolean hasAnySignatureType(RemoteSigProv remoteSigProv, Long orgId) {
    // Returns on the first set flag, checked in the order 18, 8, 9, 17; false only when none is
    // set.
    if (remoteSigProv == null) {
      return false;
    }
    if (remoteSigProv.getSigType18()) {
      return true;
    }
    if (remoteSigProv.getSigType8()) {
      return true;
    }
    if (remoteSigProv.getSigType9()) {
      return true;
    }
    if (remoteSigProv.getSigType17()) {
      return true;
    }
    return false;
  }

  /**
   * A null provider gets an immutable empty set; otherwise a new mutable set is built. Null flags
   * count as not set.
   */
  public static Set<Integer> getSignatureTypes(RemoteSigProv options) {
    if (options == null) {
      return Collections.emptySet();
    }
    Set<Integer> signatureTypes = new HashSet<>();
    if (BooleanUtil.isTrue(options.getSigType18())) {
      signatureTypes.add(18);
    }
    if (BooleanUtil.isTrue(options.getSigType8())) {
      signatureTypes.add(8);
    }
    if (BooleanUtil.isTrue(options.getSigType9())) {
      signatureTypes.add(9);
    }
    if (BooleanUtil.isTrue(options.getSigType17())) {
      signatureTypes.add(17);
    }
    return signatureTypes;
  }

}
