package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirShare;
import welroren.secpki.bo.ContactDirectory;
import welroren.user.bo.IdProfile;

/**
 * Request-scoped service for contact directories and their shares. The owner of a directory has
 * every right. Any other user gets access only through share records, which are looked up per
 * directory and organisation.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryShareService {

    @Injected
    private ContactDirectoryRepository directoryRepository;
    @Injected
    private ContactDirShareRepository shareRepository;
    @Injected
    private ContactDirEntryRepository entryRepository;
    @Injected
    private IdProfileService idProfileService;
    @Injected
    private SecSignIdService2 userService;
    @Injected
    private OrgSettingService configService;

    /**
     * Returns a List of all ContactDirectories which the given userId is allowed to see.
     * @param orgId The current orgId
     * @param userId The current SecSignID
     * @return A List of contactDirectoriess
     */
    @NotNull
    public List<StateInfo> getAllContactDirectories(@NotNull Long orgId, @NotNull Long userId) throws WorkflowException {
        // Fails fast with a NullPointerException rather than a WorkflowException, so null ids
        // never reach the repositories.
        Objects.requireNonNull(orgId, "Cannot getAllAddressbooksForUser: orgId is null");
        Objects.requireNonNull(userId, "Cannot getAllAddressbooksForUser: userIdId is null");
        try {
            // Fetched once and reused for every directory below. The filter then costs directories
            // times shares comparisons.
            List<ContactDirShare> userShares = getSharedWithUser(orgId, userId);
            // A directory is kept if the user owns it or any share from getSharedWithUser names
            // its id. The share's rights flags are not checked here.
            return directoryRepository.findAllByOrgId(orgId)
                    .stream()
                    .filter(x -> userId.equals(x.getOwnerId()) || userShares.stream().anyMatch(z -> x.getId().equals(z.getContactDirectoryId())))
                    .map(x -> TransferObject.copyBOToTO(x, new StateInfo(), StateInfo.CONTACT_DIRECTORY))
                    .collect(Collectors.toList());
        } catch (SecSignException e) {
            throw new WorkflowException("Error while getting all contact directories for userIdId " + userId + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns a single ContactDirectory if the given userId is allowed to see it (i.e. if it is the owner of the contactDirectory or if
     * the user is included in a share which allows them to see it).
     * @param orgId The current orgId
     * @param userId The current SecSignID
     * @param contactDirectoryId The ID of the directory to return
     * @return A single contactDirectory
     */
    @NotNull
    public StateInfo getContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws WorkflowException {
        Objects.requireNonNull(orgId, "Cannot getSingleContactDirectory: orgId is null");
        Objects.requireNonNull(userId, "Cannot getSingleContactDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "Cannot getSingleContactDirectory: contactDirectoryId is null");
        Logger.info("ContactDirectoryShareService: : User " + userId + " tries to get ContactDirectory " + contactDirectoryId);
        ContactDirectory contactDirectory;
        try {
            contactDirectory = directoryRepository.getById(contactDirectoryId);
            if(contactDirectory == null) {
                // WorkflowException cannot be a subtype of SecSignException, because both appear
                // in one multi-catch further down. So this exception passes the catch below
                // unwrapped.
                throw new WorkflowException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId " + userId + " - No directory with this id exists");
            }
        } catch (SecSignException e) {
            throw new WorkflowException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId " + userId, e);
        }
        // if the userIdId is the owner, they can see it
        if(contactDirectory.getOwnerId().equals(userId)) {
            Logger.info("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userId + " - User is owner and allowed to get it");
            return TransferObject.copyBOToTO(contactDirectory, new StateInfo(), StateInfo.CONTACT_DIRECTORY);
        } else {
            // if not, check whether we have a share for the user which allows them to see it
            Logger.info("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userId + " - but user is not owner, checking if they can get it via a share.");
            // Any share for this user and directory is enough to read it. The create and edit
            // flags play no part.
            List<ContactDirShare> userShares = getSharesForDirectory(orgId, userId, contactDirectoryId);
            // if not, return an exception as if the directory was not found
            if(userShares.isEmpty()) {
                Logger.warn("ContactDirectoryShareService: : User " + userId + " tried to get contactDirectory " + contactDirectoryId +" but has no share which allows them to get it");
                // Uses the same message as a missing directory, so callers cannot tell "not
                // shared" apart from "does not exist".
                throw new WorkflowException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectoryId + " for userIdId " + userId + " - No directory with this id exists");
                // if yes, return the directory
            } else {
                Logger.info("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectoryId + " for userIdId " + userId + " - At least one share exists that allows the user to see it");
                return TransferObject.copyBOToTO(contactDirectory, new StateInfo(), StateInfo.CONTACT_DIRECTORY);
            }
        }
    }


    /**
     * Returns a single ContactDirectory if the given userId is allowed to see it (i.e. if it is the owner of the contactDirectory or if
     * the user is included in a share which allows them to see it).
     * @param orgId The current orgId
     * @param userId The current SecSignID
     * @param contactDirEntryId The ID of the entry owned by the directory to return
     * @return A single contactDirectory
     */
    @NotNull
    public StateInfo getContactDirectoryForEntry(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirEntryId) throws WorkflowException {
        Objects.requireNonNull(orgId, "Cannot getSingleContactDirectoryForEntry: orgId is null");
        Objects.requireNonNull(userId, "Cannot getSingleContactDirectoryForEntry: userIdId is null");
        Objects.requireNonNull(contactDirEntryId, "Cannot getSingleContactDirectoryForEntry: contactDirEntryId is null");
        Logger.info("ContactDirectoryShareService: : User " + userId + " tries to get ContactDirectory for contactDirEntryId " + contactDirEntryId);
        ContactDirEntry contactDirEntry;
        try {
            contactDirEntry = entryRepository.getById(contactDirEntryId);
            if(contactDirEntry == null) {
                throw new WorkflowException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId + " and userIdId " + userId + " - No entry with this id exists");
            }
        } catch (SecSignException e) {
            throw new WorkflowException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId + " and userIdId " + userId, e);
        }
        ContactDirectory contactDirectory;
        try {
            // The entry only supplies the directory id. Access is decided on the directory,
            // exactly as in getContactDirectory.
            contactDirectory = directoryRepository.getById(contactDirEntry.getContactDirectoryId());
            if(contactDirectory == null) {
                throw new WorkflowException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId + " and userIdId " + userId + " ContactDirEntry returned directory id " + contactDirEntry.getContactDirectoryId() + " but no directory with this id exists");
            }
        } catch (SecSignException e) {
            throw new WorkflowException("ContactDirectoryShareService: : Error while trying to get contact directory for entry " + contactDirEntryId + " and userIdId " + userId + " ContactDirEntry returned directory id " + contactDirEntry.getContactDirectoryId(), e);
        }
        // if the userIdId is the owner, they can see it
        if(contactDirectory.getOwnerId().equals(userId)) {
            Logger.info("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectory.getId() + " for userIdId " + userId + " and contactDirEntryId " + contactDirEntryId + " - User is owner and allowed to get it");
            return TransferObject.copyBOToTO(contactDirectory, new StateInfo(), StateInfo.CONTACT_DIRECTORY);
        } else {
            // if not, check whether we have a share for the user which allows them to see it
            Logger.info("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectory.getId() + " for userIdId " + userId + " and contactDirEntryId " + contactDirEntryId + " - but user is not owner, checking if they can get it via a share.");
            List<ContactDirShare> userShares = getSharesForDirectory(orgId, userId, contactDirectory.getId());
            // if not, return an exception as if the directory was not found
            if(userShares.isEmpty()) {
                Logger.warn("ContactDirectoryShareService: : User " + userId + " tried to get contactDirectory " + contactDirectory.getId() + " but has no share which allows them to get it");
                // Same "does not exist" wording as a missing directory, so a denied lookup looks
                // like an unknown id.
                throw new WorkflowException("ContactDirectoryShareService: : Error while trying to get contact directory " + contactDirectory.getId() + " for userIdId " + userId + " - No directory with this id exists");
                // if yes, return the directory
            } else {
                Logger.info("ContactDirectoryShareService: : Found ContactDirectory: " + contactDirectory.getId() + " for userIdId " + userId + " and contactDirEntryId " + contactDirEntryId + " - At least one share exists that allows the user to see it");
                return TransferObject.copyBOToTO(contactDirectory, new StateInfo(), StateInfo.CONTACT_DIRECTORY);
            }
        }
    }

    /**
     * Returns a List of a given orgs shares for a given user ID.
     *
     * @param   orgId       The organisation ID
     * @param   userId      The user ID
     * @return  A list of ContactDirShare objects.
     */
    @NotNull
    public List<ContactDirShare> getSharedWithUser(@NotNull Long orgId, @NotNull Long userId) throws WorkflowException {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: getSharedWithUser: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService: getSharedWithUser: userIdId is null");
        try {
            // No filtering here. Whatever the repository returns for this org and user is used as
            // the visibility list in getAllContactDirectories.
            return shareRepository.findSharedWithUser(orgId, userId);
        } catch (SecSignException e) {
            throw new WorkflowException("Error while getting contact directory share for orgId " + orgId + " userIdId " + userId, e);
        }
    }

    /**
     * Returns a list of all shares for the given ContactDirectory.
     *
     * @param   orgId                     The organisation ID
     * @param   userId                    The user ID
     * @param   contactDirectoryId        The contactDirectory ID
     * @return  A List of UserGroupLinks
     */
    @NotNull
    public List<UserGroupLink> getSharesForContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws WorkflowException {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: Cannot getAllSharesForContactDirectory: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService: Cannot getAllSharesForContactDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Cannot getAllSharesForContactDirectory: contactDirectoryId is null");
        try {
            List<UserGroupLink> userGroupLinks = new ArrayList<>();
            // orgId is not part of this query. It is only used to resolve the labels below.
            for(ContactDirShare n : shareRepository.findByUserAndDirectory(userId, contactDirectoryId)) {
                UserGroupLink k = TransferObject.copyBOToTO(n, new UserGroupLink(), UserGroupLink.CONTACT_DIR_SHARE);
                // Only links with a group id get a label, namely that id's SecSignID. Links
                // without one keep whatever label the copy produced.
                if(k.getGroupId() != null) {
                    k.setLabel(userService.findSecSignId(k.getGroupId(), orgId).getSecSignId());
                }
                userGroupLinks.add(k);
            }
            return userGroupLinks;
        } catch (SecSignException | WorkflowException e) {
            // Errors from the label lookup are wrapped as well, so callers see a single exception
            // type for this call.
            throw new WorkflowException("Error while getting shares for address book " + contactDirectoryId , e);
        }
    }

    /**
     * Returns whether or not the given user is allowed to create new entries for the given contactDirectory
     * @param orgId The current orgId
     * @param userId The current SecSignID
     * @param contactDirectoryId The ID of the directory to check
     * @return Boolean value
     */
    public boolean isCreateAllowed(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: isCreateAllowed: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService: isCreateAllowed: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isCreateAllowed: contactDirectoryId is null");
        try {
            // If the user is the owner, there is no need to check shares. Owner has all rights.
            return isUserOwnerOfContactDirectory(userId, contactDirectoryId)
                    || getSharesForDirectory(orgId, userId, contactDirectoryId)
                    .stream()
                    .anyMatch(x -> x.getCreateAllowed().equals(Boolean.TRUE));
        } catch (WorkflowException e) {
            // Any lookup failure is logged and treated as "not allowed" instead of being passed
            // on.
            Logger.warn(e.getMessage());
            return false;
        }
    }

    /**
     * Returns whether or not the given user is allowed to edit entries for the given contactDirectory
     * @param orgId The current orgId
     * @param userId The current SecSignID
     * @param contactDirectoryId The ID of the directory to check
     * @return Boolean value
     */
    public boolean isEditAllowed(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: isEditAllowed: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService: isEditAllowed: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isEditAllowed: contactDirectoryId is null");
        try {
            // If the user is the owner, there is no need to check shares. Owner has all rights.
            return isUserOwnerOfContactDirectory(userId, contactDirectoryId)
                    || getSharesForDirectory(orgId, userId, contactDirectoryId)
                    .stream()
                    .anyMatch(x -> x.getEditAllowed().equals(Boolean.TRUE));
        } catch (WorkflowException e) {
            // Failures deny edit rights rather than propagate.
            Logger.warn(e.getMessage());
            return false;
        }
    }

    /**
     * Returns whether or not the given user is allowed to view entries for the given contactDirectory
     * @param orgId The current orgId
     * @param userId The current SecSignID
     * @param contactDirectoryId The ID of the directory to check
     * @return Boolean value
     */
    public boolean isViewAllowed(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: isViewAllowed: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService: isViewAllowed: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isViewAllowed: contactDirectoryId is null");
        try {
            // If the user is the owner, there is no need to check shares. Owner has all rights.
            return isUserOwnerOfContactDirectory(userId, contactDirectoryId)
                    || !getSharesForDirectory(orgId, userId, contactDirectoryId)
                    .isEmpty();
        } catch (WorkflowException e) {
            // Failures deny view rights rather than propagate.
            Logger.warn(e.getMessage());
            return false;
        }
    }

    /**
     * Returns the share entries of the given contactDirectory that apply to the given user in the given organisation.
     * @param orgId  The organisation ID
     * @param userId The user ID
     * @param directoryId The directory ID
     * @return A list of ContactDirShare objects.
     */
    private final List<ContactDirShare> getSharesForDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long directoryId) throws WorkflowException {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: hasShareForDirectory: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService: hasShareForDirectory: userIdId is null");
        Objects.requireNonNull(directoryId, "ContactDirectoryShareService: hasShareForDirectory: contactDirectoryId is null");
        try {
            // The single source for per-directory share checks, used by the single-directory
            // getters and the is*Allowed methods.
            return shareRepository.findSharesForDirectory(orgId, userId, directoryId);
        } catch (SecSignException e) {
            throw new WorkflowException("ContactDirectoryShareService: Could not get shares for contact directory id " + directoryId + " for orgId " + orgId + "; userIdId " + userId, e);
        }
    }

    /**
     * Returns true if the user is the owner of the contactDirectory and false otherwise.
     * @param userId The SecSignID of the owner of the ContactDirectory
     * @param contactDirectoryId The id of the ContactDirectory to check
     * @return Boolean
     */
    public boolean isUserOwnerOfContactDirectory(@NotNull Long userId, @NotNull Long contactDirectoryId) throws WorkflowException {
        Objects.requireNonNull(userId, "ContactDirectoryShareService: isUserOwnerOfContactDirectory: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: isUserOwnerOfContactDirectory: contactDirectoryId is null");
        try {
            ContactDirectory contactDirectory = directoryRepository.getById(contactDirectoryId);
            // A directory that does not exist yields false, not an exception. Callers therefore
            // see "not owner" for unknown ids.
            return contactDirectory != null && contactDirectory.getOwnerId().equals(userId);
        } catch (SecSignException e) {
            throw new WorkflowException("ContactDirectoryShareService: Could not check if userIdId + " + userId + " is owner of contact directory id " + contactDirectoryId, e);
        }
    }

    /**
     * Update shares on ContactDirectory.
     * This deletes all old shares and then inserts new ones.
     *
     * @param orgId                     The organisation ID.
     * @param userId                    The user ID.
     * @param sharesForContactDirectory Form data containing information about shares.
     * @param contactDirectoryId        The AddressbookID.
     */
    public void updateContactDirectoryShares(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId, @NotNull List<FormFieldOptions> sharesForContactDirectory) throws WorkflowException, AccessDeniedException {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: Cannot update contact directory share: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService: Cannot update contact directory share: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Cannot update contact directory share: contactDirectoryId is null");
        Objects.requireNonNull(sharesForContactDirectory, "ContactDirectoryShareService: Cannot update contact directory share: shares is null");
        // Only the owner may replace shares. This is checked before any conversion or database
        // work.
        if(!isUserOwnerOfContactDirectory(userId, contactDirectoryId)) {
            throw new AccessDeniedException(orgId, userId, CrudOperation.UPDATE, ContactDirectoryElementType.CONTACT_DIRECTORY_SHARE, contactDirectoryId);
        }
        // Converting first validates every SecSignID before anything is deleted. One invalid id
        // aborts the call with the old shares intact.
        List<ContactDirShare> shares = convertContactDirShares(orgId, userId, sharesForContactDirectory, contactDirectoryId);
        // Boolean.parseBoolean accepts only "true", ignoring case. Any other value, or a null
        // value, blocks an update that holds a share with the whole organisation (no user id).
        // This happens before the delete, so existing shares stay unchanged.
        if (shares.stream().anyMatch(share -> share.getUserIdId() == null)
                && !Boolean.parseBoolean(configService.getSetting(orgId, OrgSettingService.SettingKey.ALLOW_ORG_SHARE).getValue())) {
            throw new WorkflowException("Sharing directories with the org is disabled", 400);
        }
        try {
            // Replace, not merge: old shares go first, then the converted list is inserted. An
            // empty form list therefore removes all shares for the directory.
            deleteContactDirectoryShares(orgId, userId, contactDirectoryId);
            shareRepository.insertAll(shares);
        } catch (SecSignException e) {
            throw new WorkflowException("Could not update contact directory shares " + e.getLocalizedMessage(), e);
        }
    }


    /**
     * Delete all shares for the given user ID.
     *
     * @param   userId                  The user ID
     */
    public void deleteAllContactDirSharesForUser(@NotNull Long userId) throws SecSignException {
        // Unlike the other methods, repository errors leave this one as SecSignException without
        // wrapping.
        Objects.requireNonNull(userId, "ContactDirectoryShareService: deleteAllContactDirSharesForUser userIdId cannot be null");
        // A sample object with only the user id set, handed to deleteByExample.
        ContactDirShare sampleShare = new ContactDirShare();
        sampleShare.setUserIdId(userId);
        shareRepository.deleteByExample(sampleShare);
    }

    /**
     * Delete shares on a Contact Directory.
     *
     * @param orgId                     The organisation ID.
     * @param userId                    The user ID.
     * @param contactDirectoryId        The ContactDirectoryId
     */
    public void deleteContactDirectoryShares(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws WorkflowException {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: Cannot update contact directory share: orgId is null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService: Cannot update contact directory share: userIdId is null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService: Cannot update contact directory share: contactDirectoryId is null");
        try {
            // Deletes by user and directory only. orgId is used just for the log line.
            long count = shareRepository.deleteByUserAndDirectory(userId, contactDirectoryId);
            Logger.info("ContactDirectoryShareService: Deleted " + count + " contact directory shares for userIdId: " + userId + " orgId: " + orgId + " contactDirectoryId: " + contactDirectoryId);
        } catch (SecSignException e) {
            throw new WorkflowException("Could not update delete directory shares " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Deletes all Shares for the given orgId.
     *
     * @param   orgId The organisation ID
     */
    public long deleteSharesForOrg(@NotNull Long orgId) throws WorkflowException {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService: Cannot update contact directory share: orgId is null");
        // A sample with only the org id set, handed to deleteByExample. The returned count is
        // passed to the caller.
        ContactDirShare sampleDirShare = new ContactDirShare();
        sampleDirShare.setOrgId(orgId);
        try {
            return shareRepository.deleteByExample(sampleDirShare);
        } catch (SecSignException e) {
            throw new WorkflowException("Could not deleteObjectsForOrg " + orgId, e);
        }
    }

    /**
     * Turns share form rows into unsaved share objects for the given directory. A row with name3
     * becomes a user share, found by that SecSignID in this org. A row without name3 becomes an
     * org share. The first unknown SecSignID fails the whole list.
     */
    @NotNull
    private final List<ContactDirShare> convertContactDirShares(@NotNull Long orgId, @NotNull Long userId, @NotNull List<FormFieldOptions> shares, @NotNull Long contactDirectoryId) throws WorkflowException {
        Objects.requireNonNull(orgId, "ContactDirectoryShareService.convertContactDirShareTOToBO: orgId must not be null");
        Objects.requireNonNull(userId, "ContactDirectoryShareService.convertContactDirShareTOToBO: userIdId must not be null");
        Objects.requireNonNull(shares, "ContactDirectoryShareService.convertContactDirShareTOToBO: toList must not be null");
        Objects.requireNonNull(contactDirectoryId, "ContactDirectoryShareService.convertContactDirShareTOToBO: contactDirectoryId must not be null");
        // Returns an immutable empty list, which the caller only inserts and never changes.
        if (CollectionUtil.isEmpty(shares)) return Collections.emptyList();
        List<ContactDirShare> shareBOList = new ArrayList<>();
        for (FormFieldOptions to : shares) {
            ContactDirShare bo = new ContactDirShare();
            // name3 carries the SecSignID of the user to share with. Null means the row is a share
            // with the whole organisation.
            if (to.getName3() != null) {
                IdProfile idProfile = idProfileService.getIdProfileForUser(to.getName3(), orgId);
                // A profile without a user id is rejected the same way as a missing profile.
                if (idProfile == null || idProfile.getUserIdId() == null) {
                    throw new WorkflowException("ContactDirectoryShareService: : Could not update contact directory shares: " + to.getName3() + " is not a valid SecSignId");
                }
                bo.setUserIdId(idProfile.getUserIdId());
            } else {
                // An org share has no user id set, only the org id.
                bo.setOrgId(orgId);
            }
            // The form's enabled flag maps to create rights and its visible flag to edit rights.
            // View rights come from the share existing at all.
            bo.setCreateAllowed(to.getEnabled());
            bo.setEditAllowed(to.getVisible());
            bo.setContactDirectoryId(contactDirectoryId);
            // Records the acting owner as creator. Duplicate rows are not merged and are inserted
            // as given.
            bo.setCreatedBy(userId);
            shareBOList.add(bo);
        }
        return shareBOList;
    }
}
