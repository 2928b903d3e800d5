package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.ContactDirEntry;

/**
 * Reads the contact directory entries a user may see, those of the directories he owns or that are
 * shared with him, as contact results.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryEntryService {

    @Injected
    private ContactDirectoryShareService shareService;

    @Injected
    private ContactDirEntryRepository entryRepository;

    /** @return the entries of all directories the user may access */
    @NotNull
    public List<ContactResult> getAllEntries(@NotNull Long orgId, @NotNull Long userId) throws WorkflowException {
        Map<Long, String> directories = getDirectoryNames(orgId, userId);
        try {
            return toResults(entryRepository.findAllByDirectoryIds(new ArrayList<>(directories.keySet())), directories);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot read the contact directory entries of user " + userId + ": " + e.getMessage(), e);
        }
    }

    /** @return the entries of the group that lie in directories the user may access */
    @NotNull
    public List<ContactResult> getEntriesOfGroup(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirGroupId) throws WorkflowException {
        Map<Long, String> directories = getDirectoryNames(orgId, userId);
        try {
            return toResults(entryRepository.findAllByGroupIds(Set.of(contactDirGroupId)), directories);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot read the entries of contact directory group " + contactDirGroupId + ": " + e.getMessage(), e);
        }
    }

    /** @return the entries of the directory; none if the user may not access it */
    @NotNull
    public List<ContactResult> getEntriesOfDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws WorkflowException {
        Map<Long, String> directories = getDirectoryNames(orgId, userId);
        if (!directories.containsKey(contactDirectoryId)) {
            return new ArrayList<>();
        }
        try {
            return toResults(entryRepository.findAllByDirectoryIds(List.of(contactDirectoryId)), directories);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot read the entries of contact directory " + contactDirectoryId + ": " + e.getMessage(), e);
        }
    }

    /** @return the entry, or null if there is none the user may access */
    @Nullable
    public ContactResult getContactDirEntry(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirEntryId) throws WorkflowException {
        Map<Long, String> directories = getDirectoryNames(orgId, userId);
        try {
            ContactDirEntry entry = entryRepository.findById(contactDirEntryId);
            return entry == null || !directories.containsKey(entry.getContactDirectoryId()) ? null
                    : toResult(entry, directories.get(entry.getContactDirectoryId()));
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot read contact directory entry " + contactDirEntryId + ": " + e.getMessage(), e);
        }
    }

    /** @return the names of the directories the user may access, by id */
    @NotNull
    private Map<Long, String> getDirectoryNames(@NotNull Long orgId, @NotNull Long userId) throws WorkflowException {
        Map<Long, String> names = new LinkedHashMap<>();
        for (StateInfo directory : shareService.getAllContactDirectories(orgId, userId)) {
            names.put(directory.getStateId(), directory.getStateName());
        }
        return names;
    }

    @NotNull
    private static List<ContactResult> toResults(@NotNull List<ContactDirEntry> entries, @NotNull Map<Long, String> directories) {
        return entries.stream().filter(entry -> directories.containsKey(entry.getContactDirectoryId()))
                .map(entry -> toResult(entry, directories.get(entry.getContactDirectoryId()))).collect(Collectors.toList());
    }

    /**
     * The result keeps the entry's id as user id and its directory's id as result id; the entry's
     * company is the result's organisation and company.
     */
    @NotNull
    private static ContactResult toResult(@NotNull ContactDirEntry entry, String directoryName) {
        ContactResult result = new ContactResult();
        result.setUserId(entry.getId());
        result.setContactResultId(entry.getContactDirectoryId());
        result.setContactId(entry.getUserIdId());
        result.setSecSignId(entry.getSecSignId());
        result.setEmailAddress(entry.getEmailAddress());
        result.setFirstName(entry.getFirstName());
        result.setLastName(entry.getLastName());
        result.setOrganization(entry.getCompanyName());
        result.setDepartment(entry.getDepartment());
        result.setTitle(entry.getTitle());
        result.setCompany(entry.getCompanyName());
        result.setMobileNumber(entry.getMobilePhoneNr());
        result.setCreationDate(entry.getBirthdate());
        result.setContactDirectoryName(directoryName);
        return result;
    }
}
