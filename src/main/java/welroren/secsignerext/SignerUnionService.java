package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

/**
 * Widens query patterns by the groups a SecSign ID belongs to: for each of its user groups and
 * contact directory groups one pattern, built by a {@link PatternFactory}, is added to the target
 * pattern as an OR branch.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignerUnionService {

    @Injected
    private Connection connection;

    @Injected
    private ContactDirectoryGroupService contactDirGroupService;

    /** @return whether a branch was added to the target */
    public <T extends Entity> boolean addUnion(@NotNull SecSignID sid, @NotNull T target, @NotNull PatternFactory<T> factory)
            throws WorkflowException {
        boolean added = false;
        try {
            if (sid.getUserIdId() != null) {
                for (Long groupId : DaoFactory.getDao(UserGroupDao.class).getGroupIdsOfUser(sid.getUserIdId(), connection)) {
                    added |= addBranch(target, factory.create(null, groupId, null));
                }
            }
        } catch (SQLException | ServiceException e) {
            throw new WorkflowException("Cannot read the user groups of " + sid.getSecSignId(), e);
        }
        if (sid.getOrgId() != null && !StringUtils.isEmpty(sid.getSecSignId())) {
            Set<Long> contactGroupIds = contactDirGroupService.getGroupIdsOfSecSignId(sid.getOrgId(), sid.getSecSignId());
            for (Long contactDirGroupId : contactGroupIds) {
                added |= addBranch(target, factory.create(null, null, contactDirGroupId));
            }
        }
        return added;
    }

    /** Adds the branches to both targets. @return whether a branch was added to either */
    public <A extends Entity, B extends Entity> boolean addUnion(@NotNull SecSignID sid, @NotNull A first,
            @NotNull PatternFactory<A> firstFactory, @NotNull B second, @NotNull PatternFactory<B> secondFactory)
            throws WorkflowException {
        boolean addedFirst = addUnion(sid, first, firstFactory);
        boolean addedSecond = addUnion(sid, second, secondFactory);
        return addedFirst || addedSecond;
    }

    private static boolean addBranch(@NotNull Entity target, Entity branch) {
        if (branch == null) {
            return false;
        }
        target.addOrCondition(branch);
        return true;
    }
}
