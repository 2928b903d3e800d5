package welroren.secsignerext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.SecSignID;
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

    @Injected
    private ContactRequestService contactRequestService;

    @Injected
    private SecSignIdService2 secSignIdService;

    /** @return the entries of all directories the user may access */
    @NotNull
    public List<ContactResult> getAllEntries(@NotNull Long orgId, @NotNull Long userId) throws WorkflowException {
        Map<Long, String> directories = getDirectoryNames(orgId, userId);
        try {
            return toResults(entryRepository.findAllByDirectoryIds(new ArrayList<>(directories.keySet())), directories, userId);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot read the contact directory entries of user " + userId + ": " + e.getMessage(), e);
        }
    }

    /** @return the entries of the group that lie in directories the user may access */
    @NotNull
    public List<ContactResult> getEntriesOfGroup(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirGroupId) throws WorkflowException {
        Map<Long, String> directories = getDirectoryNames(orgId, userId);
        try {
            return toResults(entryRepository.findAllByGroupIds(Set.of(contactDirGroupId)), directories, userId);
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
            return toResults(entryRepository.findAllByDirectoryIds(List.of(contactDirectoryId)), directories, userId);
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
                    : toResult(entry, directories.get(entry.getContactDirectoryId()), getRequestStates(userId));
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

    /**
     * The state of each contact request of the user, by the other user's id, as the user sees it:
     * accepted, or else requested (sent by him) or received; a rejection is not shown to either.
     */
    @NotNull
    private Map<Long, Long> getRequestStates(@NotNull Long userId) throws WorkflowException {
        Map<Long, Long> states = new HashMap<>();
        for (ContactRequest request : contactRequestService.getAllRequests(userId)) {
            boolean sent = userId.equals(request.getRequesterUserId());
            states.put(sent ? request.getRecipientUserId() : request.getRequesterUserId(), sent ? CntReqStatusType.REQUESTED : CntReqStatusType.RECEIVED);
        }
        for (ContactRequest request : contactRequestService.getAllAcceptedRequests(userId)) {
            states.put(userId.equals(request.getRequesterUserId()) ? request.getRecipientUserId() : request.getRequesterUserId(), CntReqStatusType.ACCEPTED);
        }
        return states;
    }

    @NotNull
    private List<ContactResult> toResults(@NotNull List<ContactDirEntry> entries, @NotNull Map<Long, String> directories, @NotNull Long userId)
            throws WorkflowException {
        Map<Long, Long> requestStates = getRequestStates(userId);
        List<ContactResult> results = new ArrayList<>();
        for (ContactDirEntry entry : entries) {
            if (directories.containsKey(entry.getContactDirectoryId())) {
                results.add(toResult(entry, directories.get(entry.getContactDirectoryId()), requestStates));
            }
        }
        return results;
    }

    /**
     * The result keeps the entry's id as user id and its directory's id as result id; the entry's
     * company is the result's organisation and company. An entry linked to a user carries the
     * user's SecSign ID if it stores none, and the state of the request between the two users.
     */
    @NotNull
    private ContactResult toResult(@NotNull ContactDirEntry entry, String directoryName, @NotNull Map<Long, Long> requestStates) throws WorkflowException {
        ContactResult result = new ContactResult();
        result.setUserId(entry.getId());
        result.setContactResultId(entry.getContactDirectoryId());
        result.setUserIdId(entry.getUserIdId());
        result.setSecSignId(entry.getSecSignId());
        if (entry.getUserIdId() != null) {
            result.setContactRequestStatus(requestStates.get(entry.getUserIdId()));
            SecSignID user = StringUtils.isEmpty(entry.getSecSignId()) ? secSignIdService.findSecSignId(entry.getUserIdId(), null) : null;
            if (user != null) {
                result.setSecSignId(user.getSecSignId());
            }
        }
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
