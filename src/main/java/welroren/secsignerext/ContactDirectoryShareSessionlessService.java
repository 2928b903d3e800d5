package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;

/**
 * Singleton service for creating shares outside a user session. It has no owner check of its own,
 * so callers must decide whether sharing is permitted.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ContactDirectoryShareSessionlessService {

    @Injected
    private ContactDirShareRepository shareRepository;

    /**
     * Creates an organisation share of the given contactDirectory with the given organisation.
     * @param orgId The organisation id to share with
     * @param contactDirectoryId The ID of the contactDirectory to share
     */
    public void createOrgShare(@NotNull Long orgId, @NotNull Long contactDirectoryId) throws WorkflowException {
        Objects.requireNonNull(orgId, "Cannot createOrgShare for null orgId");
        Objects.requireNonNull(contactDirectoryId, "Cannot createOrgShare for null contactDirectoryId");
        // An org share with no user id and no creator set. It grants every member of the org both
        // create and edit rights.
        ContactDirShare share = new ContactDirShare();
        share.setOrgId(orgId);
        share.setContactDirectoryId(contactDirectoryId);
        share.setCreateAllowed(Boolean.TRUE);
        share.setEditAllowed(Boolean.TRUE);
        try {
            shareRepository.insert(share);
        } catch (SecSignException e) {
            throw new WorkflowException("ContactDirectoryShareSessionlessService: Error while sharing contact directory " + contactDirectoryId + " with orgId " + orgId + ": " + e.getMessage(), e);
        }
    }
}
