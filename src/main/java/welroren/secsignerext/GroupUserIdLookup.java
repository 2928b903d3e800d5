package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Callback interface to provide resolving userIds by group name.
 */
public interface GroupUserIdLookup
{

    /**
     * Resolves the userIds only by the group name.
     *
     * @param groupName name of the group to resolve
     * @return The userIds matching the group name
     * @throws ServiceException if the lookup fails
     */
    @NotNull
    Set<Long> getUserIdsByGroupName(String groupName) throws ServiceException, SQLException, WorkflowException;
}
