package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;

/**
 * The login methods that user groups grant (GrpLoginMethod rows): the methods a user may log in
 * with are those of the user's groups.
 */
public final class LoginMethodService {

	private LoginMethodService() {
	}

	private static AbstractDao<GrpLoginMethod> methods(RequestContext context) {
		return new EntityTypeDao<>(GrpLoginMethod::new);
	}

	/**
	 * @param useCase where the user logs in (e.g. "DASHBOARD"); all uses share the groups' methods
	 * @return the login methods granted to the groups of the user whose auth-method group is enabled
	 *         for the request (see {@link #isLoginTypeEnabled}); none for a user not in the org
	 */
	@NotNull
	public static List<GrpLoginMethod> getLoginMethods(@NotNull String useCase, @NotNull String loginName, @Nullable InetAddress address, @Nullable BaseSession session,
			@Nullable Long orgId, @NotNull Connection con) throws ServiceException, SQLException {
		RequestContext context = RequestContext.getCurrent();
		List<GrpLoginMethod> result = new ArrayList<>();
		SecSignID secSignId = new SecSignIdLookup(context, null).findByName(loginName, orgId, con);
		if (secSignId == null) {
			return result;
		}
		UserRole member = new UserRole();
		member.setUserIdId(secSignId.getUserIdId());
		for (UserRole role : new UserGroupMemberDao(context, null).findByExample(member, con)) {
			GrpLoginMethod filter = new GrpLoginMethod();
			filter.setUserGroupId(role.getUserGroupId());
			for (GrpLoginMethod method : methods(context).findByExample(filter, con)) {
				if (method.getLoginTypeId() != null && isLoginTypeEnabled(method.getLoginTypeId(), context)) {
					result.add(method);
				}
			}
		}
		return result;
	}

	/**
	 * Whether the login type may be used: an auth-method group ({@link AbstractAuthGroup}) whose
	 * auth method types hold it is enabled for the request.
	 */
	public static boolean isLoginTypeEnabled(long loginTypeId, @NotNull RequestContext context) {
		for (ApiBindingBase group : ApiBindingBase.getAll()) {
			if (group.getAuthMethodTypes().contains(loginTypeId) && group.isEnabled(context)) {
				return true;
			}
		}
		return false;
	}

	/** @return the user groups of the org that grant the login type */
	@NotNull
	public static List<UserGroup> getGroupsForLoginType(@Nullable Long orgId, @NotNull Connection con, @NotNull Long loginTypeId) throws ServiceException, SQLException {
		RequestContext context = RequestContext.getCurrent();
		GrpLoginMethod filter = new GrpLoginMethod();
		filter.setLoginTypeId(loginTypeId);
		List<UserGroup> groups = new ArrayList<>();
		UserGroupDao groupDao = new UserGroupDao(context, null);
		for (GrpLoginMethod method : methods(context).findByExample(filter, con)) {
			UserGroup group = method.getUserGroupId() == null ? null : groupDao.findById(method.getUserGroupId(), con);
			if (group != null && (orgId == null || orgId.equals(group.getOrgId()))) {
				groups.add(group);
			}
		}
		return groups;
	}

	/** @return the user groups of the org that grant a login type */
	@NotNull
	public static List<UserGroup> getAllLoginMethodGroups(@Nullable Long orgId, @NotNull Connection con) throws ServiceException, SQLException {
		RequestContext context = RequestContext.getCurrent();
		List<UserGroup> groups = new ArrayList<>();
		UserGroupDao groupDao = new UserGroupDao(context, null);
		for (GrpLoginMethod method : methods(context).findByExample(new GrpLoginMethod(), con)) {
			UserGroup group = method.getUserGroupId() == null ? null : groupDao.findById(method.getUserGroupId(), con);
			if (group != null && (orgId == null || orgId.equals(group.getOrgId())) && !groups.contains(group)) {
				groups.add(group);
			}
		}
		return groups;
	}
}
