/*
 * Serves directory lookups for one OIDC identity provider of an organisation: loadAll builds one
 * service per provider, and each service answers group searches, user group lists and membership
 * checks. Every lookup branches on the provider's Graph API flag. With the flag, groups come from
 * a Graph client, taken from the login session or built from the provider credentials. Without it,
 * group ids come from the OIDC session's user info or token claims, and configured groups are
 * matched by name instead of by external id. Lookups of a user's groups start from the session
 * held in the organization field, which must be an AzureAdSession, and member group ids are cached
 * under a key that getUserMemberGroups and getUserMemberGroupsLocal share.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Directory service backed by an OIDC identity provider.
 *
 * If the provider has the Graph API option enabled, groups are looked up through the Graph API client; otherwise the group ids are taken
 * from the OIDC session of the current user.
 */
public class AzureAdDirectoryService extends DirectoryService {

  /**
   * The identity provider this service reads; its Graph API flag, group provider and group claim
   * decide which path each lookup takes.
   */
  private OidcIdentityProv provider;
  /**
   * Zero means not computed yet; hashCode fills it on first use.
   */
  private int cachedHashCode;

  public AzureAdDirectoryService(ExternalDirectory directoryService, Long organizationId, OidcIdentityProv provider, ServerConfig organization,
      EmailNotificationListener settings) {
    super(directoryService, organizationId, organization, settings);
    this.provider = provider;
  }

  /**
   * Builds one service per OIDC identity provider listed for the organisation, all sharing the
   * given manager, configuration and settings. No providers gives an empty list, and SQL or
   * workflow errors become a ServiceException.
   */
  public static List<? extends DirectoryServiceApi> loadAll(ExternalDirectory directoryService, Connection connection, Long organizationId,
      ServerConfig organization, EmailNotificationListener settings) throws ServiceException {
    try {
      List<OidcIdentityProv> identityProviders = ServiceLocator.getInstance().getOidcIdentityProvService().listOidcIdentityProviders(organizationId);
      if (identityProviders.isEmpty()) {
        return Collections.emptyList();
      }

      List<DirectoryServiceApi> directoryServicesToUse = new ArrayList<DirectoryServiceApi>();
      for (OidcIdentityProv identityProvider : identityProviders) {
        directoryServicesToUse.add(new AzureAdDirectoryService(directoryService, organizationId, identityProvider, organization, settings));
      }

      return directoryServicesToUse;
    } catch (SQLException | WorkflowException e) {
      throw new ServiceException("Error while querying all oidc identity providers for directory service usage", e);
    }
  }

  @Override
  @NotNull
  public List<? extends ExternalGroup> findUserGroups(String userName, String dn, Predicate<ExternalGroup> groupFilter, boolean forceRefresh,
      final Connection connection, boolean strict) throws ServiceException {

    // Only the user's own login session can supply groups: a session that is no AzureAdSession, or
    // one opened with a different provider, yields an empty list before any remote call is made.
    if ((!(organization instanceof AzureAdSession)) || (!((AzureAdSession) organization).getIdentityProvider().equals(getProvider()))) {
      // user did not login with azure ad
      return Collections.emptyList();
    }

    List<ExternalGroup> groups = new ArrayList<ExternalGroup>();
    if (getProvider().isGraphApi()) {
      // query the Graph API
      AzureAdUserSearch apiSearch = getGraphClient();
      try {
        // Graph path: one call fetches the user's member group ids, then one findGroups call runs
        // per id, so n member groups cost n+1 Graph calls; each result is parsed into groups with
        // id and display name.
        String[] userDirectoryGroups = apiSearch.getMemberGroupIds(userName);
        for (String groupId : userDirectoryGroups) {
          CasJsonArray groupResults = apiSearch.findGroups(groupId, "id", "displayName");
          groups.addAll(parseGroups(groupResults, connection));
        }
        return groups;
      } catch (ParseException e) {
        throw new ServiceException("ParseException while querying groups of user in Azure AD directory service", e);
      }
    } else {

      // take the groups from the OIDC session
      AzureAdSession azureSession = (AzureAdSession) organization;
      // Non-Graph path: the claim named by the provider's group claim is read from user info when
      // a group provider is configured, and from the delegated token otherwise. Each value becomes
      // both the id and the sanitised display name, with no generic or external user group id.
      OAuthClient currentClient = azureSession.getOAuthClient();


      try {
        if (getProvider().getGroupProvider() != null) {
          // groups from our groupProvider

          Set<String> externalGroupIds = currentClient.fetchUserInfoValues(getProvider().getGroupClaim());
          for (String externalGroupId : externalGroupIds) {
            String groupDisplayName = StringUtils.sanitize(externalGroupId);
            groups.add(new AzureAdDirectoryServiceGroup(this, externalGroupId, groupDisplayName, null, null));
          }
          return groups;
        } else {
          // groups directly from id or access token

          try {
            Set<String> externalGroupIds = currentClient.queryDelegatedResources(getProvider().getGroupClaim());
            for (String groupId : externalGroupIds) {
              String groupName = StringUtils.sanitize(groupId);
              groups.add(new AzureAdDirectoryServiceGroup(this, groupId, groupName, null, null));
            }
            return groups;
          } catch (OidcChainException e) {
            // invalidate session
            ((AzureAdSession) organization).close();
          }


        }
      } catch (IOException e) {
        throw new ServiceException("IO Error while fetching user groups from username " + userName, e);
      } catch (JsonParseException e) {
        throw new ServiceException("JSON Error while fetching user groups from username " + userName, e);
      } catch (ParseException e) {
        throw new ServiceException("ParseException while fetching user groups from username " + userName, e);
      }

      // Reached only after an OidcChainException has closed the session.
      return Collections.emptyList();
    }


  }

  public OidcIdentityProv getProvider() {
    return provider;
  }

  @Override
  public DirectoryType getType() {
    return DirectoryType.AZUREAD;
  }

  @Override
  public int hashCode() {
    // Computed once from provider id, service type and name; for example, provider 7 named main
    // gives the hash of "7:2:main". Later changes to the provider's name do not change the cached
    // value.
    if (cachedHashCode == 0) {
      cachedHashCode = (getProviderId() + ":" + getServiceType() + ":" + getName()).hashCode();
    }
    return cachedHashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DirectoryService)) {
      return false;
    }
    // Equality rests on the other object being a DirectoryService of the same type with the same
    // hash value, so provider id, service type and name decide it.
    return BooleanUtil.isEqual(((DirectoryServiceApi) obj).getType(), this.getType()) && this.hashCode() == obj.hashCode();
  }

  @Override
  public boolean isEnabled() {
    return BooleanUtil.isTrue(provider.getEnabled());
  }

  @Override
  public List<? extends ExternalGroup> getAllGroupsWithName(String groupName, final Connection connection, boolean strict) throws ServiceException {
    // Searching groups by name is only possible with the Graph API; without it the call is logged
    // and answers an empty list.
    if (getProvider().isGraphApi()) {
      try {
        CasJsonArray groupResults = getGraphClient().findGroups(groupName, "id", "displayName");
        return parseGroups(groupResults, connection);
      } catch (ParseException e) {
        throw new ServiceException("Error while parsing graph api client result", e);
      }
    } else {
      Logger.info("getAllGroupsWithName for non graphAPI IdP called with gropupName " + groupName);
      return Collections.emptyList();
    }
  }

  @Override
  public List<? extends ExternalGroup> getAllGroupsWithNamePrefix(String prefix, final Connection connection, boolean strict) throws ServiceException {
    // Same split as getAllGroupsWithName, using the Graph prefix search with id and displayName as
    // the selected fields.
    if (getProvider().isGraphApi()) {
      try {
        CasJsonArray groupResults = getGraphClient().findGroupsWithPrefix(prefix, new String[] {"id", "displayName"});
        return parseGroups(groupResults, connection);
      } catch (ParseException e) {
        throw new ServiceException("Error while parsing graph api client result", e);
      }
    } else {
      Logger.info("getAllGroupsWithNamePrefix for non graphAPI IdP called with prefix " + prefix);
      return Collections.emptyList();
    }
  }


  /**
   * Turns each Graph result element into a group. The checked ServiceException for a non-object
   * element is wrapped in a RuntimeException because the stream lambda cannot throw it, so one bad
   * element fails the whole call.
   */
  protected List<? extends ExternalGroup> parseGroups(CasJsonArray results, final Connection connection) {
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(results.iterator(), 0), false).map(jsonValue -> {
      try {
        return parseGroup(jsonValue);
      } catch (ServiceException e) {
        throw new RuntimeException("Error while parsing graph api client result", e);
      }
    }).collect(Collectors.toList());
  }

  private final ExternalGroup parseGroup(JsonValue jsonValue) throws ServiceException {
    // Only JSON objects are accepted; the id and displayName members are read and the display name
    // is sanitised. Groups built here carry no generic or external user group id.
    if (jsonValue instanceof JsonObject) {
      JsonObject simpleObject = (JsonObject) jsonValue;
      Map<String, JsonValue> simpleMap = simpleObject.getMembers();
      final String id = simpleMap.get("id").toString();
      final String displayName = StringUtils.sanitize(simpleMap.get("displayName").toString());
      return new AzureAdDirectoryServiceGroup(this, id, displayName, null, null);
    }
    throw new ServiceException("Unexpected JSON result: " + jsonValue);
  }

  /**
   * Prefers the client held by the Azure AD login session. A client built from the provider
   * credentials is not stored, so each call without one builds a new one.
   */
  protected AzureAdUserSearch getGraphClient() {
    return findGraphClient().orElseGet(() -> {
      return createGraphClient();
    });
  }

  /**
   * Empty when the session is no Azure AD login or holds no client. getUserMemberGroups uses this to skip
   * the Graph call entirely.
   */
  protected Optional<AzureAdUserSearch> findGraphClient() {
    if (!(organization instanceof AzureAdSession))
      return Optional.empty();

    return Optional.ofNullable(((AzureAdSession) organization).getUserSearch());
  }

  /**
   * Reads the proxy settings and the connection choice from RequestContext.getCurrent(), so this must
   * run inside a request context.
   */
  protected AzureAdUserSearch createGraphClient() {

    boolean useJdkUrlConnection = RequestContext.getCurrent().getServerSettings().isUseJdkUrlConnection();

    return new AzureAdUserSearch(
        provider.getTenantId(),
        RequestContext.getCurrent().getConnectionSettings(),
        provider.getClientId(),
        provider.getClientSecret(),
        provider.getGraphApiUrl(),
        null,
        useJdkUrlConnection);
  }

  public String getEMailAccessToken() throws ServiceException {
    // Only Graph API providers can issue this token: it is requested with the client credentials
    // flow for the scope given below, and IO or parse failures become a ServiceException. Every
    // other provider logs the call and throws.
    if (getProvider().isGraphApi()) {
      AzureAdUserSearch apiSearch = getGraphClient();
      try {
        return apiSearch.requestClientCredentialsToken("https://outlook.office365.com/.default");
      } catch (IOException | ParseException e) {
        throw new ServiceException("Could not get a Graph API access token with client credentials.", e);
      }
    }
    Logger.info("getEMailAccessToken called for non GraphAPI IdP");
    throw new ServiceException("Could not get a Graph API access token for non graphAPI IdP");
  }

  @Override
  public String toString() {
    return "AzureAdDirectoryService [provider=" + provider + "]";
  }

  @Override
  public String getName() {
    return getProvider().getName();
  }

  @Override
  protected Long getProviderId() {
    return getProvider().getId();
  }

  @Override
  protected Long getServiceType() {
    // Must agree with the 2L that the group class passes to findOrCreate, because getAllGroups
    // keeps only external user groups whose provider type equals this value.
    return 2L;
  }

  @Override
  protected ExternalGroup toUserGroup(GenericUserGroup userGroup, ExtUserGroup extGroup, Connection connection) {
    // A missing external user group leaves the external id, name and external user group id null,
    // while the generic group id is always set; the external user group id goes into the groupType
    // slot.
    Long extUserGroupId = null;
    String externalId = null;
    String displayName = null;
    if (extGroup != null) {
      externalId = extGroup.getExternalId();
      extUserGroupId = extGroup.getId();
      displayName = extGroup.getName();
    }
    return new AzureAdDirectoryServiceGroup(this, externalId, displayName, userGroup.getId(), extUserGroupId);
  }

  @Override
  @NotNull
  public List<? extends ExternalGroup> getUserGroups(String userName, String dn, final Connection connection, boolean strict)
      throws ServiceException {
    // Unlike the inherited version, this checks each configured group from getAllGroups against
    // the user's member group set instead of walking parent groups.
    List<ExternalGroup> userGroups = new ArrayList<ExternalGroup>();
    if (getProvider().isGraphApi()) {
      Set<String> memberGroups = Collections.emptySet();

      try {
        // request groups from Microsoft Graph
        memberGroups = getUserMemberGroups(userName);
      } catch (ServiceException | ParseException e) {
        // Outside strict mode a failed Graph lookup is ignored and memberGroups stays empty, so no
        // group matches and an empty list comes back.
        if (strict) {
          throw new ServiceException("Error while fetching all member groups for username " + userName + " with DN='" + dn + "'.", e);
        }
      }

      // get all groups that have an external id and match the retrieved member groups
      List<? extends ExternalGroup> allDirectoryGroups = getAllGroups(connection, strict);
      for (ExternalGroup nextGroup : allDirectoryGroups) {
        if (nextGroup instanceof AzureAdDirectoryServiceGroup) {
          // Configured groups are matched by external id. fetchExternalId may first resolve a
          // missing id through Graph and store it, so this loop can issue Graph calls and database
          // updates.
          if (memberGroups.contains(((AzureAdDirectoryServiceGroup) nextGroup).fetchExternalId(connection))) {
            userGroups.add(nextGroup);
          }
        }
      }
    } else {

      // just take the groupIds claim from the OIDC session
      try {
        // Session claim values are compared with configured group names, so a group matches only
        // when its name equals a claim value; a ParseException is thrown even outside strict mode.
        Set<String> memberGroups = getUserMemberGroupsLocal(userName);

        // get all groups that have a Name and match the retrieved member groups
        List<? extends ExternalGroup> allDirectoryGroups = getAllGroups(connection, strict);
        for (ExternalGroup nextGroup : allDirectoryGroups) {
          if (nextGroup instanceof AzureAdDirectoryServiceGroup) {
            if (memberGroups.contains(nextGroup.getName())) {
              userGroups.add(nextGroup);
            }
          }
        }
      } catch (ParseException e) {
        throw new ServiceException("ParseException on getAllGenericUserGroupsForUserName", e);
      }
    }
    return userGroups;
  }

  /**
   * The cache key is built from the service name, the text userMemberGroups and the user name, for
   * example main, userMemberGroups and u1. getUserMemberGroupsLocal builds the same key, so
   * whichever method runs first fills the entry the other one reads.
   */
  final Set<String> getUserMemberGroups(String userName) throws ServiceException, ParseException {
    // create cache key and return any result from cache

    final String cacheKey = Cache.buildKey(new Object[] {getName(), "userMemberGroups", userName});
    final Cache<String, CachedStringSet> memberGroupsCache = getMemberGroupsCache();
    if (memberGroupsCache.containsKey(cacheKey)) {
      return memberGroupsCache.get(cacheKey);
    }

    // cache miss, make a call against the API
    String[] groupIds = new String[] {};
    // Without the Graph API flag the array stays empty, and an empty set is cached for the user.
    if (getProvider().isGraphApi()) {
      // query the Graph API

      Optional<AzureAdUserSearch> optGraphClient = findGraphClient();
      // Without a session client there is no result and nothing is cached, so a later call that
      // has a session client still asks Graph.
      if (optGraphClient.isPresent()) {
        groupIds = optGraphClient.get().getMemberGroupIds(userName);
      } else {
        Logger.debug("No graph api client is available, the current used might not have logged in via azure ad");
        return Collections.emptySet();
      }
    }
    // put all groups ids to cache and return them
    return memberGroupsCache.put(cacheKey, CachedStringSet.of(Arrays.asList(groupIds)));
  }

  /**
   * A session that is no AzureAdSession of this provider caches an empty set, so later calls for
   * the same user are answered from the cache while the entry exists.
   */
  final Set<String> getUserMemberGroupsLocal(String userName) throws ServiceException, ParseException {

    // create cache key and return any result from cache
    final String cacheKey = Cache.buildKey(new Object[] {getName(), "userMemberGroups", userName});
    final Cache<String, CachedStringSet> memberGroupsCache = getMemberGroupsCache();
    if (memberGroupsCache.containsKey(cacheKey)) {
      return memberGroupsCache.get(cacheKey);
    }

    // no groups cached, fetch groups
    if ((!(organization instanceof AzureAdSession)) || (!((AzureAdSession) organization).getIdentityProvider().equals(getProvider()))) {
      // user did not login with azure ad
      return memberGroupsCache.put(cacheKey, CachedStringSet.of(Collections.emptyList()));
    }

    // take the groups from the OIDC session
    AzureAdSession azureSession = (AzureAdSession) organization;
    OAuthClient currentClient = azureSession.getOAuthClient();

    try {
      // Group values come from user info when a group provider is set, and from the delegated
      // token otherwise; both are cached under the shared key.
      if (getProvider().getGroupProvider() != null) {
        // groups from our groupProvider
        Set<String> externalGroupIds = currentClient.fetchUserInfoValues(getProvider().getGroupClaim());

        // put all groups ids to cache and return them
        return memberGroupsCache.put(cacheKey, CachedStringSet.of(externalGroupIds));

      } else {
        // groups directly from id or access token

        try {
          Set<String> externalGroupIds = currentClient.queryDelegatedResources(getProvider().getGroupClaim());

          // put all groups ids to cache and return them
          return memberGroupsCache.put(cacheKey, CachedStringSet.of(externalGroupIds));

        } catch (OidcChainException e) {
          // invalidate session
          ((AzureAdSession) organization).close();
        }


      }
    } catch (IOException e) {
      throw new ServiceException("IO Error while fetching user groups from username " + userName, e);
    } catch (JsonParseException e) {
      throw new ServiceException("JSON Error while fetching user groups from username " + userName, e);
    }
    // Reached after an OidcChainException has closed the session; the empty set is cached like any
    // other result.
    return memberGroupsCache.put(cacheKey, CachedStringSet.of(Collections.emptyList()));
  }

  @Override
  public boolean isUserInGroups(String userName, String dn, Set<ExternalGroup> directoryGroups, InetAddress address, List<UserGroupIpRange> ipRanges,
      final Connection connection, boolean strict) throws ServiceException {

    if (directoryGroups == null || directoryGroups.isEmpty()) {
      Logger.info("No user groups were given, so user with name " + userName + " is not a member of the empty user group set.");
      return false;
    }

    try {
      if (getProvider().isGraphApi()) {
        // get all groups of the user from MS Graph API
        Set<String> memberGroups = getUserMemberGroups(userName);

        // check if the user has one of the groups
        for (ExternalGroup nextDirectoryServiceGroup : directoryGroups) {
          // Each given group must be an AzureAdDirectoryServiceGroup; any other type fails this
          // cast with an exception that the catch below does not handle.
          AzureAdDirectoryServiceGroup nextAzureAdDirectoryServiceGroup = ((AzureAdDirectoryServiceGroup) nextDirectoryServiceGroup);
          // fetchExternalId fills a missing external id on the group, so getExternalId two lines
          // below sees the resolved value.
          String externalGroupId = nextAzureAdDirectoryServiceGroup.fetchExternalId(connection);
          if (memberGroups.contains(nextAzureAdDirectoryServiceGroup.getExternalId())) {
            // A group whose IP ranges reject the address is skipped and the loop goes on, so a
            // later group with an allowed range can still admit the user.
            if (!nextDirectoryServiceGroup.isIpAllowed(address, ipRanges)) {
              Logger.info("User " + userName + ", userGroup " + externalGroupId + ", org " + organizationId
                  + " would have been a member of the group, but will be ignored because of the client's IP address.");
              continue;
            }
            return true;
          }
        }
        Logger
            .info("User " + userName + " is member of the following user groups " + memberGroups + " but only the following groups were checked: "
                + directoryGroups);
        return false;
      } else {
        // just take the groupIds claim from the OIDC session
        Set<String> memberGroups = getUserMemberGroupsLocal(userName);

        // The non-Graph path compares session claim values with group names, as getUserGroups
        // does.
        for (ExternalGroup userGroup : directoryGroups) {
          if (memberGroups.contains(userGroup.getName())) {
            if (!userGroup.isIpAllowed(address, ipRanges)) {
              Logger
                  .info("User " + userName + ", userGroup " + userGroup.getExternalId() + ", org "
                      + organizationId
                      + " would have been a member of the group, but will be ignored because of the client's IP address.");
              continue;
            }

            return true;
          }
        }
        return false;
      }
    } catch (ServiceException | ParseException e) {
      // Outside strict mode, lookup and parse errors are logged and count as not a member.
      if (strict) {
        throw new ServiceException("Error while checking group membership. Reason: " + e.getLocalizedMessage(), e);
      }
      Logger.error(e);
      return false;
    }
  }

  @Override
  public AzureAdDirectoryService clone() {
    // The copy shares provider, manager, configuration and settings; its hash code is recomputed
    // on first use.
    return new AzureAdDirectoryService(directoryServiceManager, organizationId, provider, organization, settings);
  }
}
