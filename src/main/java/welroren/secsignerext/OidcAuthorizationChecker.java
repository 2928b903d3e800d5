package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserRole;

/**
 * Decides whether a SecSign ID may log in at an OpenID Connect client: a client that names user
 * groups admits only their members, a client without groups admits every user of the org.
 */
public class OidcAuthorizationChecker {

	@NotNull
	private final RequestContext context;
	@Nullable
	private final DbSessionConfig session;

	public OidcAuthorizationChecker(@NotNull RequestContext context, @Nullable DbSessionConfig session) {
		this.context = context;
		this.session = session;
	}

	/** Whether the SecSign ID of the name in the org may get an authorization code for the client. */
	public boolean isAuthorized(long oidcClientId, @NotNull String secSignIdName, @Nullable Long orgId, @NotNull Connection con) throws ServiceException {
		try {
			OidcClientUsrGroup filter = new OidcClientUsrGroup();
			filter.setOidcClientId(oidcClientId);
			List<OidcClientUsrGroup> clientGroups = new OidcClientUsrGroupDao(context, session).findByExample(filter, con);
			SecSignID secSignId = new SecSignIdLookup(context, session).findByName(secSignIdName, orgId, con);
			if (secSignId == null) {
				return false;
			}
			if (clientGroups.isEmpty()) {
				return true;
			}
			UserRole member = new UserRole();
			member.setUserIdId(secSignId.getUserIdId());
			Set<Long> userGroups = new HashSet<>();
			for (UserRole role : new UserGroupMemberDao(context, session).findByExample(member, con)) {
				userGroups.add(role.getUserGroupId());
			}
			return clientGroups.stream().anyMatch(g -> userGroups.contains(g.getUserGroupId()));
		} catch (SQLException e) {
			throw new ServiceException("Cannot check the OIDC client " + oidcClientId + " for '" + secSignIdName + "': " + e.getMessage(), e);
		}
	}
}
