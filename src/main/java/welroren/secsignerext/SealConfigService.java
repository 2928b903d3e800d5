package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.SealConfigGrps;

/**
 * --------------------------------------------------------------------------
 *
 * The service for provide methods to select and assign seal configurations.
 *
 * --------------------------------------------------------------------------
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SealConfigService {

  @Injected private Connection conn;
  @Injected private ServerConfig serverSettings;
  @Injected private EmailNotificationListener sessionSetter;
  @Injected private SealSignConfigService sealSignConfigService;

  /**
   * These single-element arrays are passed as dontFilterFields to listSealConfigs, one per kind of
   * seal config listed.
   */
  private static final String[] signCertUserIdFields = {"sigCertUserIdId"};

  private static final String[] signUnitFields = {"signUnitId"};

  private static final String[] remoteSigProvFields = {"remoteSigProvId"};

  /**
   * Retrieves a seal configuration linked to a specified user within an organization.
   * <p>
   * The method performs the following steps:
   * <ul>
   *   <li>Retrieves all user IDs linked to the specified user</li>
   *   <li>For each user ID, fetches the associated seal configuration groups</li>
   *   <li>If a default configuration exists, returns it immediately</li>
   *   <li>If no default configuration is found, returns the configuration of the first available group</li>
   * </ul>
   * </p>
   * @param userId The ID of the primary user for whom to find the linked seal configuration
   * @param orgId The organization ID context for seal configuration lookup
   * @return The linked seal configuration, or null if no configuration is found
   * @throws NullPointerException if either userId or orgId is null
   */
  @Nullable
  public SealConfig findLinkedSealConfig(@NotNull final Long userId, @NotNull final Long orgId)
		  throws WorkflowException, SQLException, ServiceException  {

	Objects.requireNonNull(userId, "Cannot get linked seal config. UserIdId is null.");
	Objects.requireNonNull(orgId, "Cannot get linked seal config. OrgId is null.");

    // With no linked ids, null is returned without loading any groups.
    final List<Long> userLinkedIds = getLinkedUserIds(userId, orgId);
    if (userLinkedIds.isEmpty()) {
    	return null;
    }

    final List<SealConfigGrps> configViews = new ArrayList<>();
    // Linked ids are walked in the order returned. The first group marked default, for any id,
    // wins at once, even if groups of earlier ids were already collected.
    for (final Long uid : userLinkedIds) {
      final List<SealConfigGrps> uidConfigViews = sealSignConfigService.getSealConfigGroups(uid, orgId);
      for (final SealConfigGrps scv : uidConfigViews) {
        if (BooleanUtil.isTrue(scv.isDefault())) {
          //This is the default seal config for the user or user linked user. Directly return it.
          return sealSignConfigService.getSealConfigById(scv.getSealConfigId(), orgId);
        }
      }
      // Non-default groups are kept as a fallback. Without any default, the first group of the
      // first id that has groups decides.
      configViews.addAll(uidConfigViews);
    }
    
    if (configViews.isEmpty()) {
      return null;
    }
    return sealSignConfigService.getSealConfigById(configViews.get(0).getSealConfigId(), orgId);
  }

  private List<Long> getLinkedUserIds(@NotNull final Long userId, @NotNull final Long orgId) throws ServiceException {
    return ExternalDirectory.create(serverSettings, sessionSetter, orgId).getUserGroupIds(userId, conn, false);
  }

  /**
   * Retrieves a list of seal configuration.
   *
   * @param orgId The ID of the organization for which the seal configuration are being fetched.
   * @return A list of seal configurations that the session user can access.
   * @throws WorkflowException
   */
  @NotNull
  public List<SealConfig> listSealConfigsForOrg(@NotNull final Long orgId)
		throws ServiceException, SQLException, WorkflowException {
    
	// The two lists differ only in the fields passed as dontFilterFields.
	final List<SealConfig> sealConfigViews =
        listAccessibleSealConfigs(SealConfigUserType.WORKFLOW_ACTION, false, orgId, signCertUserIdFields);
    
    final List<SealConfig> sealConfigUnitViews =
        listAccessibleSealConfigs(SealConfigUserType.WORKFLOW_ACTION, false, orgId, signUnitFields);
    
    // The two lists are merged by entity id, so a config present in both appears once.
    return CollectionUtil.mergeByKey(sealConfigUnitViews, sealConfigViews, Entity::getId);
  }

  /**
   * Retrieves a list of seal configuration for the organization and returns them as a map.
   * @return Returns a seal configurations map
   * @throws WorkflowException
   */
  @NotNull
  public Map<String, Object> getSealConfigMap(@NotNull final Long orgId)
		throws ServiceException, SQLException, WorkflowException {
    final List<SealConfig> list = listSealConfigsForOrg(orgId);
    
    return sealSignConfigService.sealConfigsToMaps(list);
  }
  
  /**
   * Retrieves a list of available remote seal configurations for the organization and returns them as a list.
   * @param orgId The ID of the organization for which the seal configuration are being fetched.
   * @return A list of seal configurations that the session user can access.
   * @throws WorkflowException
   */
  @NotNull
  public List<SealConfig> listRemoteSealConfigs(@NotNull final Long orgId)
		  throws ServiceException, SQLException, WorkflowException {
    final List<SealConfig> sealConfigViews =
        listAccessibleSealConfigs(SealConfigUserType.WORKFLOW_ACTION, false, orgId, remoteSigProvFields);
    // Automatically select the only seal configuration and do not filter
    if (sealConfigViews.size() < 2) {
      return sealConfigViews;
    }
    
    // With two or more configs only those with autoSelect true remain. The result can be empty
    // when none is marked.
    return sealConfigViews.stream().filter(BooleanUtil.isTrueFor(SealConfig::getAutoSelect)).collect(Collectors.toList());
  }

  /**
   * Retrieves a list of available remote seal configurations for the organization and returns them as a map.
   * @param orgId The ID of the organization for which the seal configuration are being fetched.
   * @return Returns a seal configurations map
   * @throws WorkflowException
   */
  @NotNull
  public Map<String, Object> getRemoteSealConfigMap(@NotNull final Long orgId)
          throws ServiceException, SQLException, WorkflowException {
    List<SealConfig> sealConfigViews = this.listRemoteSealConfigs(orgId);
    return sealSignConfigService.sealConfigsToMaps(sealConfigViews);
  }

  
  @NotNull
  private List<SealConfig> listAccessibleSealConfigs(
    @NotNull final SealConfigUserType useType, final Boolean expWarnNotificationDeliverySip, 
    @NotNull final Long orgId, final String[] dontFilterFields)
        throws ServiceException, SQLException, WorkflowException {
    
    Objects.requireNonNull(orgId, "Cannot get seal config as map for usetype and for org. OrgId is null.");
    Objects.requireNonNull(useType, "Cannot get seal config as map for usetype and for org. UseType is null.");
    
    final List<SealConfig> sealConfigViews = sealSignConfigService.getSealConfigsForMap(useType, expWarnNotificationDeliverySip, orgId, dontFilterFields);

    // A session user is required, since access is decided by that user's linked ids. Without one,
    // ConfigLoadException is thrown.
    final Long currentUserId = this.serverSettings.getLifetime();
    if (currentUserId == null) {
      throw new ConfigLoadException("Cannot load the seal configs accessibale by user. The session user is null.");
    }
    
    final List<SealConfig> filteredItems = new ArrayList<>();
    // The linked ids are loaded once, before the loop, and reused for every seal config.
    final List<Long> uidsWithGrpPermission = getLinkedUserIds(currentUserId, orgId);
    for (final SealConfig sealConfigView :sealConfigViews) {
      final List<SealConfigGrps> scgpv =
          sealSignConfigService.listGroupsForSealConfig(sealConfigView.getId(), orgId);
      // If the seal config has no groups assigned it is not filtered by users and is accessible by all users.
      if (scgpv.isEmpty()) {
        filteredItems.add(sealConfigView);
        continue;
      }
      
      // Access is granted when at least one distinct generic user group id of the group entries is
      // among the user's generic user group ids.
      long accessibleUids = scgpv.stream()
          .map(SealConfigGrps::getGenericUserGroupId)
          .distinct()
          .filter(uidsWithGrpPermission::contains)
          .count();
      
      if (accessibleUids > 0) {
        filteredItems.add(sealConfigView);
      }
    }
    
    return filteredItems;
  }



}
