package welroren.secsignerext;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST, singleton = true)
public class IdentVerifyHistoryService {

    @Injected
    private IdentVerifyHistoryRepository historyRepository;
    @Injected
    private IdProfileService2 userDataService;
    @Injected
    private SignatureHistoryService remSigConfService;
    @Injected
    private SecSignIdService2 signerIdService;


    /**
     * Creates a base for an identification verification history entry.
     *
     * @param userIdId userID
     * @param orgId    organization ID
     * @return initialized identification verification history instance
     */
    @NotNull
    private final IdentVerifyHstry createHistory(Long userIdId, @NotNull Long orgId) throws WorkflowException {
        // The annotation does not stop a null at runtime, so orgId is checked here.
        // insertHistoryEntries skips entries without an org.
        Objects.requireNonNull(orgId, "Cannot create IdentVerifyHstry. Given orgID must not be null.");

        var identHistoryEntry = new IdentVerifyHstry();
        identHistoryEntry.setOrgId(orgId);
        identHistoryEntry.setStatus(IdentVerificationState.IDENT_INITIATED.getStatus());

        // No user is given -> nothing else to do.
        if (userIdId == null) {
            return identHistoryEntry;
        }

        try {
            // Personal fields are copied only when the org's flag is Boolean.TRUE. A null flag
            // counts as off.
            var historyConfig = remSigConfService.getSignatureHistoryConfig(orgId);
            identHistoryEntry.setUserIdId(userIdId);

            IdProfileTO userData = userDataService.getIdProfileTo(userIdId);
            if (Boolean.TRUE.equals(historyConfig.getTrackEmail())) {
                identHistoryEntry.setEmailAddress(userData.getEmailAddress());
            }
            if (Boolean.TRUE.equals(historyConfig.getTrackFirstName())) {
                identHistoryEntry.setFirstName(userData.getFirstName());
            }
            if (Boolean.TRUE.equals(historyConfig.getTrackLastName())) {
                identHistoryEntry.setLastName(userData.getLastName());
            }
            if (Boolean.TRUE.equals(historyConfig.getTrackMobilePhoneNr())) {
                identHistoryEntry.setMobilePhoneNr(userData.getMobilPhoneNr());
            }
            if (Boolean.TRUE.equals(historyConfig.getTrackSecSignId())) {
                // Retrieve the current signer identity.
                SecSignID signerID = signerIdService.findSecSignId(userIdId, orgId);
                // A user without a SecSignID leaves the field unset and raises no error.
                if (signerID != null) {
                    identHistoryEntry.setSecSignId(signerID.getSecSignId());
                }
            }

            return identHistoryEntry;
        } catch (SecSignException | ServiceException | WorkflowException e) {
            // All three checked exceptions become a WorkflowException that keeps the cause and its
            // message.
            throw new WorkflowException("Error creating new IdentVerify history entry: " + e.getMessage(), e);
        }
    }



    /**
     * Creates a FINISHED entry for an identification verification history entry.
     *
     * @param userIdId userID
     * @param orgId    organization ID
     * @param provAcct corresponding remote signature provider account
     * @return initialized identification verification history instance
     */
    @NotNull
    final IdentVerifyHstry createFinishedHistory(Long userIdId, @NotNull Long orgId,
                                                 @NotNull RemSigProvAccnt provAcct)
            throws ServiceException, WorkflowException {
        Objects.requireNonNull(orgId, "Cannot create IdentVerifyHstry for finished identification. Given orgID must not be null.");
        Objects.requireNonNull(provAcct, "Cannot create IdentVerifyHstry for finished identification. Given account must not be null.");

        // The end state is chosen by the order of the branches below. A LAWFULLY_VERIFIED_HIGH
        // account with a past expiry date counts as successful. A CANCELLED account past its
        // expiry date counts as expired, not failed.
        var identHistoryEntry = createHistory(userIdId, orgId);

        // A missing ident ID is replaced by "NonNullID" plus a random double, e.g.
        // "NonNullID0.73...", so the entry never holds a null ident ID.
        identHistoryEntry.setIdentId(provAcct.getIdentId() == null ? "NonNullID" + Math.random() : provAcct.getIdentId());
        identHistoryEntry.setProfileName("default");
        identHistoryEntry.setRemSigProvId(provAcct.getRemSigProvId());
        identHistoryEntry.setCreationDate(provAcct.getCreationDate());
        identHistoryEntry.setExpiryDate(provAcct.getExpiryDate());

        // Identification verification successful.
        if (provAcct.getIdentStatus().equals(IdentityVerificationState.LAWFULLY_VERIFIED_HIGH.getName())) {
            identHistoryEntry.setIdentState(IdentVerificationState.IDENT_SUCCESSFUL);
        }
        // Identification verification has expired.
        else if (provAcct.getExpiryDate() != null && provAcct.getExpiryDate().before(new Date())) {
            identHistoryEntry.setIdentState(IdentVerificationState.IDENT_EXPIRED);
        }
        // Identification verification failed with a known error.
        else if (Stream.of(
                        IdentityVerificationState.CANCELLED,
                        IdentityVerificationState.ERROR,
                        IdentityVerificationState.TIMEOUT)
                .anyMatch(idState -> provAcct.getIdentStatus().equals(idState.getName()))) {
            identHistoryEntry.setIdentState(IdentVerificationState.IDENT_FAILED);
        }
        // Cannot determine identification verification end state.
        else {
            // Any status not listed above is rejected, so only accounts whose verification has
            // ended may be passed in.
            throw new ServiceException("Cannot create IdentVerifyHstry for finished identification. IdentStatus: "
                    + provAcct.getIdentStatus() + " should not have been reached here.");
        }

        return identHistoryEntry;
    }


    /**
     * Inserts identification verification history entries in the database.
     *
     * @param historyEntries identification verification history entries list
     */
    final void insertHistoryEntries(
            @NotNull List<IdentVerifyHstry> historyEntries
    ) throws ServiceException {
        // Entries without an orgId are logged and skipped. A repository failure stops the loop,
        // and entries inserted before it are not removed here.
        Objects.requireNonNull(
                historyEntries,
                "Cannot insert IdentVerifyHstry entries. Given historyEntries must not be null."
        );
        try {
            for (var historyEntry : historyEntries) {
                if (historyEntry.getOrgId() == null) {
                    Logger.warn(
                            "Cannot insert IdentVerifyHstry entry. No orgID set. Skipping entry: " +
                                    historyEntry
                    );
                    continue;
                }

                this.historyRepository.insert(historyEntry);
            }
        } catch (SecSignException e) {
            throw new ServiceException("Error inserting IdentVerifyHstry entries: " + e.getMessage(), e);
        }
    }


    /**
     * Builds the basic properties of an identity verification history entry from a process.
     *
     * @param process Identity verification process.
     * @return Basic identity verification history entry, filled with base properties from the given process.
     */
    @NotNull
    private IdentVerifyHstry buildHistoryEntry(@NotNull IdentProcess process) throws WorkflowException {
        // The process email replaces the email tracked from the user data, even when email
        // tracking is off. A null process email keeps the tracked one.
        var entry = this.createHistory(process.getUserIdId(), process.getOrgId());

        if (process.getExternalEmailAddress() != null) {
            entry.setEmailAddress(process.getExternalEmailAddress());
        }

        entry.setRemSigProvId(process.getProviderId());
        // The creation date is the time this entry is built, not a date taken from the process.
        entry.setCreationDate(new Date());
        entry.setCreatedBy(process.getUserIdId());
        entry.setCreatedByName(process.getCreatedByName());

        entry.setExpiryDate(process.getValidUntil());

        entry.setIdentId(process.getIdentityId());
        entry.setProfileName(StringUtils.defaultIfEmpty(process.getDisplayName(), "default"));

        return entry;
    }

    /**
     * Adds an identification verification history entry for an executed identity verification process.
     * <p>
     * If the given {@param process} is already marked as initiated in the history, does nothing.
     *
     * @param process Identification verification process.
     */
    public void insertInitiated(
            @NotNull IdentProcess process
    ) throws WorkflowException {
        try {
            // Duplicates are detected by org, ident ID, provider and status, as matched in
            // hasHistoryEntry.
            if (this.hasHistoryEntry(process, IdentVerificationState.IDENT_INITIATED)) {
                return;
            }

            var historyEntry = this.buildHistoryEntry(process);
            historyEntry.setIdentState(IdentVerificationState.IDENT_INITIATED);

            this.historyRepository.insert(historyEntry);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot insert initiated identity verification history entry: " + e.getMessage(), e);
        }
    }

    /**
     * Adds an identification verification history entry for an executed identity verification process.
     * <p>
     * If the given {@param process} is already marked as successful in the history, does nothing.
     *
     * @param process Identification verification process.
     */
    public void insertSuccessful(
            @NotNull IdentProcess process
    ) throws WorkflowException {
        try {
            if (this.hasHistoryEntry(process, IdentVerificationState.IDENT_SUCCESSFUL)) {
                return;
            }

            var historyEntry = this.buildHistoryEntry(process);
            historyEntry.setIdentState(IdentVerificationState.IDENT_SUCCESSFUL);

            this.historyRepository.insert(historyEntry);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot insert completed identity verification history entry: " + e.getMessage(), e);
        }
    }

    /**
     * Adds an identification verification history entry for an executed identity verification process.
     * <p>
     * If the given {@param process} is already marked as canceled in the history, does nothing.
     *
     * @param process Identification verification process.
     */
    public void insertCanceled(
            @NotNull IdentProcess process
    ) throws WorkflowException {
        try {
            if (this.hasHistoryEntry(process, IdentVerificationState.IDENT_CANCELED)) {
                return;
            }

            var historyEntry = this.buildHistoryEntry(process);
            historyEntry.setIdentState(IdentVerificationState.IDENT_CANCELED);

            this.historyRepository.insert(historyEntry);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot insert canceled identity verification history entry: " + e.getMessage(), e);
        }
    }

    /**
     * Adds an identification verification history entry for an executed identity verification process
     * that was canceled on the webpage only.
     *
     * @param process Identification verification process.
     */
    public void insertCanceledOnWebpage(
            @NotNull IdentProcess process
    ) throws WorkflowException {
        try {
            // There is no duplicate check here, so repeated calls add repeated entries.
            var historyEntry = this.buildHistoryEntry(process);
            historyEntry.setIdentState(IdentVerificationState.IDENT_CANCELED_ON_WEBPAGE_ONLY);

            this.historyRepository.insert(historyEntry);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot insert canceled identity verification history entry: " + e.getMessage(), e);
        }
    }

    /**
     * Adds an identification verification history entry for an executed identity verification process.
     * <p>
     * If the given {@param process} is already marked as failed in the history, does nothing.
     *
     * @param process Identification verification process.
     */
    public void insertFailed(
            @NotNull IdentProcess process
    ) throws WorkflowException {
        try {
            if (this.hasHistoryEntry(process, IdentVerificationState.IDENT_FAILED)) {
                return;
            }

            var historyEntry = this.buildHistoryEntry(process);
            historyEntry.setIdentState(IdentVerificationState.IDENT_FAILED);

            this.historyRepository.insert(historyEntry);
        } catch (SecSignException e) {
            throw new WorkflowException("Cannot insert failed/error identity verification history entry: " + e.getMessage(), e);
        }
    }


    /**
     * Query by example that matches only orgId, identId, remSigProvId and status. User, email and
     * dates are ignored when looking for an existing entry.
     */
    private boolean hasHistoryEntry(
            @NotNull IdentProcess process, @NotNull IdentVerificationState state
    ) throws SecSignException {
        var historyEntryQBE = new IdentVerifyHstry();
        historyEntryQBE.setOrgId(process.getOrgId());

        historyEntryQBE.setIdentId(process.getIdentityId());
        historyEntryQBE.setRemSigProvId(process.getProviderId());

        historyEntryQBE.setStatus(state.getStatus());

        return this.historyRepository.exists(historyEntryQBE);
    }

}
