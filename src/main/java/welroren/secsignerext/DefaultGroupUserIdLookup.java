/*
 * Resolves a group name to its members' user ids with three lookups on the injected connection.
 * First the group is found by name and the session's port, then the ids of its member rows are
 * read, and finally the user-role rows whose userGroupId is in that list give the user ids
 * returned. An unknown group name raises a WorkflowException with status 404.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.user.bo.UserRole;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class DefaultGroupUserIdLookup implements GroupUserIdLookup {

    @Injected
    private Connection   connection;
    @Injected
    private ServerConfig session;

    @Override
    public @NotNull Set<Long> getUserIdsByGroupName(String groupName) throws ServiceException, SQLException, WorkflowException
    {
        final ExtUserGroup      group       = DaoFactory.getDao(ExtUserGroupProviderDao.class).findByName(groupName, this.session.getPort(), this.connection);
        if (group == null) {
            throw new WorkflowException("No Group with the name "+groupName+" has been found", 404);
        }

        final List<Long>       groupId = DaoFactory.getDao(GroupMemberService.class).findByGroupId(group.getGroupId(), this.connection).stream().map(Entity::getId).collect(Collectors.toList());

        final UserRole		cond	= new UserRole();
        try
        {
            // A ValidationException from building the IN condition is wrapped, because the
            // interface method declares only ServiceException, SQLException and WorkflowException.
            cond.addCondition("userGroupId", Entity.IN, groupId);
        }
        catch (ValidationException cp1)
        {
            throw new ServiceException("Cannot set pattern condition for userGroupId in table UserGroup: " + cp1.getMessage(), cp1);
        }

        // Collecting into a Set keeps each user once even when several rows carry the same user
        // id.
        return DaoFactory.getDao(UserGroupMemberDao.class).findByExample(cond, this.connection).stream().map(UserRole::getUserIdId).collect(Collectors.toSet());
    }
}
