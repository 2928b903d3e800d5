package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * Looks up the SecSign ID of a user within an organisation, by user id or by SecSign ID name.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SecSignIdService2 {

    @Injected
    private SecSignIdRepository secSignIdRepository;

    /**
     * @return the SecSign ID of the user (UserId id) in the org, or null if it has none
     */
    @Nullable
    public SecSignID findSecSignId(@NotNull Long userIdId, @Nullable Long orgId) throws WorkflowException {
        SecSignID filter = new SecSignID();
        filter.setUserId(userIdId);
        filter.setOrgId(orgId);
        return find(filter);
    }

    /**
     * @param required true to fail with status 404 instead of returning null
     * @return the SecSign ID with this name in the org
     */
    @Nullable
    public SecSignID findSecSignId(@NotNull String secSignIdName, @Nullable Long orgId, boolean required) throws WorkflowException {
        SecSignID filter = new SecSignID();
        filter.setSecSignId(secSignIdName);
        filter.setOrgId(orgId);
        SecSignID found = find(filter);
        if (found == null && required) {
            throw new WorkflowException("No SecSign ID '" + secSignIdName + "' in org " + orgId, 404);
        }
        return found;
    }

    @Nullable
    private SecSignID find(SecSignID filter) throws WorkflowException {
        try {
            return CollectionUtil.getFirst(secSignIdRepository.findMatching(filter));
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot load SecSign ID: " + e.getMessage(), 500, e);
        }
    }
}
