/*
 * Archives a raw mail for an organisation and removes archived data again. archiveMail checks an
 * org setting, rejects mbox exports and duplicate Message-IDs, parses the bytes and stores one
 * ArchivedMail row. It then stores recipient, reference and attachment rows that carry the id of
 * that row. Sender and recipient addresses are mapped to a userIdId through resolveUserIdIds,
 * which yields null unless exactly one IdProfile matches. deleteAllForOrg removes the child rows
 * before the mails, and cleanupDeletedUserAccess detaches a deleted user from stored mails and
 * recipients. Database work goes through the injected repositories, plus the injected Connection
 * for the settings lookup.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.ArchMailAttment;
import welroren.secpki.bo.ArchMailRecip;
import welroren.secpki.bo.ArchMailRef;
import welroren.secpki.bo.ArchivedMail;
import welroren.user.bo.IdProfile;

/**
 * Service for managing the creating of ArchivedMail objects
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class ArchivedMailService {

    @Injected
    private MailParser mailParser;

    /**
     * Turns the parsed mail into the MailHeaders that supply the header fields, the To/Cc/Bcc
     * lists and the references.
     */
    @Injected
    private MailHeaderExtractionService mailTransformer;

    @Injected
    private IdProfileService2 idProfileService;

    @Injected
    private ArchivedMailRepository archivedMailRepository;

    @Injected
    private ArchMailRecipRepository recipientRepository;

    @Injected
    private ArchMailAttmentRepository attachmentRepository;

    @Injected
    private ArchMailRefRepository referenceRepository;

    @Injected
    private SettingsService settingsService;

    /**
     * Used in this class only for the settings lookup in archiveMail; the repositories are called
     * without it.
     */
    @Injected
    private Connection connection;

    /**
     * Returns the new ArchivedMail id, or null when the org's analyzeStoredMails setting does not
     * read as true. The steps run in a fixed order: setting check, mbox check, parse, duplicate
     * check, insert of the mail, then recipients, references and attachments. The child rows need
     * the id read from archivedMail after its own insert, so the mail must be inserted first. A
     * repository failure at a later step is rethrown as ServiceException after the earlier inserts
     * have already been issued.
     */
    @Nullable
    public Long archiveMail(@NotNull final Long orgId, final byte[] mailContent, @Nullable final String reversePath)
            throws ServiceException, WorkflowException {
        Objects.requireNonNull(orgId, "ArchivedMailService.archiveMail: orgId must not be null");
        Objects.requireNonNull(mailContent, "ArchivedMailService.archiveMail: mailContent must not be null");

        Logger.info("ArchivedMailService: Starting mail archiving for orgId " + orgId);

        // Skip archiving if the stored mail analysis is disabled
        boolean isArchivedMailFeatureEnabled;
        try {
            // Boolean.parseBoolean returns true only for "true" in any letter case, so a null or
            // any other value disables archiving for the org.
            isArchivedMailFeatureEnabled = Boolean.parseBoolean(settingsService
                    .getSetting("welroren.secsignid.service.EmailKnowledgeService.analyzeStoredMails", orgId, connection)
                    .getValue());
        } catch (SQLException e) {
            throw new ServiceException("Error while trying to check if Archived Mail feature is enabled", e);
        }

        if (!isArchivedMailFeatureEnabled) {
            Logger.info("ArchivedMailService: Skipping mail archiving, because AI analyzer schedule is deactivated");
            return null;
        }
        Logger.info("ArchivedMailService: Archived mail feature is active for orgId " + orgId);

        // mbox exports cannot be archived
        if (isUnsupportedMailArchiveFormat(mailContent)) {
            Logger.info("ArchivedMailService: Skipping mail archiving for orgId " + orgId
                    + ", because mbox exports are not supported");
            // Unlike the disabled-setting case, which returns null, this rejects the input as a
            // client error with status 400.
            throw new WorkflowException("Cannot store mail: mbox exports are not supported.", 400);
        }

        // Parsing runs only after both checks pass, so input that is skipped or rejected is never
        // parsed.
        ParsedMail parsedMail = mailParser.parseMail(mailContent);
        MailHeaders mailInfo = mailTransformer.extractHeaders(parsedMail);
        Logger.info("ArchivedMailService: Parsed mail for orgId " + orgId + " with sender " + mailInfo.getMailFrom()
                + ", toRecipients=" + mailInfo.getMailRecipientsTo().getTo().size()
                + ", ccRecipients=" + mailInfo.getMailRecipientsTo().getCc().size()
                + ", bccRecipients=" + mailInfo.getMailRecipientsTo().getBcc().size()
                + ", attachments=" + parsedMail.getAttachments().size());

        // The duplicate check is scoped to orgId, so the same Message-ID stored for another org
        // does not block this mail. A match is reported with status 400, while a failed lookup
        // becomes a ServiceException.
        try {
            // Prevent duplicates
            if (archivedMailRepository.existsByMessageId(orgId, mailInfo.getMessageId())) {
                throw new WorkflowException("A mail with the Message-ID header value " + mailInfo.getMessageId() + " already exists.",
                        400);
            }
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to check if mail already exists for orgId " + orgId, e);
        }

        // Save raw mail; references and recipients are stored separately below
        ArchivedMail archivedMail = TransferObject.convertTOToBO(mailInfo, new ArchivedMail(), false,
                new ArrayList<>(Arrays.asList("references", "mailrecipientsto")));
        // After the conversion, this sets the orgId, the sender, the sender's userIdId (null
        // unless exactly one IdProfile matches), the given reversePath (which may be null) and the
        // full raw bytes.
        archivedMail.setOrgId(orgId);
        archivedMail.setMailfrom(mailInfo.getMailFrom());
        archivedMail.setMailFromUserIdId(getUserIdIdForEmailAddress(orgId, mailInfo.getMailFrom()));
        archivedMail.setReversePath(reversePath);
        archivedMail.setMail(mailContent);
        // Without a body no preview is set. Otherwise the body bytes are decoded as UTF-8 and
        // passed to truncate with a limit of 255.
        if (parsedMail.getBody() != null) {
            archivedMail.setContentPreview(StringUtils.truncate(new String(parsedMail.getBody(), StandardCharsets.UTF_8), 255));
        }
        Logger.info("ArchivedMailService: Archiving mail with subject: " + archivedMail.getSubject());

        try {
            // The id read from archivedMail after this insert becomes the archivedMailId of every
            // recipient, reference and attachment row below.
            archivedMailRepository.insert(archivedMail);
            Logger.info("ArchivedMailService: Created ArchivedMail " + archivedMail.getId() + " for orgId " + orgId);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to create ArchivedMail object in repository", e);
        }

        // Build, persist and print new ArchMailRecip objects
        List<ArchMailRecip> archMailRecips = createArchMailRecips(orgId, archivedMail.getId(), mailInfo.getMailRecipientsTo());
        try {
            recipientRepository.insertAll(archMailRecips);
            Logger.info("ArchivedMailService: Created " + archMailRecips.size() + " ArchMailRecip objects for ArchivedMail " + archivedMail.getId());
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to create ArchMailRecip objects in repository", e);
        }

        // Build, persist and print new ArchMailRef objects
        List<ArchMailRef> archMailRefs = createArchMailRefs(archivedMail.getId(), mailInfo.getReferences());
        try {
            referenceRepository.insertAll(archMailRefs);
            Logger.info("ArchivedMailService: Created " + archMailRefs.size() + " ArchMailRef objects for ArchivedMail " + archivedMail.getId());
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to create ArchMailRef objects in repository", e);
        }

        // Build, persist and print new ArchMailAttment objects
        List<ArchMailAttment> archMailAttments = createAttachments(archivedMail.getId(), parsedMail.getAttachments());
        try {
            attachmentRepository.insertAll(archMailAttments);
            Logger.info("ArchivedMailService: Created " + archMailAttments.size() + " ArchMailAttment objects for ArchivedMail " + archivedMail.getId());
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to create ArchMailAttment objects in repository", e);
        }
        Logger.info("ArchivedMailService: Finished mail archiving for ArchivedMail " + archivedMail.getId());

        return archivedMail.getId();
    }

    /**
     * Decoding as ISO-8859-1 maps each byte to exactly one char, so any input decodes without
     * error. The check therefore compares the first five bytes with "From ", the line that begins
     * an mbox file. A single mail starting with a header, or an empty array, yields false.
     */
    private final boolean isUnsupportedMailArchiveFormat(final byte[] mailContent) {
        Objects.requireNonNull(mailContent,
                "ArchivedMailService.isUnsupportedMailArchiveFormat: mailContent must not be null");
        return new String(mailContent, StandardCharsets.ISO_8859_1).startsWith("From ");
    }

    /**
     * Resolves the one address through resolveUserIdIds and reads it back from the map. The result
     * is null when there is no match, more than one match, or the lookup throws.
     */
    @Nullable
    private final Long getUserIdIdForEmailAddress(@NotNull final Long orgId, String emailAddress) {
        Objects.requireNonNull(orgId, "ArchivedMailService.getUserIdIdForEmailAddress: orgId must not be null");
        Logger.info("ArchivedMailService: Trying to get userIdId for email address " + emailAddress);
        return resolveUserIdIds(orgId, Collections.singletonList(emailAddress)).get(emailAddress);
    }

    /**
     * Returns one entry per distinct address. The value is null when the profile lookup throws
     * ServiceException or finds zero or several IdProfiles. Null values are stored as well, so
     * containsKey also skips repeats of addresses that did not resolve. Example: for [a, a, b]
     * with one profile for a and two for b, two lookups run and the result is {a=id, b=null}.
     */
    @NotNull
    private final Map<String, Long> resolveUserIdIds(@NotNull final Long orgId, @NotNull final List<String> emailAddresses) {
        Objects.requireNonNull(orgId, "ArchivedMailService.getUserIdIdsForEmailAddress: orgId must not be null");
        Objects.requireNonNull(emailAddresses, "ArchivedMailService.getUserIdIdsForEmailAddress: emailAddresses must " +
                "not be null");
        Logger.info("ArchivedMailService: Resolving userIdIds for " + emailAddresses.size() + " email addresses");

        final Map<String, Long> resolvedEmailAddresses = new HashMap<>();
        for (String emailAddress : emailAddresses) {
            if (resolvedEmailAddresses.containsKey(emailAddress)) {
                Logger.trace("ArchivedMailService: Skipping duplicate email address " + emailAddress + " while resolving userIdIds");
                continue;
            }

            List<IdProfile> idProfiles;
            try {
                idProfiles = idProfileService.findIdProfilesByEmailAddress(orgId, emailAddress);
            } catch (ServiceException e) {
                Logger.warn("ArchivedMailService: Exception while trying to find IdProfiles for email address "
                        + emailAddress + ": " + e.getMessage());
                resolvedEmailAddresses.put(emailAddress, null);
                continue;
            }

            if (idProfiles.size() == 1) {
                // A single null entry in the returned list also maps the address to null.
                Long userIdId = idProfiles.get(0) != null ? idProfiles.get(0).getUserIdId() : null;
                resolvedEmailAddresses.put(emailAddress, userIdId);
                Logger.info("ArchivedMailService: Resolved email address " + emailAddress + " to userIdId " + userIdId);
            } else {
                Logger.info("ArchivedMailService: Found none or multiple IdProfiles for email address " + emailAddress);
                resolvedEmailAddresses.put(emailAddress, null);
            }
        }

        Logger.info("ArchivedMailService: Resolved " + resolvedEmailAddresses.size() + " unique email addresses");
        return resolvedEmailAddresses;
    }

    /**
     * Creates a list of ArchMailRecip objects from a MailRecipients TO object.
     *
     * @param orgId the orgId of the archived mail
     * @param archivedMailId The archivedMailId the recipients belong to
     * @param mailRecipients The MailRecipients TO object to convert
     * @return List of ArchMailRecip objects
     * @throws NullPointerException if orgId, archivedMailId or mailRecipientsTO is null
     */
    private final List<ArchMailRecip> createArchMailRecips(@NotNull final Long orgId, @NotNull final Long archivedMailId, @NotNull final MailRecipients mailRecipients) {
        Objects.requireNonNull(orgId, "ArchivedMailService.createArchMailRecipFromTO: orgId must not be null");
        Objects.requireNonNull(archivedMailId, "ArchivedMailService.createArchMailRecipFromTO: archivedMailId must not be null");
        Objects.requireNonNull(mailRecipients, "ArchivedMailService.createArchMailRecipFromTO: mailRecipientsTO must not be null");
        Logger.info("ArchivedMailService: Creating ArchMailRecip objects for ArchivedMail " + archivedMailId);

        List<ArchMailRecip> recipients = new ArrayList<>();

        // Each list is resolved and filtered on its own, so an address in both To and Cc gives two
        // rows, one with cc=true. The flag pairs (cc, bcc) are false/false for To, true/false for
        // Cc and false/true for Bcc.
        recipients.addAll(createRecipients(orgId, archivedMailId, mailRecipients.getTo(), false, false));
        recipients.addAll(createRecipients(orgId, archivedMailId, mailRecipients.getCc(), true, false));
        recipients.addAll(createRecipients(orgId, archivedMailId, mailRecipients.getBcc(), false, true));
        Logger.info("ArchivedMailService: Prepared " + recipients.size() + " ArchMailRecip objects for ArchivedMail " + archivedMailId);
        return recipients;
    }

    /**
     * Creates a list of ArchMailRef objects from a list of message IDs.
     *
     * @param archivedMailId The archivedMailId the references belong to
     * @param refs List of message IDs to convert
     * @return List of ArchMailRef objects
     * @throws NullPointerException if archivedMailId or references is null
     */
    private final List<ArchMailRef> createArchMailRefs(@NotNull final Long archivedMailId, @NotNull final List<String> refs) {
        Objects.requireNonNull(archivedMailId, "ArchivedMailService.createArchMailRefFromHeader: archivedMailId must not be null");
        Objects.requireNonNull(refs, "ArchivedMailService.createArchMailRefFromHeader: references must not be null");
        Logger.info("ArchivedMailService: Creating " + refs.size() + " ArchMailRef objects for ArchivedMail " + archivedMailId);

        // Builds one ArchMailRef per reference in list order; duplicate and blank values are kept
        // as given.
        return refs.stream()
                .map(ref -> {
                    ArchMailRef archMailRef = new ArchMailRef();
                    archMailRef.setArchivedMailId(archivedMailId);
                    archMailRef.setMessageId(ref);
                    return archMailRef;
                })
                .collect(Collectors.toList());
    }

    /**
     * Creates a list of ArchMailAttment objects from a list of attachment TOs.
     *
     * @param archivedMailId The {@code Long} value that identifies the archived mail.
     * @param mailAttachments The list of mailAttachments to be converted.
     * @return A list of ArchMailAttment objects.
     * @throws NullPointerException If archivedMailId or mailAttachments is null.
     */
    private final List<ArchMailAttment> createAttachments(@NotNull final Long archivedMailId, @NotNull final List<ParsedAttachment> mailAttachments) {
        Objects.requireNonNull(archivedMailId, "ArchivedMailService.createAttachmentsFromTO: archivedMailId must not be null");
        Objects.requireNonNull(mailAttachments, "ArchivedMailService.createAttachmentsFromTO: mailAttachments must not be null");
        Logger.info("ArchivedMailService: Creating " + mailAttachments.size() + " ArchMailAttment objects for ArchivedMail " + archivedMailId);
        // The attachment fields are copied by TransferObject.convertTOToBO; only archivedMailId is
        // set here.
        return mailAttachments.stream()
                .map(mailAttachment -> {
                            ArchMailAttment archMailAttment = TransferObject.convertTOToBO(mailAttachment, new ArchMailAttment());
                            archMailAttment.setArchivedMailId(archivedMailId);
                            return archMailAttment;
                        }
                )
                .collect(Collectors.toList());
    }

    /**
     * Creates a list of ArchMailRecip objects from a list of email addresses, logging the evaluation results.
     *
     * @param archivedMailId The archivedMailId the recipients belong to
     * @param mailRecipientsEmail List of email addresses to convert
     * @return List of ArchMailRecip objects
     * @throws NullPointerException if orgId, archivedMailId or mailRecipients is null
     */
    @NotNull
    private final List<ArchMailRecip> createRecipients(@NotNull final Long orgId, @NotNull final Long archivedMailId, @NotNull final List<String> mailRecipientsEmail, boolean isCc, boolean isBcc) {
        Objects.requireNonNull(orgId, "ArchivedMailService.createRecipients: orgId must not be null");
        Objects.requireNonNull(archivedMailId, "ArchivedMailService.createRecipients: archivedMailId must not be null");
        Objects.requireNonNull(mailRecipientsEmail, "ArchivedMailService.createRecipients: recipients must not be null");
        Logger.info("ArchivedMailService: Creating recipients for ArchivedMail " + archivedMailId + " with count=" + mailRecipientsEmail.size() + ", cc=" + isCc + ", bcc=" + isBcc);

        // Resolution runs over the unfiltered list, so blank addresses are looked up too, although
        // they get no row below.
        Map<String, Long> userIdIds = resolveUserIdIds(orgId, mailRecipientsEmail);

        List<ArchMailRecip> resolvedRecipients = mailRecipientsEmail.stream()
                .filter(StringUtils::isNotBlank) // Only map non-blank mail recipients
                .map(mailRecipient -> {
                    ArchMailRecip archMailRecip = new ArchMailRecip();
                    archMailRecip.setArchivedMailId(archivedMailId);
                    archMailRecip.setRecipient(mailRecipient);
                    archMailRecip.setCc(isCc);
                    archMailRecip.setBcc(isBcc);
                    // getOrDefault with a null default acts like get, so an address whose entry is
                    // null gets no userIdId.
                    archMailRecip.setUserIdId(userIdIds.getOrDefault(mailRecipient, null));
                    return archMailRecip;
                })
                .collect(Collectors.toList());

        Logger.info("ArchivedMailService: Prepared " + resolvedRecipients.size() + " recipients for ArchivedMail "
                + archivedMailId + " with cc=" + isCc + ", bcc=" + isBcc);
        return resolvedRecipients;
    }

    /**
     * The child rows, which hold archivedMailId, are deleted before the ArchivedMail rows they
     * point to. The returned count covers only the ArchivedMail rows.
     */
    public long deleteAllForOrg(@NotNull final Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "ArchivedMailService.deleteAllForOrg: orgId must not be null");
        Logger.info("ArchivedMailService: Deleting all archived mail data for orgId " + orgId);

        try {
            long deletedArchivedMailRecips = recipientRepository.deleteAllForOrg(orgId);
            Logger.debug("ArchivedMailService: Deleted " + deletedArchivedMailRecips + " ArchMailRecip objects from DB");

            long deletedArchivedMailRefs = referenceRepository.deleteAllForOrg(orgId);
            Logger.debug("ArchivedMailService: Deleted " + deletedArchivedMailRefs + " ArchMailRef objects from DB");

            long deletedArchivedMailAttments = attachmentRepository.deleteAllForOrg(orgId);
            Logger.debug("ArchivedMailService: Deleted " + deletedArchivedMailAttments + " ArchMailAttment objects from DB");

            long deletedArchivedMails = archivedMailRepository.deleteAllForOrg(orgId);
            Logger.debug("ArchivedMailService: Deleted " + deletedArchivedMails + " ArchivedMail objects from DB");

            return deletedArchivedMails;
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to delete ArchivedMail for orgId " + orgId, e);
        }
    }

    /**
     * The sender update is scoped by orgId, while nullifyUserIdId receives only the userIdId.
     */
    public void cleanupDeletedUserAccess(@NotNull final Long orgId, @NotNull final Long userIdId) throws ServiceException {
        Objects.requireNonNull(userIdId, "ArchivedMailService.cleanupArchivedMailAccessForDeletedUserId: userIdId " +
                "must not be null");
        Logger.info("ArchivedMailService: Cleaning up archived mail access for deleted userIdId " + userIdId + " in orgId " + orgId);

        try {
            archivedMailRepository.updateMailFromUser(orgId, userIdId);
            recipientRepository.nullifyUserIdId(userIdId);
            Logger.info("ArchivedMailService: Finished cleanup of archived mail access for deleted userIdId " + userIdId + " in orgId " + orgId);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to clean up archived mail access for deleted userIdId " + userIdId, e);
        }
    }
}
