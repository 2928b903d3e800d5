/*
 * Resolves the external directory groups, from an LDAP directory and Azure AD, that match a
 * SecSign ID or a group name. getUserIds calls getSigners with the configured port as the org id
 * and turns each found group into a generic user group id through the injected connection.
 * getSigners and findSigner build the same directory chain from the shared injected config,
 * listener and connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * Looks up external user groups (LDAP and Azure AD) for a given SecSign ID or group name.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ExternalUserGroupFinder implements SecSignIdService
{
	@Injected
	private Connection connection;
	
	@Injected
	private ServerConfig context;

	@Injected
	private EmailNotificationListener emailNotificationListener;
	
	@Override
	public Set<Long> getUserIds(SecSignID secsignId) throws ServiceException
	{
		// getSigners yields null for a null ID or a failed lookup, and that value reaches
		// CollectionUtil.isEmpty before any iteration.
		List<? extends ExternalGroup> groups = getSigners(secsignId, context.getPort());
		Set<Long> userIds = new HashSet<>();

		if (!CollectionUtil.isEmpty(groups))
		{
			for (ExternalGroup group : groups)
			{
				// Groups that map to the same generic id add only one entry to the set.
				userIds.add(group.getGenericUserGroupId(connection));
			}
		}
		return userIds;
	}

	@Override
	public List<? extends ExternalGroup> getSigners(SecSignID person, Long orgId)
	{
		if (person != null)
		{
			try
			{
				return ExternalDirectory.create(context, emailNotificationListener, orgId)
						.withDirectory(DirectoryType.LDAP, Integer.valueOf(14))
						.withDirectoryType(DirectoryType.AZUREAD)
						.getUserGroups(person.getSecSignId(), null, connection, false);
			}
			catch (Exception e)
			{
				// The failure is logged and not rethrown, so the caller gets null.
				Logger.error(e, "Cannot get generic user group ids to check for portfolios the user need to sign.");
			}
		}
		return null;
	}

	@Override
	@Nullable
	public ExternalGroup findSigner(Long orgId, String name) throws ServiceException
	{
		List<? extends ExternalGroup> signers = ExternalDirectory.create(context, emailNotificationListener, orgId)
				.withDirectory(DirectoryType.LDAP, Integer.valueOf(14))
				.withDirectoryType(DirectoryType.AZUREAD)
				.getAllGroupsWithName(name, connection, false);
		if (CollectionUtil.isNotEmpty(signers))
		{
			// Only the first match is returned, so the order from getAllGroupsWithName decides
			// which group is chosen.
			if (signers.size() > 1)
			{
				Logger.warn("Found more than one matching external user group for name '" + name + "'");
			}
			return signers.get(0);
		}
		else
		{
			return null;
		}
	}
}
