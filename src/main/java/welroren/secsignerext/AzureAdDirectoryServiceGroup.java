/*
 * Represents one Azure AD group of an AzureAdDirectoryService, known by its name and, once
 * resolved, by its external id. When the id is missing, fetchExternalId looks it up through the
 * service's Graph client, writes it into the group's external user group record and waits between
 * attempts. The group can also create its external and generic user group records, list its
 * members' e-mail addresses from Graph, and check a user's membership by Graph ids or by session
 * claim names, depending on the provider.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import welroren.mobile.bo.ExtUserGroup;

public class AzureAdDirectoryServiceGroup extends DirectoryServiceGroup {
  /**
   * Earliest time the next lookup of a missing external id may run; null until the first attempt.
   */
  private LocalDateTime refreshAfter;

  /** The id of the group's external user group record (given as groupType), or null. */
  private final Long extUserGroupId;

  /**
   * @param externalId maybe null
   */
  public AzureAdDirectoryServiceGroup(AzureAdDirectoryService directoryService,
      String externalId, String groupName, Long numericId, Long groupType) {
    super(directoryService, externalId, groupName, numericId, groupType);
    // The same value is handed to the base class as groupType.
    this.extUserGroupId = groupType;
  }

  public Long getExtUserGroupId() {
    return extUserGroupId;
  }

  /**
   * A lookup runs only while the id is null and the wait has passed. For example, a failed lookup
   * at minute 0 blocks further attempts until after minute 5, or until after minute 15 when Graph
   * reports error code 2; once an id is set, no lookup runs again.
   */
  public String fetchExternalId(final Connection connection) {

    // if externalId is not null we already are done, otherwise we try to fetch one - but only if we haven't
    // tried in the last 5 minutes

    if (externalId == null && (refreshAfter == null || LocalDateTime.now().isAfter(refreshAfter))) {
      try {
        // Set before the call so that every attempt, failed or not, starts the wait.
        refreshAfter = LocalDateTime.now().plusMinutes(5);
        // The field is assigned before the database update, so the id stays in memory even if
        // storing it fails.
        externalId = ((AzureAdDirectoryService) getDirectoryService()).getGraphClient().resolveGroupId(getName());

        // update or create extusergroup
        final ExtUserGroupProviderDao extGroupProviderDao = new ExtUserGroupProviderDao(RequestContext.getCurrent(), null);
        final ExtUserGroup updateValues = new ExtUserGroup();
        updateValues.setExternalId(externalId);
        final ExtUserGroup queryValues = new ExtUserGroup();
        // Updates the external user group whose id is this group's extUserGroupId, setting only
        // its external id.
        queryValues.setId(getExtUserGroupId());
        extGroupProviderDao.update(updateValues, queryValues, connection);

      } catch (GraphApiException e) {
        if (e.getErrorCode() == 2) {
          // extend the refresh to 15 minutes
          Logger.debug("Group " + this + " doesn't currently exist at " + getDirectoryService());
          refreshAfter = LocalDateTime.now().plusMinutes(15);
        } else {
          Logger.error(e, "Could not resolve external id of group " + this);
        }
      } catch (ServiceException | ParseException | ValidationException | SQLException e) {
        // Storage errors are only logged; the resolved id is still returned.
        Logger.error(e, "Could not update extusergroup with id " + this.getExtUserGroupId());
      }
    }
    return externalId;
  }

  @Override
  public String toString() {
    return "AzureAdDirectoryServiceGroup [groupName=" + getName() + ", directoryService=" + getDirectoryService() + ", groupId=" + getExternalId()
        + "]";
  }

  @Override
  public Long createGenericUserGroup(final Connection connection) throws ServiceException {

    final ExtUserGroupProviderDao extGroupProviderDao = new ExtUserGroupProviderDao(RequestContext.getCurrent(), null);
    Long extGroupId;
    try {
      // The external user group is found or created first because the generic user group refers to
      // its id; both use service type 2, the group name and the organisation.
      extGroupId = extGroupProviderDao
          .findOrCreate(
              Long.valueOf(2L),
              ((AzureAdDirectoryService) getDirectoryService()).getProvider().getId(),
              getName(),
              getDirectoryService().getOrgId(),
              connection)
          .getId();
    } catch (ServiceException | ValidationException | SQLException e) {
      throw new ServiceException("Error while creating/finding external user group for this group " + this, e);
    }

    final GenericUserGroupDao userGroupDao = new GenericUserGroupDao(RequestContext.getCurrent(), null);
    try {
      // Returns the id of the generic user group without changing this group's own numeric id.
      return userGroupDao
          .findOrCreate(
              Long.valueOf(2L),
              extGroupId,
              getName(),
              getDirectoryService().getOrgId(),
              connection)
          .getId();
    } catch (ServiceException | ValidationException | SQLException e) {
      throw new ServiceException("Error while creating new generic user group for this group " + this, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected List<? extends DirectoryUser> fetchUsers(final Connection connection) throws ServiceException {
    AzureAdUserSearch graphClient = ((AzureAdDirectoryService) this.getDirectoryService()).getGraphClient();
    try {
      // Asks Graph for the members of the resolved external id, selecting only the mail property;
      // a null id from a failed resolution is passed on as it is.
      CasJsonArray results = graphClient.getGroupMembers(fetchExternalId(connection), false,
          AzureAdUserSearch.selectFields(new String[] {UserProperty.Mail.getPropertyName()}));
      return parseUsers(results);
    } catch (ParseException e) {
      throw new ServiceException("Error while trying to get user for group " + this, e);
    }
  }

  /**
   * As in the service's parseGroups, a checked error on one element is wrapped in a
   * RuntimeException and fails the whole list.
   */
  protected List<? extends DirectoryUser> parseUsers(CasJsonArray results) {
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(results.iterator(), 0), false).map(jsonValue -> {
      try {
        return parseUser(jsonValue);
      } catch (ServiceException e) {
        throw new RuntimeException("Error while parsing graph api client result", e);
      }
    }).collect(Collectors.toList());
  }

  protected DirectoryUser parseUser(JsonValue jsonUser) throws ServiceException {
    if (jsonUser instanceof JsonObject) {
      try {
        // Mail is required and becomes the user's identity; given name and surname are set only
        // when present.
        String email = ((JsonObject) jsonUser).getString(UserProperty.Mail.getPropertyName());
        String firstName = ((JsonObject) jsonUser).getString(UserProperty.GivenName.getPropertyName());
        String lastName = ((JsonObject) jsonUser).getString(UserProperty.Surname.getPropertyName());

        if (null == email) {
          throw new ServiceException("Azure User is missing property MicrosoftGraphUserProperties.Mail");
        }

        String emailAddress = email;
        AzureAdDirectoryServiceUser user = new AzureAdDirectoryServiceUser(getDirectoryService(), emailAddress);

        if (firstName != null) {
          user.setFirstName(firstName);
        }

        if (lastName != null) {
          user.setLastName(lastName);
        }

        return user;
      } catch (JsonParseException e) {
        Logger.error(e);
        throw new ServiceException("Error while getting an unexpected type when parsing json value " + jsonUser, e);
      }
    }
    throw new ServiceException("Unexpected JSON result: " + jsonUser);
  }

  @Override
  protected boolean checkMembership(String userName, String dn, final Connection connection) throws ServiceException {
    // Graph providers compare the user's member group ids with this group's external id, resolving
    // it first; other providers compare session claim values with the group name. The answer is
    // cached by isMember, not here.
    if (((AzureAdDirectoryService) this.directoryService).getProvider().isGraphApi()) {
      try {
        // Graph API enabled -> MS Graph api
        Set<String> userGroupIds = ((AzureAdDirectoryService) this.directoryService).getUserMemberGroups(userName);
        return userGroupIds.contains(fetchExternalId(connection));
      } catch (ServiceException | ParseException e) {
        throw new ServiceException("Error while checking group membership of user " + userName + " for group " + this, e);
      }
    } else {
      // no Graph API, just the session claims -> use local groups
      try {
        Set<String> userGroupIds = ((AzureAdDirectoryService) this.directoryService).getUserMemberGroupsLocal(userName);
        return userGroupIds.contains(getName());
      } catch (ServiceException | ParseException e) {
        throw new ServiceException("Error while checking group membership of user " + userName + " for group " + this, e);
      }
    }
  }
}
