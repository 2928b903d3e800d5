/*
 * Inserts a new, unshared contact directory owned by the given user in the given org and returns
 * it as a StateInfo transfer object.
 */
package welroren.secsignerext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirectory;

/**
 * Creates contact directories without requiring a session
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectorySessionlessService {

    @Injected
    private ContactDirectoryRepository directoryDao;

    public StateInfo createContactDirectory(@NotNull final Long contextOrgId,
            @NotNull final Long userId,
            @NotNull final String directoryName)
            throws WorkflowException {
        // The Supplier form builds each message only when the check fails.
        Objects.requireNonNull(contextOrgId, () -> "ContactDirectorySessionlessService: Cannot createContactDirectory: orgId is null");
        Objects.requireNonNull(userId, () -> "ContactDirectorySessionlessService: Cannot createContactDirectory: userIdId is null");
        Objects.requireNonNull(directoryName, () -> "ContactDirectorySessionlessService: Cannot createContactDirectory: name is null");

        // requireNonNull lets an empty name through, so it is rejected here.
        if (StringUtils.isEmpty(directoryName)) {
            throw new WorkflowException("ContactDirectorySessionlessService:Error while creating contact directory for userIdId " + userId + ": name Cannot be empty");
        }

        final ContactDirectory contactDirectory = new ContactDirectory();
        contactDirectory.setOrgId(contextOrgId);
        contactDirectory.setUserIdId(userId);
        contactDirectory.setName(directoryName);
        // New directories always start unshared; this method offers no way to set sharing.
        contactDirectory.setShared(Boolean.FALSE);

        try {
            directoryDao.insert(contactDirectory);
            // The copy is taken after insert, so the StateInfo reflects the entity as it stands
            // once inserted.
            return TransferObject.copyBOToTO(contactDirectory, new StateInfo(), StateInfo.CONTACT_DIRECTORY);
        } catch (SecSignException ex) {
            throw new WorkflowException("ContactDirectorySessionlessService:Error while creating contact directory for userIdId " + userId, ex);
        }
    }

}
