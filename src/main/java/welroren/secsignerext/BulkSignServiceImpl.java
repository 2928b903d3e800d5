/*
 * Collects bulk signature signers from CSV uploads, typed text, a single SecSignID, a user group
 * or a contact directory group. It fills empty e-mail and name fields from ID profiles, drops rows
 * already held in a per-session signer map, and stores the rest there under one key per import
 * mode. Signer maps hold parallel lists keyed "SecSignId", "E-Mail", "Vorname" and "Nachname", and
 * index i in every list is one signer. A second path turns a portfolio into a bulk signature
 * process, copying each document per step signer and repointing signature annotations. All
 * database work uses the one injected connection.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class BulkSignServiceImpl implements BulkSignService {

    @Injected
    private RequestContext context;
    @Injected
    private Connection connection;
    @Injected
    private ServerConfig sessionInfo;
    @Injected
    private PortfolioStepService portfolioStepService;
    @Injected
    private ContactLookup groupService;
    @Injected
    private GroupUserIdLookup userGroupService;
    @Injected
    private ContactDirectoryEntryService contactGroupService;
    @Injected
    private UserGroupVisibilityService contactResolver;
    @Injected
    private ContactFilter contactDirSearch;
    @Injected
    private ContactSourceProvider visibleGroupService;

    /**
     * Reset by getSignersByDocument and set in getUsersFromUserGroup when a name matches a user
     * group and also one or more contact directory groups. addSignersToSession copies it into the
     * session map, so it only reaches the session if the group lookup and the session update run
     * on the same instance.
     */
    private boolean ambiguousGroupImport = false;

    /**
     * Every file is read, checked and enriched first, and its signers are merged into flashMap,
     * which gathers the signers of all files. The session's stored signers are merged in as well,
     * so checkSigners sees the complete set before any file is written to the session. If a read
     * or a check throws, no file of this upload has been added.
     */
    @Override
    public void startBulkSign(List<UploadedFile> file, Boolean allowExternalSigners)
            throws ParseException, IOException, WorkflowException, SQLException, ValidationException {
        Map<String, Object> flashMap = new HashMap<>();
        List<Map<String, Object>> filesAndSigners = new ArrayList<>();
        for (UploadedFile ufile : file) {
            var groupSigners = BulkSignUtil.readSigners(ufile);
            BulkSignUtil.checkCsvSigners(ufile, groupSigners);
            enrichSignerProfiles(groupSigners, sessionInfo.getPort());
            BulkSignUtil.mergeSigners(groupSigners, flashMap);

            Map<String, Object> fileMap = new HashMap<>();
            fileMap.put("fileContent", ufile);
            fileMap.put("signers", groupSigners);

            filesAndSigners.add(fileMap);
        }

        if (!MapUtil.isEmpty(this.buildSummary())) {
            Map<String, List<String>> summaryMap = BulkSignUtil.getSigners(this.buildSummary());
            BulkSignUtil.mergeSigners(summaryMap, flashMap);
        }
        BulkSignUtil.checkSigners(flashMap);
        // Each file is added separately in CSV mode, so it becomes its own entry with its own file
        // name and size. The casts undo the Object-typed fileMap, and origin and group name do not
        // apply to CSV.
        filesAndSigners.forEach(fileSigners -> this.addSignersToSession((Map<String, List<String>>) fileSigners.get("signers"),
                PlacementOptions.PlacementMode.CSV, (UploadedFile) fileSigners.get("fileContent"), null, null,
                allowExternalSigners));
    }

    /**
     * Adds signers from text, a SecSignID or a group after validating and enriching them; the view
     * merged with the session's signers is used only for checkSigners.
     */
    @Override
    public void placeSignatures(Map<String, List<String>> signerMap, PlacementOptions.PlacementMode placementMode, UploadedFile csvFile, String origin, String groupName, Boolean allowExternalSigners) throws WorkflowException, SQLException, ValidationException {
        BulkSignUtil.validateSigners(signerMap);
        // enrichSignerProfiles writes the looked-up e-mails and names into signerMap's own lists,
        // so the copy taken next already holds them.
        this.enrichSignerProfiles(signerMap, sessionInfo.getPort());
        // Copied before the session's signers are merged into signerMap, which is passed in the
        // same argument position that lets flashMap collect signers in startBulkSign, so only the
        // caller's own signers go on to addSignersToSession.
        Map<String, List<String>> signerMapCopy = CollectionUtil.deepCopy(signerMap);

        if (!MapUtil.isEmpty(this.buildSummary())) {
            Map<String, List<String>> summaryMap = BulkSignUtil.getSigners(this.buildSummary());

            BulkSignUtil.mergeSigners(summaryMap, signerMap);

        }
        BulkSignUtil.checkSigners(signerMap);
        addSignersToSession(signerMapCopy, placementMode, csvFile, origin, groupName, allowExternalSigners);
    }

    /**
     * Replaces the session map with the given input: its signers are validated and enriched,
     * totalSignerCount is set to their row count, and setSignerMap stores a SignerMap holding
     * inputMap's entries.
     */
    @Override
    public void notifySigners(Map<String, Object> inputMap) throws WorkflowException, SQLException, ValidationException {
        var signerMap = BulkSignUtil.getSigners(inputMap);
        BulkSignUtil.validateSigners(signerMap);
        enrichSignerProfiles(signerMap, sessionInfo.getPort());
        // The length of the E-Mail list is taken as the number of signers, one row per signer.
        inputMap.put("totalSignerCount", signerMap.get("E-Mail").size());
        setSignerMap(inputMap);
    }

    /**
     * Loads the portfolio and writes bulkSignProcessId onto it; update gets the loaded object both
     * as the values to write and as the record to match. Nothing is committed here.
     */
    @Override
    public void cancelBulkSign(Long portfolioId, Long bulkSignProcessId) throws SQLException, ServiceException, ValidationException {
        Objects.requireNonNull(portfolioId, "Given portfolioId of the initialized portfolio must not be null.");
        WorkflPortfolio workflPortfolio = DaoFactory.getDao(WorkflowPortfolioService2.class).findById(portfolioId, connection);
        workflPortfolio.setBulkSignProcessId(bulkSignProcessId);
        DaoFactory.getDao(WorkflowPortfolioService2.class).update(workflPortfolio, workflPortfolio, connection);
    }


    /**
     * Despite the name, inserts a new, empty BulkSignProcess, links it to the portfolio through
     * abortBulkSign, sets the portfolio back to INITIALIZING and commits. It is the only method
     * here that commits the connection.
     */
    @Override
    public BulkSignProcess findBulkSignProcess(Long portfolioId) throws ValidationException, SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(portfolioId, "Given portfolioId of the initialized portfolio must not be null.");
        BulkSignProcess bulkSignProcess = new BulkSignProcess();
        BulkSignProcessHandler processHandler = new BulkSignProcessHandler(context, null);
        processHandler.insert(bulkSignProcess, connection);
        // The process id is read after insert, so insert must have set the generated id on the
        // object for the link to carry a value.
        this.abortBulkSign(portfolioId, bulkSignProcess.getProcessId());
        this.resetPortfolioStatus(portfolioId);
        // Committing after both updates makes the new process, the link and the status reset
        // visible together.
        connection.commit();

        return bulkSignProcess;
    }

    /**
     * Builds a purge task from the session's lifetime and port values and hands it, with the
     * shared connection, to a NotificationDispatcher.
     */
    @Override
    public void purgeExpired() {
        NotificationDispatcher nc = new NotificationDispatcher(context);
        var purgeExpiredTask = new PurgeExpiredTask(sessionInfo.getLifetime(), sessionInfo.getPort());
        nc.dispatch(purgeExpiredTask, connection);
    }

    /**
     * Same dispatch pattern as purgeExpired, with the exception and the portfolio id carried in
     * the task; the portfolio id must be non-null.
     */
    @Override
    public void handleError(WorkflowException ex, Long wflPortfolioId) {
        Objects.requireNonNull(wflPortfolioId, "Given portfolioId of the bulk signature portfolio must not be null.");
        var notificationDispatcher = new NotificationDispatcher(context);
        var handleErrorTask = new HandleErrorTask(sessionInfo.getLifetime(), sessionInfo.getPort(), ex, wflPortfolioId);
        notificationDispatcher.dispatch(handleErrorTask, connection);
    }

    /**
     * Despite the name, deletes the given process record. Service and SQL errors are rethrown as a
     * WorkflowException with status 500, keeping the cause.
     */
    @Override
    public void updateBulkSignProcess(BulkSignProcess bulkSignProcess) throws WorkflowException {
        Objects.requireNonNull(bulkSignProcess, "Given initialized bulkSignProcess of the initialized portfolio must not be null.");
        BulkSignProcessHandler processHandler;
        try {
            processHandler = DaoFactory.getDao(BulkSignProcessHandler.class);
            processHandler.delete(bulkSignProcess, connection);
        } catch (ServiceException | SQLException e) {
            var exception = new WorkflowException("Error deleting Bulk Signature Process Initializer.", 500, e);
            throw exception;
        }
    }

    /**
     * The bulkSignProcessId argument is written as the bulk sign process id of the portfolio with the
     * given id.
     */
    @Override
    public void abortBulkSign(Long portfolioId, Long bulkSignProcessId) throws ServiceException, SQLException, ValidationException {
        // The values object carries only the process id, and a second object carrying only the
        // portfolio id selects the row to update.
        WorkflPortfolio workflPortfolioNew = new WorkflPortfolio();
        workflPortfolioNew.setBulkSignProcessId(bulkSignProcessId);
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setId(portfolioId);
        DaoFactory.getDao(WorkflowPortfolioService2.class).update(workflPortfolioNew, portfolio, connection);
    }

    /**
     * Writes the INITIALIZING state id into both the status id and the portfolio state fields,
     * using the same pair of values and match objects as abortBulkSign.
     */
    public void resetPortfolioStatus(Long portfolioId) throws ServiceException, SQLException, ValidationException {
        WorkflPortfolio workflPortfolioNew = new WorkflPortfolio();
        workflPortfolioNew.setWorkflPfStatusId(PortfolioState.INITIALIZING.getStateId());
        workflPortfolioNew.setPortfolioState(PortfolioState.INITIALIZING.getStateId());
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setId(portfolioId);
        DaoFactory.getDao(WorkflowPortfolioService2.class).update(workflPortfolioNew, portfolio, connection);
    }

    /**
     * Turns an uploaded portfolio into a bulk signature. At least one document and one step signer
     * are required, and each missing case throws with 500. Then a process is inserted and linked,
     * every document is copied per step signer, and one process signer row per step signer is
     * saved. Unlike findBulkSignProcess, it neither resets the status nor commits.
     */
    @Override
    public BulkSignProcess getBulkSignProcess(Long portfolioId) throws ServiceException, SQLException, ValidationException, WorkflowException, CloneNotSupportedException {
        List<WorkflDocument> workflDocumentList = DaoFactory.getDao(DocumentDao.class)
                .findByPortfolio(portfolioId, true, connection);

        if (CollectionUtil.isEmpty(workflDocumentList)) {
            throw new WorkflowException("No Workflow Documents have been uploaded", 500);
        }
        List<WflPfStepSigner> wflPfStepSignerList = DaoFactory.getDao(StepSignerDao.class)
                .findByPortfolioId(portfolioId, connection);

        if (CollectionUtil.isEmpty(wflPfStepSignerList)) {
            throw new WorkflowException("No Step Signers are assigned to the portfolio", 500);
        }

        // Create Bulk Process Initializer
        BulkSignProcess bulkSignProcess = new BulkSignProcess();
        // Inserted before the link so the process id exists when abortBulkSign writes it to the
        // portfolio.
        DaoFactory.getDao(BulkSignProcessHandler.class).insert(bulkSignProcess, connection);
        this.abortBulkSign(portfolioId, bulkSignProcess.getProcessId());

        this.createDocumentSigners(workflDocumentList, wflPfStepSignerList);
        saveBulkSignSigners(wflPfStepSignerList, bulkSignProcess);
        return bulkSignProcess;
    }

    /**
     * With a contact directory group id, the name only has to be non-null and non-empty and the id
     * decides. Without it, the name is resolved against user groups first and contact directory
     * groups second.
     */
    @Override
    @NotNull
    public Map<String, List<String>> getSignersByDocument(@NotNull String groupName, @Nullable Long contactDirGroupId) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(groupName, "BulkSignServiceImpl.parseSignersFromGroupInput() - groupName must not be null");
        // Cleared on every call so a flag from an earlier lookup on this instance is not reported
        // for this one.
        ambiguousGroupImport = false;
        Map<String, List<String>> groupImportedSignersMap = new HashMap<>();

        // Ensure Group Name Header is present
        if (StringUtils.isEmpty(groupName)) {
            // groupName is already known to be non-null, so only an empty name reaches here and
            // yields an empty map.
            Logger.info("No Group have been provided in the HTTP-Request Header.");
            return groupImportedSignersMap;
        }
        if (contactDirGroupId != null) {
            return getContactDirEntriesFromGroup(contactDirGroupId, groupImportedSignersMap);
        }

        return getUsersFromUserGroup(groupName, groupImportedSignersMap);
    }

    /**
     * @param groupName                               User Group Name to filter SecSignIDs by
     * @param groupImportedSignersMap         Map with Keys SecSignID, Vorname, Nachname and E-Mail Adresse
     * @return Updated Map Containing SecSignID of Users from Group {@param groupName}, or the entries of the
     *         contact directory group of that name
     *
     * @throws SQLException        |
     * @throws ServiceException    |-  Thrown by DaoFactory's getDao Method.
     * @throws WorkflowException   Thrown if no Users are assigned to the Group or no matching group is found
     */
    @NotNull
    private final Map<String, List<String>> getUsersFromUserGroup(@NotNull String groupName, @NotNull Map<String, List<String>> groupImportedSignersMap) throws SQLException, ServiceException, WorkflowException {

        // A user group id found by name for the port is used first. Failing that, userGroupService
        // looks the name up, and a 404 there is tolerated only when contact directory groups of
        // that name exist. Found users win, with the ambiguity flag set if contact directory
        // groups match too. Otherwise exactly one contact directory group is used, several make
        // the request fail with a prompt to choose, and none gives 404.
        Objects.requireNonNull(groupName, "BulkSignServiceImpl.getUsersFromSPUsergroup() - groupName must not be null");
        Objects.requireNonNull(groupImportedSignersMap, "BulkSignServiceImpl.getUsersFromSPUsergroup() - groupImportedSignersMap must not be null");

        Long groupId = DaoFactory.getDao(UserGroupDao.class).findGroupId(groupName, sessionInfo.getPort(), connection);
        // Resolved before the user group branches, even when a user group is found, because both
        // the 404 fallback and the ambiguity flag depend on it.
        List<Long> contactDirGroupIds = resolveContactDirGroupIds(groupName);
        Set<Long> userIds = null;
        if (groupId != null) {
            userIds = groupService.getUserIdsByGroupId(groupId, sessionInfo.getPort());
        } else {
            try {
                userIds = userGroupService.getUserIdsByGroupName(groupName);
            } catch (WorkflowException ex) {
                // Swallowing the error leaves userIds null, which sends control past the user
                // branch to the contact directory cases; any other status, or no matching contact
                // directory group, rethrows.
                if (ex.getHttpStatus() == 404 && !contactDirGroupIds.isEmpty()) {
                    Logger.info("No user group named " + groupName + " found. Falling back to contact directory group resolution.");
                } else {
                    throw ex;
                }
            }
        }

        if (userIds != null) {
            // Set before the empty check, so a group with no users still throws even when contact
            // directory groups of the same name exist.
            ambiguousGroupImport = !contactDirGroupIds.isEmpty();
            if (userIds.isEmpty()) {
                throw new WorkflowException("No users are assigned to the Group with the name " + groupName, 500);
            }

            // Fill the SecSignIDs of the group's users into the map
            groupImportedSignersMap.put("SecSignId", DaoFactory.getDao(SecSignIdLookup.class).findByUserIdIds(new ArrayList<>(userIds), false, connection).stream().map(SecSignID::getSecSignId).collect(Collectors.toList()));
            // Only the SecSignId key is filled on this path, unlike the contact directory path,
            // which fills all four lists.
            return groupImportedSignersMap;

        }

        // Example: a name with no user group, a 404 from userGroupService and two visible contact
        // directory groups of that exact name ends in the not-unique error; with one such group,
        // its contacts are returned.
        if (contactDirGroupIds.size() == 1) {
            return getContactDirEntriesFromGroup(contactDirGroupIds.get(0), groupImportedSignersMap);
        }
        if (contactDirGroupIds.size() > 1) {
            throw new WorkflowException("The group name " + groupName + " is not unique. Please select the desired group from the suggestion list.", 500);
        }
        throw new WorkflowException("No Group with the name " + groupName + " has been found", 404);
    }

    @NotNull
    private final List<Long> resolveContactDirGroupIds(@NotNull String groupName) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(groupName, "BulkSignServiceImpl.resolveVisibleContactDirGroupIdsByName() - groupName must not be null");

        // The port value serves as the organisation id for both the source lookup and the
        // visibility filter.
        Long orgId = sessionInfo.getPort();
        Set<EntityType> contactDirIds = visibleGroupService.getAvailableSources(orgId, sessionInfo.getLifetime());
        // The contact search runs on the name over the sources available to the organisation, and
        // the visibility filter then narrows the result.
        Map<String, Map<String, Object>> contactDirResult = contactDirSearch.listContacts(groupName, null, null, contactDirIds);
        contactDirResult = contactResolver.filterVisibleGroupMap(contactDirResult, orgId);

        List<Long> contactDirGroupIds = new ArrayList<>();
        // Only entries typed "contactdirgroup" whose name without suffix equals groupName exactly
        // are kept. The result is therefore empty rather than null when nothing matches, and it
        // may hold several ids.
        for (Map entryMap : contactDirResult.values()) {
            if ("contactdirgroup".equals(entryMap.get("type")) && groupName.equals(entryMap.get("nameWithoutSuffix"))) {
                contactDirGroupIds.add(MapUtil.getLong(entryMap, "contactdirgroupid"));
            }
        }

        return contactDirGroupIds;
    }

    /**
     *
     * @param contactDirGroupId contactDirGroupID as Long of a ContactDirectory group
     * @param groupImportedSignersMap     Map with keys "SecSignId", "E-Mail", "Vorname", "Nachname"
     * @return Updated Map containing all Emails, Vornames, Nachnames and SecSignIDs (empty strings if not available) of all contacts of the group with ID {@param contactDirGroupID}
     * @throws WorkflowException if no contacts are assigned to the group
     */
    @NotNull
    private final Map<String, List<String>> getContactDirEntriesFromGroup(@NotNull Long contactDirGroupId, @NotNull Map<String, List<String>> groupImportedSignersMap) throws WorkflowException, ServiceException {
        Objects.requireNonNull(contactDirGroupId, "BulkSignServiceImpl.getContactDirEntriesFromContactGroup() - contactDirGroupId must not be null");
        Objects.requireNonNull(groupImportedSignersMap, "BulkSignServiceImpl.getContactDirEntriesFromContactGroup() - groupImportedSignersMap must not be null");

        List<ContactResult> contacts = contactGroupService.getEntriesOfGroup(sessionInfo.getPort(), sessionInfo.getLifetime(), contactDirGroupId);

        // An empty group is an error rather than an empty result, so callers never receive empty
        // signer lists from this path.
        if (contacts.isEmpty()) {
            throw new WorkflowException("No contacts are assigned to the contact directory group with the id " + contactDirGroupId, 500);
        }

        // The four lists are filled in the same loop, one entry per contact each, so index i
        // describes the same contact in all of them. A missing SecSignID or name becomes an empty
        // string to keep the lengths equal.
        List<String> emails = new ArrayList<>();
        List<String> secSignIds = new ArrayList<>();
        List<String> vorname = new ArrayList<>();
        List<String> nachname = new ArrayList<>();

        for (ContactResult contact : contacts) {
            emails.add(contact.getEmailAddress());
            if (contact.getSecSignId() != null) {
                secSignIds.add(contact.getSecSignId());
            } else {
                secSignIds.add("");
            }
            if (contact.getFirstName() != null) {
                vorname.add(contact.getFirstName());
            } else {
                vorname.add("");
            }
            if (contact.getLastName() != null) {
                nachname.add(contact.getLastName());
            } else {
                nachname.add("");
            }
        }

        // put replaces any lists already stored under these keys in the map passed in.
        groupImportedSignersMap.put("SecSignId", secSignIds);
        groupImportedSignersMap.put("E-Mail", emails);
        groupImportedSignersMap.put("Vorname", vorname);
        groupImportedSignersMap.put("Nachname", nachname);

        return groupImportedSignersMap;
    }

    /**
     * A blank SecSignID gives an empty map. Otherwise the ID must exist for the port, and the
     * returned single-row map holds the SecSignID as stored in the found record rather than the
     * input string.
     */
    @Override
    @NotNull
    public Map<String, List<String>> getSignerMap(String secSignId) throws WorkflowException {
        Map<String, List<String>> signerMap = new HashMap<>();
        if (StringUtils.isEmpty(secSignId)) {
            Logger.info("No SecSignID has been provided in the HTTP-Request Header.");
            return signerMap;
        }
        SecSignID secSignIdChecked;
        secSignIdChecked = ServiceLocator.getInstance().getSecSignIdService().findSecSignId(secSignId, sessionInfo.getPort(), false, false);
        if (secSignIdChecked == null) {
            throw new WorkflowException("No users with the specified SecSignID could be found. SecSignID: " + secSignId, 500);
        }
        var secSignIdList = new ArrayList<String>();
        secSignIdList.add(secSignIdChecked.getSecSignId());
        signerMap.put("SecSignId", secSignIdList);
        return signerMap;
    }

    /**
     * Splits entries that appear in both the E-Mail and SecSignId lists: a known SecSignID is
     * dropped from the e-mails, anything else from the SecSignIDs. The input lists are changed in
     * place, and remove drops only the first occurrence. The output pads both lists to the same
     * length, SecSignIDs first. Example: secIds [a, b] and emails [x] give SecSignId [a, b, ""]
     * and E-Mail ["", "", x].
     */
    @Override
    @NotNull
    public Map<String, List<String>> resolveSigners(Map<String, List<String>> modalMap) throws WorkflowException {
        List<String> emails = modalMap.get("E-Mail");
        List<String> secIds = modalMap.get("SecSignId");

        // Entries count as duplicates only on exact, case-sensitive string equality.
        var duplicateList = CollectionUtil.intersection(emails, secIds, String::equals);

        // Remove duplicates from either list.
        for (String duplicate : duplicateList) {
            SecSignID secSignIdChecked;
            secSignIdChecked = ServiceLocator.getInstance().getSecSignIdService().findSecSignId(duplicate, sessionInfo.getPort(), false, false);
            if (secSignIdChecked != null) {
                emails.remove(duplicate);
            } else {
                secIds.remove(duplicate);
            }
        }

        // Add the now emails and secIds lists as two seperate lists to the outputMap
        var secIdsOutputList = new ArrayList<String>();
        secIdsOutputList.addAll(secIds);
        secIdsOutputList.addAll(Collections.nCopies(emails.size(), ""));

        var emailsOutputList = new ArrayList<String>();
        emailsOutputList.addAll(Collections.nCopies(secIds.size(), ""));
        emailsOutputList.addAll(emails);

        var outputMap = new HashMap<String, List<String>>();
        outputMap.put("SecSignId", secIdsOutputList);
        outputMap.put("E-Mail", emailsOutputList);

        return outputMap;
    }


    /**
     * @param signerMap     Map with keys ({@code SecSignId} &amp; {@code E-Mail}). SecSignIDs are used to query the Database.</br>
     *                      Two lists are expected, IDs and respective e-mail address</br>
     *                      This function is expected to add details to the signerMap Map such as:</br>
     *                      {@code Nachname}: - Last Name of Respective ID</br>
     *                      {@code Vorname}: - First Name of Respective ID</br>
     * @param orgId id used for the SecSignID lookup
     */
    private final void enrichSignerProfiles(Map<String, List<String>> signerMap, Long orgId) throws SQLException, ValidationException, WorkflowException {
        // The SecSignId list drives the loop. The E-Mail, Vorname and Nachname lists must be
        // present and at least as long, since their entries are read and overwritten at the same
        // index.
        List<String> listOfSecSignIds = signerMap.get("SecSignId");
        SecSignIdLookup SecSignIdLookup = new SecSignIdLookup(context, null);
        IdProfileUpdater idProfileService = new IdProfileUpdater(context, null);

        List<SecSignID> listOfSecSignIDs = SecSignIdLookup.findBySecSignIds(listOfSecSignIds, orgId, connection);
        // Empty SecSignIDs mark signers without an account and are left out of the count. Example:
        // ["a", "", "b"] with only "a" found gives 1 found against 2 expected, and the error names
        // b.
        long nonEmptySecSignIds = listOfSecSignIds.stream().filter(secSignId -> !secSignId.isEmpty()).count();

        if (listOfSecSignIDs.size() != nonEmptySecSignIds) {
            Set<String> secSignIds = listOfSecSignIDs.stream().map(SecSignID::getSecSignId).collect(Collectors.toSet());
            Set<String> missingSecSignIds = new HashSet<>(listOfSecSignIds);
            missingSecSignIds.removeIf(String::isEmpty);

            // Find SecSignIds that are not in the set of secSignIds
            Set<String> difference = CollectionUtil.difference(missingSecSignIds, secSignIds);

            throw new WorkflowException("There are no Users with the following usernames: " + String.join(", ", difference));
        }

        // Profiles are fetched in one call for all found IDs and then looked up per SecSignID in
        // the loop.
        Map<String, IdProfile> mapContainingIdProfiles = idProfileService.getProfiles(listOfSecSignIDs, connection);

        for (String secSignId : listOfSecSignIds) {
            if (StringUtils.isEmpty(secSignId)) {
                // Signer without SecSignID has no profile to take details from
                continue;
            }
            // indexOf gives the first position of this SecSignID, and that row is the one whose
            // fields are filled.
            int index = listOfSecSignIds.indexOf(secSignId);
            IdProfile IdProfile = mapContainingIdProfiles.get(secSignId);
            var emailAddresses = signerMap.get("E-Mail");
            var firstNames = signerMap.get("Vorname");
            var lastNames = signerMap.get("Nachname");

            // Check if signerDoc already has an email or name entry for the secsignid
            if (StringUtils.isEmpty(emailAddresses.get(index))) {
                // Only empty fields are filled, so values supplied with the signer, such as from a
                // CSV row, take priority over profile data; a null profile value leaves the field
                // empty.
                if (IdProfile.getEmailAddress() != null) {
                    emailAddresses.set(index, IdProfile.getEmailAddress());
                }
            }

            if (StringUtils.isEmpty(firstNames.get(index))) {
                if (IdProfile.getFirstName() != null) {
                    firstNames.set(index, IdProfile.getFirstName());
                }
            }
            if (StringUtils.isEmpty(lastNames.get(index))) {
                if (IdProfile.getLastName() != null) {
                    lastNames.set(index, IdProfile.getLastName());
                }
            }
        }
    }

    /**
     * Adds signerMap to session's signer document</br>
     * This function is expected to add details for the "File (csv)" (filename, filesize) when adding documents</br>
     * This function is expected to add details for the "Website" (groupName) when adding documents</br>
     * This function also calculates/increments the totalSignerCount key-value</br>
     * Signers already present in the session are filtered out and reported as filteredSigners</br>
     */
    private final void addSignersToSession(Map<String, List<String>> signerMap, PlacementOptions.PlacementMode placementMode, UploadedFile csvFile, String origin, String groupName, Boolean allowExternalSigners) {
        // Work happens on a deep copy because duplicate rows are removed from it. signerMap keeps
        // the original rows, so the removed indices can still be read from it when filteredSigners
        // is built.
        Map<String, List<String>> import_signerMap_local = CollectionUtil.deepCopy(signerMap);

        // Entries are written straight into the map returned from the session cache; nothing is
        // put back into the cache afterwards.
        Map<String, Object> signMap = this.buildSummary();


        Map<PlacementOptions.PlacementMode, String> importKeys = new EnumMap<>(PlacementOptions.PlacementMode.class);
        importKeys.put(PlacementOptions.PlacementMode.CSV, "importedFromCSV");
        importKeys.put(PlacementOptions.PlacementMode.TEXT, "importedFromText");
        importKeys.put(PlacementOptions.PlacementMode.DIRECT, "importedFromSecSignID");

        // Each import mode has its own key in the session map. DIRECT with origin "group" uses
        // importedFromGroup instead, which keeps group imports apart from single SecSignID
        // imports.
        String importMapKey = importKeys.get(placementMode);
        if (placementMode == PlacementOptions.PlacementMode.DIRECT && "group".equals(origin)) {
            importMapKey = "importedFromGroup";
        }

        // Get duplicate signers (which will be removed from further processing)
        Set<Integer> indicesToRemove = getFilteredSignerIndexes(signMap, import_signerMap_local);


        // Rows already in the session have been removed from the copy at this point, so the type
        // list matches the remaining rows. A row is typed USER only when external signers are not
        // allowed, with null counted as not allowed, and it has a SecSignID. Example:
        // allowExternalSigners false and ids ["a", ""] give USER then EXTERNAL_SIGNER; true makes
        // both external.
        List<String> signerType = new ArrayList<>();
        for (String secSignId : import_signerMap_local.get("SecSignId")) {
            if (!Boolean.TRUE.equals(allowExternalSigners) && !"".equals(secSignId)) {
                signerType.add(SignerType2.getTypeName(SignerType.USER.getTypeId()));
            } else {
                signerType.add(SignerType2.getTypeName(SignerType.EXTERNAL_SIGNER.getTypeId()));
            }
        }
        // The type names become a fifth parallel list under "External".
        import_signerMap_local.put("External", signerType);
        // Build signerMap for current placementMode (importMapKey) and
        // make sure relevant information for the current placementMode is saved
        Map<String,Object> modeSignerMap = new HashMap<>();
        modeSignerMap.put("signers", import_signerMap_local);


        // CSV imports record the file name and length, so csvFile must be non-null in CSV mode;
        // group imports record the group name instead.
        if (placementMode == PlacementOptions.PlacementMode.CSV) {
            // Add details from csv file to SignerMap for csv filename/filesize
            modeSignerMap.put("csvFilename", csvFile.getFileName());
            modeSignerMap.put("csvFilesize", csvFile.getLength());
        } else if (placementMode == PlacementOptions.PlacementMode.DIRECT && "group".equals(origin)) {
            // Add Origin Group Name
            modeSignerMap.put("groupName", groupName);
        }

        // Handles adding contacts to the signers map
        List<Object> existingPlacementModeSignerList = new ArrayList<>(CollectionUtil.emptyIfNull(MapUtil.getList(signMap, importMapKey)));

        // Merging applies only to TEXT imports and DIRECT imports with origin "user", and only
        // once an entry exists (&& binds before ||). Their rows are appended list by list into the
        // first entry's signers map, and modeSignerMap is dropped. CSV files and group imports
        // always get a new entry, keeping each file's or group's details separate.
        boolean indicatorForMergeNeeded = !existingPlacementModeSignerList.isEmpty()
                && (placementMode == PlacementOptions.PlacementMode.TEXT
                || placementMode == PlacementOptions.PlacementMode.DIRECT && "user".equals(origin));
        if (indicatorForMergeNeeded) {
            // Get the existing signer file map and update it with the new user data
            Map<String, List<String>> existingSignerFileMap = (Map<String, List<String>>) ((Map<?, ?>) existingPlacementModeSignerList.get(0)).get("signers");

            // Get the new user data and update the existing map
            import_signerMap_local.forEach((key, value) -> existingSignerFileMap.computeIfAbsent(key, k -> new ArrayList<>())
                    .addAll(value));
        } else {
            // Otherwise, add the new map to the ArrayList
            existingPlacementModeSignerList.add(modeSignerMap);
        }

        // Create or update the existing list of maps with the new list of maps
        signMap.put(importMapKey, existingPlacementModeSignerList);

        // The count grows by the rows left after duplicates were removed. Example: a stored count
        // of 5 and an import of 3 rows, one already in the session, gives 7.
        if (signMap.containsKey("totalSignerCount")) {
            signMap.put("totalSignerCount", MapUtil.getInteger(signMap, "totalSignerCount") + import_signerMap_local.get("E-Mail").size());
        } else {
            signMap.put("totalSignerCount", import_signerMap_local.get("E-Mail").size());
        }

        // Both report keys are cleared first, so they describe only this import and disappear when
        // it filtered nothing or was not ambiguous.
        signMap.remove("filteredSigners");
        if (!indicesToRemove.isEmpty()) {
            Map<String, Object> filteredSigners = new HashMap<>();
            List<String> listOfEmails = new ArrayList<>();
            List<String> listOfSecSignIds = new ArrayList<>();
            // The indices refer to the original rows, which is why they are read from signerMap
            // and not from the filtered copy. They arrive in descending order, so the reported
            // lists run backwards relative to the input.
            for (int i : indicesToRemove) {
                listOfSecSignIds.add(signerMap.get("SecSignId").get(i));
                listOfEmails.add(signerMap.get("E-Mail").get(i));
            }
            filteredSigners.put("E-Mail", listOfEmails);
            filteredSigners.put("SecSignId", listOfSecSignIds);
            signMap.put("filteredSigners", filteredSigners);
        }

        signMap.remove("ambiguousGroupImport");
        if (ambiguousGroupImport) {
            signMap.put("ambiguousGroupImport", true);
        }
    }


    /**
     * A row counts as a duplicate when its non-empty SecSignID is anywhere among the session
     * signers, or when some session row has both the same e-mail and the same SecSignID. Example:
     * an incoming row ("", m1) against a session row ("", m1) is a duplicate, but against ("a",
     * m1) it is not. Rows are only compared with the session, not with each other.
     */
    private static Set<Integer> getFilteredSignerIndexes(Map<String, Object> sessionSigners, Map<String, List<String>> signerMap) {
        // The session's signers are read in the same list form; when there are none, nothing is
        // removed and the returned set stays empty.
        var signerMapOfSession = BulkSignUtil.getSigners(sessionSigners);
        // Use a TreeSet with a reversed comparator to sort indices in descending order
        Set<Integer> indicesToRemove = new TreeSet<>(Collections.reverseOrder());
        // Check if sessionSigners has any signers to compare
        if (!signerMapOfSession.isEmpty()) {
            List<String> listOfSecSignIdsOfSessionSigners = signerMapOfSession.get("SecSignId");
            List<String> listOfEmailsOfSessionSigners = signerMapOfSession.get("E-Mail");
            // Iterate through signerMap to find duplicates
            for (int i = 0; i < signerMap.get("E-Mail").size(); i++) {
                String currentSecSignId = signerMap.get("SecSignId").get(i);
                String currentEmail = signerMap.get("E-Mail").get(i);
                // Check for duplicate signers
                if (!currentSecSignId.isEmpty() && listOfSecSignIdsOfSessionSigners.contains(currentSecSignId)) {
                    indicesToRemove.add(i); // Duplicate SecSignId
                } else if (listOfEmailsOfSessionSigners.contains(currentEmail)) {
                    // Reached when the e-mail occurs in the session but the SecSignID alone did
                    // not match. The stream checks whether any single session row pairs that
                    // e-mail with this same SecSignID.
                    boolean duplicateSigner = IntStream.range(0, listOfEmailsOfSessionSigners.size())
                            .anyMatch(j ->
                                    listOfEmailsOfSessionSigners.get(j).equals(currentEmail) &&
                                            listOfSecSignIdsOfSessionSigners.get(j).equals(currentSecSignId)
                            );
                    if (duplicateSigner) {
                        indicesToRemove.add(i); // Duplicate Email
                    }
                }
            }

            // Remove duplicates from signerMap for further processing later
            for (int index : indicesToRemove) {
                // index is a primitive int, so List.remove(int) removes by position. Going from
                // the highest index to the lowest keeps the lower positions valid while every
                // parallel list loses the same row.
                signerMap.values().forEach(values -> values.remove(index));
            }
        }

        return indicesToRemove;
    }

    /**
     * @param portfolioDocuments portfolio workflow documents
     * @param portfolioSteps List of created portfolio steps
     */
    private final void createDocumentSigners(List<WorkflDocument> portfolioDocuments, List<WflPfStepSigner> portfolioSteps) throws ValidationException, ServiceException, SQLException, WorkflowException, CloneNotSupportedException {
        // For each original document, its per-signer copies and doc signer rows are inserted, the
        // original is deactivated, and then its signature annotations are repointed. The
        // annotation step depends on the doc signer rows inserted just before it.
        for (WorkflDocument portfolioDocument : portfolioDocuments) {
            this.createDocumentSignerCopies(portfolioSteps, portfolioDocument);
            // The original is marked inactive and written back with itself as the match object.
            portfolioDocument.setActive(false);
            DaoFactory.getDao(DocumentDao.class).update(portfolioDocument, portfolioDocument, connection);
            this.linkDocumentAnnotations(portfolioDocuments, portfolioSteps, portfolioDocument);
        }

    }

    /**
     * @param portfolioSteps List of created portfolio steps
     * @param portfolioDocument portfolio workflow document reference
     */
    private final void createDocumentSignerCopies(List<WflPfStepSigner> portfolioSteps,
                                                  WorkflDocument portfolioDocument) throws ValidationException, ServiceException, SQLException, WorkflowException, CloneNotSupportedException {
        // One copy of the document per step signer; each copy is inserted before the doc signer
        // row that references it is built.
        for (WflPfStepSigner stepSigner : portfolioSteps) {
            WorkflDocument portfolioDocumentCopy = BulkSignUtil.copyDocument(portfolioDocument);
            DaoFactory.getDao(DocumentDao.class).insert(portfolioDocumentCopy, connection);
            var portfolioStep = this.portfolioStepService.findPortfolioStep(stepSigner.getWorkflPfStepId());
            WflPfBSSgnDocSgn blkSignDocSigner = BulkSignUtil.createDocSigner(stepSigner, portfolioDocumentCopy);
            DaoFactory.getDao(BulkSignDocSignDao.class).insert(blkSignDocSigner, connection);
        }
    }

    /**
     * @param existingDocuments List of all available portfolio documents (required when referencing the list of documents by index)
     * @param portfolioSteps List of created portfolio steps
     * @param portfolioDocument portfolio workflow document reference
     */
    private final void linkDocumentAnnotations(List<WorkflDocument> existingDocuments,
                                               List<WflPfStepSigner> portfolioSteps,
                                               WorkflDocument portfolioDocument
    ) throws SQLException, ServiceException, ValidationException {
        // Each annotation of the original document is moved to the doc signer row of its step for
        // this document. The step signer is the first one with the annotation's step id. Among all
        // doc signer rows with that step id, the one at this document's position in
        // existingDocuments is taken; this holds while rows come back in the order
        // createDocumentSigners inserts them. Example: with documents [D0, D1], an S2 annotation
        // on D1 gets the second S2 row.
        SigAnnotDeleter annotDao = DaoFactory.getDao(SigAnnotDeleter.class);
        List<WflPfDocSigAnnot> signatureAnnotations = annotDao.findByDocumentId(portfolioDocument.getId(), connection);
        // Loop Signature Annotations
        for (WflPfDocSigAnnot annotation : signatureAnnotations) {
            // Loop Portfolio Steps to find respective Step ID
            WflPfStepSigner stepSigner = portfolioSteps.stream()
                    .filter(stepSignersTemp -> stepSignersTemp.getWorkflPfStepId().equals(annotation.getWorkflPfStepId()))
                    .collect(Collectors.toList()).get(0);
            // Loop existing Document List to find index of Document
            int documentIndex = existingDocuments.indexOf(portfolioDocument);
            // Get List of Bulk Sign Doc Signer
            List<WflPfBSSgnDocSgn> blkDocSigners = DaoFactory.getDao(BulkSignDocSignDao.class).findAll(connection);
            WflPfBSSgnDocSgn blkDocSigner = blkDocSigners.stream()
                    .filter(documentSigner -> documentSigner.getWorkflPfStepId().equals(stepSigner.getWorkflPfStepId()))
                    .collect(Collectors.toList()).get(documentIndex);

            // The annotation now points at the copy's doc signer id and is written back with
            // itself as the match object.
            annotation.setDocSignerId(blkDocSigner.getId());
            DaoFactory.getDao(SigAnnotDeleter.class)
                    .update(annotation, annotation, connection);
        }
    }

    /**
     * @param portfolioSteps List of created portfolio steps
     * @param process bs process (initialized)
     */
    private final void saveBulkSignSigners(List<WflPfStepSigner> portfolioSteps, BulkSignProcess process) throws ValidationException, ServiceException, SQLException {
        // One process signer row is stored per step signer, each built from the initialized
        // process.
        BlkSgnPStepSignerHandler signers = DaoFactory.getDao(BlkSgnPStepSignerHandler.class);
        for (WflPfStepSigner wflPfStepSigner : portfolioSteps) {
            signers.insert(BulkSignUtil.createProcessSigner(process, wflPfStepSigner), connection);
        }
    }

    /**
     * An external signer matches by e-mail among step signers flagged external; an internal signer
     * matches by signer name on any step signer and must give a name. Steps and their signers are
     * scanned in order, and the first match returns true; no match returns false. Service and SQL
     * errors become a WorkflowException.
     */
    @Override
    public boolean checkAccess(@NotNull Long workflowPortfolioId, @Nullable String signerName, @NotNull String signerMail, boolean externalSigner) throws WorkflowException {

        Objects.requireNonNull(workflowPortfolioId, "BulkSignServiceImpl.isSignerPresentInBulkSignatureWorkflow() - workflowPortfolioId cannot be null");
        Objects.requireNonNull(signerMail, "BulkSignServiceImpl.isSignerPresentInBulkSignatureWorkflow() - signerEmail cannot be null");

        if(!externalSigner && signerName == null) {
            throw new WorkflowException("Error during check if signer is part of bulk signature workflow: SignerName cannot be null for an internal signer");
        }

        try {
            List<WorkflPfStep> steps = portfolioStepService.listPortfolioSteps(workflowPortfolioId);
            for (WorkflPfStep step : steps) {
                List<WflPfStepSigner> stepSigners = portfolioStepService.listStepSignersByIds(step.getId(), workflowPortfolioId);
                for (WflPfStepSigner stepSigner : stepSigners) {
                    // For an external signer, step signers not flagged external are skipped, and a
                    // null flag counts as not external.
                    if (externalSigner && Boolean.TRUE.equals(stepSigner.getExternal())) {
                        if (signerMail.equals(stepSigner.getEmailAddress())) {
                            return true;
                        }
                    } else if(!externalSigner) {
                        if (signerName.equals(stepSigner.getSignerName())){
                            return true;
                        }
                    }
                }

            }
        } catch (ServiceException | SQLException e) {
            throw new WorkflowException("Error during fetch of step signer information.", e);
        }

        return false;
    }


    /**
     * Clears the whole signer cache for this sessionInfo, but only when the stored signer map has
     * entries.
     */
    @Override
    public void refreshCache() {
        if (!MapUtil.isEmpty(this.buildSummary())) {
            CacheManager.getInstance().clearCache(sessionInfo, BulkSignService.class, String.class, SignerMap.class);
        }
    }


    /**
     * Returns the signer map stored under "SignerMapOfSession", computing an empty SignerMap when
     * none is present. Callers such as addSignersToSession write into the returned map.
     */
    @Override
    public Map<String, Object> buildSummary() {
        return this.getSignerSessionCache().getOrCompute("SignerMapOfSession", SignerMap::new);
    }


    /**
     * Replaces the stored map with a new SignerMap holding signerMap's entries; putAll copies the
     * entries, not the lists they point to.
     */
    public void setSignerMap(Map<String, Object> signerMap) {
        this.getSignerSessionCache().put("SignerMapOfSession", SignerMap.fromMap(signerMap));
    }


    /**
     * The cache is selected by the service class and sessionInfo, which ties the stored signer map
     * to that value.
     */
    @NotNull
    private final Cache<String, SignerMap> getSignerSessionCache() {
        return CacheManager.getInstance().getCache(BulkSignService.class, sessionInfo, String.class, SignerMap.class);
    }


    /**
     * A HashMap with String keys and Object values that gives the cache a concrete value type; it
     * adds no behaviour of its own.
     */
    static class SignerMap extends HashMap<String, Object> {

        private static final long serialVersionUID = 20250411001L;

        /**
         * Creates a signer map holding the entries of the given map.
         *
         * @param map map to initialize session attributes from
         */
        static SignerMap fromMap(Map<String, Object> map) {
            return new SignerMap(map);
        }

        /**
         * Default constructor
         */
        SignerMap() {
            super();
        }

        /**
         * Constructor that copies the entries from the given map.
         *
         * @param map the map to copy the entries from
         */
        SignerMap(Map<String, Object> map) {
            // putAll shares the given map's values, so the lists stored here are the caller's own
            // list objects.
            super();
            this.putAll(map);
        }

    }
}
