/*
 * Manages a user's contact directories (address books) and their entries: it lists and searches
 * the directories a user can reach, adds, updates, copies and deletes entries, and creates,
 * renames and deletes directories. Automatic collection and copying both go through
 * addEntryToAddressbook. That method resolves the contact's IdProfile, validates the contact,
 * looks up an existing entry by SecSignId or email, and then updates, inserts or only logs
 * depending on how many matches it finds. Most permission checks are delegated to the share
 * service in addressbookAccessService, while deleteContactDirectories compares the directory owner
 * itself. A per-user default directory is found or created on demand whenever contacts are
 * collected.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGroup;
import welroren.secpki.bo.ContactDirectory;
import welroren.user.bo.IdProfile;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactDirectoryService {

   @Injected
   private ContactDirectoryRepository         contactDirectoryDao;

   @Injected
   private ContactDirEntryRepository          contactDirEntryDao;

   @Injected
   private ContactDirectoryGroupService       contactDirGroupService;

   /**
    * Source of every directory listing and of the create, edit and view permission checks used
    * below; it also removes share records when directories are deleted.
    */
   @Injected
   private ContactDirectoryShareService       addressbookAccessService;

   @Injected
   private ContactRequestService              contactRequestService;

   @Injected
   private IdProfileService                   userProfileService;

   /**
    * Turns a resolved SecSignID into the IdProfile that getIdProfileForEntry returns.
    */
   @Injected
   private IdProfileService2                  idProfileConverter;

   @Injected
   private SecSignIdService2                  secSignIdService;

   @Injected
   private LocalizerFactory         localizerFactory;

   /**
    * Read only for the per-org flag that decides whether
    * ensureContactCollectedInDefaultAddressbook collects contacts at all.
    */
   @Injected
   private OrgSettingService     contactSettingsService;

   /**
    * Reads single entries and a group's entries as ContactResult objects, which carry the stored
    * values and the visibility flags used by checkProtectedFields.
    */
   @Injected
   private ContactDirectoryEntryService       contactDirEntryService;

   

   public ContactDirectoryService() {
      super();
   }

   public @NotNull List<StateInfo> getAllAddressbooksForUser(@NotNull Long orgId, @NotNull Long userId)
            throws WorkflowException {
      Objects.requireNonNull(orgId, "Cannot getAllAddressbooksForUser: orgId is null");
      Objects.requireNonNull(userId, "Cannot getAllAddressbooksForUser: userIdId is null");
      
      // The result lists only directories the share service reports for this user in this org;
      // other methods below match their ids against it.
      return addressbookAccessService.getAllContactDirectories(orgId, userId);
   }

   public List<SelectableItem> searchContactDirGroups(@NotNull Long orgId, @NotNull Long userId, String searchText, String sortOrder, boolean exactMatch)
            throws WorkflowException, ServiceException {
      // A null or empty search text returns an empty list at once, so no directory or group lookup
      // is made.
      if (StringUtils.isEmpty(searchText)) {
         return Collections.emptyList();
      }
      
      // Only the ids are needed here, so that the group search is limited to directories the user
      // can reach.
      List<Long> accessableContactDirIds = addressbookAccessService.getAllContactDirectories(orgId, userId).stream()
               .map(StateInfo::getStateId).collect(Collectors.toList());
      
      List<ContactDirGroup> contactDirGroups = contactDirGroupService.searchContactDirGroups(searchText, sortOrder, exactMatch, accessableContactDirIds);

      // buildContactDirGroups loads the accessible directories again, because it also needs their
      // names and not only their ids.
      return buildContactDirGroups(orgId, userId, contactDirGroups);
   }

   /**
    * Converts each found group into a SelectableItem that carries the user ids of the group's
    * entries and uses the owning directory's name as its sort key.
    */
   private final @NotNull List<SelectableItem> buildContactDirGroups
                                                      (@NotNull Long orgId, @NotNull Long userId, List<ContactDirGroup> contactDirGroups)
                                                               throws WorkflowException, ServiceException {

      List<SelectableItem> contactDirGroupsTO = new ArrayList<>();
      List<StateInfo> accessableContactDirs = addressbookAccessService.getAllContactDirectories(orgId, userId);
      for (ContactDirGroup contactDirGroup : contactDirGroups) {
         // Linear search over the accessible directories for each group; the first directory whose
         // id equals the group's directory id is taken.
         StateInfo matchingGroup = 
                  accessableContactDirs.stream().filter(stateInfo -> stateInfo.getStateId().equals(contactDirGroup.getContactDirectoryId())).findFirst().orElse(null);
         // A group whose directory is not in the accessible list is dropped instead of failing, so
         // the result can be shorter than the input.
         if (matchingGroup == null) {
            // ignore groups in dirs that are not accessible for the current user
            continue;
         }
         // Item ids are the user ids of the entries in the group, as reported by the entry service
         // for this org and user.
         List<Long> contactResultIds = 
                  contactDirEntryService.getEntriesOfGroup(orgId, userId, contactDirGroup.getId())
                           .stream().map(ContactResult::getUserId).collect(Collectors.toList());

         SelectableItem result = TransferObject.copyBOToTO(contactDirGroup, new SelectableItem(), SelectableItem.CONTACT_DIR_GROUP);
         result.setItemIds(contactResultIds);
         // Example: a group in directory 12 named "Partners" gets sort order "Partners", so groups
         // sort by the name of their directory.
         result.setSortOrder(matchingGroup.getStateName());
         contactDirGroupsTO.add(result);
      }
      return contactDirGroupsTO;
   }

   /**
    * Upsert used by collection and copying: it matches by SecSignId or email within one directory,
    * updates a single match, inserts when there is none and only logs when there are several.
    * Missing permissions are logged and the method returns without throwing.
    */
   public void addEntryToAddressbook(@NotNull Long orgId, @NotNull Long userId, @NotNull Long addressbookId,
                                     @NotNull ExternalSignerData entry) throws WorkflowException, ServiceException {

      Objects.requireNonNull(orgId, "Cannot addEntryToAddressbook: orgId is null");
      Objects.requireNonNull(userId, "Cannot addEntryToAddressbook: userIdId is null");
      Objects.requireNonNull(addressbookId, "Cannot addEntryToAddressbook: addressbook is null"); 
      Objects.requireNonNull(entry, "Cannot addEntryToAddressbook: entry is null");

      // Runs before validation because the lookup may write a SecSignId and a userIdId onto entry,
      // and an IdProfile SecSignId alone is enough to pass hasContactIdentifier.
      IdProfile idProfile = getIdProfileForEntry(orgId, entry);

      validateContactEntry(entry, idProfile);

      // Validation has already passed, so the lookup example always holds a SecSignId or an email
      // in addition to the directory id.
      ContactDirEntry existingDAO = buildLookupEntry(entry, idProfile, addressbookId);

      try {
         List<ContactDirEntry> daoEntries = contactDirEntryDao.findMatching(existingDAO);
         // Exactly one match means the contact already exists in this directory and is updated in
         // place.
         if (daoEntries.size() == 1) {
            // update
            if (!addressbookAccessService.isEditAllowed(orgId, userId, addressbookId)) {
               // A permission failure is logged and not thrown, so callers such as copyEntries
               // carry on with the remaining contacts.
               Logger.error("User is not allowed to update contact directory entry");
               return;
            }

            Long existingId = daoEntries.get(0).getPrimaryKey();

            // The update values come from entry alone, so the userIdId written is whatever
            // getIdProfileForEntry put on entry.
            ContactDirEntry updatedContact = toContactDirEntry(entry, addressbookId);

            // check if controlled fields were modified and throw an exception
            ContactResult dbContact = contactDirEntryService.getContactDirEntry(orgId, userId, existingId);
            // A null stored contact skips the protected field check, and the update is still
            // applied.
            if (dbContact != null) {
               checkProtectedFields(dbContact, updatedContact);
            }

            // Restricting the update to the primary key of the single match keeps other rows with
            // the same email or SecSignId untouched.
            ContactDirEntry where = new ContactDirEntry();
            where.setPrimaryKey(existingId);
            contactDirEntryDao.update(where, updatedContact);
         } else if (daoEntries.isEmpty()) {
            // create
            if (!addressbookAccessService.isCreateAllowed(orgId, userId, addressbookId)) {
               // Create permission is checked only on this branch, so a user with edit but without
               // create rights can still update an existing match.
               Logger.error("User is not allowed to create contact directory entry");
               return;
            }

            ContactDirEntry newContact = toContactDirEntry(entry, addressbookId);

            // The user link and the contact request apply only when the resolved profile carries a
            // userIdId; external contacts found by email alone get neither.
            if (idProfile != null && idProfile.getUserIdId() != null) {
               newContact.setUserIdId(idProfile.getUserIdId());

               // do not send contact request to myself
               if (!userId.equals(newContact.getUserIdId())) {
                  // Example: user 7 collects a contact whose profile has userIdId 9, so a request
                  // from 7 to 9 is sent; a profile with userIdId 7 sends nothing.
                  contactRequestService.sendContactRequest(orgId, userId, idProfile);
               }
            }

            // insert contactDirectoryEntry
            contactDirEntryDao.insert(newContact);
         } else {
            // multiple entries found. no automatic update allowed because new entry would overwrite multiple entries and so the missing unique
            // identifier cannot be derived from existing data

            // error, but do not throw exception
            Logger.error("Error while creating address book entry. Reason: found multiple matching entries, no automatic update");
         }
      } catch (SecSignException e) {
         // Data access failures are wrapped; the update and insert branches share this one
         // handler.
         throw new WorkflowException("Error while creating contact directory entry with id. Reason: " + e.getLocalizedMessage(), e);
      }

   }

   /**
    * Strict variant of addEntryToAddressbook for explicit creation: a missing create permission
    * and any existing match are thrown as WorkflowException instead of being logged or turned into
    * an update.
    */
   public void createAddressbookEntry(@NotNull Long orgId, @NotNull Long userId, @NotNull Long addressbookId,
                                   @NotNull ExternalSignerData entry) throws WorkflowException {

      Objects.requireNonNull(orgId, "Cannot createAddressbookEntry: orgId is null");
      Objects.requireNonNull(userId, "Cannot createAddressbookEntry: userIdId is null");
      Objects.requireNonNull(addressbookId, "Cannot createAddressbookEntry: address book is null");
      Objects.requireNonNull(entry, "Cannot createAddressbookEntry: entry is null");

      // The permission check comes first, so a user without create rights gets the same error
      // whatever the entry holds.
      if(!addressbookAccessService.isCreateAllowed(orgId, userId, addressbookId)) {
         throw  new WorkflowException("Could not create address book entry: User is not allowed to create");
      }
      
      // fetch IdProfile
      IdProfile idProfile = getIdProfileForEntry(orgId, entry);

      // Throws when no SecSignId or email is available, when the mobile number exceeds 255
      // characters or when a given email is malformed.
      validateContactEntry(entry, idProfile);

      final ContactDirEntry existingDAO = buildLookupEntry(entry, idProfile, addressbookId);

      if(StringUtils.isNotEmpty(entry.getEmailAddress()) && !InputValidator.isValidEmailAddress(entry.getEmailAddress())) {
         throw  new WorkflowException("Could not create address book entry: Email is invalid");
      }
      try {

         // The lookup uses the same SecSignId-or-email rule as the upsert, so duplicates are
         // judged the same way in both methods.
         List<ContactDirEntry> daoEntries = contactDirEntryDao.findMatching(existingDAO);

         // there is already an entry
         if (daoEntries.size() == 1) {
            // A single match is a duplicate for this method, unlike addEntryToAddressbook, which
            // updates it.
            throw new WorkflowException("Could not create address book entry: Entry with secsignid or email address already exists");
         } else if (daoEntries.size() > 1) {
            throw new WorkflowException("Error while creating address book entry. Reason: found multiple matching entries, no automatic update");
         } else {
            ContactDirEntry dbContact = toContactDirEntry(entry, addressbookId);
            // Same linking rule as the upsert: only a profile with a userIdId links the entry, and
            // no request is sent to the acting user.
            if (idProfile != null && idProfile.getUserIdId() != null) {
               dbContact.setUserIdId(idProfile.getUserIdId());

               // do not send contact request to myself
               if (!userId.equals(dbContact.getUserIdId())) {
                  contactRequestService.sendContactRequest(orgId, userId, idProfile);
               }
            }

            // insert contactDirectoryEntry
            contactDirEntryDao.insert(dbContact);
         }

      } catch (SecSignException e) {
         throw new WorkflowException("Error while creating contact directory entry with id. Reason: " + e.getLocalizedMessage(), e);
      }
   }

   /**
    * Builds an example entry used to look up an existing entry in the given contact directory,
    * matching by SecSignId if one is known, else by email address.
    *
    * @param entry
    *           the contact to look up
    * @return example entry with the matching criteria
    */
   private static ContactDirEntry buildLookupEntry(@NotNull ExternalSignerData entry, @Nullable IdProfile idProfile,
                                                    @NotNull Long contactDirectoryId) {

      // Identifier precedence: SecSignId on the entry, then the profile's SecSignId converted with
      // String.valueOf, then email. Only the first one present is set, so the lookup never matches
      // on two identifiers at once.
      Objects.requireNonNull(entry, "Could not buildExistingContactDirEntryWhere: newContact is null");
      Objects.requireNonNull(contactDirectoryId, "Could not buildExistingContactDirEntryWhere: contactDirectoryId is null");

      ContactDirEntry existingDAO = new ContactDirEntry();
      existingDAO.setContactDirectoryId(contactDirectoryId);

      // Example: an entry with no SecSignId whose profile has one is looked up by that profile
      // SecSignId even when an email is also present.
      if (StringUtils.isNotEmpty(entry.getSecSignId())) {
         existingDAO.setSecSignId(entry.getSecSignId());
      } else if(idProfile != null && idProfile.getSecSignId() != null) {
         existingDAO.setSecSignId(String.valueOf(idProfile.getSecSignId()));
      } else if (StringUtils.isNotEmpty(entry.getEmailAddress())) {
         // If none of the three is present only the directory id is set, which would match every
         // entry in the directory; callers prevent this by validating first.
         existingDAO.setEmailAddress(entry.getEmailAddress());
      }

      return existingDAO;
   }
   /**
    * Shared by both create paths and the upsert; it rejects contacts that lack an identifier, have
    * an overlong mobile number or have a malformed email.
    */
   private final void validateContactEntry(ExternalSignerData entry, @Nullable IdProfile idProfile) throws WorkflowException {
      // Uses the same three identifier sources as buildLookupEntry, which keeps the lookup from
      // running without an identifier.
      if(!hasContactIdentifier(entry, idProfile)) {
         throw  new WorkflowException("Could not create/update address book entry: No email address or secsignid provided");
      }

      // A null mobile number is allowed; only a non-null value longer than 255 characters fails.
      if(entry.getMobilePhoneNr() != null && entry.getMobilePhoneNr().length() > 255) {
         throw  new WorkflowException("Could not create/update address book entry: Given mobile phone number is longer than 255 characters");
      }

      // An empty email is allowed as long as another identifier exists; only a non-empty email has
      // its format checked.
      if (StringUtils.isNotEmpty(entry.getEmailAddress()) && !InputValidator.isValidEmailAddress(entry.getEmailAddress())) {
         throw  new WorkflowException("Did not create/ update an address book entry: Given email address is in invalid format: " + entry.getEmailAddress());
      }
   }

   /**
    * Copies every contact field of the transfer object into a new entry bound to the given
    * directory; it sets no primary key, so the result can serve as insert data or update values.
    */
   private final ContactDirEntry toContactDirEntry
                                        (@NotNull ExternalSignerData entry, @NotNull Long addressbookId ){
      Objects.requireNonNull(entry);
      Objects.requireNonNull(addressbookId);

      ContactDirEntry contactDirEntry = new ContactDirEntry();
      contactDirEntry.setContactDirectoryId(addressbookId);
      contactDirEntry.setSecSignId(entry.getSecSignId());
      contactDirEntry.setUserIdId(entry.getUserIdId());
      contactDirEntry.setTitle(entry.getTitle());
      contactDirEntry.setFirstName(entry.getFirstName());
      contactDirEntry.setLastName(entry.getLastName());
      contactDirEntry.setEmailAddress(entry.getEmailAddress());
      contactDirEntry.setDepartment(entry.getDepartment());
      contactDirEntry.setCompanyName(entry.getCompanyName());
      contactDirEntry.setMobilePhoneNr(entry.getMobilePhoneNr());
      contactDirEntry.setBirthdate(entry.getBirthdate());
      contactDirEntry.setPosition(entry.getPosition());
      contactDirEntry.setExtMerchant(entry.getExtMerchant());
      contactDirEntry.setExtContact(entry.getExtContact());
      contactDirEntry.setComment(entry.getComment());
      return contactDirEntry;
   }

   /**
    * True when at least one of the entry SecSignId, the profile SecSignId or the entry email is
    * present; a null profile counts only through the entry fields.
    */
   private static boolean hasContactIdentifier(@NotNull ExternalSignerData entry,
                                               @Nullable IdProfile idProfile) {

      // Example: empty SecSignId, null profile and email present gives true; all three absent
      // gives false and the caller throws.
      return StringUtils.isNotEmpty(entry.getSecSignId())
               || (idProfile != null && idProfile.getSecSignId() != null)
               || StringUtils.isNotEmpty(entry.getEmailAddress());
   }

   /**
    * Gets IdProfile for entry. First checks if there is the secsignid of the user on
    * this orgId. Then checks for matching email address. If an IDProfile is found
    * and it has a userIdId, sets the userIdId on the entry.
    *
    * @param contact the contact directory entry to look up the idProfile for
    * @return IdProfile of entry
    */
   public @Nullable IdProfile getIdProfileForEntry(@NotNull Long orgId, @NotNull ExternalSignerData contact)
            throws WorkflowException {

      Objects.requireNonNull(orgId, "Cannot getIdProfileForEntry: orgId is null");
      Objects.requireNonNull(contact, "Cannot getIdProfileForEntry: contact is null");

      // Stays null when neither the SecSignId route nor the email route finds a profile, which
      // callers treat as an external contact.
      IdProfile idProfile = null;

      // The lookup key falls back from SecSignId to user name to email, so the SecSignId search
      // may be tried with a user name or an email address.
      String secSignId = contact.getSecSignId();

      if (StringUtils.isEmpty(secSignId)) {
         // Example: SecSignId empty and user name U set, so U is searched as a SecSignId in this
         // org.
         secSignId = contact.getUserName();
      }
      if (StringUtils.isEmpty(secSignId)) {
         secSignId = contact.getEmailAddress();
      }


      try {
         // The false flag is passed on unchanged to the SecSignId service.
         SecSignID validatedSecSignID = secSignIdService.findSecSignId(secSignId, orgId, false);

         if (validatedSecSignID != null) {
            // Overwrites the caller's SecSignId with the value the service found, so later lookup
            // and insert steps use it and not the raw input.
            contact.setSecSignId(validatedSecSignID.getSecSignId());

            idProfile = idProfileConverter.getIdProfile(validatedSecSignID);
         }
      } catch (WorkflowException | ServiceException ex) {
         // do nothing, continue to mailAddress
      }

      // The email route runs only when the SecSignId route produced no profile and an email
      // exists; its failures are thrown, not swallowed.
      if (idProfile == null && StringUtils.isNotEmpty(contact.getEmailAddress())) {
         try {
            idProfile = userProfileService.getIdProfileByEmail(contact.getEmailAddress(), false);
         } catch (ServiceException e) {
            throw new WorkflowException("Error while trying to get IdProfile for email address " + contact.getEmailAddress(), e);
         }
      }
      // Mutates the caller's contact, so entries created from it are linked to the resolved user.
      if (idProfile != null && idProfile.getUserIdId() != null) {
         contact.setUserIdId(idProfile.getUserIdId());
      }

      return idProfile;
   }

   /**
    * Ensures the ExternalSigner is collected in the user's default ContactDir, as long as
    * contact collection is enabled for the given org
    *
    * @param externalSigner the ExternalSigner to collect
    * @param userId id of the collecting user
    * @param orgId id of the user's org
    * @param language language of the user
    * @throws WorkflowException if something went wrong
    * @throws ServiceException if something went wrong
    */
   public void ensureContactCollectedInDefaultAddressbook
                                    (@NotNull ExternalSignerData externalSigner, @NotNull Long userId,
                                     @NotNull Long orgId, @NotNull String language)
                                             throws WorkflowException, ServiceException {
      Objects.requireNonNull(externalSigner,
                             "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: contact is null");
      Objects.requireNonNull(userId,
                             "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: userIdId is null");
      Objects.requireNonNull(orgId,
                             "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: orgId is null");
      Objects.requireNonNull(language,
                             "ContactDirectoryService: Cannot ensureContactCollectedInDefaultAddressbook: language is null");

      // When collection is disabled for the org, nothing is created, not even the default
      // directory.
      if (!contactSettingsService.isContactCollectionEnabled(orgId)) {
         Logger.info("ContactDirectoryService: Not collecting " + externalSigner + " in contact directory because collection is disabled.");
         return;
      }

      // Creates the default directory if the user has none, so collection works for users who
      // never set one up.
      ContactDirectory contactDir = ensureDefaultContactDirectoryExists(orgId, userId, language);

      // The upsert logs instead of throwing on missing rights or several matches, so collecting an
      // already known contact updates it rather than failing.
      addEntryToAddressbook(orgId, userId, contactDir.getPrimaryKey(), externalSigner);

   }

   /**
    * For each accepted contact request whose id is in the given set, collects the other party into
    * the acting user's default directory through the upsert path.
    */
   public void ensureContactRequestContactsCollected(@NotNull Long orgId,
                                                     @NotNull Long userId, @NotNull String language,
                                                     @NotNull Set<Long> acceptedContactRequestsIds)
            throws WorkflowException, ServiceException{

      Objects.requireNonNull(orgId, "ensureContactRequestContactCollectedInDefaultDirectory: orgId must not be null");
      Objects.requireNonNull(userId, "ensureContactRequestContactCollectedInDefaultDirectory: userIdId must not be null");
      Objects.requireNonNull(language, "ensureContactRequestContactCollectedInDefaultDirectory: language must not be null");
      Objects.requireNonNull(acceptedContactRequestsIds,
                             "ensureContactRequestContactCollectedInDefaultDirectory: contactRequestIds must not be null");
      Logger.info("ContactDirectoryService: Ensuring contacts of contact requests " + acceptedContactRequestsIds
                       + " are collected in default contact directory");

      // An empty id set returns before the default directory is looked up, so no directory is
      // created in that case.
      if(acceptedContactRequestsIds.isEmpty()) {
         return;
      }

      final ContactDirectory defaultContactDirectory = ensureDefaultContactDirectoryExists(orgId, userId, language);

      // the other party of each accepted request
      final Set<Long> relevantRequestorUserIds = contactRequestService
                                                                     .getAllAcceptedRequests(userId)
                                                                     .stream()
                                                                     .filter(contactRequest -> acceptedContactRequestsIds.contains(contactRequest.getContactRequestId()))
                                                                     .map(link -> link.getRequesterUserId().equals(userId) ? link.getRecipientUserId() : link.getRequesterUserId())
                                                                     .collect(Collectors.toSet());

      for(Long relevantRequestorId : relevantRequestorUserIds) {
         // Each party must have a SecSignID in this org; the first one without it aborts the loop
         // with an exception.
         SecSignID secSignId = secSignIdService.findSecSignId(relevantRequestorId, orgId);

         if(secSignId == null) {
            throw new WorkflowException("ContactDirectoryService: Could not collect userIdId " + userId +
                                                " in default contact directory - no SecSignId found for userIdId");
         }

         // create contact with userIdId and secSignId
         final ExternalSignerData contact = new ExternalSignerData();
         // Only the user id and SecSignId are filled in, so the upsert matches on that SecSignId
         // and writes the other fields from this sparse contact.
         contact.setUserIdId(relevantRequestorId);
         contact.setSecSignId(secSignId.getSecSignId());

         addEntryToAddressbook(orgId, userId, defaultContactDirectory.getPrimaryKey(), contact);

      }

   }

   private final ContactDirectory ensureDefaultContactDirectoryExists
                                            (@NotNull Long orgId, @NotNull Long userId,
                                             @NotNull String language)
            throws WorkflowException {

      // Finds the single default directory of the user in the org and creates one when none
      // exists; more than one is an error.
      Objects.requireNonNull(userId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: userIdId is null");
      Objects.requireNonNull(orgId, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: orgId is null");
      Objects.requireNonNull(language, "ContactDirectoryService: Cannot ensureDefaultContactDirectoryExists: language is null");

      // Example entity used as a query: the default flag, org and user together select the user's
      // default directory.
      ContactDirectory selectWhere = new ContactDirectory();
      selectWhere.setDefaultDirectory(Boolean.TRUE);
      selectWhere.setOrgId(orgId);
      selectWhere.setUserIdId(userId);

      List<ContactDirectory> results;
      try {
         results = contactDirectoryDao.findMatching(selectWhere);
      } catch (SecSignException e) {
         throw new WorkflowException("Error while trying to find default contact directory for userIdId " + userId, e);
      }

      // Several defaults cannot be resolved to one target, so the caller gets an exception instead
      // of an arbitrary choice.
      if (results.size() > 1) {
         throw new WorkflowException("Found multiple default contact directories for orgId " + orgId + " ; userIdId " + userId);
      }

      // Zero results leads to creation, so callers always get a directory object back or an
      // exception.
      return (results.size() == 1) ?
               results.get(0) :
               createDefaultContactDirectory(orgId, userId, language);
      }

      private final ContactDirectory createDefaultContactDirectory(@NotNull Long orgId, @NotNull Long userId,
                                                                   @NotNull String language)
               throws WorkflowException {

         Objects.requireNonNull(orgId, "ContactDirectoryService: Cannot createDefaultContactDirectory: orgId is null");
         Objects.requireNonNull(userId, "ContactDirectoryService: Cannot createDefaultContactDirectory: userIdId is null");
         Objects.requireNonNull(language, "ContactDirectoryService: Cannot createDefaultContactDirectory: language is null");


         // An empty language passes the null check but is rejected here with
         // IllegalArgumentException, which is not wrapped as WorkflowException.
         if (StringUtils.isEmpty(language)) {
            throw new IllegalArgumentException("ContactDirectoryService: Cannot createDefaultContactDirectory: language is empty");
         }

         ContactDirectory createWhere = new ContactDirectory();
         createWhere.setDefaultDirectory(Boolean.TRUE);
         createWhere.setOrgId(orgId);
         createWhere.setUserIdId(userId);

         // The directory name is a translation of a fixed text key into the user's language, as
         // resolved for this org.
         final OrgTheme localizer = new OrgTheme(orgId);
         final String name = localizer.translate("96001012", language);
         createWhere.setName(name);

         try {
            contactDirectoryDao.insert(createWhere);
            // The same object that served as insert data is returned, and callers read its primary
            // key afterwards.
            return createWhere;

         } catch (SecSignException e) {
            throw new WorkflowException("Error while trying to create default contact directory for userIdId " + userId, e);
         }

      }


   /**
    * Returns the directory only if it appears in the user's accessible list; unknown and
    * inaccessible ids both give null and an error log, never an exception.
    */
   public @Nullable StateInfo getContactDirectoryForUser
                                      (@NotNull Long contactDirectoryId, @NotNull Long orgId, @NotNull Long userId)
            throws WorkflowException {
      Objects.requireNonNull(contactDirectoryId, "ContactDirectoryService: Could not getContactDirectoryForUser: contactDirectoryId is null");
      Objects.requireNonNull(orgId, "ContactDirectoryService: Could not getContactDirectoryForUser: orgId is null");
      Objects.requireNonNull(userId, "ContactDirectoryService: Could not getContactDirectoryForUser: userIdId is null");
      
      List<StateInfo> accessibleDirs = addressbookAccessService.getAllContactDirectories(orgId, userId);
         
      StateInfo matchingDir =
               accessibleDirs.stream().filter(directory -> directory.getStateId().equals(contactDirectoryId)).findFirst().orElse(null);
      if (matchingDir == null) {
         // return null if directory does not exist or user does not have access to it
         Logger.error("ContactDirectoryService: User " + userId + 
                  " tried to access contact directory " + contactDirectoryId + 
                  ", but directory does not exist or user does not have access to it.");
      }

      return  matchingDir;
   }

   /**
    * Applies a user edit to a stored entry after checking existence, edit rights and a set of
    * field rules; every rule violation throws, several of them with code 403.
    */
   public void updateContactDirEntry(@NotNull ContactLink contactData, @NotNull Long orgId, @NotNull Long userId)
            throws WorkflowException, ServiceException {

      Objects.requireNonNull(contactData, "ContactDirectoryService.updateContactDirEntry: contactDirEntry must not be null");
      Objects.requireNonNull(contactData.getContactId(), "ContactDirectoryService.updateContactDirEntry: contactDirEntry.getId() must not be null");
      Objects.requireNonNull(orgId, "ContactDirectoryService.updateContactDirEntry: orgId must not be null");
      Objects.requireNonNull(userId, "ContactDirectoryService.updateContactDirEntry: userIdId must not be null");

      try {

         // The stored entry is read through the entry service for this org and user; null means
         // not found for this user.
         ContactResult dbContact = contactDirEntryService.getContactDirEntry(orgId, userId, contactData.getContactId());
         if(dbContact == null) {
            throw new WorkflowException("Could not find contact directory entry with id " + contactData.getContactId());
         }

         if(!addressbookAccessService.isEditAllowed(orgId, userId, dbContact.getContactResultId())) {
            throw new WorkflowException("User " + userId + " is not allowed to update contact directory entry with id " + contactData.getContactId());
         }

         // A directory id may be omitted from the input, but if it is given it must equal the
         // stored value.
         if (contactData.getContactDirectoryId() != null && !contactData.getContactDirectoryId().equals(dbContact.getContactResultId())) {
            throw new WorkflowException("Modifying the contactDirectoryId is not allowed", 403);
         }
         ContactDirEntry contactEntry = TransferObject.convertTOToBO(contactData, new ContactDirEntry());
         // The directory id is cleared from the update values after the comparison above.
         contactEntry.setContactDirectoryId((Long) null);

         // A stored entry without a SecSignId is an external contact: a SecSignId, ExtContact or
         // ExtMerchant in the input is rejected, and these three values are then cleared from the
         // update.
         if(dbContact.getSecSignId() == null) {
            if(StringUtils.isNotEmpty(contactEntry.getSecSignId())) {
               throw new WorkflowException("Setting a SecSignId for an external contact is not allowed", 403);
            }

            if(StringUtils.isNotEmpty(contactEntry.getExtContact())) {
               throw new WorkflowException("Modifying the ExtContact is not allowed", 403);
            }

            if(StringUtils.isNotEmpty(contactEntry.getExtMerchant())) {
               throw new WorkflowException("Modifying the ExtMerchant is not allowed", 403);
            }
            contactEntry.setSecSignId((String) null);
            contactEntry.setExtContact(null);
            contactEntry.setExtMerchant(null);
         }

         // For an internal contact a SecSignId may be sent only if it equals the stored one;
         // example: stored S1 with input S1 passes, input S2 throws 403.
         if(contactEntry.getSecSignId() != null && !contactEntry.getSecSignId().equals(dbContact.getSecSignId())) {
            throw new WorkflowException("Modifying the SecSignId is not allowed", 403);
         }

         //check if controlled fields were modified
         checkProtectedFields(dbContact, contactEntry);

         // The update is keyed by the entry id from the input, which was used above to load and
         // check the stored entry.
         ContactDirEntry where = new ContactDirEntry();
         where.setPrimaryKey(contactData.getContactId());
         contactDirEntryDao.update(where, contactEntry);

      } catch (SecSignException e) {
         throw new WorkflowException("Error while updating contact directory entry with id " + contactData.getContactId() + " Reason: " + e.getLocalizedMessage(), e);
      }
   }

   /**
    * Runs checkFieldNotModified for nine fields in a fixed order; each call pairs a visibility
    * flag and a stored value from dbContact with one incoming field, and the first failing pair
    * throws.
    */
   private static void checkProtectedFields(@NotNull ContactResult dbContact, @NotNull ContactDirEntry contactEntry) throws WorkflowException {
      checkFieldNotModified(dbContact::getSecSignUser, dbContact::getEmailAddress, contactEntry::getEmailAddress, "emailAddress");
      checkFieldNotModified(dbContact::getEmailEnabled, dbContact::getFirstName, contactEntry::getTitle, "title");
      checkFieldNotModified(dbContact::getMobileEnabled, dbContact::getLastName, contactEntry::getFirstName, "firstName");
      checkFieldNotModified(dbContact::getDirectoryEntry, dbContact::getOrganization, contactEntry::getLastName, "lastName");
      checkFieldNotModified(dbContact::getExternalSigner, dbContact::getDepartment, contactEntry::getDepartment, "department");
      checkFieldNotModified(dbContact::getVerified, dbContact::getTitle, contactEntry::getCompanyName, "companyName");
      checkFieldNotModified(dbContact::getActive, dbContact::getMobileNumber, contactEntry::getMobilePhoneNr, "mobilePhoneNr");
      checkFieldNotModified(dbContact::getVisibleInDirectory, dbContact::getCompany, contactEntry::getPosition, "position");
      checkFieldNotModified(dbContact::getAccepted, dbContact::getCreationDate, contactEntry::getBirthdate, "birthdate");
   }

   /**
    * Rejects a change to a field the user cannot see: it fails only when the incoming value is
    * non-null, the visibility flag is exactly FALSE and the stored and incoming values differ.
    */
   private static <T> void checkFieldNotModified(Supplier<Boolean> fieldVisible, Supplier<T> dbField, Supplier<T> allowedToUpdateField, String fieldName)
            throws WorkflowException {
      T allowedField = allowedToUpdateField.get();

      // A null incoming value means the field was not sent, so it is neither checked nor counted
      // as a change.
      if (allowedField == null) {
         // allowedField is not provided in PUT call
         return;
      }

      //check if not visible field values were modified
      if (Boolean.FALSE.equals(fieldVisible.get())) {
         // field is not visible for user
         if (!Objects.equals(dbField.get(), allowedField)) {
            // fields are not visible for user and values are not equal -> fail
            throw new WorkflowException("Modifying " + fieldName + " is not allowed", 403);
         }
      }
   }

   /**
    * Copies entries into a target directory through the upsert, so a copy that matches an existing
    * target entry by SecSignId or email updates that entry instead of adding a duplicate.
    */
   public void copyEntries(@NotNull Long orgId, @NotNull Long userId, @NotNull List<Long> entryIds,
                           @NotNull Long targetDirectoryId) throws WorkflowException, ServiceException, AccessDeniedException {
      Objects.requireNonNull(entryIds, "ContactDirectoryService: Cannot copyEntry: contactDirEntryIds is null");
      Objects.requireNonNull(targetDirectoryId,
                             "ContactDirectoryService: Cannot copyEntry: targetContactDirectoryId is null");

      // An empty id list returns before any permission check or query.
      if(entryIds.isEmpty()) {
         return;
      }

      // The target needs edit rights; the source directories are checked per entry below.
      if(!addressbookAccessService.isEditAllowed(orgId, userId, targetDirectoryId)) {
         throw new AccessDeniedException(orgId, userId,
                                         CrudOperation.UPDATE, ContactDirectoryElementType.CONTACT_DIRECTORY,
                                         targetDirectoryId);
      }

      List<ContactDirEntry> contactsToCopy;
      try {

         ContactDirEntry selectWhere = new ContactDirEntry();
         selectWhere.addCondition("contactDirEntryId", Entity.IN, entryIds);

         // Ids with no stored entry do not appear in the result and are skipped without an error.
         contactsToCopy = contactDirEntryDao.findMatching(selectWhere);

      } catch (ValidationException | SecSignException e) {

         throw new WorkflowException("Cannot copy entry with id " + entryIds, e);

      }

      for (ContactDirEntry contact : contactsToCopy) {
         // View rights on each source directory are checked as the loop reaches it; a failure
         // throws after earlier entries have already been copied.
         if(!addressbookAccessService.isViewAllowed(orgId, userId, contact.getContactDirectoryId())) {
            throw new AccessDeniedException(orgId, userId,
                                            CrudOperation.READ, ContactDirectoryElementType.CONTACT_DIRECTORY_ENTRY,
                                            contact.getId());
         }


         // The stored entry is converted back to the transfer type so that it goes through the
         // same resolution, validation and matching as any collected contact.
         ExternalSignerData copyData = TransferObject.copyBOToTO(contact, new ExternalSignerData());

         addEntryToAddressbook(orgId, userId, targetDirectoryId, copyData);
      }

   }

   /**
    * @param contactDirectoryId -- directory to rename
    * @param name -- new name
    */
   public void renameContactDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId,
                                      @NotNull String name) throws WorkflowException, AccessDeniedException {

      Objects.requireNonNull(orgId, "ContactDirectoryService.renameContactDirectory: orgId must not be null");
      Objects.requireNonNull(userId, "ContactDirectoryService.renameContactDirectory: userIdId must not be null");
      Objects.requireNonNull(contactDirectoryId,
                             "ContactDirectoryService.renameContactDirectory: contactDirectoryId must not be null");
      Objects.requireNonNull(name, "ContactDirectoryService.renameContactDirectory: name must not be null");

      // Only the owner may rename; this check runs before the name check, so a non-owner gets
      // AccessDeniedException even for an empty name.
      if(!addressbookAccessService.isUserOwnerOfContactDirectory(userId, contactDirectoryId)) {
         throw new AccessDeniedException(orgId, userId,
                                         CrudOperation.UPDATE, ContactDirectoryElementType.CONTACT_DIRECTORY,
                                         contactDirectoryId);
      }

      // An empty name is rejected after the null check, so both null and "" fail, with different
      // exceptions.
      if(StringUtils.isEmpty(name)) {
         throw new WorkflowException("Can't set name of contact directory " + contactDirectoryId + " to empty name");
      }
      try {
         // The update itself also takes the org and user ids along with the directory id.
         contactDirectoryDao.updateName(orgId, userId, contactDirectoryId, name);
      } catch (SecSignException e) {
         throw new WorkflowException("Error while updating contact directory entry with id " + contactDirectoryId, e);
      }
   }

   public void deleteContactDirEntries(@NotNull Long orgId, @NotNull Long userId, @NotNull Long directoryId,
                                       @NotNull List<Long> entryIds)
         throws WorkflowException {
      // Edit rights are checked on the given directory, and every listed entry must then belong to
      // it.
      if (!addressbookAccessService.isEditAllowed(orgId, userId, directoryId)) {
         throw new WorkflowException("User " + userId + " is not allowed to delete entries on contact directory " + directoryId);
      }
      // The ownership check is skipped for an empty list; the group cleanup and delete calls below
      // still run with that empty list.
      if (!entryIds.isEmpty()) {
         List<ContactDirEntry> entriesToDelete;
         try {
            ContactDirEntry selectWhere = new ContactDirEntry();
            selectWhere.addCondition("contactDirEntryId", Entity.IN, entryIds);

            entriesToDelete = contactDirEntryDao.findMatching(selectWhere);
         } catch (ValidationException | SecSignException e) {
            throw new WorkflowException("Error while deleting contact directory entry with id " + entryIds + " Reason: " + e.getLocalizedMessage(), e);
         }
         for (ContactDirEntry entryToDelete : entriesToDelete) {
            // One entry from another directory aborts the whole call before anything is deleted,
            // so rights on one directory cannot be used to delete entries of another.
            if (!directoryId.equals(entryToDelete.getContactDirectoryId())) {
               throw new WorkflowException("User " + userId + " is not allowed to delete entry " + entryToDelete.getId()
                                                   + " via contact directory " + directoryId);
            }
         }
      }
      try {

         // Group memberships are removed before the entries themselves, so no group keeps a
         // reference to a deleted entry.
         contactDirGroupService.deleteEntriesInAllGroups(orgId, userId, directoryId, entryIds);

         contactDirEntryDao.deleteByIds(orgId, userId, entryIds);

      } catch (SecSignException e) {
         throw new WorkflowException("Error while deleting contact directory entry with id " + entryIds + " Reason: " + e.getLocalizedMessage(), e);
      }
   }

   /**
    * Deletes each listed directory in order, together with its groups, shares and entries; the
    * first directory that is missing or not owned stops the loop with an exception, and
    * directories already handled stay deleted.
    */
   public void deleteContactDirectories(@NotNull List<Long> directoryIds, @NotNull Long orgId, @NotNull Long userId)
            throws WorkflowException, AccessDeniedException, ElementNotFoundException {

      Objects.requireNonNull(directoryIds,
                             "ContactDirectoryService: deleteContactDirectory contactDirectoryIds Cannot be null");
      Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectory orgId Cannot be null");
      Objects.requireNonNull(userId, "ContactDirectoryService: deleteContactDirectory userIdId Cannot be null");

      for(Long directoryId : directoryIds) {

         ContactDirectory directory = null;
         try {
            // The directory is loaded by id alone so that missing and foreign directories can be
            // told apart in the checks below.
            directory = contactDirectoryDao.getById(directoryId);
         } catch (SecSignException e) {
            throw new WorkflowException("ContactDirectoryService: Error while checking if userIdId "
                                                + userId
                                                + " is owner of contact directory " + directoryId,  e);
         }


         if (directory == null) {
            throw new ElementNotFoundException(orgId, userId,
                                               CrudOperation.DELETE, ContactDirectoryElementType.CONTACT_DIRECTORY,
                                               directoryId);
         }

         // Ownership is decided here by comparing the stored owner id, not through the share
         // service.
         if (!directory.getOwnerId().equals(userId)) {
            throw new AccessDeniedException(orgId, userId,
                                            CrudOperation.DELETE, ContactDirectoryElementType.CONTACT_DIRECTORY,
                                            directoryId);

         }

         // -- if the user owns the directory, delete ...

         // the entries of all groups in the directory
         contactDirGroupService.deleteAllGroupsOfContactDirectory(orgId, userId, directoryId);

         // share records for all users
         addressbookAccessService.deleteContactDirectoryShares(orgId, userId, directoryId);
         // entries in the directory
         // delete directory
         deleteContactDirectoryRecords(orgId, userId, directoryId);

      }

   }

   /**
    * Removes every directory of the user in the org: shares, then per-directory shares and groups,
    * then all entries, then the directories, so that nothing still points to a removed row.
    */
   public void deleteAllContactDirectories(@NotNull Long orgId, @NotNull Long userId)
               throws WorkflowException, SecSignException, AccessDeniedException {
      Objects.requireNonNull(orgId, "ContactDirectoryService: deleteAllContactDirectories orgId Cannot be null");
      Objects.requireNonNull(userId, "ContactDirectoryService: deleteAllContactDirectories userIdId Cannot be null");
          
      // share records of all directories of this user
      addressbookAccessService.deleteAllContactDirSharesForUser(userId);

      // delete all entries of all groups in all directories of this user
      ContactDirectory findWhere = new ContactDirectory();
      findWhere.setOrgId(orgId);
      findWhere.setUserIdId(userId);
      // The directory list is read before anything is deleted, because its ids are needed for the
      // per-directory share and group cleanup.
      List<ContactDirectory> contactDirectories = contactDirectoryDao.findMatching(findWhere);
      for (ContactDirectory directory : contactDirectories) {
         addressbookAccessService.deleteContactDirectoryShares(orgId, userId, directory.getId());
         contactDirGroupService.deleteAllGroupsOfContactDirectory(orgId, userId, directory.getId());
      }
      
      // entries of all directories of this user
      contactDirEntryDao.deleteAllByOrgAndUser(orgId, userId);
      
      // delete all contact directories of this user
      ContactDirectory deleteWhere = new ContactDirectory();
      deleteWhere.setOrgId(orgId);
      deleteWhere.setUserIdId(userId);
      contactDirectoryDao.delete(deleteWhere);
   }

   /**
    * Turns internal contacts into external ones by clearing userIdId and secSignId on every entry
    * that matches the user id or, when given, the SecSignId.
    */
   public void convertContactDirectoryEntriesToExternalUser(@NotNull Long userId, @Nullable String secSignId)
            throws WorkflowException {
      Objects.requireNonNull(userId, "convertContactDirectoryEntriesToExternalUser: userIdId must not be null");

      ContactDirEntry where = new ContactDirEntry();
      where.setUserIdId(userId);
      // A null or empty SecSignId adds no OR condition, so only entries linked by user id are
      // converted.
      if(StringUtils.isNotEmpty(secSignId)) {      
         ContactDirEntry orCriteria = new ContactDirEntry();
         orCriteria.setSecSignId(secSignId);
         where.addOrCondition(orCriteria);
      }

      ContactDirEntry values = new ContactDirEntry();
      // The columns are named explicitly to be set to null, because null values in an example
      // entity are treated elsewhere in this service as not given.
      values.setNullColumns("userIdId", "secSignId");

      try {
         // Example: two entries linked by user id and one matching only the SecSignId give a row
         // count of 3, which is logged.
         long rows = contactDirEntryDao.update(where, values);
         Logger.info("Converted " + rows + " ContactDirEntries from internal contact with userIdId " + userId + " or secsignid " + secSignId + " to external contact");
      } catch (SecSignException e) {
         throw new WorkflowException("Error while trying to convert internal contacts of userIdId " + userId + " or secsignId " + secSignId + " to external contact", e);
      }
   }


   /**
    * Deletes the entries of one directory and then the directory row itself; callers must already
    * have removed groups and shares.
    */
   private final void deleteContactDirectoryRecords(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirId)
           throws WorkflowException {
      Objects.requireNonNull(orgId, "ContactDirectoryService: deleteContactDirectories orgId Cannot be null");
      Objects.requireNonNull(userId, "ContactDirectoryService: deleteContactDirectories userIdId Cannot be null");
      
      try {
         // entries of the directory
         long rowCount = contactDirEntryDao.deleteAllByDirectoryId(orgId, userId, contactDirId);
         Logger.info("Removed " + rowCount + " entries from ContactDirEntry table for userIdId \'" + userId + "\'");

         // delete contact directory
         // .. check for orgId
         // .. check for userId
         ContactDirectory where = new ContactDirectory();
         where.setPrimaryKey(contactDirId);
         where.setOrgId(orgId);
         where.setUserIdId(userId);
         // The directory row is deleted only if its id, org and user all match, so a directory of
         // another user or org is not removed by this call.
         rowCount = contactDirectoryDao.deleteByExample(where);
         Logger.info("Removed " + rowCount + " entries from ContactDirectory table for userIdId \'" + userId + "\'");
      } catch (SecSignException e) {
         throw new WorkflowException("Error while deleting contact directory with id " + contactDirId + " Reason: " + e.getLocalizedMessage(), e);
      }
   }

}
