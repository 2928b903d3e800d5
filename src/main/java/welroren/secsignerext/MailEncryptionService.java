package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CollectedCert;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailRecipient;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

/**
 * Service for handling encryption of mails
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST, singleton = true)
public class MailEncryptionService {
    /**
     * Supplies the organisation's encryption conditions, which getEncryptionCondition searches by
     * id.
     */
    @Injected
    private EmailEncrConService encryptionCertificateBytesPlaceholder;
    @Injected
    private CollectedCertStore collectedCertStore;
    @Injected
    private EmailRecipientRepository emailRecipientRepository;
    @Injected
    private Connection connection;

    /**
     * If the mail should be encrypted, well, encrypt it
     *
     * @return AttachmentPart with the encrypted content if encryption is possible&required. Otherwise null
     */
    @Nullable
    public AttachmentPart encrypt(@NotNull final Email email, @Nullable MimePart requestContext) throws ServiceException, IOException, WorkflowException {
        // Encryption is off unless the mail carries an encryption condition id, so the return
        // below skips every repository lookup.
        Objects.requireNonNull(email, "EmailEncryptionService.encrypt: email must not be null");

        if (email.getEncryptionConditionId() == null) {
            // no encryption requested
            return null;
        }

        // Recipients come from the stored EmailRecipient rows, not the RCPT TO list, so diverted
        // and CC addresses are included. Throws ServiceException if the mail has no recipient
        // rows.
        final List<String>             recipients            = getEmailRecipients(email).stream().map(EmailRecipient::getAddress).collect(Collectors.toList());
        final EmailEncrCon             encryptionCondition   = getEncryptionCondition(email);
        // Index i of this array belongs to index i of recipients; a recipient without a
        // certificate leaves null at its index.
        final byte[][]                 recipientCertificates = getRecipientCertificates(email.getOrgId(), recipients);
        final List<String>             missingRecipientCertificates = findMissingRecipients(recipients, recipientCertificates);

        // A single missing certificate stops encryption for the whole mail; the mail is never
        // encrypted for only some recipients. Mode 1 sends it unencrypted, every other mode fails.
        if (!missingRecipientCertificates.isEmpty()) {
            // mode 1: sending unencrypted is allowed
            if (encryptionCondition.getMode() == 1) {
                Logger.info("Will not encrypt email: No suitable certificate found for at least one recipient. Sending unencrypted is allowed.");
                return null;
            }

            throw new WorkflowException("Could not encrypt email, because of missing certificates for recipient(s): " + missingRecipientCertificates + ". Add the certificates and send the mail again.");
        }

        Logger.info("Email " + email.getSubject() + " is related to encryption condition " + email.getEncryptionConditionId() + ". " + recipientCertificates.length + " recipient certificates have been found.");

        // With no signed context the stored original content is parsed and encrypted instead.
        if (requestContext == null) {
            Logger.info("Email " + email.getSubject() + " was not signed, encrypting the original mail.");
            requestContext = MimePart.parse(null, email.getContent());
        }
        // Every array entry is non-null here, because the missing-certificate check above has
        // passed.
        byte[] encryptedMail = CmsEncryptor.encrypt(requestContext.getEncoded(), recipientCertificates, RequestContext.getCipherAlgorithm(), CmsEncryptor.KEY_TRANSPORT_OAEP);
        return new AttachmentPart(null, false, encryptedMail, true, "smime.p7m");
    }

    /**
     * Get all recipients of the given mail
     */
    @NotNull
    private final List<EmailRecipient> getEmailRecipients(@NotNull final Email email) throws ServiceException {
        Objects.requireNonNull(email, "EmailEncryptionService.getEmailRecipients: email must not be null");
        final List<EmailRecipient> recipients;
        try {
            recipients = emailRecipientRepository.findAllByEmailId(email.getId());
        } catch (SecSignException e) {
            throw new ServiceException("Could not get email recipients for email with id: " + email.getId(), e);
        }

        if (recipients.isEmpty()) {
            throw new ServiceException("Could not encrypt mail, found no recipients");
        }
        return recipients;
    }

    /**
     * Get the encryption condition for the given Email
     */
    @NotNull
    private final EmailEncrCon getEncryptionCondition(@NotNull final Email email) throws ServiceException {
        Objects.requireNonNull(email, "EmailEncryptionService.getEncryptionCondition: email must not be null");
        final EmailEncrCon encryptionCondition;
        try {
            final List<EmailEncrCon> encryptionConditions = encryptionCertificateBytesPlaceholder.getSortedConditions(email.getOrgId());
            encryptionCondition = encryptionConditions.stream().filter(condition -> condition.getId().equals(email.getEncryptionConditionId())).findFirst().orElse(null);
        } catch (SecSignException e) {
            throw new ServiceException("Could not get encryption condition for email with id: " + email.getId(), e);
        }
        if (encryptionCondition == null) {
            throw new ServiceException("Could not encrypt email: Condition with id " + email.getEncryptionConditionId() + " not found in database");
        } else {
            return encryptionCondition;
        }

    }


    /**
     * Get the certificate for each recipient. If a collected cert is available for a recipient, it will be
     * returned, otherwise the encryption certificate of the user with that e-mail address is used.
     * All certificates are byte encoded.
     *
     * @param recipients List of the e-mail addresses to get certificates for, must not be empty
     * @return Array of encoded certificates. For every certificate that could not be found,
     *         the array will contain null
     * @throws ServiceException if recipients is empty
     */
    public byte[][] getRecipientCertificates(@NotNull final Long orgId, @NotNull final List<String> recipients) throws ServiceException {
        Objects.requireNonNull(recipients, "Could not get certificate: Recipient is null");
        Objects.requireNonNull(orgId, "Could not get certificate: orgId is null");
        if(recipients.isEmpty())
            throw new ServiceException("Cannot get certificate: no recipients supplied");

        // A collected certificate for the recipient in this organisation takes precedence over the
        // user's own encryption certificate. Example: for [a, b] where a has a collected cert and
        // b has no profile, the result is [certA, null].
        final byte[][] certificates = new byte[recipients.size()][];
    	for (int i = 0; i < certificates.length; i++) {
    		final String recipient = recipients.get(i);
            final CollectedCert collectedCert = collectedCertStore.findCollectedCert(recipient, orgId);
        	if (collectedCert != null) {
        		certificates[i] = collectedCert.getCertificate();
        	} else {
        		certificates[i] = this.findUserCertificate(recipient);
        	}
        }
        return certificates;
    }


    /**
     * Returns null when no profile matches the address, when several match, or when the single
     * matching user has no certificate. The caller counts each of these as a missing certificate.
     */
    private final byte[] findUserCertificate(@NotNull final String recipientEmailAddress) throws ServiceException {
    	Objects.requireNonNull(recipientEmailAddress, "Cannot find user certificate: emailAddress was null");

        final IdProfile findProfile = new IdProfile();
        findProfile.setEmailAddress(recipientEmailAddress);

        try {
            final List<IdProfile> idProfiles = DaoFactory.getDao(IdProfileUpdater.class).findByExample(findProfile, connection);

            if (1 == idProfiles.size()) {
                final UserCertificate certificate = findEncryptionCertificate(idProfiles.get(0).getUserIdId());

                return certificate == null ? null : certificate.getCertificate();
            }
        } catch (SQLException e) {
            throw new ServiceException("Could not get IdProfiles for email with id: " + recipientEmailAddress, e);
        }
        return null;
    }

    /**
     * Find and return the encryption certificate of the given user
     */
    @Nullable
    private final UserCertificate findEncryptionCertificate(@NotNull Long userId) throws ServiceException {
    	// Returns null when the user has no certificates; otherwise the first certificate the DAO
    	// lists.
    	Objects.requireNonNull(userId, "Cannot get encryption certificate: userId is null");
        UserCertificateDao userCertificateDao = DaoFactory.getDao(UserCertificateDao.class);

        try {
            final List<UserCertificate> certificates = userCertificateDao.findCertificates(connection,
                    userId,
                    null
            );

            if (CollectionUtil.isEmpty(certificates)) {
                return null;
            } else {
                return certificates.get(0); //just take first certificate... Maybe find some way to decide which of multiple certificates to use
            }

        } catch (SQLException ex) {
            throw new ServiceException("Could not get encryption certificate for user with id: " + userId, ex);
        }
    }

    /**
     * Compares a list and an array and finds all elements in <strong>allRecipients</strong>, for which
     * the same index in <strong>certificates</strong> is null.
     *
     * @param allRecipients   All recipients. Its length must be equal to the length of certificates
     * @param certificates    The array of certificates. Its length must be equal to allRecipients
     * @return A list of elements in allRecipients, for which the same index
     *         in certificates is null.
     */
    @NotNull
    public List<String> findMissingRecipients(@NotNull final List<String> allRecipients, final byte[][] certificates) throws ServiceException {
        // Keeps recipient order. Example: recipients [a, b, c] with certificates [x, null, y]
        // gives [b]. A length mismatch throws instead of comparing.
        Objects.requireNonNull(allRecipients, "Recipients list cannot be null");
        Objects.requireNonNull(certificates, "Certificate list cannot be null");
        if(allRecipients.size() != certificates.length)
            throw new ServiceException("Mismatch between length of recipients list and length of certificates list. Cannot compare lists");

        return IntStream.range(0, certificates.length)
                .filter(ind -> certificates[ind] == null)
                .mapToObj(allRecipients::get)
                .collect(Collectors.toList());
    }

}
