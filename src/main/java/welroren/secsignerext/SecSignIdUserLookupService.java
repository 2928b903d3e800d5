package welroren.secsignerext;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up users for suggestions, limited to the sources the organisation has configured and the
 * user is allowed to see.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SecSignIdUserLookupService
{
	@Injected private WorkflowConfigService2	secSignIdSource;
	@Injected private SettingsService		permissionChecker;
	@Injected private UserSearchService		userSearchService;

	/**
	 * Search the SecSign ID server for users
	 *
	 * @param orgIdId    orgIdId of the user
	 * @param userIdId    userIdId requesting the lookup
	 * @param query      The lookup query
	 * @param fieldNames The names of the fields which should be searched
	 * @return Map of email address to map of field name field value
	 * @throws ServiceException    if a fatal error occurs
	 * @throws WorkflowException if the lookup fails
	 */
	public Map<String, Map<String, Object>> lookupSecSignIdUsers(@NotNull final Long        orgIdId,
																 @NotNull final Long		userIdId,
																 @Nullable final String		query,
																 @Nullable final String     fieldNames)
		throws ServiceException, WorkflowException
	{
		Objects.requireNonNull(orgIdId, "lookupSecSignIdUsers: orgId must not be null");
		Objects.requireNonNull(userIdId, "lookupSecSignIdUsers: userIdId must not be null");

		// The set is changed in place below, so getSuggestionSources must return a modifiable set;
		// otherwise remove throws UnsupportedOperationException.
		final Set<EntityType>	suggestionSources = this.secSignIdSource.getContactSources(orgIdId);

		// Respect permission for contact directories
		if (!this.permissionChecker.getBooleanSetting(SettingKeys.BooleanKey.suggest_contacts_from_contact_directories, userIdId, true))
		{
			// Without the permission, contact directory entries are never offered as suggestions,
			// even when the organisation enables that source.
			suggestionSources.remove(EntityType.ADDRESSBOOK);
		}

		// Search only the backends which are configured
		return this.userSearchService.searchUsers(query, fieldNames, suggestionSources);
	}


	/**
	 * Search the SecSign ID server for users
	 *
	 * @param orgIdId    orgIdId of the user
	 * @param userIdId    userIdId requesting the lookup
	 * @param query      The lookup query
	 * @param fieldNames The names of the fields which should be searched
	 * @return Map of email address to map of field name field value
	 * @throws ServiceException    if a fatal error occurs
	 * @throws WorkflowException if the lookup fails
	 */
	public Map<String, Map<String, Object>> lookupSecSignIdUsersWithoutOwnUser(@NotNull final Long orgIdId,
																			   @NotNull final Long userIdId,
																			   @Nullable final String query,
																			   @Nullable final String fieldNames)
		throws ServiceException, WorkflowException
	{
		Objects.requireNonNull(orgIdId, "lookupSecSignIdUsersWithoutOwnUser: orgId must not be null");
		Objects.requireNonNull(userIdId, "lookupSecSignIdUsersWithoutOwnUser: userIdId must not be null");

		// Same lookup and permission rules as lookupSecSignIdUsers, with the caller's own entries
		// removed afterwards.
		final var			suggestions	= this.lookupSecSignIdUsers(orgIdId, userIdId, query, fieldNames);
		final Set<String>	ownEmails	= new HashSet<>();

		// Matching keys are collected first and removed after the loop. Removing them inside
		// forEach would change the map while it is being iterated.
		suggestions.forEach((email, data) -> {
			final var userId = data.getOrDefault("useridid", null);

			// Only a Long value equal to the caller's id counts. A missing key, or an id stored
			// under another numeric type, leaves the entry in the result.
			if (userId instanceof Long && userId.equals(userIdId))
			{
				ownEmails.add(email);
			}
		});

		// The map returned by the search must allow removal through keySet.
		suggestions.keySet().removeAll(ownEmails);

		return suggestions;
	}


}
